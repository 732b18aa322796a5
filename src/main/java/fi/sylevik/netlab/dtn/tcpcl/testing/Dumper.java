/*
 * Listener that prints a console line when the connection comes up and one per received bundle
 * stream, while sent, acknowledged, rejected, shutdown and close events do nothing.
 */
package fi.sylevik.netlab.dtn.tcpcl.testing;

import fi.sylevik.netlab.dtn.tcpcl.TCPCLListener;
import fi.sylevik.netlab.dtn.tcpcl.TCPCLThread;

import java.io.InputStream;
import java.io.OutputStream;

/** 
 * This class is used for testing the TCPCLThread; on the receiving
 * end, an instance of this class reports each received bundle.
 * */
public class Dumper implements TCPCLListener {
	private TCPCLThread thread = null;
	private OutputStream out_stream = null;
	
	/**
	 * Only keeps the thread in a field and does not register itself, so a caller must pass this
	 * object to addListener before events reach it.
	 */
	public Dumper(TCPCLThread t) {
		thread = t;
	}
	
	/**
	 * Sets the stream that gotBundle checks; the field starts as null.
	 */
	public void setOutStream(OutputStream out) {
		out_stream = out;
	}
	
	public void connected(TCPCLThread tcpcl) {
		System.out.println("* Connected *");
	}
	public void gotBundle(byte[] bundle) { }

	public void shutdown(TCPCLThread tcpcl) { }
	public void connectionClosed(TCPCLThread tcpcl) { }
        @Override
	public void gotBundle(TCPCLThread tcpcl, InputStream bundle) { 
		// The received stream argument is left unread here.
		System.out.println("Got bundle");
		if (out_stream != null) {
		}
	}

        @Override
	public void bundleSent(TCPCLThread tcpcl, Object state) { }

        @Override
	public void bundleACKed(TCPCLThread tcpcl, Object state) { }

        @Override
	public void bundleRejected(TCPCLThread tcpcl, Object state) { }
}
