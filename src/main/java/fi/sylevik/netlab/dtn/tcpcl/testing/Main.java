/*
 * Command-line test entry point: 'daemon port' accepts one TCP connection and 'sender host port'
 * opens one. Either mode wraps the socket streams in a TCPCLThread, queues 100 bundles of 10240
 * zero bytes, adds a printing listener and runs the thread on a new Thread; any other first
 * argument, or none, prints the usage and returns.
 */
package fi.sylevik.netlab.dtn.tcpcl.testing;

import fi.sylevik.netlab.dtn.common.Bundle;
import fi.sylevik.netlab.dtn.tcpcl.TCPCLThread;

import java.net.ServerSocket;
import java.net.Socket;

public class Main {
	public static void main(String[] args) throws Exception {
		// No arguments at all also gives the usage.
		if (args.length > 0 && args[0].equalsIgnoreCase("daemon")) {
			int port = 0;
			try {
				// A missing or non-numeric port throws here, so 'daemon' alone prints the usage
				// line and exits with status 1.
				port = Integer.parseInt(args[1]);
			} catch (Exception e) {
				System.err.println("usage: daemon port");
				System.exit(1);
			}
			System.out.println("Starting DTN TCPCL listener to port: " + port);
			ServerSocket serverSocket = new ServerSocket(port);
			// Blocks until one client connects, and only that single connection is served.
			Socket s = serverSocket.accept();
			BundleDumper bd = new BundleDumper();
			TCPCLThread tcpcl_t = new TCPCLThread("dtn://my.fake.dtn", s.getInputStream(), s.getOutputStream());
			Dumper dumper = new Dumper(tcpcl_t);
			tcpcl_t.addListener(bd);
			// All 100 sendBundle calls happen before the TCPCLThread runs on its own Thread.
			for (int i = 0 ; i < 100 ; i++) {
				Bundle bundle = new Bundle();
				bundle.setLifeTime(86400l);
				bundle.setPayload(new byte[10240]);
				bundle.setCreationTimestampToNow();
				bundle.setDefaultProcFlags();
				bundle.setDestinationEID("dtn://gateway.example");
				bundle.setSourceEID("dtn://my.fake.dtn");
				bundle.setCustodianEID("dtn://my.fake.dtn");
				bundle.setReportToEID("dtn://my.fake.dtn");
				tcpcl_t.sendBundle(bundle.toByteArray());
			}
			Thread t = new Thread(tcpcl_t);
			t.start();
		} else if (args.length > 0 && args[0].equalsIgnoreCase("sender")) {
			int port = 0;
			try {
				// Reading args[2] first also guards the later args[1] read, since any call with
				// fewer than three arguments exits in the catch.
				port = Integer.parseInt(args[2]);
			} catch (Exception e) {
				System.err.println("usage: sender host port");
				System.exit(1);
			}
			String host = args[1];
			System.out.println("Opening socket to server.\n...");
			Socket s = new Socket(host, port);
			System.out.println("Socket opened.");
			TCPCLThread aThread = new TCPCLThread("dtn://my.fake.dtn", s.getInputStream(), s.getOutputStream());
			for (int i = 0 ; i < 100 ; i++) {
				Bundle bundle = new Bundle();
				bundle.setLifeTime(86400l);
				bundle.setPayload(new byte[10240]);
				bundle.setCreationTimestampToNow();
				bundle.setDefaultProcFlags();
				bundle.setDestinationEID("dtn://gateway.example");
				bundle.setSourceEID("dtn://my.fake.dtn");
				bundle.setCustodianEID("dtn://my.fake.dtn");
				bundle.setReportToEID("dtn://my.fake.dtn");
				aThread.sendBundle(bundle.toByteArray());
			}
			// Registered before the thread starts so its connected callback can send one more
			// bundle built in its constructor.
			BundleSenderTest test = new BundleSenderTest(aThread);
			aThread.addListener(test);
			System.out.println("Started thread, added listener.");
			Thread t = new Thread(aThread);
			t.start();
		} else {
			System.err.println("usage: daemon|sender port message");
		}
		
	}	
}
