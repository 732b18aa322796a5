package fi.sylevik.netlab.dtn.tcpcl.testing;

import fi.sylevik.netlab.dtn.common.Bundle;
import fi.sylevik.netlab.dtn.tcpcl.TCPCLListener;
import fi.sylevik.netlab.dtn.tcpcl.TCPCLThread;

import java.io.IOException;
import java.io.InputStream;

/** 
 * This class is used for testing the TCPCLThread. It starts with a
 * connected TCPCLThread, and then tries to send a generated bundle
 * through the stream. The class implements TCPCLListener, so
 * it catches a connected() event from the thread.
 * */
public class BundleSenderTest implements TCPCLListener {
	Bundle bundle;
	TCPCLThread thread;
	
	/**
	 * The bundle is built here, so it already exists by the time connected() fires and sends it.
	 */
	public BundleSenderTest(TCPCLThread aThread) {
		thread = aThread;
		constructTestBundle();
	}
	
	public void constructTestBundle() {
		bundle = new Bundle();
		bundle.setLifeTime(86400l);
		bundle.setPayload("GET / HTTP/1.1\r\nHost: gateway.example\r\n\r\n".getBytes());
		// The creation time is taken now, at construction, not at send time; any wait before
		// connecting ages the bundle.
		bundle.setCreationTimestampToNow();
		bundle.setDefaultProcFlags();
		bundle.setDestinationEID("dtn://gateway.example");
		bundle.setSourceEID("dtn://my.fake.dtn");
		bundle.setCustodianEID("dtn://my.fake.dtn");
		bundle.setReportToEID("dtn://my.fake.dtn");
	}
	
	public void connected(TCPCLThread tcpcl) {
		System.out.println("Thread is now connected, trying to send a Bundle.");
		// The send goes through the thread given to the constructor, not through the tcpcl
		// argument of this event.
		System.out.println("Bundle ID: " + bundle.getUniqueID());
		byte[] asBytes = bundle.toByteArray();
		thread.sendBundle(asBytes);
	}

	public void gotBundle(byte[] bundle) { }

	public void shutdown(TCPCLThread tcpcl) { }
	public void connectionClosed(TCPCLThread tcpcl) { }
        @Override
	public void gotBundle(TCPCLThread tcpcl, InputStream bundle) {
		try {
			// available() counts only bytes readable without blocking, so the printed size can be
			// smaller than the whole bundle.
			System.out.println(System.currentTimeMillis() + ": Got " + bundle.available() + " byte bundle");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

        @Override
	public void bundleSent(TCPCLThread tcpcl, Object state) {
		
	}

        @Override
	public void bundleACKed(TCPCLThread tcpcl, Object state) {
		// Prints a timestamp for each ACK, whatever the state object holds.
		System.out.println(System.currentTimeMillis() + ": Got Ack");
	}

        @Override
	public void bundleRejected(TCPCLThread tcpcl, Object state) {
		
	}
	
}
