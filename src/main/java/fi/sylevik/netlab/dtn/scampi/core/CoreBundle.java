package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.common.Bundle;
import fi.sylevik.netlab.net.Util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Extends the Bundle class with various information about this bundle's use
 * within the SCAMPI core module. In-memory only state is kept in this class,
 * while persistent state is stored to a file for use between runs.
 */
public class CoreBundle extends Bundle {

	/**
	 * Set by the two-argument constructor to the neighbour the bundle came from, which is also
	 * blacklisted there.
	 */
	private SCAMPINeighbor neighbor;
	private Collection<SCAMPINeighbor> blacklist;
	private File store_file;
	private File header_file;
	private Collection<APIClientHandler> api_list;
	private String app_tag;
	private SCAMPIMessageInternal scampi_message;
	/**
	 * Files are deleted only when this is 0, to_be_deleted is set and do_not_delete is clear.
	 */
	private int use_count;
	private boolean to_be_deleted;
	private boolean do_not_delete;
	private String service;
	private long recv_time;
	private List<String> obsolete_list;
	private Map<String,Map<String,Object>> metadata;
	
	/**
	 * Main constructor
	 */
	public CoreBundle(long recvTime) {
		super();
		app_tag = null;
		neighbor = null;
		blacklist = new LinkedList<SCAMPINeighbor>();
		store_file = null;
		header_file = null;
		api_list = new LinkedList<APIClientHandler>();
		scampi_message = null;
		// Null means not built yet; getMetadata() builds it on first use.
		metadata = null;
		use_count = 0;
		to_be_deleted = false;
		do_not_delete = false;
		service = null;
		obsolete_list = new LinkedList<String>();
		recv_time = recvTime;
	}
	
	/**
	 * The sending neighbour goes straight onto the blacklist. The list is still empty here, so no
	 * duplicate check is needed.
	 */
	public CoreBundle(long recvTime, SCAMPINeighbor neighbor) {
		this(recvTime);
		setNeighbor(neighbor);
		blacklist.add(neighbor);
	}

	/**
	 * Writes the headers (see below) of this bundle to a file.
	 * @param f The destination file.
	 */
	public void writeHeadersToFile(File f) throws IOException {
		// Only app_tag is written; the obsolete_list field of the headers object stays null.
		SerializedHeaders sh = new SerializedHeaders();
		sh.app_tag = app_tag;
		
		FileOutputStream fout = null;
		ObjectOutputStream oout = null;
		try {
			fout = new FileOutputStream(f);
			oout = new ObjectOutputStream(fout);
			oout.writeObject(sh);
		} finally {
			// Closing the object stream first flushes its buffer into fout. fout is closed
			// separately because the ObjectOutputStream constructor may have thrown, leaving oout
			// null.
			if (oout != null)
				oout.close();
			if (fout != null)
				fout.close();
		}
	}
	
	/**
	 * Loads a serialized header from a file.
	 * @param f The source file.
	 */
	public void loadHeadersFromFile(File f) throws IOException {
		// A null or missing file is only logged, with no exception, and app_tag keeps its current
		// value.
		if (f != null && f.exists()) {
			FileInputStream fin = new FileInputStream(f);
			ObjectInputStream oin;
			try {
				oin = new ObjectInputStream(fin);
			} catch (IOException e) {
				Util.log_error("Failed to create object output stream (" + e.getMessage() + ").", this);
				fin.close();
				// The file stream is closed before the exception is passed on to the caller.
				throw e;
			}
			
			Object o;
			try {
				o = oin.readObject();
			} catch (ClassNotFoundException e) {
				Util.log_error("Failed to load headers from file (" + e.getMessage() + ").", this);
				oin.close();
				fin.close();
				return;
			} catch (IOException e) {
				oin.close();
				fin.close();
				throw e;
			}
			
			if (o instanceof SerializedHeaders) {
				SerializedHeaders sh = (SerializedHeaders)o;
				Util.log_debug("Loaded header from file, AppTag = '" + sh.app_tag + "'.", this);
				app_tag = sh.app_tag;
				oin.close();
				fin.close();
			} else {
				Util.log_error("Failed to load header from file. Incorrect class.", this);
				oin.close();
				fin.close();
			}
		} else {
			Util.log_error("Tried to load headers from non-existent file.", this);
		}
	}

	/**
	 * Two CoreBundles are equal if their unique ID strings are equal.
	 * @see Bundle#getUniqueID()
	 */
	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		
		if (o instanceof CoreBundle) {
			String thisUnique = this.getUniqueID();
			String otherUnique = ((CoreBundle)o).getUniqueID();
			
			// Returns false, and logs an error, if either ID is null, even when comparing a bundle
			// with itself.
			if (thisUnique != null && otherUnique != null) {
				if (thisUnique.compareTo(otherUnique) == 0)
					ret = true;
			} else {
				Util.log_error("Cannot generate unique ID for bundles, something is seriously broken.", this);
			}
		}
		
		return ret;
	}
	
	@Override
	public int hashCode() {
		// Must agree with equals(): bundles with the same unique ID give the same hash.
		return getUniqueID().hashCode();
	}
	
	/**
	 * Increments the "use count" of this bundle. The use count is the number of
	 * objects that are actively using the bundle. As long as the use count
	 * is more than zero, no files will be deleted. If use count falls to 0 and
	 * the delete flag has been set (see setToBeDeleted()), the files will be deleted.
	 */
	public void incrementUseCount() { use_count++; }
	
	/**
	 * Decrements the "use count" of this bundle. If the use count falls to 0
	 * and the delete flag has been set (see setToBeDeleted()), the files will be deleted.
	 */
	public void decrementUseCount() {
		use_count--;
		
		// The check runs only on reaching exactly 0. If the flag is set later, setToBeDeleted()
		// does the deletion. Nulling the fields keeps a later call from deleting again.
		if (use_count == 0 && to_be_deleted && !do_not_delete) {
			deleteStoreFile(store_file);
			store_file = null;
			deleteStoreFile(header_file);
			header_file = null;
		}
	}
	
	/**
	 * Returns the "use count" of this bundle. See above.
	 */
	public int getUseCount() { return use_count; }
	
	/**
	 * Sets the "delete" flag of this bundle. If the use count is 0, the files
	 * are deleted immediately.
	 */
	public void setToBeDeleted(boolean delete) {
		// Setting the flag back to false does not restore files that were already deleted.
		to_be_deleted = delete;
		
		if (use_count == 0 && to_be_deleted && !do_not_delete) {
			deleteStoreFile(store_file);
			store_file = null;
			deleteStoreFile(header_file);
			header_file = null;
		}
	}
	
	public boolean doNotDelete() { return do_not_delete; }
	
	public void setSCAMPIMessage(SCAMPIMessageInternal message) { scampi_message = message; }
	public SCAMPIMessageInternal getSCAMPIMessage() { return scampi_message; }
	
	public void setService(String service) { this.service = service; }
	public String getService() { return service; }
	
	public long getReceptionTime() { return recv_time; }
	
	/**
	 * Duplicate IDs are ignored. The check is a linear scan.
	 */
	public void addToObsoletesList(String ID) {
		if (!obsolete_list.contains(ID))
			obsolete_list.add(ID);
	}
	
	/**
	 * Returns the live list, so changes made by the caller affect this bundle.
	 */
	public List<String> getObsoletesList() { return obsolete_list; }
	
	/**
	 * A null file is skipped, and a failed delete is only logged.
	 */
	private void deleteStoreFile(File f) {
		if (f != null) {
			if (!f.delete()) {
				Util.log_normal("Failed to delete storage file '" + f.getAbsolutePath() + "'.", this);
			} else {
				Util.log_verbose("Deleted store file '" + f.getAbsolutePath() + "'.", this);
			}
		}
	}
	
	/**
	 * Simple setters and getters.
	 */
	public boolean isToBeDeleted() { return to_be_deleted; }
	public void setNeighbor(SCAMPINeighbor neighbor) { this.neighbor = neighbor; }
	public SCAMPINeighbor getNeighbor() { return neighbor; }
	
	public void blacklist(SCAMPINeighbor neighbor) { if (!blacklist.contains(neighbor)) blacklist.add(neighbor); }
	public void removeFromBlacklist(SCAMPINeighbor neighbor) { blacklist.remove(neighbor); }
	public boolean isBlacklisted(SCAMPINeighbor neighbor) { return blacklist.contains(neighbor); }
	
	public File getStoreFile() { return store_file; }
	public void setStoreFile(File storeFile) {
		this.store_file = storeFile;
		
		// File-backed blocks are pointed at the same file, so their bodies are read from the new
		// store file.
		for (BundleBlock bb : bundleBlocks) {
			if (bb instanceof FileBackedBundleBlock) {
				((FileBackedBundleBlock)bb).body_file = storeFile;
			}
		}
	}
	
	public File getHeaderFile() { return header_file; }
	public void setHeaderFile(File headerFile) { this.header_file = headerFile; }

	public String getAppTag() { return app_tag; }
	public void setAppTag(String app_tag) { this.app_tag = app_tag; }
	
	/**
	 * Built once and then cached. Call refreshMetadataState() after the blocks change.
	 */
	public Map<String,Map<String,Object>> getMetadata() {
		if (metadata == null)
			buildMetadataState();
		
		return metadata;
	}
	
	public void refreshMetadataState() { buildMetadataState(); }

	/**
	 * Add an API client handler to the list of API instances that
	 * have seen this bundle.
	 */
	public void addAPI(APIClientHandler handler) {
		if (!api_list.contains(handler))
			api_list.add(handler);
	}
	
	/**
	 * Returns whether the given API client handler has seen this bundle.
	 */
	public boolean hasSeen(APIClientHandler handler) {
		return api_list.contains(handler);
	}
	
	private void buildMetadataState() {
		// Replaces any previous map, so a refresh drops values from blocks that are gone.
		metadata = new LinkedHashMap<String,Map<String,Object>>();
		Vector<BundleBlock> metadata_blocks = super.getMetadataBlocks();
		
		for (BundleBlock block : metadata_blocks) {
			InputStream body;
			try {
				body = block.getBody();
			} catch (Exception e) {
				Util.log_debug("Failed to get body from metadata block (" + e.getMessage() + ").", this);
				continue;
			}
			
			// Block's first value is the block type SDNV
			int type = (int)fi.sylevik.netlab.dtn.common.Util.parseSDNV(body);
			
			// Metadata block is type 0x98 (152 decimal)
			if (type == 152) {
				// Layout: a 4-byte namespace length and a UTF-8 namespace, then repeated fields.
				// Each field is a 4-byte name length, a UTF-8 name, a type byte and a value. Type
				// 0 is a 4-byte length plus a UTF-8 string, type 1 an 8-byte long, type 2 the
				// 8-byte bits of a double.
				try {
					// Namespace fields
					int ns_len = Util.read4Bytes(body);
					byte[] namespace_bytes = readField(body, ns_len);
					String namespace = new String(namespace_bytes, "UTF-8");
					
					Map<String,Object> ns_metadata = metadata.get(namespace);
					// Blocks with the same namespace share one map, and a later field with the
					// same name overwrites an earlier one.
					if (ns_metadata == null) {
						ns_metadata = new LinkedHashMap<String,Object>();
						metadata.put(namespace, ns_metadata);
					}

					// Read fields until the stream runs out
					while (true) {
						// Metadata field name
						int name_len = Util.read4Bytes(body);
						byte[] name_bytes = readField(body, name_len);
						String name = new String(name_bytes, "UTF-8");
						
						// Metadata value type and value
						int value_type = body.read() & 0xFF;
						if (value_type == 0) {
							int value_str_len = Util.read4Bytes(body);
							byte[] value_str_bytes = readField(body, value_str_len);
							String value = new String(value_str_bytes, "UTF-8");
							ns_metadata.put(name, value);
							
						} else if (value_type == 1) {
							ns_metadata.put(name, Util.read8Bytes(body));
							
						} else if (value_type == 2) {
							ns_metadata.put(name, Double.longBitsToDouble(Util.read8Bytes(body)));
							
						} else {
							// The field is logged and not stored.
							Util.log_verbose("Unknown metadata value type '" + value_type + "'.", this);
						}
					}
					
				} catch (IOException e) {
					// OK
				}
			}
		}
	}
	
	/**
	 * Reads a field of the given length from the stream. The buffer grows
	 * only as data actually arrives from the stream.
	 */
	private static byte[] readField(InputStream in, int len) throws IOException {
		// A negative length throws here, which ends parsing of this block through the IOException
		// catch.
		if (len < 0)
			throw new IOException("Invalid metadata field length " + len + ".");
		// The initial allocation is capped, so a huge declared length costs nothing up front. For
		// example, len 1,000,000 starts with 8192 bytes and is read in 8192-byte chunks. len 0
		// returns an empty array.
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] chunk = new byte[Math.min(len, 8192)];
		int remaining = len;
		while (remaining > 0) {
			// read() may return fewer bytes than asked for, so the loop continues until remaining
			// reaches 0.
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0)
				throw new EOFException("Metadata field ended prematurely.");
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}
	
	public String toOneLineString() {
		return getUniqueID() + ": " + getSourceEID() + " -> " + getDestinationEID() + ", " + getPayloadSize() + "B";
	}
	
	public static class SerializedHeaders implements Serializable {

		/**
		 * Fixed so that header files written in earlier runs can still be deserialized. Changing
		 * it or the fields makes old files unreadable.
		 */
		private static final long serialVersionUID = -2521754216681564939L;
		public String app_tag;
		public List<String> obsolete_list;
		
		public SerializedHeaders() {
			app_tag = null;
			obsolete_list = null;
		}
		
	}
	
}
