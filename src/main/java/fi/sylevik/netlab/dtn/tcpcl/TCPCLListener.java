package fi.sylevik.netlab.dtn.tcpcl;

import java.io.InputStream;

/**
 * Connection events from a TCPCLThread. Each non-deprecated callback names the thread, so one
 * listener can serve several connections.
 */
public interface TCPCLListener {
	void connected(TCPCLThread thread);

	/**
	 * @deprecated Use {@link #gotBundle(TCPCLThread, InputStream) gotBundle(TCPCLThread, InputStream)} instead.
	 */
	@Deprecated
	void gotBundle(byte[] bundle);

	void gotBundle(TCPCLThread thread, InputStream in);

	void bundleSent(TCPCLThread thread, Object identifier);
	void bundleACKed(TCPCLThread thread, Object identifier);
	void bundleRejected(TCPCLThread thread, Object identifier);

	void shutdown(TCPCLThread thread);

	void connectionClosed(TCPCLThread thread);

	/**
	 * A callback interface for when the module is shutting down
	 */
	public static interface ShutdownCallback {
		/**
		 * The shutdown is complete.
		 */
		void didShutdown(TCPCLThread thread);
	};
}
