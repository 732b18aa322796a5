/*
 * Signs a bundle with a freshly generated RSA key, serializes it and reads it back as a receiver
 * would. The signature must validate until the payload changes.
 */
package fi.sylevik.netlab.dtn.scampi.core.identity;

import static org.junit.Assert.*;

import fi.sylevik.netlab.dtn.common.Bundle;
import fi.sylevik.netlab.dtn.scampi.core.Settings;
import fi.sylevik.netlab.util.func.Func;

import java.io.ByteArrayInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IdentityUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void signedBundleValidatesWhenReadBackAndAChangedOneDoesNot() throws Exception {
        RSASHA256 signer = new RSASHA256();
        // The settings come from inline text in the id namespace: key file id.key under the
        // temporary folder, generated when missing, 1024 bits.
        signer.initFromSettings(new Settings(new ByteArrayInputStream(
                "id.path=id.key\nid.autogenerate=true\nid.keySize=1024\n".getBytes("UTF-8"))).getSettingsForNamespace("id"),
                tmp.getRoot());
        Bundle b = new Bundle();
        b.setLifeTime(3600);
        b.setDestinationEID("dtn://scampi.service/test");
        b.setSourceEID(signer.getEID());
        b.setPayload("signed".getBytes("UTF-8"));
        // The signer's identity goes into the bundle before signing, and the receiver recovers it
        // from the serialized bytes.
        IdentityUtils.setPeerIdentity(signer.getPeerIdentity(), b);
        IdentityUtils.signBundle(signer, b);

        // The receiving node reads the bundle and takes the signer's identity from it.
        Bundle received = new Bundle();
        assertTrue(received.initFromBuffer(b.toByteArray()));
        PeerIdentity sender = IdentityUtils.getPeerIdentities(received, new Func.f1<Object, String>() {
            // Whatever identity class name is asked for, this factory returns an RSASHA256Peer,
            // the one key type this test signs with.
            public Object invoke(String className) {
                return new RSASHA256Peer();
            }
        }).iterator().next();
        assertEquals(signer.getEID(), sender.getEID());
        assertTrue(IdentityUtils.validateSignature(sender, received));
        received.setPayload("changed".getBytes("UTF-8"));
        assertFalse(IdentityUtils.validateSignature(sender, received));
    }
}
