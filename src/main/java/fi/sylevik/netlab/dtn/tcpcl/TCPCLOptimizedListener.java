package fi.sylevik.netlab.dtn.tcpcl;

import java.io.File;

/**
 * Provide additional callbacks that allow the TCPCLThread to select a more efficient way to
 * pass the bundle content to the TCPCLListener.
 */
public interface TCPCLOptimizedListener {
	/**
	 * A bundle has been received from a remote system.  This method provides the bundle
	 * as an in memory byte array.
	 */
	void gotBundle_memory(TCPCLThread thread, byte[] data);
	/**
	 * A bundle has been received from a remote system and is ready to be processed.
	 * The data shall be represented by a file on disk, as opposed to be contained in memory.
	 *
	 * @param file The file in question.
	 */
	void gotBundle_file(TCPCLThread thread, File file);
}
