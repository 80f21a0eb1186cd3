/*
 * Tests the Rutoken bridge against an in-memory RtPkcs11Token that is attached through
 * RtPcscBridge readers. It covers listing tokens, sending token updates to QtModel only once the
 * model is flagged as connected, listing certificates and bare key pairs, and producing CMS
 * signatures that BouncyCastle verifies. setUp clears QtModel and builds a token with one
 * certified key pair and one key pair without a certificate. tearDown detaches both readers,
 * restores the connected flag and user PIN, and deinitialises, so Rutoken's static state does not
 * carry into the next test.
 */
package ru.cynelin.shawarma.rutoken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Base64;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.io.pem.PemReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.cynelin.shawarma.host.QtModel;
import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11Token;
import ru.rutoken.rtpcscbridge.RtPcscBridge;

@RunWith(RobolectricTestRunner.class)
public class RutokenTest {

    /**
     * Id of the certified key pair: its base64 form "AQID" is the certId the tests pass to sign.
     */
    private static final byte[] CERT_ID = {1, 2, 3};
    private RtPkcs11Token token;

    @Before
    public void setUp() throws Exception {
        QtModel.clear();
        token = new RtPkcs11Token("Rutoken ECP 3.0", "0A1B2C3D", "12345678");
        token.addKeyPair(CERT_ID, "CN=Ivan Petrov,O=Cynelin LLC", 365);
        // A null subject with 0 gives a key pair with no certificate, and it is listed second with
        // id {9}.
        token.addKeyPair(new byte[]{9}, null, 0);
    }

    @After
    public void tearDown() {
        RtPcscBridge.detachReader("reader 1");
        RtPcscBridge.detachReader("reader 2");
        // These are static setters, so the next test relies on the default PIN and on no updates
        // being sent before connecting.
        Rutoken.setIsCppModelConnected(false);
        Rutoken.setUserPin("12345678");
        Rutoken.deinit(RuntimeEnvironment.getApplication());
    }

    @Test
    public void tokensFollowReadersAndReachTheModelOnceConnected() {
        RtPcscBridge.attachReader("reader 1", token);
        // The reader is attached before init here, so init must pick up readers that are already
        // present.
        Rutoken.init();
        TokenNative[] tokens = Rutoken.getTokensNative();
        assertEquals(1, tokens.length);
        assertEquals("Rutoken ECP 3.0", tokens[0].model);
        assertEquals("0A1B2C3D", tokens[0].serialNumber);
        // The token is listed, but no update reaches QtModel until the model is flagged as
        // connected.
        assertTrue(QtModel.calls("onTokensUpdated").isEmpty());

        Rutoken.setIsCppModelConnected(true);
        // Connecting itself sends one update for the current token list.
        assertEquals(1, QtModel.calls("onTokensUpdated").size());
        // A reader with no token still triggers an update but adds no token, so the list stays at
        // 1 while the updates reach 2.
        RtPcscBridge.attachReader("reader 2", null);
        assertEquals(1, Rutoken.getTokensNative().length);
        assertEquals(2, QtModel.calls("onTokensUpdated").size());
        RtPcscBridge.detachReader("reader 1");
        assertEquals(0, Rutoken.getTokensNative().length);
        assertEquals(3, QtModel.calls("onTokensUpdated").size());

        Rutoken.deinit(RuntimeEnvironment.getApplication());
        // Calling deinit twice in a row must not throw, and tearDown calls it a third time.
        Rutoken.deinit(RuntimeEnvironment.getApplication());
    }

    @Test
    public void tokenExistsOnlyWhilePresent() {
        Rutoken.init();
        // Here init runs before the reader appears, so a token attached later must still be found.
        RtPcscBridge.attachReader("reader 1", token);
        assertTrue(new Rutoken().isTokenExists("0A1B2C3D"));
        assertFalse(new Rutoken().isTokenExists("FFFFFFFF"));
    }

    @Test
    public void certificatesThenKeyPairsWithoutCertificate() {
        Rutoken.init();
        RtPcscBridge.attachReader("reader 1", token);
        CertificateNative[] certificates = Rutoken.getCertificatesNative("0A1B2C3D");
        assertEquals(2, certificates.length);
        assertEquals("AQID", certificates[0].idBs64);
        // Owner and organization come from the subject's CN and O parts.
        assertEquals("Ivan Petrov", certificates[0].owner);
        assertEquals("Cynelin LLC", certificates[0].organization);
        // The expiry date is formatted as dd.MM.yyyy, followed by a space and more text.
        assertTrue(certificates[0].expireDate.matches("\\d\\d\\.\\d\\d\\.\\d{4} .*"));
        assertEquals("EC 256", certificates[0].algorithm);
        assertEquals("CQ==", certificates[1].idBs64);
        assertEquals("", certificates[1].owner);
        // A key pair without a certificate has an empty owner and a null algorithm, and its id {9}
        // encodes as "CQ==".
        assertNull(certificates[1].algorithm);

        // An unknown serial gives an empty array rather than null.
        assertEquals(0, Rutoken.getCertificatesNative("FFFFFFFF").length);
    }

    @Test
    public void signsAttachedAndDetachedWithTheCertificateKey() throws Exception {
        Rutoken.init();
        RtPcscBridge.attachReader("reader 1", token);
        byte[] data = "receipt 42".getBytes();
        String dataBs64 = Base64.getEncoder().encodeToString(data);
        String certId = Base64.getEncoder().encodeToString(CERT_ID);

        // With false the signature is attached, so the signed content equals the input bytes.
        CMSSignedData attached = new CMSSignedData(pem(Rutoken.sign("0A1B2C3D", certId, dataBs64, false)));
        assertArrayEquals(data, (byte[]) attached.getSignedContent().getContent());
        assertVerified(attached);

        byte[] detached = pem(Rutoken.sign("0A1B2C3D", certId, dataBs64, true));
        assertNull(new CMSSignedData(detached).getSignedContent());
        // A detached signature carries no content, so the data is supplied separately to rebuild
        // the CMS for verification.
        assertVerified(new CMSSignedData(new CMSProcessableByteArray(data), detached));

        // Failures come back as an empty string: an unknown serial, or a key pair that has no
        // certificate.
        assertEquals("", Rutoken.sign("FFFFFFFF", certId, dataBs64, false));
        assertEquals("", Rutoken.sign("0A1B2C3D", "CQ==", dataBs64, false));

        // A token whose user PIN was changed signs once that PIN is set.
        RtPkcs11Token changed = new RtPkcs11Token("Rutoken ECP 3.0", "0E0F1011", "87654321");
        changed.addKeyPair(CERT_ID, "CN=Ivan Petrov,O=Cynelin LLC", 365);
        RtPcscBridge.attachReader("reader 2", changed);
        // The PIN is set after the reader is attached, so sign uses whatever PIN is current when
        // it is called.
        Rutoken.setUserPin("87654321");
        assertVerified(new CMSSignedData(pem(Rutoken.sign("0E0F1011", certId, dataBs64, false))));
    }

    private static byte[] pem(String text) throws Exception {
        try (PemReader reader = new PemReader(new StringReader(text))) {
            // Only the first PEM object is read, and its content is the DER bytes of the CMS
            // structure.
            return reader.readPemObject().getContent();
        }
    }

    private static void assertVerified(CMSSignedData cms) throws Exception {
        // Takes the first signer, finds its certificate in the CMS by signer id, and verifies the
        // signature with that certificate's public key.
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder certificate = (X509CertificateHolder) cms.getCertificates()
                .getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
    }
}
