/*
 * Adds to Neighbor a getter for the neighbor's BundleLink.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.scampi.comms.links.BundleLink;

public interface NetworkNeighbor extends Neighbor {

	public abstract BundleLink getLink();

}
