/*
 * Listener that prints a console line when the connection comes up, a timestamped byte count for
 * each received bundle stream and a timestamped line for each acknowledgement; every other event
 * is ignored.
 */
package fi.sylevik.netlab.dtn.tcpcl.testing;

import fi.sylevik.netlab.dtn.common.Bundle;
import fi.sylevik.netlab.dtn.tcpcl.TCPCLListener;
import fi.sylevik.netlab.dtn.tcpcl.TCPCLThread;

import java.io.IOException;
import java.io.InputStream;

public class BundleDumper implements TCPCLListener {
	private Bundle bundle;
	public void connected(TCPCLThread tcpcl) {
		System.out.println("* Connected *");
	}
	public void gotBundle(byte[] bundle) { }

	public void shutdown(TCPCLThread tcpcl) { }
	public void connectionClosed(TCPCLThread tcpcl) { }
        @Override
	public void gotBundle(TCPCLThread tcpcl, InputStream bundle) {
		try {
			// available() counts only the bytes readable without blocking, so the printed size can
			// be below the whole bundle, and the stream itself is never read.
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
		System.out.println(System.currentTimeMillis() + ": Got Ack");
	}

        @Override
	public void bundleRejected(TCPCLThread tcpcl, Object state) {
		
	}
	
}
