/*
 * Public side of an identity as other nodes see it: initFrom rebuilds it from the bytes serialize
 * produced, and it can check signatures and encrypt data for its owner.
 */
package fi.sylevik.netlab.dtn.scampi.core.identity;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

public interface PeerIdentity
{
  public void initFrom( byte[] data )
    throws GeneralSecurityException;

  public byte[] serialize()
    throws GeneralSecurityException;
  
  public String getEID()
    throws GeneralSecurityException;
  
  public boolean validateSignature( InputStream message, byte[] signature )
		throws IOException, GeneralSecurityException;
  
  public byte[] encrypt( byte[] data )
    throws GeneralSecurityException;
}
