package fi.sylevik.netlab.dtn.scampi.comms.discovery;

import com.google.gson.Gson;

import fi.sylevik.netlab.util.BloomFilter;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * The JSON advert and probe of UDPDiscoverer. The field names are the JSON keys. A probe also
 * carries, in 'known', a Bloom filter of the IDs its sender already knows.
 */
public class UDPAdvert {
    public static final int KNOWN_FILTER_BITS = 1024;
    public static final int KNOWN_FILTER_HASHES = 7;

    public String scampi_id;
    public String ip;
    public String destination_ip;
    public String[] cl_types;
    public int[] cl_ports;
    public long disc_id;
    public boolean probe;
    /**
     * The bits of the known filter, in Base64.
     */
    public String known;

    public UDPAdvert getCopy() {
        UDPAdvert copy = new UDPAdvert();
        copy.scampi_id = scampi_id;
        copy.ip = ip;
        copy.destination_ip = destination_ip;
        copy.cl_types = cl_types == null ? null : cl_types.clone();
        copy.cl_ports = cl_ports == null ? null : cl_ports.clone();
        copy.disc_id = disc_id;
        copy.probe = probe;
        copy.known = known;
        return copy;
    }

    public byte[] getAsBytes() throws UnsupportedEncodingException {
        return new Gson().toJson(this).getBytes("UTF-8");
    }

    public void setKnown(BloomFilter filter) throws UnsupportedEncodingException {
        known = Base64.getEncoder().encodeToString(filter.getBits());
    }

    /**
     * An advert without a filter, or with one of the wrong size, gives an empty filter.
     */
    public BloomFilter getKnown() {
        byte[] bits = known == null ? null : Base64.getDecoder().decode(known);
        if (bits == null || bits.length != KNOWN_FILTER_BITS / 8) {
            return new BloomFilter(KNOWN_FILTER_BITS, KNOWN_FILTER_HASHES);
        }
        return new BloomFilter(bits, KNOWN_FILTER_HASHES);
    }
}
