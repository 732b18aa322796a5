/*
 * Declares a neighbor's SCAMPI ID, ID resolution, tie-break and address string.
 */
package fi.sylevik.netlab.dtn.scampi.core;

public interface Neighbor {
	
	public String getScampiID();

	public void resolveScampiID(String string);
	
	public boolean tieBreak();
	
	public String getAddressString();
	
}
