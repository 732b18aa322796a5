/*
 * A network neighbor whose link lookup and tie-break decision are handed to function objects
 * supplied when it is built. Equality and hashing use only the address string, neighbor type and
 * link type, so two instances built with different functions but the same three strings are equal.
 */
package fi.sylevik.netlab.dtn.scampi.core;

import fi.sylevik.netlab.dtn.scampi.comms.interfaces.CommunicationInterface;
import fi.sylevik.netlab.dtn.scampi.comms.links.BundleLink;
import fi.sylevik.netlab.util.func.Func;

public class CompositeNetworkNeighbor extends BaseNetworkNeighbor {
  private final Func.f<BundleLink> f_getLink;
  private final Func.f<Boolean> f_tieBreak;
  
  protected final String neighborType;
  protected final String linkType;
  
  public CompositeNetworkNeighbor(String addressString, String neighborType, String linkType,
      CommunicationInterface comInterface,
      Func.f<BundleLink> getLink, Func.f<Boolean> tieBreak) {
    super(addressString, comInterface);
    this.f_getLink = getLink;
    this.f_tieBreak = tieBreak;
    this.neighborType = neighborType;
    this.linkType = linkType;
  }

  @Override
  public BundleLink getLink() {
    // Without a link function this returns null. Otherwise the function is invoked on every call,
    // so the link is never cached here.
    return this.f_getLink != null ? this.f_getLink.invoke() : null;
  }

  @Override
  public boolean tieBreak() {
    // Without a tie-break function the answer is false.
    return this.f_tieBreak != null ? this.f_tieBreak.invoke().booleanValue() : false;
  }

  /**
   * The getClass check means an instance of a subclass is never equal to a plain
   * CompositeNetworkNeighbor.
   */
  @Override
  public boolean equals(Object other) {
    boolean result = true;
    if (this == other)
      result = true;
    else if (other == null)
      result = false;
    else if (getClass() != other.getClass())
      result = false;
    else {
      final CompositeNetworkNeighbor rhs = (CompositeNetworkNeighbor) other;
      // Each field first tries a reference comparison and then a null-guarded equals. Two nulls
      // match, and null never matches a non-null value.
      if ((this.addressString != rhs.addressString &&
          (this.addressString == null || !this.addressString.equals(rhs.addressString)) ||
        this.neighborType != rhs.neighborType &&
          (this.neighborType == null || !this.neighborType.equals(rhs.neighborType)) ||
        this.linkType != rhs.linkType &&
          (this.linkType == null || !this.linkType.equals(rhs.linkType)))) {
        result = false;
      }
    }
    return result;
  }
  
  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, with a null field adding 0, so equal
    // objects always get equal hashes.
    int hash = 13;
    hash = 31 * hash + (this.addressString == null ? 0 : this.addressString.hashCode());
    hash = 31 * hash + (this.neighborType == null ? 0 : this.neighborType.hashCode());
    hash = 31 * hash + (this.linkType == null ? 0 : this.linkType.hashCode());
    return hash;
  }
  
  @Override
  public String toString() {
    return this.neighborType + ": " + this.linkType + " @ " + this.addressString;
  }
}
