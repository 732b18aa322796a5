/*
 * RSA identity that signs with SHA256withRSA and keeps its key pair in the identity file managed
 * by BaseIdentity. The file holds an 8-byte length and the X.509 public key encoding, then an
 * 8-byte length and the PKCS#8 private key encoding; generate writes it and loadFrom reads it
 * back. Either path then runs setupDigest, which hashes the public modulus with SHA-256 and stores
 * its hex form, and that string drives getEID, toString, equals and hashCode. Until
 * BaseIdentity.initFromSettings has finished, keyPair and the digest fields are null.
 */
package fi.sylevik.netlab.dtn.scampi.core.identity;

import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.dtn.scampi.core.SettingsException;
import fi.sylevik.netlab.net.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class RSASHA256 extends BaseIdentity
  implements Identity
{
  //CONSTANTS
  public static final String IDENTIY_TYPE = "RSASHA256";
  private static String PK_ALGORITHM         = "RSA";
  private static String SIGNATURE_ALGORITHM  = "SHA256withRSA";
  private static String DIGEST_ALGORITHM     = "SHA-256";
  
  /**
   * Format names that getFormat must report for the keys before they are written to the identity
   * file.
   */
  private static String PRIVATE_KEY_ENCODING = "PKCS#8";
  private static String PUBLIC_KEY_ENCODING  = "X.509";
  
  private static final String SETTING_KEYSIZE = "keySize";

  //Key size default and the limits accepted from the settings
  private static final int DEFAULT_KEYSIZE = 2048; 
  /**
   * Bounds handed to getIntSetting when the keySize setting is present.
   */
  private static int MIN_KEYSIZE = 512;
  private static int MAX_KEYSIZE = 4096;
  
  // VARIABLES
  private String  digestString;
  /**
   * SHA-256 of the public modulus, with digestString holding its hex form; setupDigest sets both.
   */
  private byte[]  digestBytes;
  private KeyPair 	keyPair;
  /**
   * Bits for a newly generated key pair; a key loaded from file keeps whatever size it was created
   * with.
   */
  private int    keySize = DEFAULT_KEYSIZE;

  public RSASHA256()
  {
  }

  /**
   * BaseIdentity calls this before generate, so a configured keySize is in place by the time a key
   * pair is created.
   */
  @Override
  public void initFromSettings( Settings settings )
    throws SettingsException
  {
    if( settings.containsSetting( SETTING_KEYSIZE ) )
      this.keySize = settings.getIntSetting( SETTING_KEYSIZE, MIN_KEYSIZE, MAX_KEYSIZE );
  }

  // Generates a new key pair and writes it to the given file
  @Override
  protected void generate( File path )
    throws IOException
	{	
    // The key pair is written to the file before the digest is computed. NoSuchAlgorithmException
    // is wrapped in IOException to fit the declared signature, and BaseIdentity turns that into a
    // SettingsException.
    try
    {
      this.keyPair = generateKeyPair( this.keySize );      
    }
    catch( NoSuchAlgorithmException nsae )
    {
      throw new IOException( nsae );
    }
    
    serializeToFile( this.keyPair, path );

    try
    {
      setupDigest( this.keyPair );
    }
    catch( NoSuchAlgorithmException nsae )
    {
      throw new IOException( nsae );
    }
	}

  @Override
  protected void loadFrom( File path )
    throws IOException
  {
    this.keyPair = deserializeFromFile( path );
    
    try
    {
      setupDigest( this.keyPair );
    }
    catch( NoSuchAlgorithmException nsae )
    {
      throw new IOException( nsae );
    }
  }

  /**
   * The suffix is the hex form of the 32-byte SHA-256 digest of the public modulus, so the EID
   * changes only when the key changes.
   */
  public String getEID()
	{
		return "dtn://" + IDENTIY_TYPE + "-" + this.digestString;
	}

  /**
   * Feeds the stream to the signer in 1 KB reads until read returns -1, then closes the stream
   * itself, so a caller that closes it again does so on an already closed stream. Signs with the
   * private key of the loaded or generated pair.
   */
  public byte[] sign( InputStream input )
		throws IOException, GeneralSecurityException
	{
		Signature rsa = Signature.getInstance( SIGNATURE_ALGORITHM );
		rsa.initSign( this.keyPair.getPrivate() );

    try
    {
      byte[] buffer = new byte[1024];
      int r = 0;

      while( (r = input.read( buffer )) >= 0 )
      {
        rsa.update( buffer, 0, r );
      }
    }
    finally
    {
      if( input != null )
      {
        try
        {
          input.close();
        }
        catch( IOException ioe )
        {
          Util.log_error( "Failed to close input stream while signing (" +
                          ioe.getMessage() + ")",
                          this );
        }
      }
    }

    return rsa.sign();    
  }	

	/**
	 * Same read-and-close loop as sign, but verifies against this identity's own public key.
	 */
	public boolean validateSignature( InputStream input, byte[] signature )
			throws IOException, GeneralSecurityException
	{
		Signature rsa = Signature.getInstance(SIGNATURE_ALGORITHM);
		rsa.initVerify(this.keyPair.getPublic());

    try
    {
      byte[] buffer = new byte[1024];
      int r = 0;

      while( (r = input.read( buffer )) >= 0 )
      {
        rsa.update( buffer, 0, r );
      }
    }
    finally
    {
      if( input != null )
      {
        try
        {
          input.close();
        }
        catch( IOException ioe )
        {
          Util.log_error( "Failed to close input stream while verifying signature (" +
                          ioe.getMessage() + ")",
                          this );
        }
      } 
    }
    
		return rsa.verify(signature);
	}

	/**
	 * Decrypts RSA ciphertext split into blocks the size of the modulus in bytes, reserving 11
	 * bytes per block, the PKCS#1 v1.5 padding overhead, when sizing the buffer. With a 2048-bit
	 * key, blocks are 256 bytes and each yields at most 245 plaintext bytes, so 512 bytes of input
	 * give two blocks and a 490-byte buffer trimmed to the real total. Empty input gives an empty
	 * result; a length not divisible by the block size throws IllegalBlockSizeException.
	 */
	public byte[] decrypt(byte[] data)
			throws GeneralSecurityException
	{
		RSAPublicKey pk       = (RSAPublicKey)this.keyPair.getPublic();
		int ENCRYPTED_CHUNK_LEN   = pk.getModulus().bitLength() / 8;
		int PLAIN_CHUNK_LEN       = ENCRYPTED_CHUNK_LEN - 11;
		int NUM_CHUNKS            = data.length / ENCRYPTED_CHUNK_LEN;

		if( data.length % ENCRYPTED_CHUNK_LEN != 0 )
			throw new IllegalBlockSizeException( "Data must be a multiple of " +
					                                 "RSA block size (" + ENCRYPTED_CHUNK_LEN +
					                                 ")." );

		// The same cipher instance is reused: each doFinal call resets it to its initialized
		// decrypt state for the next block.
		Cipher cipher = Cipher.getInstance( PK_ALGORITHM );
		cipher.init( Cipher.DECRYPT_MODE, this.keyPair.getPrivate() );

		byte[] decRaw = new byte[NUM_CHUNKS * PLAIN_CHUNK_LEN];
		int    totLen = 0;

		for( int i=0; i < NUM_CHUNKS; ++i )
		{
			byte[] decChunk =
				cipher.doFinal( data, i * ENCRYPTED_CHUNK_LEN, ENCRYPTED_CHUNK_LEN );

			System.arraycopy( decChunk, 0, decRaw, totLen, decChunk.length );
			totLen += decChunk.length;
		}

		// Trims the buffer, since a block can decrypt to fewer than the maximum plaintext bytes.
		byte[] output = new byte[totLen];
		System.arraycopy( decRaw, 0, output, 0, totLen );

		return output;
	}
	
	public PeerIdentity getPeerIdentity()
		throws GeneralSecurityException
	{
		return new RSASHA256Peer( this.keyPair.getPublic() );
	}
	
	/**
	 * Only the modulus is hashed, not the public exponent. A non-RSA public key is rejected with
	 * IllegalArgumentException, which generate and loadFrom do not wrap.
	 */
	private void setupDigest( KeyPair keyPair )
		throws NoSuchAlgorithmException
	{
	  PublicKey key = keyPair.getPublic();
	  if( !(key instanceof RSAPublicKey) )
	    throw new IllegalArgumentException( "Public key is not RSAPublicKey." );
	  
	  RSAPublicKey rsaKey = (RSAPublicKey)key;
	  
	  this.digestBytes = getDigest( rsaKey );
    this.digestString = Util.toHexString( this.digestBytes );	  
	}
	
  private KeyPair generateKeyPair( int keySize )
			throws NoSuchAlgorithmException
	{
		KeyPair kp;
		  
		KeyPairGenerator kpg = KeyPairGenerator.getInstance( PK_ALGORITHM );
		String           provider = kpg.getProvider().getName();

		Util.log_debug( "Got " + PK_ALGORITHM + " KeyPairGenerator (" +
				              provider + ").", this );

		kpg.initialize( keySize );
		kp = kpg.genKeyPair();
		
		return kp;
	}
	
	/**
	 * Public key first, then private key, each preceded by its length written as 8 bytes;
	 * deserializeFromFile reads in the same order. FileOutputStream replaces any existing file
	 * content, and close failures are only logged.
	 */
	private void serializeToFile( KeyPair keyPair, File destination )
	  throws IOException
	{
	  PublicKey pubKey = keyPair.getPublic();
	  byte[] encodedPublicKey = serializePublicKey( pubKey );

	  PrivateKey privateKey = keyPair.getPrivate();
	  byte[] encodedPrivateKey = serializePrivateKey( privateKey );
	  
	  FileOutputStream fout = null;
	  
	  try
	  {
	    fout = new FileOutputStream( destination );
	    
	    Util.write8Bytes( fout, encodedPublicKey.length );
	    fout.write( encodedPublicKey );
	    
	    Util.write8Bytes( fout, encodedPrivateKey.length );
	    fout.write( encodedPrivateKey );
	    
	    fout.flush();
	  }
	  finally
	  {
	    if( fout != null )
	      try
	    {
	        fout.close();
	      }
	      catch( IOException ioe )
	      {
	        Util.log_error( "Failed to close identity file (" + ioe.getMessage() + ").", this );
	      }
	  }
	}
	
	private KeyPair deserializeFromFile( File source )
	  throws IOException
	{
	  FileInputStream fin = null;
	  PublicKey pubKey;
	  PrivateKey privateKey;
	  byte[] publicKeyBytes;
	  byte[] privateKeyBytes;
	  
	  try
	  {
	    fin = new FileInputStream( source );
	    
	    // Each stored 8-byte length is narrowed to int before the array is allocated.
	    int len = (int)Util.read8Bytes( fin );
	    publicKeyBytes = new byte[len];
	    Util.streamToBytes( fin, publicKeyBytes, 0, len );

	    len = (int)Util.read8Bytes( fin );
	    privateKeyBytes = new byte[len];
	    Util.streamToBytes( fin, privateKeyBytes, 0, len );
	  }
	  finally
	  {
	    if( fin != null )
	      try
	    {
	        fin.close();
	      }
	      catch( IOException ioe )
	      {
	        Util.log_error( "Failed to close identity file (" + ioe.getMessage() + ")", this );
	      }
	  }

	  // Key bytes are decoded only after the file is closed, private key first; decoding failures
	  // are logged and rethrown as IOException.
	  try
	  {
	    privateKey = deserializePrivateKey( privateKeyBytes );
	    pubKey = deserializePublicKey( publicKeyBytes );	    
	  }
	  catch( NoSuchAlgorithmException nsae )
	  {
	    Util.log_error( "Couldn't deserialize key (" + nsae.getMessage() + ")", this );
	    throw new IOException( nsae );
	  }
	  catch( InvalidKeySpecException ikse )
	  {
	    Util.log_error( "Couldn't deserialize key (" + ikse.getMessage() + ")", this);
	    throw new IOException( ikse );
	  }
	  
	  return new KeyPair( pubKey, privateKey );
	}
	
	/**
	 * Checks that the key reports the PKCS#8 format, then returns its encoded bytes through a
	 * PKCS8EncodedKeySpec.
	 */
	private byte[] serializePrivateKey( PrivateKey privateKey )
	{
	  if( !privateKey.getFormat().equals( PRIVATE_KEY_ENCODING ) )
	    throw new IllegalArgumentException( "Private key is not in the expected encoding (" +
	                                        PRIVATE_KEY_ENCODING + ")" );
	  
    byte[] encoded = privateKey.getEncoded();
    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec( encoded );
    
    return spec.getEncoded();
	}
	
	private PrivateKey deserializePrivateKey( byte[] serialized )
	  throws NoSuchAlgorithmException, InvalidKeySpecException
	{
	  KeyFactory keyFactory = KeyFactory.getInstance( PK_ALGORITHM );
	  
    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec( serialized );
    
    return keyFactory.generatePrivate( spec );
	}
	
	private byte[] serializePublicKey( PublicKey publicKey )
	{
	  if( !publicKey.getFormat().equals( PUBLIC_KEY_ENCODING ) )
	    throw new IllegalArgumentException( "Public key is not in the expected encoding (" +
	                                        PUBLIC_KEY_ENCODING + ")" );
	  
    byte[] encoded = publicKey.getEncoded();
    X509EncodedKeySpec spec = new X509EncodedKeySpec( encoded );
    
    return spec.getEncoded();	  
	}
	
	private PublicKey deserializePublicKey( byte[] serialized )
	  throws NoSuchAlgorithmException, InvalidKeySpecException
	{
    KeyFactory keyFactory = KeyFactory.getInstance( PK_ALGORITHM );
    
    X509EncodedKeySpec spec = new X509EncodedKeySpec( serialized );
    
    return keyFactory.generatePublic( spec );    
	}

	/**
	 * BigInteger.toByteArray gives two's-complement bytes with a leading zero when the top bit is
	 * set. A 2048-bit modulus becomes 257 bytes starting with 0x00, and that extra byte is part of
	 * what gets hashed, so any other code deriving the same EID must hash the same form.
	 */
	private byte[] getDigest( RSAPublicKey publicKey )
		throws NoSuchAlgorithmException
	{
	  MessageDigest digest = MessageDigest.getInstance( DIGEST_ALGORITHM );
	  
	  digest.update( publicKey.getModulus().toByteArray() );
	  
	  return digest.digest();
	}

	/**
	 * Reads the stream to its end without closing it and returns its SHA-256 digest.
	 */
	private byte[] getDigest( InputStream input )
		throws NoSuchAlgorithmException, IOException
	{
		MessageDigest sha = MessageDigest.getInstance( DIGEST_ALGORITHM );
		sha.getProvider().getName();

		byte[] buffer = new byte[1024];
		int    r = 0;

		while( (r = input.read( buffer )) >= 0 )
			sha.update( buffer, 0, r );

		byte[] digest = sha.digest();

		return digest;
	}

	@Override
	public String toString()
	{
		return "RSASHA256-" + this.digestString;
	}

	/**
	 * Derived from digestString alone, matching equals, so identities with the same public modulus
	 * hash and compare alike.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((this.digestString == null) ? 0 : this.digestString
						.hashCode());
		return result;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		// The getClass comparison means a subclass instance never equals a plain RSASHA256; two
		// uninitialized instances, both with null digests, are equal.
		if( getClass() != obj.getClass() )
			return false;
		RSASHA256 other = (RSASHA256) obj;
		if( this.digestString == null )
		{
			if( other.digestString != null )
				return false;
		}
		else if( !this.digestString.equals( other.digestString ) )
			return false;
		return true;
	}
}
