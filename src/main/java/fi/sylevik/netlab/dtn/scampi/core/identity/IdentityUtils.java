/*
 * Reads and writes the identity and signature extension blocks of DTN bundles. setPeerIdentity
 * serializes a PeerIdentity into one identity block as a length-prefixed class name followed by a
 * length-prefixed key encoding. parseIdentity reverses that, turning the name back into an object
 * through the caller's classLoader function and handing it the encoding through initFrom.
 * signBundle feeds the primary block stream followed by the payload stream to an Identity's signer
 * and stores the result in a signature block. validateSignature rebuilds the same two-stream
 * sequence and checks the first signature block against a PeerIdentity, so both operations see
 * only primary block and payload bytes.
 */
package fi.sylevik.netlab.dtn.scampi.core.identity;

import fi.sylevik.netlab.dtn.common.Bundle;
import fi.sylevik.netlab.dtn.scampi.core.CoreException;
import fi.sylevik.netlab.net.Util;
import fi.sylevik.netlab.util.func.Func;
import fi.sylevik.netlab.util.func.Optional;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

public class IdentityUtils
{
  // Block types are written as one byte; these are in the private/experimental range (192-255).
  public static final int IDENTITY_DATA_BLOCK_TYPE = 192;
  public static final int SIGNATURE_BLOCK_TYPE = 193;
  
  public static final int AES_KEY_SIZE = 256;
  
  /**
   * Returns an empty Optional when the bundle has no identity block; with several, only the first
   * one getExtensionBlocks returns is parsed and the rest are ignored. Parse and class-loading
   * failures propagate instead of yielding empty.
   */
  public static Optional<PeerIdentity> getPeerIdentity( Bundle bundle, Func.f1<Object,String> classLoader )
    throws Exception
  {
    Vector<Bundle.BundleBlock> idBlocks =
      bundle.getExtensionBlocks( IDENTITY_DATA_BLOCK_TYPE );

    if( idBlocks.size() == 0 )
    {
      return Optional.getEmpty();
    }
    else
    {
      if( idBlocks.size() > 1 )
        Util.log_debug( "Bundle contains multiple identity blocks. Using " +
                        "a random one.", IdentityUtils.class );

      PeerIdentity id = parseIdentity( idBlocks.get( 0 ), classLoader );

      return Optional.get( id );
    }
  }
  
  /**
   * Parses every identity block in the order returned; an empty collection means none were
   * present, and one malformed block makes the whole call throw.
   */
  public static Collection<PeerIdentity> getPeerIdentities( Bundle bundle, Func.f1<Object,String> classLoader )
    throws Exception
  {
    Vector<Bundle.BundleBlock> identityBlocks =
      bundle.getExtensionBlocks( IDENTITY_DATA_BLOCK_TYPE );

    Collection<PeerIdentity> identities =
      new ArrayList<PeerIdentity>( identityBlocks.size() );
    
    //Parse the identities
    for( Bundle.BundleBlock idBlock : identityBlocks )
    {
      PeerIdentity identity = parseIdentity( idBlock, classLoader );
      identities.add( identity );
    }
    
    return identities;
  }

  /**
   * Earlier identity blocks are removed first, so after this call the bundle carries exactly one,
   * describing the given identity.
   */
  public static void setPeerIdentity( PeerIdentity identity, Bundle bundle )
    throws GeneralSecurityException
  {
    bundle.removeAllExtensionBlocks( IDENTITY_DATA_BLOCK_TYPE );

    byte[] idBlock = getIdentityBlock( identity );
    bundle.addExtensionBlock( IDENTITY_DATA_BLOCK_TYPE, 0, idBlock );
  }

  /**
   * The signature covers the primary block bytes immediately followed by the payload bytes. Old
   * signature blocks are removed only after signing succeeds, so if sign throws the bundle keeps
   * its previous signature. A failure to close the stream is only logged.
   */
  public static void signBundle( Identity signer, Bundle bundle )
    throws IOException, GeneralSecurityException
  {
    byte[] signature;

    SequenceInputStream sequence = null;

    try
    {
      sequence =
        new SequenceInputStream( bundle.getPrimaryBlockInputStream(),
                                 bundle.getPayloadInputStream() );

      signature = signer.sign( sequence );
    }
    finally
    {
      if( sequence != null )
        try
      {
          sequence.close();
        }
        catch( IOException ioe )
        {
          Util.log_error( "Failed to close stream while signing (" +
                          ioe.getMessage() + ")",
                          IdentityUtils.class.getClass() );
        }
    }

    bundle.removeAllExtensionBlocks( SIGNATURE_BLOCK_TYPE );

    bundle.addExtensionBlock( SIGNATURE_BLOCK_TYPE, 0, signature );
    return;
  }

  public static boolean validateSignature( PeerIdentity               id,
                                           Bundle                     bundle )
    throws Exception
  {
    boolean valid = false;

    Vector<Bundle.BundleBlock> sigBlocks =
      bundle.getExtensionBlocks( SIGNATURE_BLOCK_TYPE );

    // A bundle without a signature block counts as not valid rather than as an error.
    if( sigBlocks.size() == 0 )
      return false;

    if( sigBlocks.size() > 1 )
      Util.log_verbose( "More than one signature block in the message. " +
                        "Using the first one, ignoring others.",
                        IdentityUtils.class.getClass() );

    Bundle.BundleBlock sigBlock = sigBlocks.get( 0 );
    
    // The signature array is sized from the block body length cast to int and filled completely
    // from the body stream before verification starts.
    byte[] signature = new byte[(int)sigBlock.getBodyLength()];

    InputStream is = null;

    try
    {
      is = sigBlock.getBody();
      Util.streamToBytes( is, signature, 0, signature.length );
    }
    finally
    {
      if( is != null )
        try
      {
          is.close();
        }
        catch( IOException ioe )
        {
          Util.log_error( "Failed to close signature block stream while validating (" +
                          ioe.getMessage() + ").",
                          IdentityUtils.class.getClass() );
        }      
    }

    SequenceInputStream sis = null;
    InputStream primaryStream = null,
      payloadStream = null;

    try
    {
      primaryStream = bundle.getPrimaryBlockInputStream();
      payloadStream = bundle.getPayloadInputStream();

      sis = new SequenceInputStream( primaryStream, payloadStream );

      valid = id.validateSignature( sis, signature );
    }
    finally
    {
      // Closing the sequence stream closes the streams it still holds, so both references are
      // cleared on success to avoid closing them twice; if the sequence was never built, for
      // example because opening the payload stream threw, the checks below close whatever was
      // opened.
      if( sis != null )
      {
        try
        {
          sis.close();
          primaryStream = null;
          payloadStream = null;
        }
        catch( IOException ioe )
        {
          Util.log_error( "Failed to close stream while validating " +
                          "signature (" + ioe.getMessage() + ").",
                          IdentityUtils.class.getClass() );
        }
      }

      if( primaryStream != null )
      {
        try
        {
          primaryStream.close();
        }
        catch( IOException ioe )
        {
          Util.log_error( "Failed to close stream while validating " +
                          "signature (" + ioe.getMessage() + ").",
                          IdentityUtils.class.getClass() );
        }
      }

      if( payloadStream != null )
      {
        try
        {
          payloadStream.close();
        }
        catch( IOException ioe )
        {
          Util.log_error( "Failed to close stream while validating " +
                          "signature (" + ioe.getMessage() + ").",
                          IdentityUtils.class.getClass() );
        }
      }
    }

    return valid;
  }

  /**
   * Expects the layout written by getIdentityBlock. remaining tracks unread body bytes so each
   * length is bounded by what the block can still hold: for a 20-byte body, a class name length of
   * 8 leaves 16 after the first prefix and 8 after the name, then 4 after the second prefix, so an
   * encoding length above 4 is rejected before any array is allocated.
   */
  private static PeerIdentity parseIdentity( Bundle.BundleBlock block, Func.f1<Object,String> classLoader )
    throws Exception
  {
    String className;
    byte[] encoding;
    InputStream is = block.getBody();

    try
    {
      long remaining = block.getBodyLength();

      //Read the canonical name of the identity class
      int size = Util.read4Bytes( is );
      remaining -= 4;
      if( size < 0 || size > remaining )
        throw new IOException( "Invalid class name length (" + size +
                               ") in identity block." );
      byte[] nameBytes = new byte[size];
      Util.streamToBytes( is, nameBytes, 0, size );
      className = new String( nameBytes, "UTF-8" );
      remaining -= size;
      
      //Read the encoding
      size = Util.read4Bytes( is );
      remaining -= 4;
      if( size < 0 || size > remaining )
        throw new IOException( "Invalid encoding length (" + size +
                               ") in identity block." );
      encoding = new byte[size];
      Util.streamToBytes( is, encoding, 0, size );
    }
    finally
    {
      if( is != null )
        try
      {
          is.close();
        }
        catch( IOException ioe )
        {
          Util.log_debug( "Failed to close block body stream.",
                          IdentityUtils.class );
        }
    }

    // The class is resolved only after the body stream is closed; it must come back as a
    // PeerIdentity, which then receives the raw encoding bytes through initFrom.
    PeerIdentity id = loadPeerIdentity( className, classLoader );

    id.initFrom( encoding );

    return id;
  }

  /**
   * classLoader maps a class name to an object; a null result, or an object that is not a
   * PeerIdentity, is turned into a CoreException naming the class.
   */
  private static PeerIdentity loadPeerIdentity( String className, Func.f1<Object,String> classLoader )
    throws CoreException
  {
    Object o = classLoader.invoke( className );

    if( o == null )
      throw new CoreException( "Couldn't load class '" + className + "'." );
    if( !(o instanceof PeerIdentity) )
      throw new CoreException( "Loaded class '" + className + "' does not implement PeerIdentity." );

    return (PeerIdentity) o;
  }

  /**
   * Builds the block body: 4-byte name length, name bytes, 4-byte encoding length, encoding. The
   * canonical class name written here is what the receiving side passes to its classLoader. For
   * the name a.B and a 10-byte encoding the array is 3 + 4 + 4 + 10 = 21 bytes, and idx ends at
   * 21.
   */
  private static byte[] getIdentityBlock( PeerIdentity identity )
    throws GeneralSecurityException
  {
    byte[] encoding = identity.serialize();
    String className = identity.getClass().getCanonicalName();
    byte[] nameBytes = null;

    try
    {
      nameBytes = className.getBytes( "UTF-8" );
    }
    catch( UnsupportedEncodingException uee )
    {
      Util.log_error( "UTF-8 not supported, falling back to default encoding.", IdentityUtils.class );
      // The fallback uses the platform charset, while parseIdentity always decodes the name as
      // UTF-8.
      nameBytes = className.getBytes();
    }

    System.out.println( "Identity type: " + className );
    
    byte[] output = new byte[nameBytes.length + 4 + 4 + encoding.length];

    int idx = 0;

    /* Pick the class name */
    Util.write4Bytes( output, idx, nameBytes.length );
    idx += 4;

    System.arraycopy( nameBytes, 0, output, idx, nameBytes.length );
    idx += nameBytes.length;

    /* Pick the encoding */
    Util.write4Bytes( output, idx, encoding.length );
    idx += 4;

    System.arraycopy( encoding, 0, output, idx, encoding.length );
    idx += encoding.length;

    return output;
  }

}
