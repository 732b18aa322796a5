package fi.sylevik.netlab.dtn.scampi.core.identity;

import fi.sylevik.netlab.net.Util;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * An endpoint identity peer backed by an RSA public key.
 * <p>
 * The endpoint ID of this identity has the form
 * <tt>dtn://RSASHA256-&lt;<i>SHA-256 hash of the modulus in hex</i>&gt;</tt>.
 */
public class RSASHA256Peer implements PeerIdentity {
	
	private static String PK_ALGORITHM = "RSA";
	private static String SIGNATURE_ALGORITHM = "SHA256withRSA";
	private static String DIGEST_ALGORITHM = "SHA-256";
	private static String PUBLIC_KEY_ENCODING = "X.509";
	
	private byte[] digestBytes;
	private String digestString;
	private PublicKey key;
	
	/**
	 * Set only after the key and its digest are both in place. Every public method checks this
	 * flag, so a blank peer throws IllegalStateException.
	 */
	private boolean initialized;
	
	/**
	 * Constructs a blank <code>RSASHA256Peer</code>, which must be initialized with the {@link #initFrom(byte[])}
	 * method before being used.
	 */
	public RSASHA256Peer() {
		//blank
	}
	
	/**
	 * Package-level constructor for a key already in hand. A non-RSA key fails in setupDigest with
	 * an unchecked IllegalArgumentException, not a security exception.
	 */
	RSASHA256Peer(PublicKey key) throws NoSuchAlgorithmException {
		this.key = key;
		setupDigest(this.key);
		initialized = true;
	}
	
    /**
     * Initializes this peer to the identity held by the serialized data.
     * @param data the serialized X.509-encoded public key
     * @throws GeneralSecurityException if the public key is malformed or not an RSA key
     * @see PeerIdentity#initFrom(byte[])
     */
	public void initFrom(byte[] data) throws GeneralSecurityException {
		this.key = deserializePublicKey(data);
		
		setupDigest(this.key);
		
		// Set last, so a failure in either step above leaves a blank peer uninitialized.
		initialized = true;
	}
	
	/**
	 * Retrieves the endpoint ID, of the form <tt>dtn://RSASHA256-&lt;<i>modulus digest in hex</i>&gt;</tt>.
	 * 
	 * @see PeerIdentity#getEID()
	 */
	public String getEID() throws GeneralSecurityException {
		checkInitialized();
		
		return "dtn://RSASHA256-" + this.digestString;
	}
	
    /**
     * Checks a given signature against this peer, using RSA and SHA-256 digesting.
	 * @param input the data to check against the signature; it is closed afterwards
	 * @param signature the signature, in binary format
	 * @throws GeneralSecurityException if a cryptographic error occurs
	 * @throws IOException if reading the input fails
     * @see PeerIdentity#validateSignature(InputStream, byte[])
     */
	public boolean validateSignature(final InputStream input, final byte[] signature) throws IOException, GeneralSecurityException {
		checkInitialized();
		
		Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
		sig.initVerify(this.key);
		
		try {
			byte[] buffer = new byte[1024];
			
			int r;
			// read returns -1 only at end of stream, so the whole stream is fed to the verifier
			// before verify runs.
			while ((r = input.read(buffer)) >= 0) {
				sig.update(buffer, 0, r);
			}
		} finally {
			// The null check keeps close from throwing inside finally, which would replace the
			// exception raised by read.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// A failed close is only logged. The signature is still checked over
					// everything that was read.
					Util.log_error("Failed to close input stream while verifying signature (" + e.getMessage() + ")", this);
				}
			}
		}
		
		return sig.verify(signature);
	}
	
    /**
     * Encrypts a given set of data with the public key of this peer.
     * <p>
     * When the data is larger than what fits into a single RSA block, it is broken into chunks and encrypted piecewise.
     * 
     * @param data the plaintext
     * @return the encrypted chunks, concatenated
     * @throws GeneralSecurityException if encryption fails
     */
	public byte[] encrypt(byte[] data) throws GeneralSecurityException {
		checkInitialized();
		
		final RSAPublicKey pk = (RSAPublicKey) this.key;
		// The chunk size is the modulus length in bytes. For example, a 2048-bit modulus gives
		// 256-byte ciphertext chunks and 245-byte plaintext chunks.
		final int ENCRYPTED_CHUNK_LEN = pk.getModulus().bitLength() / 8;
		// Leave room for the padding overhead in every plaintext chunk.
		final int PLAIN_CHUNK_LEN = ENCRYPTED_CHUNK_LEN - 11;
		// Empty data gives zero chunks and an empty result. For 500 bytes under a 2048-bit key,
		// ceil(500/245) = 3 chunks and 768 output bytes.
		final int NUM_CHUNKS = (int)Math.ceil((1.0*data.length)/PLAIN_CHUNK_LEN);
		
		Cipher cipher = Cipher.getInstance(PK_ALGORITHM);
		
		cipher.init(Cipher.ENCRYPT_MODE, this.key);
		
		byte[] output = new byte[NUM_CHUNKS * ENCRYPTED_CHUNK_LEN];
		for (int i = 0; i < NUM_CHUNKS; i++) {
			// The last chunk takes only the remainder, for example 500 - 2*245 = 10 bytes.
			int plainLen = Math.min(data.length - i*PLAIN_CHUNK_LEN, PLAIN_CHUNK_LEN);
			byte[] encChunk = cipher.doFinal(data, i*PLAIN_CHUNK_LEN, plainLen);
			// Each ciphertext starts at a fixed offset of i times the chunk length, so the output
			// splits on that boundary.
			System.arraycopy(encChunk, 0, output, i*ENCRYPTED_CHUNK_LEN, encChunk.length);
		}
		
		return output;
	}

	/**
     * Serializes the public key of this peer into its X.509 encoding.
     * @throws GeneralSecurityException if serialization fails
     * @see PeerIdentity#serialize()
     */
	public byte[] serialize() throws GeneralSecurityException {
		checkInitialized();
		return serializePublicKey(this.key);
	}
	
	private PublicKey deserializePublicKey(byte[] serialized) throws NoSuchAlgorithmException, InvalidKeySpecException {
		KeyFactory keyFactory = KeyFactory.getInstance(PK_ALGORITHM);
		X509EncodedKeySpec spec = new X509EncodedKeySpec(serialized);
		return keyFactory.generatePublic(spec);
	}
	
	private byte[] serializePublicKey(PublicKey key) {
		// Only X.509-encoded keys are accepted. Any other format makes serialize throw an
		// unchecked IllegalArgumentException.
		if (!key.getFormat().equals(PUBLIC_KEY_ENCODING)) {
			throw new IllegalArgumentException("Public key is not in the expected encoding (" + PUBLIC_KEY_ENCODING + ")");
		}
		byte[] encoded = key.getEncoded();
		X509EncodedKeySpec spec = new X509EncodedKeySpec(encoded);
		return spec.getEncoded();
	}
	
	private void setupDigest(PublicKey key) throws NoSuchAlgorithmException {
		if (!(key instanceof RSAPublicKey)) {
			throw new IllegalArgumentException("Public key is not RSAPublicKey.");
		}
		
		RSAPublicKey k = (RSAPublicKey)key;
		
		digestBytes = getDigest(k);
		// This hex string becomes the part of the endpoint ID after the prefix.
		digestString = Util.toHexString(digestBytes);
	}
	
    /**
     * This convenience method returns the digest of the modulus for a public RSA key.
     * <p>
     * The digest is a SHA-256 hash of the key modulus, encoded as a signed big-endian (network-byte order) number,
     * which may carry a leading zero byte for the sign bit.
     * @param publicKey the key whose modulus is hashed
     * @return a byte representation of the digest.
     * @throws NoSuchAlgorithmException if the current Java environment cannot perform the digest
     */
	private byte[] getDigest(RSAPublicKey publicKey) throws NoSuchAlgorithmException {
		MessageDigest sha = MessageDigest.getInstance(DIGEST_ALGORITHM);
		// toByteArray is two's complement, so a modulus with its top bit set gains a leading zero
		// byte. A 2048-bit modulus is therefore hashed as 257 bytes, and the endpoint ID depends
		// on this exact byte form.
		sha.update(publicKey.getModulus().toByteArray());
		return sha.digest();
	}
	
	private void checkInitialized() {
		if (!this.initialized) {
			throw new IllegalStateException("Identity has not been initialized.");
		}
	}
}
