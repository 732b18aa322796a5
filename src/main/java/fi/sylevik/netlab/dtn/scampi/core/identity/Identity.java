/*
 * Contract for the local node's own identity: it is configured from settings and a root directory,
 * names itself with an endpoint ID, signs and verifies messages read from streams, decrypts data
 * sent to it, and exports its public side as a PeerIdentity for other nodes.
 */
package fi.sylevik.netlab.dtn.scampi.core.identity;

import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

public interface Identity
{
	public void initFromSettings( Settings settings, File rootDirectory )
		throws SettingsException;

	public String getEID();
	
	public byte[] sign( InputStream message )
		throws IOException, GeneralSecurityException;
	
	public boolean validateSignature( InputStream message, byte[] signature )
		throws IOException, GeneralSecurityException;
	
	public byte[] decrypt( byte[] data )
		throws GeneralSecurityException;
	
	public PeerIdentity getPeerIdentity()
		throws GeneralSecurityException;    
}
