/*
 * Adapts a TCPCL connection to the bundle-link lifecycle. start() asks openStreams for the input
 * and output streams, then builds a TCPCLThread that reports back to this link and runs it on a
 * daemon thread, or reports startupError if opening fails. TCPCL callbacks map an ACK to
 * bundleSent, a rejection to bundleRejected, and a bundle stored in a file to bundleReceived.
 * stop() sets stopped under the object lock, so streams that finish opening afterwards are closed
 * instead of used.
 */
package fi.sylevik.netlab.dtn.scampi.comms.links;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.core.CoreBundle;
import fi.sylevik.netlab.dtn.tcpcl.TCPCLListener;
import fi.sylevik.netlab.dtn.tcpcl.TCPCLOptimizedListener;
import fi.sylevik.netlab.dtn.tcpcl.TCPCLThread;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.Pair;
import fi.sylevik.netlab.util.func.Func;
import fi.sylevik.netlab.util.func.Promise;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a TCPCL connection to a remote node.
 *
 */
public class TCPCLBundleLink extends BaseBundleLink implements TCPCLListener, TCPCLOptimizedListener {
	public static final String TYPE = "tcpcl";


	private TCPCLThread tcpcl;
	/**
	 * Passed to setMaxMemSize when the thread is built; nothing here changes it from 0.
	 */
	private int max_in_mem_size = 0;
	/**
	 * Invoked once per start; the promised pair holds the input stream on the left and the output
	 * stream on the right.
	 */
	private final Func.f<Promise<Pair<InputStream, OutputStream>>> openStreams;
	private final String remoteAddress;
	/**
	 * Set by stop(). Streams that open after it are closed, and no TCPCL thread is started.
	 */
	private boolean stopped = false;


	/**
	 * The streams are opened through openStreams when the link is started.
	 */
	public TCPCLBundleLink(CommunicationInterface comInterface,
			Func.f<Promise<Pair<InputStream, OutputStream>>> openStreams,
			String addressString) {
		super(comInterface);
		this.openStreams = openStreams;
		remoteAddress = addressString;
	}


	@Override
	public String toString() {
		return "TCPCL: " + getRemoteAddressString();
	}


	public String getPeerEID() {
		// Needs start() to have already created tcpcl.
		return tcpcl.getRemoteEID();
	}


	private TCPCLThread getTCPCL(InputStream in, OutputStream out, String EID, int maxMemSize,
			TCPCLListener listener, TCPCLOptimizedListener optimizedListener,
			File storageDir)
	{
		TCPCLThread tcpcl = new TCPCLThread(EID, in, out);

		tcpcl.setMaxMemSize(maxMemSize);
		tcpcl.addListener(listener);
		tcpcl.addOptimizedListener(optimizedListener);
		tcpcl.setStorageDir(storageDir);

		return tcpcl;
	}


	@Override
	protected void start() {
		// A non-null tcpcl means the streams already opened and a thread exists for this link.
		if (tcpcl != null) {
			Util.log_error("Tried to start TCPCLBundleLink twice.", this);
		} else {
			openStreams.invoke()
			.then(new Func.f1v<Pair<InputStream, OutputStream>>() {
				@Override
				public void invoke(Pair<InputStream,OutputStream> streams) {
					// Locks the same monitor as stop(), so a stop that sets the flag before this
					// block runs makes the new streams get closed here.
					synchronized (TCPCLBundleLink.this) {
						if (stopped) {
							Util.log_debug("Link stopped while connecting. Closing.", TCPCLBundleLink.this);
							try { streams.left().close(); streams.right().close(); } catch (IOException e) { }
							return;
						}
						tcpcl = getTCPCL(streams.left(), streams.right(), identity.getEID(),
								max_in_mem_size, TCPCLBundleLink.this, TCPCLBundleLink.this,
								getTmpDir());
						// Once the thread ends, whether by stop() or by the peer, the link is
						// reported stopped through this callback.
						tcpcl.addShutdownCallback(new TCPCLListener.ShutdownCallback() {
							@Override
							public void didShutdown(TCPCLThread thread) {
								Util.log_debug("TCPCL shut down.", TCPCLBundleLink.this);
								TCPCLBundleLink.this.didStop();
							}
						});
						Thread t = new Thread(tcpcl, "TCPCL Bundle Link");
						// A daemon thread does not keep the JVM alive.
						t.setDaemon(true);
						t.start();
					}
					Util.log_verbose("Started a thread for TCPCL.", TCPCLBundleLink.this);
				}
			})
			.or(new Func.f1v<Throwable>() {
				@Override
				public void invoke(Throwable error) {
					// A failure to open the streams is reported as a startup error.
					TCPCLBundleLink.super.startupError(error);
				}
			});
		}
	}


	@Override
	public void stop() {
		synchronized (this) {
			stopped = true;
		}
		// With a thread, didStop arrives later through the shutdown callback; without one, it is
		// reported here directly.
		if (tcpcl != null) {
			tcpcl.stop();
		} else {
			super.didStop();
		}
	}


	@Override
	protected void sendBundle(CoreBundle bundle) {
		try {
			Util.log_debug("Giving bundle to TCPCL '" + bundle.getUniqueID() + "'.", this);
			// The bundle goes in as the state object, which TCPCL hands back in bundleACKed or
			// bundleRejected.
			tcpcl.sendBundle(bundle.getInputStream(), bundle);
			Util.log_debug("Bundle given to TCPCL.", this);
		} catch (IOException e) {
			super.bundleRejected(bundle);
		}
	}


	@Override
	public String getRemoteAddressString() {
		return remoteAddress;
	}


	@Override
	public void bundleACKed(TCPCLThread thread, Object state) {
		Util.log_verbose("TCPCL bundle ACKed.", this);
		// The cast holds because the state is the CoreBundle given in sendBundle.
		super.bundleSent((CoreBundle)state);
	}


	@Override
	public void bundleRejected(TCPCLThread tcpcl, Object state) {
		Util.log_verbose("TCPCL bundle refused.", this);
		super.bundleRejected((CoreBundle)state);
	}


	/**
	 * Sending alone does not count; only an ACK marks the bundle as sent.
	 */
	@Override public void bundleSent(TCPCLThread thread, Object state) {}
	@Override public void connected(TCPCLThread thread) {
		Util.log_verbose("TCPCL connected.", this);
		super.connected();
	}
	@Override public void connectionClosed(TCPCLThread thread) {}
	@Override public void gotBundle(byte[] bytes) {}
	@Override public void gotBundle(TCPCLThread thread, InputStream bundle) {
		try {
			// Bundles delivered as a stream are closed unread; only file-stored bundles reach
			// bundleReceived.
			bundle.close();
		} catch (IOException e) {
			Util.log_verbose("Failed to close bundle input stream (" + e.getMessage() + ").", this);
		}
	}
	@Override public void shutdown(TCPCLThread thread) { }


	/**
	 * Bundles received into memory are not handled and are ignored.
	 */
	@Override
	public void gotBundle_memory(TCPCLThread tcpcl, byte[] bytes) {
		Util.log_error("Received memory bundle. Ignoring.", this);
	}


	/**
	 * Received a bundle stored in a file. It is passed on as a received bundle.
	 */
	@Override
	public void gotBundle_file(TCPCLThread tcpcl, File bundle) {
		Util.log_verbose("TCPCL got bundle (file).", this);
		super.bundleReceived(bundle);
	}
}
