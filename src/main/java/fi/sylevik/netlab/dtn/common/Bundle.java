/*
 * Models a bundle as a primary block plus an ordered list of further blocks, and converts it to
 * and from a binary wire form. In that form numbers are SDNV-encoded and endpoint IDs are stored
 * as offsets into a dictionary of zero-terminated strings. Setters fill the primary block and the
 * block list, initFromFile and initFromBuffer parse bytes into them, and toByteArray or
 * getInputStream write them back out, marking the final block as last on the way. A block body can
 * live in memory, in a byte range of a file, or behind an InputStreamProvider, so large payloads
 * need not be loaded. A SHA digest of source, destination and creation timestamp gives a cached
 * identity, which the setters for those fields clear.
 */
package fi.sylevik.netlab.dtn.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Vector;

public class Bundle {
    
    
    /**
     * Value expected in the first byte of any parsed bundle; both parse methods return false on
     * any other value.
     */
    public static final int kBPVersion = 6;
    /**
     * Upper bound on the EID reference count a block may declare while parsing; a larger count
     * makes the block parse return null instead of allocating a huge array.
     */
    public static final int kMaxEIDRefs = 1024;
    
    /**
     * Pairs a parsed block with the number of bytes its header and body consumed, so initFromFile
     * can keep a running file offset for file-backed bodies.
     */
    private static class ParsedBundleBlock{
        
        public BundleBlock block;
        public int read_len;
        
    }
    
    /** Primary block of this bundle */
    private PrimaryBlock pb = new PrimaryBlock();
    /** Body part of this bundle. Contains also the payload. */
    protected Vector<BundleBlock> bundleBlocks = new Vector<Bundle.BundleBlock>();
    /** A unique identifier bytes for identifying this bundle. */
    private byte[] uniqueId;
    
    
    /**
     * Lifetime is not an input of the unique ID, so unlike the timestamp and EID setters this
     * leaves the cached ID alone.
     */
    public void setLifeTime(long lifeTime){
        pb.lifetime = lifeTime;
    }
    
    /**
     * Clears the cached ID because both values feed the digest in generateUniqueIdBytes; time is
     * in seconds since the DTN epoch.
     */
    public void setCreationTimestamp(long time, long seqno){
        uniqueId = null;
        pb.creation_timestamp_time = time;
        pb.creation_timestamp_seq_no = seqno;
    }
    
    /**
     * Converts Unix milliseconds to DTN-epoch seconds: divide by 1000, then subtract 946684800,
     * the seconds between the two epochs. For example 946684805123 ms gives 946684805 - 946684800
     * = 5; the sub-second part is dropped.
     */
    public void setCreatimeTimestampMillis(long timestamp, long seqno){
        setCreationTimestamp((timestamp / 1000L) - 946684800L, seqno);
    }
    
    /**
     * Same conversion as setCreatimeTimestampMillis using the current clock, with the sequence
     * number reset to 0.
     */
    public void setCreationTimestampToNow(){
        setCreationTimestamp((System.currentTimeMillis() / 1000L) - 946684800L, 0L);
    }
    
    /**
     * Changes only the sequence number, widening the int to long; the cached ID is cleared since
     * the sequence number is part of it.
     */
    public void setCreationTimestampSeqNo(int seqNumber){
        uniqueId = null;
        pb.creation_timestamp_seq_no = seqNumber;
    }
    
    public void setProcFlags(long flags){
        pb.proc_flags = flags;
    }
    
    /**
     * Builds a fixed set of three bits and replaces any earlier primary flags wholesale rather
     * than adding to them.
     */
    public void setDefaultProcFlags(){
        long flags = 0;
        
        flags |= 4L;
        flags |= 0x10L;
        flags |= 0x80L;
        
        setProcFlags(flags);
    }
    
    /**
     * Set the payload of this bundle.
     * 
     * @param payload The new payload. <b>NOTE:</b> The reference to this byte
     * array is copied so any further modifications made to this array are also
     * reflected into the bundle payload. Therefore, it is not reasonably safe
     * to use this function and still keep a working reference to the given array.
     */
    public void setPayload(byte[] payload){
        
        // Find the payload block
        for(int i=0; i < bundleBlocks.size(); i++){
            // Only the first block of type 1 is treated as the payload; the method returns after
            // handling it, so any later type-1 block is left untouched.
            BundleBlock bb = bundleBlocks.get(i);
            if(bb.type == 1){
                // A null payload deletes the block; the method returns right after, so the index
                // shift caused by remove does not matter.
                if(payload == null){
                    // Remove payload
                    bundleBlocks.remove(i);
                }else{
                    // Update payload
                    if(bb instanceof Bundle.MemoryBackedBundleBlock){
                        // Modify existing
                        MemoryBackedBundleBlock mbb = (MemoryBackedBundleBlock) bb;
                        // The buffer is swapped in place, so the block keeps its position, flags
                        // and EID references, and the array is held by reference as the javadoc
                        // warns.
                        mbb.body_buffer = payload;
                    }else{
                        // Create new memory backed block for this payload.
                        MemoryBackedBundleBlock mbb = new MemoryBackedBundleBlock(bb);
                        // The new memory-backed block has copied type, flags and EID references
                        // from the old one through the BundleBlock copy constructor.
                        mbb.body_buffer = payload;
                        // Removing and appending moves the payload to the end of the list;
                        // toByteArray and buildStream set the last-block flag by position, so the
                        // move needs no flag change here.
                        bundleBlocks.remove(i);
                        bundleBlocks.add(mbb);
                    }
                }
                return;
            }
        }
        // Seems that there are no payload block. Create new for this payload.
        if(payload != null){
            // No payload block exists yet: append a new type-1 block with block flags 1 and no EID
            // references.
            MemoryBackedBundleBlock bb = new MemoryBackedBundleBlock();
            bb.type = 1;
            bb.processing_ctrl_flags = 0L;
            bb.processing_ctrl_flags |= 1L;
            bb.EID_refs = null;
            bb.body_buffer = payload;
            bundleBlocks.add(bb);
        }
    }
    
    /**
     * The body range spans the whole file, with its length taken at this call, so later growth of
     * the file is not reflected in the block.
     */
    public void setPayload(File f){
        
        // Try to find the payload block
        int i;
        for(i = 0; i < bundleBlocks.size(); i++){
            BundleBlock bb = bundleBlocks.get(i);
            if(bb.type == 1){
                // A null file deletes the payload block; returning right after keeps the index
                // shift harmless.
                if(f == null){
                    // Remove payload block
                    bundleBlocks.remove(i);
                }else{
                    // Update payload
                    FileBackedBundleBlock fbb;
                    // A memory-backed or provider-backed payload is replaced by a file-backed
                    // block carrying over type, flags and EID references, while an existing
                    // file-backed block is reused.
                    if(bb instanceof MemoryBackedBundleBlock){
                        // Replace memory backed block
                        fbb = new FileBackedBundleBlock(bb);
                    }else if(bb instanceof FileBackedBundleBlock){
                        // Update existing file backed block
                        fbb = (FileBackedBundleBlock) bb;
                    }else{
                        // Data backed by provider, create new file backed one.
                        fbb = new FileBackedBundleBlock(bb);
                    }
                    // Range is reset to start at byte 0 even when an existing file-backed block
                    // previously pointed into the middle of a file.
                    fbb.body_file = f;
                    fbb.range_start = 0;
                    fbb.range_len = f.length();
                    // Even a reused file-backed block is removed and re-appended, so after this
                    // call the payload is always last in the list.
                    bundleBlocks.remove(i);
                    bundleBlocks.add(fbb);
                }
                return;
            }
        }
        // Seems that there are no payload block. Create new for this payload.
        if(f != null){
            // Same defaults as the byte array variant: type 1, block flags 1, no EID references,
            // appended at the end.
            FileBackedBundleBlock fbb = new FileBackedBundleBlock();
            fbb.type = 1;
            fbb.processing_ctrl_flags = 0L;
            fbb.processing_ctrl_flags |= 1L;
            fbb.EID_refs = null;
            fbb.body_file = f;
            fbb.range_start = 0;
            fbb.range_len = f.length();
            bundleBlocks.add(fbb);
        }
    }

    /**
     * Each of the three branches below builds a fresh provider-backed block from the old header
     * fields, so the payload always ends up as a new object at the end of the list.
     */
    public void setPayload(InputStreamProvider streamProvider){

        // Find the payload block
        for(int i=0; i < bundleBlocks.size(); i++){
            BundleBlock bb = bundleBlocks.get(i);
            if(bb.type == 1){
                if(streamProvider == null){
                    // Remove payload
                    bundleBlocks.remove(i);
                }else{
                    // Update payload
                    InputStreamBackedBundleBlock isbb;
                    if(bb instanceof MemoryBackedBundleBlock){
                        // Memory backed block, create new one.
                        isbb = new InputStreamBackedBundleBlock(bb);
                    }else if(bb instanceof FileBackedBundleBlock){
                        // File backed block, create new one.
                        isbb = new InputStreamBackedBundleBlock(bb);
                    }else{
                        // Provider backed block, create new one.
                        isbb = new InputStreamBackedBundleBlock(bb);
                    }
                    // The provider is kept by reference; body length and body stream are requested
                    // from it every time the block is written or streamed.
                    isbb.body_provider = streamProvider;
                    bundleBlocks.remove(i);
                    bundleBlocks.add(isbb);
                }
                return;
            }
        }
        // Seems that there are no payload block. Create new for this payload.
        if(streamProvider != null){
            InputStreamBackedBundleBlock isbb = new InputStreamBackedBundleBlock();
            isbb.type = 1;
            isbb.processing_ctrl_flags = 0L;
            isbb.processing_ctrl_flags |= 1L;
            isbb.EID_refs = null;
            isbb.body_provider = streamProvider;
            bundleBlocks.add(isbb);
        }
    }
    
    /**
     * Stores the scheme and SSP offsets of the new EID; returns false when the EID has no colon or
     * a dictionary write fails. On failure the offsets keep their earlier values, though the
     * dictionary may already hold the scheme string, and the cached ID is cleared in either case.
     */
    public boolean setDestinationEID(String destEID){
        boolean success = false;
        
        uniqueId = null;
        
        int[] ret = addEIDtoDictionary(destEID);
        if(ret != null){
            pb.dest_scheme_offset = ret[0];
            pb.dest_SSP_offset = ret[1];
            success = true;
        }
        
        return success;
    }
    
    /**
     * Same dictionary handling as setDestinationEID; the source EID is part of the unique ID,
     * hence the cache reset.
     */
    public boolean setSourceEID(String sourceEID){
        boolean success = false;

        uniqueId = null;
        
        int[] ret = addEIDtoDictionary(sourceEID);
        if(ret != null){
            pb.source_scheme_offset = ret[0];
            pb.source_SSP_offset = ret[1];
            success = true;
        }
        
        return success;
    }
    
    /**
     * Report-to EID is not an input of the unique ID, so the cached ID is kept.
     */
    public boolean setReportToEID(String reportEID){
        boolean success = false;
        
        int[] ret = addEIDtoDictionary(reportEID);
        if(ret != null){
            pb.report_to_scheme_offset = ret[0];
            pb.report_to_SSP_offset = ret[1];
            success = true;
        }
        
        return success;
    }
    
    /**
     * Custodian EID is likewise outside the unique ID; offsets change only when both dictionary
     * additions succeed.
     */
    public boolean setCustodianEID(String custodianEID){
        boolean success = false;
        
        int[] ret = addEIDtoDictionary(custodianEID);
        if(ret != null){
            pb.custodian_scheme_offset = ret[0];
            pb.custodian_SSP_offset = ret[1];
            success = true;
        }
        
        return success;
    }
    
    /**
     * Add an extension block. 
     * 
     * @param type The type code of the block. Must not be 0x1 as payload block.
     * 		  If you want to add payload block, use setPayload method.
     * @param proc_flags Extension block processing control flags.
     * @param body Extension block body data.
     * @return True, if the block has been added successfully. Otherwise false.
     */
    public boolean addExtensionBlock(int type, int proc_flags, byte[] body){
    	// Type 1 is refused so the payload can only be set through setPayload; any other type,
    	// including a duplicate of an existing one, is appended after all current blocks. The int
    	// flags are widened to long and the body array is held by reference.
    	boolean success = true;
    	
    	if(type == 1){
    		success = false;
    	}else{
    		MemoryBackedBundleBlock bb = new MemoryBackedBundleBlock();
    		bb.type = type;
    		bb.processing_ctrl_flags = proc_flags;
    		bb.EID_refs = null;
    		bb.body_buffer = body;
    		bundleBlocks.add(bb);
    	}
    	
    	return success;
    }
    
    /**
     * When the list is exactly one payload block nothing is searched; otherwise the first block of
     * the given type is removed, which can be the payload if type is 1. An empty list enters the
     * search, finds nothing and returns false.
     */
    public boolean removeNextExtension(int type){
        boolean success = false;
        
        if(bundleBlocks.size() != 1 || bundleBlocks.get(0).type != 1){
            // Not only the payload block, so look for a matching block to remove.
            success = false;
            Iterator<BundleBlock> it = bundleBlocks.iterator();
            while(it.hasNext()){
                BundleBlock aBlock = it.next();
                if(aBlock.type == type){
                    // Removing through the vector during iteration is followed at once by break,
                    // so the iterator is never advanced after the change.
                    bundleBlocks.remove(aBlock);
                    success = true;
                    break;
                }
            }
        }
        
        return success;
    }
    
    /**
     * Vector.remove compares with equals, which none of the block classes here override, so only
     * the very same block instance is removed.
     */
    public boolean removeExtensionBlock(BundleBlock block){
        
        if(block == null){
            return false;
        }
        
        return bundleBlocks.remove(block);
    }
    
    /**
     * Collects every block of the type first and then removes them together; type 1 includes the
     * payload, and the result is true when at least one block was removed.
     */
    public boolean removeAllExtensionBlocks(int type){
        
        Vector<BundleBlock> blocks = getExtensionBlocks(type);
        
        return bundleBlocks.removeAll(blocks);
    }
    
    /**
     * Get a unique identifier of this bundle. Two bundles with a same unique
     * identifier are considered to represent a same bundle.
     * 
     * @return A unique identifier of this bundle.
     */
    public String getUniqueID(){
        // Hex form of the digest bytes, two uppercase characters per byte, so a 20-byte SHA-1
        // digest gives 40 characters.
        return toHexString(getUniqueIDBytes());
    }
    
    /**
     * Get a bytes array containing unique identifier bytes of this bundle.
     * Two bundles with a same unique identifier bytes are considered to
     * represent a same bundle.
     * 
     * @return A byte array containing a unique identifier of this bundle.
     */
    public byte[] getUniqueIDBytes(){
        
        // Computed lazily and cached; setters that change source, destination or creation
        // timestamp null the cache to force recomputation. If generation returns null, null is
        // returned and the next call tries again.
        if(uniqueId == null){
            uniqueId = generateUniqueIdBytes();
        }
        
        return uniqueId;
    }
    
    private byte[] generateUniqueIdBytes(){
        byte[] bytes = null;
        
        MessageDigest md;
        try{
            // "SHA" names SHA-1 in the standard Java security providers; if it is unavailable the
            // method returns null.
            md = MessageDigest.getInstance("SHA");
        }catch(NoSuchAlgorithmException e){
            return bytes;
        }

        // Concatenates source EID, destination EID, creation time and sequence number, e.g.
        // "dtn:a" + "dtn:b" + 12 + 3 gives "dtn:adtn:b123"; report-to, custodian, lifetime and
        // payload do not affect the ID.
        String uniqueStr = getSourceEID() + getDestinationEID() + getCreationTime() + getCreationTimeSeqno();
        try{
            md.update(uniqueStr.getBytes("UTF-8"));
        }catch(UnsupportedEncodingException e){
            System.err.println("Unsupported encoding (" + e.getMessage() + ").");
            return bytes;
        }
                
        // The digest of the UTF-8 bytes of that string is the identity.
        bytes = md.digest();
        
        return bytes;
    }
    
    /**
     * Convert a byte array to a string containing hexadecimal number of
     * each byte in the array.
     * 
     * @param bytes The byte array.
     * @return A string containing hexadecimal number of each byte.
     */
    private String toHexString(byte[] bytes){
        
        // Each byte becomes two uppercase hex digits, high nibble first, so the output is exactly
        // twice as long as the input.
        final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for(int j = 0; j < bytes.length; j++){
            // The mask makes the byte unsigned: byte -2 becomes 254, 254/16 = 15 gives 'F' and
            // 254%16 = 14 gives 'E', so "FE".
            v = bytes[j] & 0xFF;
            hexChars[j*2] = hexArray[v/16];
            hexChars[j*2 + 1] = hexArray[v%16];
        }
        
        return new String(hexChars);
    }
    
	/**
	 * Get this bundle payload
	 * 
	 * @return The payload as byte array or null if there are no payload.
	 */
	public byte[] getPayload(){
		// Only a memory-backed payload is returned; a file-backed or provider-backed payload
		// yields null even though it exists, so use getPayloadInputStream for those. The returned
		// array is the block's own buffer.
		byte[] body_buffer = null;
		
		for(int i=0; i < bundleBlocks.size(); i++){
			BundleBlock bb = bundleBlocks.get(i);
			if(bb.type == 1 && bb instanceof MemoryBackedBundleBlock){
				MemoryBackedBundleBlock bmb = (MemoryBackedBundleBlock) bb;
				body_buffer = bmb.body_buffer;
				break;
			}
		}
		
		return body_buffer;
	}
	
	/**
	 * Works for any body backing; a fresh body stream is opened per call and the caller must close
	 * it. Returns null when there is no payload block or opening the body throws.
	 */
	public InputStream getPayloadInputStream(){
        InputStream stream = null;
        
        for(int i=0; i < bundleBlocks.size(); i++){
            BundleBlock bb = bundleBlocks.get(i);
            if(bb.type == 1){
                try{
                    stream = bb.getBody();
                }catch(Exception e){
                    // If error then return null;
                }
                break;
            }
        }   

        return stream;
    }
	
    /**
     * Serializes the current primary block into memory on each call, so later setter changes show
     * up in later streams.
     */
    public InputStream getPrimaryBlockInputStream() throws IOException{
        return getPBStream(pb);
    }
    
    /**
     * Looks up the scheme and SSP strings by their stored offsets and joins them with a colon;
     * offsets outside the dictionary give empty strings, so a bundle with no dictionary yields
     * ":".
     */
    public String getSourceEID(){
        return getFromDictionary(pb.dictionary, (int) pb.source_scheme_offset) + ":"
                + getFromDictionary(pb.dictionary, (int) pb.source_SSP_offset);
    }
    
    public String getDestinationEID(){
        return getFromDictionary(pb.dictionary, (int) pb.dest_scheme_offset) + ":" 
        		+ getFromDictionary(pb.dictionary, (int) pb.dest_SSP_offset);
    }
    
    public String getReportToEID(){
        return getFromDictionary(pb.dictionary, (int) pb.report_to_scheme_offset) + ":" 
        		+ getFromDictionary(pb.dictionary, (int) pb.report_to_SSP_offset);
    }
    
    public String getCustodianEID(){
        return getFromDictionary(pb.dictionary, (int) pb.custodian_scheme_offset) + ":" 
        		+ getFromDictionary(pb.dictionary, (int) pb.custodian_SSP_offset);
    }
    
    public long getLifetime(){
        return pb.lifetime;
    }
    
    /**
     * Get Bundle creation time (DTN epoch - 01-01-2000)
     */
    public long getCreationTime(){
        return pb.creation_timestamp_time;
    }
    
    /**
     * Get Bundle creation time (Unix time epoch in milliseconds.)
     */
    public long getCreationTimeUnix(){
        // Inverse of setCreatimeTimestampMillis: stored time 5 gives (5 + 946684800) * 1000 =
        // 946684805000 ms, with any milliseconds lost when the time was set.
        return (pb.creation_timestamp_time + 946684800L) * 1000L;
    }
    
    public long getCreationTimeSeqno(){
        return pb.creation_timestamp_seq_no;
    }
    
    /**
     * Returns null rather than an empty vector when there is no non-payload block; otherwise the
     * live block objects in list order, payload excluded.
     */
    public Vector<BundleBlock> getAllExtensionBlocks(){
        
        Vector<BundleBlock> result;
        // Shortcut for the payload-only case; the loop below would reach null too through the
        // empty-result check.
        if(bundleBlocks.size() == 1 && bundleBlocks.get(0).type == 1){
            // There are only payload block.
            result = null;
        }else{
            result = new Vector<BundleBlock>();
            Iterator<BundleBlock> it = bundleBlocks.iterator();
            while(it.hasNext()){
                BundleBlock aBlock = it.next();
                if(aBlock.type != 1){
                    result.add(aBlock);
                }
            }
            
            if(result.size() == 0){
                result = null;
            }
        }
        
        return result;
    }
    
    /**
     * Never null; the result is empty when nothing matches, includes the payload when type is 1,
     * and holds the live block objects.
     */
    public Vector<BundleBlock> getExtensionBlocks(int type){
        Vector<BundleBlock> result = new Vector<BundleBlock>();
        
        Iterator<BundleBlock> it = bundleBlocks.iterator();
        while(it.hasNext()){
            BundleBlock aBlock = it.next();
            if(aBlock.type == type){
                result.add(aBlock);
            }
        }
        
        return result;
    }
    
    /**
     * Type 8 is treated as the metadata block type, the same code addMetadataBlock writes.
     */
    public Vector<BundleBlock> getMetadataBlocks(){
        return getExtensionBlocks(8);
    }
    
    /**
     * Get metadata blocks of specified type.
     * 
     * @param type Metadata type code.
     * @return A vector containing all metadata blocks of the target type.
     */
    public Vector<BundleBlock> getMetadataBlocks(int type){
        // The metadata type is read as the first SDNV of each type-8 body, so a body starting with
        // byte 0x05 matches type 5.
        Vector<BundleBlock> result = new Vector<BundleBlock>();
        
        Iterator<BundleBlock> it = bundleBlocks.iterator();
        while(it.hasNext()){
            BundleBlock aBlock = it.next();
            if(aBlock.type == 8){
                InputStream body;
                try{
                    // A block whose body cannot be opened is skipped silently rather than failing
                    // the whole lookup.
                    body = aBlock.getBody();
                }catch(Exception e){
                    // Error, Can't read body.
                    continue;
                }
                int metatype = (int)Util.parseSDNV(body);
                // Each body stream is opened only to read that leading SDNV and is closed straight
                // after.
                try{ body.close(); }catch(IOException e){ }
                if(metatype == type){
                    result.add(aBlock);
                }
            }
        }
        
        return result;
    }
    
    /**
     * The data is stored by reference and not checked; for getMetadataBlocks(int) to find it, its
     * first bytes must be the SDNV metadata type.
     */
    public boolean addMetadataBlock(byte[] data, int procflags){
        return addExtensionBlock(8, procflags, data);
    }
    
    public boolean containsExtensionBlock(int type){
        // Checks every block, payload included, so containsExtensionBlock(1) reports whether a
        // payload exists.
        boolean success = false;
        
        if(bundleBlocks != null){
            Iterator<BundleBlock> it = bundleBlocks.iterator();
            while(it.hasNext()){
                BundleBlock block = it.next();
                if(block.type == type){
                    success = true;
                    break;
                }
            }
        }
        
        return success;
    }
    
    /**
     * Get the total size of bundle block bodies.
     * 
     * @return Total size of bundle block bodies in bytes.
     */
    public long getTotalBodySize(){
        // Sums body lengths only, payload included; block headers and the primary block are not
        // counted, so a 100-byte payload plus a 12-byte extension body gives 112.
        long total = 0;
        Iterator<BundleBlock> it = bundleBlocks.iterator();
        while(it.hasNext()){
            total += it.next().getBodyLength();
        }
        
        return total;
    }
    
    public long getPayloadSize(){
        // Holds the vector's monitor, the same lock buildStream takes while copying the list;
        // returns -1 when there is no payload block.
        synchronized(bundleBlocks){
            for(int i=0; i < bundleBlocks.size(); i++){
                BundleBlock bb = bundleBlocks.get(i);
                if(bb.type == 1){
                    return bb.getBodyLength();
                }
            }
            
            return -1;
        }
    }
    
    /**
     * Parses a bundle file, keeping bodies longer than backingThreshold in the file as byte ranges
     * instead of loading them. Returns false on a version mismatch, an unreadable dictionary, the
     * fragment bit, or a block parse failure, while FileNotFoundException propagates from opening.
     * Values parsed before a failure remain in the primary block and block list.
     */
    public boolean initFromFile(File file, int backingThreshold) throws FileNotFoundException{
        boolean success;
        
        FileInputStream input = new FileInputStream(file);
        
        // Counts bytes consumed from the start of the file, needed so a file-backed block can
        // record where its body starts.
        int read_size = 0;
        
        
        
        try{
            // Parsing Version
            if((input.read() & 0xff) != kBPVersion){
                success = false;
                try{
                    input.close();
                }catch(IOException e){
                    System.err.println("Bundle: Failed to close input file (" + e.getMessage() + ").");
                }
                return success;
            }else{
                // The version byte counts as one consumed byte.
                read_size++;
            }
        }catch(IOException e){
            success = false;
            try{
                input.close();
            }catch(IOException e1){
                System.err.println("Bundle: Failed to close input file (" + e1.getMessage() + ").");
            }
            return success;
        }

        // Each parseSDNV2 result holds the value at index 0 and the number of bytes it took at
        // index 1, which is summed into read_size; fields are read in the order
        // write(PrimaryBlock) emits them.
        long[] tmp = Util.parseSDNV2(input);
        read_size += tmp[1];
        pb.proc_flags = tmp[0];
        tmp = Util.parseSDNV2(input);
        read_size += tmp[1];
        // The block length is stored but not used to bound the parse; write(PrimaryBlock)
        // recomputes it on output.
        pb.block_len = tmp[0];
        tmp = Util.parseSDNV2(input);
        read_size += tmp[1];
        pb.dest_scheme_offset = tmp[0];
        tmp = Util.parseSDNV2(input);
        read_size += tmp[1];
        pb.dest_SSP_offset = tmp[0];
        tmp = Util.parseSDNV2(input);
        read_size += tmp[1];
        pb.source_scheme_offset = tmp[0];
        tmp = Util.parseSDNV2(input);
        read_size += tmp[1];
        pb.source_SSP_offset = tmp[0];
        tmp = Util.parseSDNV2(input);
        read_size += tmp[1];
        pb.report_to_scheme_offset = tmp[0];
        tmp = Util.parseSDNV2(input);
        read_size += tmp[1];
        pb.report_to_SSP_offset = tmp[0];
        tmp = Util.parseSDNV2(input);
        read_size += tmp[1];
        pb.custodian_scheme_offset = tmp[0];
        tmp = Util.parseSDNV2(input);
        read_size += tmp[1];
        pb.custodian_SSP_offset = tmp[0];
        tmp = Util.parseSDNV2(input);
        read_size += tmp[1];
        pb.creation_timestamp_time = tmp[0];
        tmp = Util.parseSDNV2(input);
        read_size += tmp[1];
        pb.creation_timestamp_seq_no = tmp[0];
        tmp = Util.parseSDNV2(input);
        read_size += tmp[1];
        pb.lifetime = tmp[0];
        tmp = Util.parseSDNV2(input);
        read_size += tmp[1];
        long dictionary_len = tmp[0];
        
        int r;
        try{
            // Reads exactly dictionary_len bytes; null means a negative or oversized length or a
            // stream that ended early.
            pb.dictionary = readDictionary(input, dictionary_len);
            if(pb.dictionary == null){
                success = false;
                try{
                    input.close();
                }catch(IOException e){
                    System.err.println("Bundle: Failed to close input file (" + e.getMessage() + ").");
                }
                return success;
            }
            r = pb.dictionary.length;
        }catch(IOException ex){
            ex.printStackTrace();
            success = false;
            try{
                input.close();
            }catch(IOException e){
                System.err.println("Bundle: Failed to close input file (" + e.getMessage() + ").");
            }
            return success;
        }
        // read_size is now the primary block's full size: with all 14 SDNVs one byte long and a
        // 20-byte dictionary it is 1 + 14 + 20 = 35.
        read_size += r;
        
        // Bit 1 of the primary flags marks a fragment, and fragments are rejected here.
        boolean isFragment = (pb.proc_flags & 1L) != 0;
        
        if(isFragment){
            System.err.println("Bundle is a fragment, not supported!");
            success = false;
            try{
                input.close();
            }catch(IOException e){
                System.err.println("Bundle: Failed to close input file (" + e.getMessage() + ").");
            }
            return success;
        }
        
        // Now, the actual body is time to parse!
        boolean done = false;
        // Blocks are read until one carries flag 8, the last-block flag; if the file ends first,
        // parseBundleBlock returns null and the whole parse fails.
        while(done == false){
            BundleBlock bb;
            try{
                // The running offset is passed so a file-backed body gets a range_start measured
                // from the start of the file.
                ParsedBundleBlock pbb = parseBundleBlock(input, true, file, read_size, backingThreshold);
                if(pbb == null){
                    // Malformed bundle or a bundle with no body.
                    input.close();
                    return false;
                }
                read_size += pbb.read_len;
                bb = pbb.block;
                if(bb == null){
                    // Check for a malformed bundle or for a bundle with no body.
                    input.close();
                    return false;
                }
            }catch(IOException e){
                System.err.println("Malformed bundle - can't parse blocks");
                success = false;
                try{
                    input.close();
                }catch(IOException e1){
                    System.err.println("Bundle: Failed to close input file (" + e1.getMessage() + ").");
                }
                return success;
            }
            // Parsed blocks are appended to whatever blocks this bundle already holds.
            bundleBlocks.add(bb);
            if((bb.processing_ctrl_flags & 8L) != 0){
                done = true;
            }
        }
        
        try{
            input.close();
        }catch(IOException e){
            System.err.println("Bundle: Failed to close input file (" + e.getMessage() + ").");
        }
        
        success = true;
        return success;
    }
    
    public boolean initFromBuffer(byte[] buffer){
        boolean ret;
        
        // Wraps the array and delegates, so every body ends up memory-backed.
        ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
        ret = initFromBuffer(bin);
        try{
            bin.close();
        }catch(IOException e){
            System.err.println("Bundle: Failed to close byte array input stream.");
        }
        
        return ret;
    }
    
    /**
     * Same layout as initFromFile but every body is read into memory and no byte offsets are
     * tracked; parsed blocks are appended to the existing list.
     */
    public boolean initFromBuffer(InputStream input){
        boolean success = false;

        try{
            // Parsing Version
            if((input.read() & 0xff) != kBPVersion){
                return false;
            }
        }catch(IOException e){
            return success;
        }

        // The read order must match write(PrimaryBlock): flags, block length, four scheme and SSP
        // offset pairs, timestamp, sequence number, lifetime, dictionary length.
        pb.proc_flags = Util.parseSDNV(input);
        
        pb.block_len = Util.parseSDNV(input);
        pb.dest_scheme_offset = Util.parseSDNV(input);
        pb.dest_SSP_offset = Util.parseSDNV(input);
        pb.source_scheme_offset = Util.parseSDNV(input);
        pb.source_SSP_offset = Util.parseSDNV(input);
        pb.report_to_scheme_offset = Util.parseSDNV(input);
        pb.report_to_SSP_offset = Util.parseSDNV(input);
        pb.custodian_scheme_offset = Util.parseSDNV(input);
        pb.custodian_SSP_offset = Util.parseSDNV(input);
        pb.creation_timestamp_time = Util.parseSDNV(input);
        pb.creation_timestamp_seq_no = Util.parseSDNV(input);
        pb.lifetime = Util.parseSDNV(input);
        long dictionary_len = Util.parseSDNV(input);
        try{
            pb.dictionary = readDictionary(input, dictionary_len);
            if(pb.dictionary == null){
                System.err.println("Failed to read dictionary from the primary block.");
                return false;
            }
        }catch(IOException ex){
            ex.printStackTrace();
            return false;
        }
        
        // Bit 1 of the primary flags marks a fragment; such bundles are refused.
        boolean isFragment = (pb.proc_flags & 1L) != 0;
        
        if(isFragment){
            System.err.println("Bundle is a fragment, not supported!");
            success = false;
            return success;
        }
        
        // Now, the actual body is time to parse!
        boolean done = false;
        // Stops after the block with flag 8 set; running out of input first makes parseBundleBlock
        // return null and this method false.
        while(done == false){
            BundleBlock bb;
            try{
                bb = parseBundleBlock(input);
                if(bb == null){
                    // Check for a malformed bundle or for a bundle with no body.
                	return false;
                }
            }catch(IOException e){
                System.err.println("Malformed bundle - can't parse blocks");
                return false;
            }
            bundleBlocks.add(bb);
            if((bb.processing_ctrl_flags & 8L) != 0){
                done = true;
            }
        }
        
        success = true;
        return success;
    }
    
    private BundleBlock parseBundleBlock(InputStream input) throws IOException{
        
        // Memory-only form: no file, offset 0 and threshold 0, with the consumed length discarded.
        ParsedBundleBlock pbb = parseBundleBlock(input, false, null, 0, 0);
        
        return pbb == null ? null : pbb.block;
    }
    
    /**
     * Parses one block: type byte, flags SDNV, an optional EID reference count and references, a
     * body length SDNV, then the body. Returns null when no byte is available, an SDNV reports
     * zero bytes consumed, the reference count is out of range or a reference is negative, or
     * fewer than length bytes are available.
     */
    private ParsedBundleBlock parseBundleBlock(InputStream input, boolean fileBacked, File file, int offset, int threshold) throws IOException{
        
        int read_size = 0;
        
        // No byte left means there is no further block to parse.
        if(input.available() < 1){
            // Just in case we try to parse bundle with no payload
            return null;
        }

        // Block type is a single unsigned byte, 0 to 255.
        int block_type = input.read() & 0xff;
        read_size++;
        
        long[] proc_flags = Util.parseSDNV2(input);
        read_size += proc_flags[1];
        
        // parseSDNV2 reporting zero consumed bytes is taken as a parse failure.
        if(proc_flags[1] <= 0){
            // Some error
            return null;
        }
        
        long[] eid_refs = null;
        // Parse EID references if present
        if((proc_flags[0] & 0x40L) != 0){
            // The reference count comes first, followed by that many SDNV references.
            long[] num_refs = Util.parseSDNV2(input);
            read_size += num_refs[1];
            
            if(num_refs[0] < 0 || num_refs[0] > kMaxEIDRefs){
                // This shouldn't happen either; more references than kept would be misread
                return null;
            }else if(num_refs[0] > 0){
                // A count of zero leaves eid_refs null, the same as a block without references.
                eid_refs = new long[(int) num_refs[0]];
                for(int i=0; i < num_refs[0]; i++){
                    long[] tmp = Util.parseSDNV2(input);
                    read_size += tmp[1];
                    eid_refs[i] = tmp[0];
                    if(eid_refs[i] < 0){
                        // This should't happen too ;)
                        return null;
                    }
                }
            }
        }

        // Parse block body length
        long[] length = Util.parseSDNV2(input);
        read_size += length[1];
        
        // Zero consumed bytes for the length SDNV is again taken as failure.
        if(length[1] <= 0){
            // Some error
            return null;
        }

        // Give up if the whole body is not available
        if(input.available() < length[0]){
            // For a ByteArrayInputStream available() equals the bytes left, so the check there is
            // exact: a body longer than the remaining input returns null.
            return null;
        }

        // Parse actual body
        BundleBlock bb;
        
        // With threshold 4096, a 10000-byte body becomes a file range and a 100-byte body is
        // loaded; the threshold is only used when fileBacked is true.
        if(fileBacked && length[0] > threshold){
            FileBackedBundleBlock fbb = new FileBackedBundleBlock();
            fbb.body_file = file;
            // offset + read_size is the position of the first body byte: at offset 35 with a
            // header of 1 type byte, 1 flag byte and 2 length bytes, range_start is 39.
            fbb.range_start = offset + read_size;
            fbb.range_len = length[0];
            // Skipping the body keeps the stream aligned on the next block header.
            input.skip(length[0]);
            bb = fbb;
        }else{
            MemoryBackedBundleBlock mbb = new MemoryBackedBundleBlock();
            
            // The body array is sized to the declared length, cast to int.
            mbb.body_buffer = new byte[(int) length[0]];
            if(length[0] > 0){
                int r;
                int read = 0;
                // read may return fewer bytes than asked, so the loop accumulates until the whole
                // declared length is filled.
                while(true){
                    
                    r = input.read(mbb.body_buffer, read, (int) length[0] - read);
                    read = read + r;
                    if(read >= length[0]){
                        break;
                    }
                }
            }
            bb = mbb;
        }
        // Body bytes count toward the consumed length in both branches, whether loaded or skipped.
        read_size += length[0];
        
        // Header fields are set after the body so both backing branches share this code.
        bb.EID_refs = eid_refs;
        bb.type = block_type;
        bb.processing_ctrl_flags = proc_flags[0];
        
        ParsedBundleBlock pbb = new ParsedBundleBlock();
        pbb.read_len = read_size;
        pbb.block = bb;
        
        return pbb;
    }
    
    /**
     * Serializes the whole bundle into one array, returning null on any failure. Unlike
     * buildStream it sets and clears flag 8 on the stored blocks themselves.
     */
    public byte[] toByteArray(){
        byte[] mBundle = null;
        
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        try{
            write(pb, buff);
        }catch(Exception e){
            System.err.println("Failed to generate bundle");
            e.printStackTrace();
            return mBundle;
        }

        // Then all the bundle blocks, payload block included.
        BundleBlock bb;
        int len = bundleBlocks.size();
        for(int i=0; i < len; i++){
            try{
                bb = bundleBlocks.get(i);
                // Update "last block" flags
                if(i < len-1){
                    if((bb.processing_ctrl_flags & 8L) != 0){
                        bb.processing_ctrl_flags = bb.processing_ctrl_flags ^ 8L;
                    }
                }else{
                    if((bb.processing_ctrl_flags & 8L) == 0){
                        bb.processing_ctrl_flags = bb.processing_ctrl_flags ^ 8L;
                    }
                }
                // Blocks are written in list order, which is why setPayload moving the payload
                // changes the output order.
                write(bb, buff);
            }catch(Exception e){
                System.err.println("Failed to generate bundle");
                e.printStackTrace();
                return mBundle;
            }
        }
        
        mBundle = buff.toByteArray();
        
        return mBundle;
    }
    
    /**
     * Streams the bundle without building it in memory; bodies are read only as the consumer
     * reads.
     */
    public InputStream getInputStream() throws IOException{
        return buildStream();
    }
    
    private InputStream buildStream() throws IOException{
        
        Vector<BundleBlock> blocks;
        // Copies the list under the vector lock so later list changes do not affect this stream;
        // the block objects are still shared.
        synchronized(bundleBlocks){
            blocks = new Vector<BundleBlock>(bundleBlocks);
        }
        
        Vector<InputStream> streams = new Vector<InputStream>();
        // Add the primary block.
        streams.add(getPBStream(pb));
        // Now the other blocks (payload block included now)
        BundleBlock bb;
        int len = blocks.size();
        for(int i=0; i < len; i++){
            // Works on a copy so the flag 8 changes below leave stored blocks untouched; the copy
            // still shares body data.
            bb = blocks.get(i).getCopy();
            // Update "last block" flags
            if(i < len-1){
                if((bb.processing_ctrl_flags & 8L) != 0){
                    bb.processing_ctrl_flags = bb.processing_ctrl_flags ^ 8L;
                }
            }else{
                if((bb.processing_ctrl_flags & 8L) == 0){
                    bb.processing_ctrl_flags = bb.processing_ctrl_flags ^ 8L;
                }
            }
            InputStream istr = bb.getInputStream();
            if(istr == null){
                // Body must have a length so if getBody returns null, it must be some kind of error.
                throw new IOException("Malformed bundle block. No body.");
            }
            streams.add(istr);
        }
        
        // Primary block bytes come first, then each block's header and body in list order.
        return new SequenceInputStream(streams.elements());
    }
    
    private InputStream getPBStream(PrimaryBlock pb) throws IOException{
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Serializes this bundle's own primary block to memory and serves it from a byte array.
        write(this.pb, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Write primary block to given stream.
     * 
     * @param primaryBlock Block to be written.
     * @param out Stream where to write the block
     * @throws IOException if there is a problem writing data to stream.
     */
    private void write(PrimaryBlock primaryBlock, OutputStream out) throws IOException{
        // Writes the version byte and primary flags, then the length of everything after the
        // length field, then those fields.
        out.write(primaryBlock.version);
        out.write(Util.longToSDNV(pb.proc_flags));
        
        // The remaining fields are buffered first so their byte size is known: 12 one-byte SDNVs
        // plus a 20-byte dictionary give 32, written as the block length.
        ByteArrayOutputStream tmpBuff = new ByteArrayOutputStream();
        
        tmpBuff.write(Util.longToSDNV(primaryBlock.dest_scheme_offset));
        tmpBuff.write(Util.longToSDNV(primaryBlock.dest_SSP_offset));
        tmpBuff.write(Util.longToSDNV(primaryBlock.source_scheme_offset));
        tmpBuff.write(Util.longToSDNV(primaryBlock.source_SSP_offset));
        tmpBuff.write(Util.longToSDNV(primaryBlock.report_to_scheme_offset));
        tmpBuff.write(Util.longToSDNV(primaryBlock.report_to_SSP_offset));
        tmpBuff.write(Util.longToSDNV(primaryBlock.custodian_scheme_offset));
        tmpBuff.write(Util.longToSDNV(primaryBlock.custodian_SSP_offset));
        tmpBuff.write(Util.longToSDNV(primaryBlock.creation_timestamp_time));
        tmpBuff.write(Util.longToSDNV(primaryBlock.creation_timestamp_seq_no));
        tmpBuff.write(Util.longToSDNV(primaryBlock.lifetime));
        // Needs a dictionary, as created by an EID setter or by parsing.
        tmpBuff.write(Util.longToSDNV(primaryBlock.dictionary.length));
        tmpBuff.write(primaryBlock.dictionary);
        
        out.write(Util.longToSDNV(tmpBuff.size()));
        out.write(tmpBuff.toByteArray());
        
    }
    
    /**
     * Write bundle block to given stream.
     * 
     * @param block Block to be written.
     * @param out Stream where to write the block.
     * @throws Exception if there is a problem determining body length or content.
     */
    private void write(BundleBlock block, OutputStream out) throws Exception{
        // OutputStream.write(int) emits only the low 8 bits of the type.
        out.write(block.type);
        out.write(Util.longToSDNV(block.processing_ctrl_flags));
        // The count and references are written only when there is at least one, as the parser
        // expects after flag 0x40.
        if(block.EID_refs != null && block.EID_refs.length > 0){
            out.write(Util.longToSDNV(block.EID_refs.length));
            for(int i=0; i < block.EID_refs.length; i++){
                out.write(Util.longToSDNV(block.EID_refs[i]));
            }
        }
        // The length comes from getBodyLength before the body is opened; the body is then copied
        // in 10 KiB chunks until end of stream and its stream closed.
        out.write(Util.longToSDNV(block.getBodyLength()));
        InputStream body = block.getBody();
        byte[] buff = new byte[1024 * 10];
        int r;
        
        while(true){
            r = body.read(buff);
            if(r == -1){
                break;
            }
            out.write(buff, 0, r);
        }
        body.close();
    }
    
    /**
     * Reads a zero-terminated UTF-8 string from offset, stopping at the terminator or the end of
     * the array: in "dtn\0//a/b\0", offset 4 gives "//a/b". A null dictionary or out-of-range
     * offset gives an empty string.
     */
    private String getFromDictionary(byte[] dictionary, int offset){
        String s;
        int i = offset;
        
        if(dictionary == null || offset < 0 || offset >= dictionary.length){
            return "";
        }
        
        while(i < dictionary.length && dictionary[i] != 0){
            i++;
        }
        
        try{
            s = new String(dictionary, offset, i - offset, "UTF-8");
        }catch(UnsupportedEncodingException e){
            System.err.println("Unsupported encoding (" + e.getMessage() + ").");
            s = "";
        }
        
        return s;
    }
    
    /**
     * Reads exactly len bytes in chunks of up to 4096, looping because read may return fewer;
     * negative or over-int lengths and early end of stream give null.
     */
    private static byte[] readDictionary(InputStream input, long len) throws IOException{
        if(len < 0 || len > Integer.MAX_VALUE){
            return null;
        }
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        long remaining = len;
        while(remaining > 0){
            int r = input.read(chunk, 0, (int) Math.min(chunk.length, remaining));
            if(r < 0){
                return null;
            }
            buff.write(chunk, 0, r);
            remaining -= r;
        }
        return buff.toByteArray();
    }
    
    private int[] addEIDtoDictionary(String EID){
        
        int[] ret = new int[2];
        
        int idx = EID.indexOf(":");
        if(idx < 0){
            ret = null;
        }else{
            
            String scheme = EID.substring(0, idx);
            String ssp = EID.substring(idx + 1);

            byte[] tmp = addToDictionary(scheme, pb.dictionary);
            if(tmp != null){
                pb.dictionary = tmp;
                // The offset is looked up after adding because addToDictionary returns only the
                // array, not the position of the string.
                int offset = getOffsetInDictionary(scheme, pb.dictionary);
                if(offset < 0){
                    ret = null;
                }else{
                    ret[0] = offset;
                    tmp = addToDictionary(ssp, pb.dictionary);
                    if(tmp != null){
                        pb.dictionary = tmp;
                        offset = getOffsetInDictionary(ssp, pb.dictionary);
                        if(offset < 0){
                            ret = null;
                        }else{
                            ret[1] = offset;
                        }
                    }else{
                        ret = null;
                    }
                }
            }else{
                ret = null;
            }

        }
        
        return ret;
    }
    
    /**
     * Walks entries from offset 0, stepping past each string and its terminator, and returns the
     * first exact match or -1. Searching "//a/b" in "dtn\0//a/b\0" checks "dtn" at 0, steps to 4,
     * and matches.
     */
    private int getOffsetInDictionary(String value, byte[] dictionary){
        String s;
        int offset = 0;
        
        if(dictionary != null){
            while(offset < dictionary.length){
                s = getFromDictionary(dictionary, offset);
                if(s.compareTo(value) == 0){
                    return offset;
                }
                offset = offset + s.length() + 1;
            }
        }else{
            return -1;
        }

        return -1;
    }
    
    /**
     * Appends the value and a zero terminator only when absent, never removing or moving entries,
     * so offsets stored earlier stay valid. Returns a new array after appending, the same array
     * otherwise, and null if writing fails.
     */
    private byte[] addToDictionary(String value, byte[] dictionary){
        byte[] ret = dictionary;
        
        // First of all check if the specified value is already in the dictionary
        if(getOffsetInDictionary(value, dictionary) < 0){
            //Not found in dictionary, add there.
            ByteArrayOutputStream buff = new ByteArrayOutputStream();
            try{
                if(dictionary != null){
                    buff.write(dictionary);
                }
                buff.write(value.getBytes("UTF-8"));
                buff.write(0);
            }catch(IOException e){
                e.printStackTrace();
                System.err.println("Failed to add a string to dictionary");
                return null;
            }
            ret = buff.toByteArray();
        }

        return ret;
    }
    
    @Override
    public String toString(){
        String asStr = "";
        
        // Multi-line dump of the primary block fields and resolved EIDs.
        asStr += "* Bundle:";
        asStr += "   Version                      = " + pb.version + "\n";
        asStr += "   Proc. Flags                  = " + Long.toBinaryString(pb.proc_flags) + "\n";
        asStr += "   Block length                 = " + pb.block_len + "\n";
        asStr += "   Destination scheme offset    = " + pb.dest_scheme_offset + "\n";
        asStr += "   Destination SSP offset       = " + pb.dest_SSP_offset + "\n";
        asStr += "   Source scheme offset         = " + pb.source_scheme_offset + "\n";
        asStr += "   Source SSP offset            = " + pb.source_SSP_offset + "\n";
        asStr += "   Report-to scheme offset      = " + pb.report_to_scheme_offset + "\n";
        asStr += "   Report-to SSP offset         = " + pb.report_to_SSP_offset + "\n";
        asStr += "   Custodian scheme offset      = " + pb.custodian_scheme_offset + "\n";
        asStr += "   Custodian SSP offset         = " + pb.custodian_SSP_offset + "\n";
        asStr += "   Creation Timestamp time      = " + pb.creation_timestamp_time + "\n";
        asStr += "   Creation Timestamp seq.no.   = " + pb.creation_timestamp_seq_no + "\n";
        asStr += "   Lifetime                     = " + pb.lifetime + "\n";
        asStr += "   Dictionary length            = " + pb.dictionary.length + "\n";
        asStr += "   Destination EID              = " + getDestinationEID() + "\n";
        asStr += "   Source EID                   = " + getSourceEID() + "\n";
        asStr += "   Report-to EID                = " + getReportToEID() + "\n";
        asStr += "   Custodian EID                = " + getCustodianEID() + "\n";
        try{
            // The payload length is taken from available() on a fresh payload stream, or 0 when
            // there is no payload.
            asStr += "   Payload length               = " + ((getPayloadInputStream() == null)? 0 : getPayloadInputStream().available()) + "\n";
        }catch(IOException e){
            asStr += "   *** Failed to get payload length\n";
        }
        
        return asStr;
    }
    
    /**
     * Primary block fields, kept in the order they are written; block_len is filled only by
     * parsing.
     */
    public class PrimaryBlock {
        
        /**
         * Default version equals kBPVersion, so a freshly built bundle passes the parsers' version
         * check.
         */
        public int version  = 6;
        public long proc_flags;
        public long block_len;
        public long dest_scheme_offset;
        public long dest_SSP_offset;
        public long source_scheme_offset;
        public long source_SSP_offset;
        public long report_to_scheme_offset;
        public long report_to_SSP_offset;
        public long custodian_scheme_offset;
        public long custodian_SSP_offset;
        public long creation_timestamp_time; // Offset time from Jan 1 2000
        public long creation_timestamp_seq_no; // Sequence number
        public long lifetime; // Bundle life time after creation
        public byte[] dictionary;       // dictionary with all endpoint id strings
        
        public PrimaryBlock(){
            
        }
        
        /**
         * The dictionary bytes are duplicated so the copy can change independently; the source
         * must have a dictionary.
         */
        public PrimaryBlock(PrimaryBlock pb){
            this.version = pb.version;
            this.proc_flags = pb.proc_flags;
            this.block_len = pb.block_len;
            this.dest_scheme_offset = pb.dest_scheme_offset;
            this.dest_SSP_offset = pb.dest_SSP_offset;
            this.source_scheme_offset = pb.source_scheme_offset;
            this.source_SSP_offset = pb.source_SSP_offset;
            this.report_to_scheme_offset = pb.report_to_scheme_offset;
            this.report_to_SSP_offset = pb.report_to_SSP_offset;
            this.custodian_scheme_offset = pb.custodian_scheme_offset;
            this.custodian_SSP_offset = pb.custodian_SSP_offset;
            this.creation_timestamp_time = pb.creation_timestamp_time;
            this.creation_timestamp_seq_no = pb.creation_timestamp_seq_no;
            this.lifetime = pb.lifetime;
            this.dictionary = new byte[pb.dictionary.length];
            System.arraycopy(pb.dictionary, 0, this.dictionary, 0, pb.dictionary.length);
        }
        
        public PrimaryBlock getCopy(){
            return new PrimaryBlock(this);
        }
    }
    
    /**
     * Header fields common to all blocks; subclasses differ only in where the body comes from.
     * These are inner classes, so every block instance belongs to a Bundle instance.
     */
    public abstract class BundleBlock{
        public int type;
        public long processing_ctrl_flags;
        public long[] EID_refs;
        
        public BundleBlock(){
            
        }
        
        /**
         * Get block body InputStream.
         * 
         * @return InputStream for body inputting.
         */
        public abstract InputStream getBody() throws Exception;
        
        /**
         * Get size of block body.
         * 
         * @return Byte length of block body.
         */
        public abstract long getBodyLength();
        
        /**
         * Get copy of this block.
         * 
         * @return A BundleBlock which is copy of the attributes of the target block.
         */
        public abstract BundleBlock getCopy();
        
        /**
         * Constructs copy of other block. Copy only attributes, not the body.
         * 
         * @param other Block to be copied.
         */
        public BundleBlock(BundleBlock other){
            // The EID reference array is shared with the other block, not duplicated.
            type = other.type;
            processing_ctrl_flags = other.processing_ctrl_flags;
            EID_refs = other.EID_refs;
        }
        
        /**
         * Builds the header in the same layout as write(BundleBlock), so streaming and toByteArray
         * give the same bytes; the body follows lazily, and non-IO exceptions are wrapped as
         * IOException.
         */
        public InputStream getInputStream() throws IOException{
            
            ByteArrayOutputStream bout = new ByteArrayOutputStream();

            bout.write(type);
            bout.write(Util.longToSDNV(processing_ctrl_flags));
            if(EID_refs != null && EID_refs.length > 0){
                bout.write(Util.longToSDNV(EID_refs.length));
                for(int i=0; i < EID_refs.length; i++){
                    bout.write(Util.longToSDNV(EID_refs[i]));
                }
            }
            bout.write(Util.longToSDNV(getBodyLength()));
            try{
                return new SequenceInputStream(new ByteArrayInputStream(bout.toByteArray()), getBody());
            }catch(Exception e){
                if(e instanceof IOException){
                    throw (IOException) e;
                }else{
                    throw new IOException(e.getMessage());
                }
            }
        }
    }
    
    public class MemoryBackedBundleBlock extends BundleBlock{
        public byte[] body_buffer;
        
        @Override
        public InputStream getBody(){
            // A new stream per call over the shared buffer; the bytes are not copied.
            return new ByteArrayInputStream(body_buffer);
        }
        
        public MemoryBackedBundleBlock(){
            super();
        }
        
        public MemoryBackedBundleBlock(BundleBlock bb){
            super(bb);
        }
        
        public MemoryBackedBundleBlock(MemoryBackedBundleBlock other){
            super(other);
            // The copy shares the same body array.
            this.body_buffer = other.body_buffer;
        }
        
        @Override
        public BundleBlock getCopy(){
            return new MemoryBackedBundleBlock(this);
        }

        @Override
        public long getBodyLength(){
            return body_buffer.length;
        }
    }
    
    public class FileBackedBundleBlock extends BundleBlock{
        public File body_file;
        public long range_start;
        public long range_len;

        @Override
        public InputStream getBody(){
            FileRangeInputStream stream = null;
            
            try{
                stream = new FileRangeInputStream(body_file, range_start, range_len);
            }catch(IOException e){
                // On error, return null.
            }
            
            return stream;
        }
        
        public FileBackedBundleBlock(){
            super();
        }
        
        public FileBackedBundleBlock(BundleBlock bb){
            super(bb);
        }
        
        /**
         * Constructs file backed bundle block which is copy of other file backed
         * bundle block.
         * 
         * @param other Other block to be copied.
         */
        public FileBackedBundleBlock(FileBackedBundleBlock other){
            super(other);
            // The copy refers to the same file and range.
            this.body_file = other.body_file;
            this.range_start = other.range_start;
            this.range_len = other.range_len;
        }
        
        @Override
        public BundleBlock getCopy(){
            return new FileBackedBundleBlock(this);
        }
        
        @Override
        public long getBodyLength(){
            // Length is the range length, not the size of the file.
            return range_len;
        }
    }
    
    public class InputStreamBackedBundleBlock extends BundleBlock{
        public InputStreamProvider body_provider;
        
        @Override
        public long getBodyLength(){
            // Asked of the provider on every call, so a provider whose data changes alters the
            // written length.
            return body_provider.getDataLength();
        }

        @Override
        public InputStream getBody() throws Exception{
            // Returns whatever stream the provider gives; write(BundleBlock) closes it after
            // copying.
            return body_provider.getInputStream();
        }
        
        public InputStreamBackedBundleBlock(){
            super();
        }
        
        public InputStreamBackedBundleBlock(BundleBlock block){
            super(block);
        }
        
        /**
         * Constructs InputStreamBackedBundleBlock which is copy of other
         * InputStreamBackedBundleBlock.
         * 
         * @param other Other block to be copied.
         */
        public InputStreamBackedBundleBlock(InputStreamBackedBundleBlock other){
            super(other);
            // The copy shares the same provider.
            this.body_provider = other.body_provider;
        }

        @Override
        public BundleBlock getCopy(){
            return new InputStreamBackedBundleBlock(this);
        }
    }
	
}
