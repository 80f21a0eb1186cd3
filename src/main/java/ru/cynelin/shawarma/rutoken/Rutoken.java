/*
 * Tracks Rutoken devices through the PC/SC bridge and exposes them to native code by serial
 * number. init registers a reader observer. When a reader is added, the observer creates the
 * PKCS#11 module and rebuilds the token lists; when a reader is removed, it only rebuilds them.
 * deinit unregisters the observer and finalizes the transport and the module. The static lists
 * m_tokens and m_tokensNative are rebuilt together and serve every lookup, certificate listing and
 * signing call. The native callback onTokensUpdated runs only while the native model is marked
 * connected.
 */
package ru.cynelin.shawarma.rutoken;

import android.content.Context;
import android.util.Log;

import com.sun.jna.Native;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;

import ru.rutoken.pkcs11jna.Pkcs11;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11UserType;
import ru.rutoken.pkcs11wrapper.datatype.Pkcs11InitializeArgs;
import ru.rutoken.pkcs11wrapper.lowlevel.jna.Pkcs11JnaLowLevelApi;
import ru.rutoken.pkcs11wrapper.lowlevel.jna.Pkcs11JnaLowLevelFactory;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Api;
import ru.rutoken.pkcs11wrapper.main.Pkcs11BaseModule;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Slot;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Token;
import ru.rutoken.pkcs11wrapper.object.certificate.Pkcs11CertificateObject;
import ru.rutoken.pkcs11wrapper.object.certificate.Pkcs11X509PublicKeyCertificateObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PrivateKeyObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PublicKeyObject;
import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11Session;
import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11Token;
import ru.rutoken.rtpcscbridge.RtPcscBridge;
import ru.rutoken.rttransport.RtTransport;
import ru.rutoken.samples.findobjects.Container;
import ru.rutoken.samples.findobjects.FindObjectsSample;
import ru.rutoken.samples.utils.Pkcs11Operations;
import ru.rutoken.samples.utils.PkiUtils;
import ru.rutoken.samples.utils.RtPkcs11Module;
import ru.rutoken.samples.utils.Utils;

public class Rutoken {
    private final static String TAG = "[RUTOKEN]";
    private static RtTransport m_rtTransport;
    private static RtPkcs11Module m_module;
    /**
     * Live token handles used to open sessions; index i here matches index i in m_tokensNative
     * because the same loop fills both lists.
     */
    private static List<RtPkcs11Token> m_tokens = new ArrayList<>();
    private static List<TokenNative> m_tokensNative = new ArrayList<>();
    /**
     * onTokensUpdated is called only while this flag is true.
     */
    private static boolean m_isCppModelConnected = false;
    /**
     * The user PIN that sign logs in with. It keeps the value sign has always used until native
     * code sets the PIN of a token where it was changed.
     */
    private static String m_userPin = "12345678";

    /**
     * Replaces the PIN for every later sign call in the process, since the field is static.
     */
    public static void setUserPin(String userPin) {
        m_userPin = userPin;
    }

    public static void setIsCppModelConnected(boolean isConnected) {
        Log.w(TAG, "[setIsCppModelConnected] isConnected: " + isConnected);
        // Only a change from false to true with tokens already found calls back. For example,
        // tokens found at startup while the flag is false are reported as soon as it becomes true.
        // A repeated value, or a change to false, does nothing further.
        if (m_isCppModelConnected == isConnected) {
            return;
        }

        m_isCppModelConnected = isConnected;

        if (!m_isCppModelConnected) {
            return;
        }

        if (m_tokens.isEmpty()) {
            return;
        }

        Log.d(TAG, "[setIsCppModelConnected] onTokensUpdated");
        onTokensUpdated();
    }

    public static void init(){
        // The transport and observer are registered only once; a second init only logs a warning.
        if (m_rtTransport == null) {
            Log.d(TAG, "[init]");
            m_rtTransport = RtPcscBridge.getTransport();
            m_rtTransport.addPcscReaderObserver(m_readerObserver);
        }
        else {
            Log.w(TAG, "[init] already initialized!");
        }
    }
    public static void deinit(Context context){
        if (m_rtTransport != null) {
            Log.d(TAG, "[deinit]");
            m_rtTransport.removePcscReaderObserver(m_readerObserver);
            // Finalizing the transport and clearing the field lets a later init register again;
            // the module is finalized next whether or not the transport was set.
            m_rtTransport.finalize(context);
            m_rtTransport = null;
        }
        else {
            Log.w(TAG, "[deinit] already deinitialized!");
        }

        deinitializePkcs11Module();
    }

    private static RtTransport.PcscReaderObserver m_readerObserver = new RtTransport.PcscReaderObserver() {

        @Override
        public void onReaderAdded(RtTransport.PcscReader reader) {
            Log.w(TAG, "onReaderAdded: " + reader.name);
            // The module is created on the first added reader; initializePkcs11Module does nothing
            // once the module exists, so later additions only refresh the tokens.
            initializePkcs11Module();
            updateTokens();
        }

        @Override
        public void onReaderRemoved(RtTransport.PcscReader reader) {
            Log.w(TAG, "onReaderRemoved: " + reader.name);
            // Removal keeps the module and only rebuilds the lists, so a removed token drops out
            // of lookups.
            updateTokens();
        }
    };

    private static void initializePkcs11Module() {
        if (m_module == null) {
            Log.d(TAG, "[initializePkcs11Module]");
            m_module = new RtPkcs11Module();
            // Initialized with OS locking allowed, so the library may use native locking
            // primitives across threads.
            m_module.initializeModule(new Pkcs11InitializeArgs.Builder().setOsLockingOk(true).build());
        }
        else {
            Log.w(TAG, "[initializePkcs11Module] already initialized!");
        }
    }

    private static void deinitializePkcs11Module() {
        if (m_module != null) {
            Log.d(TAG, "[deinitializePkcs11Module]");
            m_module.finalizeModule();
            m_module = null;
        }
        else {
            Log.w(TAG, "[deinitializePkcs11Module] already deinitialized!");
        }
    }

    private static void updateTokens() {
        // Before any reader has been added, or after deinit, the module is unset and the lists are
        // left as they are.
        if (m_module == null) return;
        // Passing true asks only for slots that have a token present.
        List<? extends Pkcs11Slot> slots = m_module.getSlotList(true);
        Log.d(TAG, "[updateTokens] size: " + (slots == null || slots.isEmpty() ? 0 : slots.size()));
        // Both lists are cleared before they are refilled, so a token that is no longer present is
        // dropped.
        m_tokens.clear();
        m_tokensNative.clear();
        for (int i = 0; i < slots.size(); i++) {
            RtPkcs11Token token = (RtPkcs11Token) slots.get(i).getToken();

            // Slots without a token object are skipped, so the lists can be shorter than the slot
            // list.
            if (token == null) {
                Log.w(TAG, "[updateTokens] invalid token!");
                continue;
            }

            Log.d(TAG, "[updateTokens] add token: " + token.getTokenInfo().getSerialNumber());
            m_tokens.add(token);
            m_tokensNative.add(new TokenNative(token.getTokenInfo().getModel(), token.getTokenInfo().getSerialNumber()));
        }

        if (m_isCppModelConnected) {
            onTokensUpdated();
        }
    }

    public static TokenNative[] getTokensNative(){
        Log.d(TAG, "[getTokensNative] size: " + m_tokensNative.size());
        // Returns the list as a new array, so later rebuilds do not change what the caller holds.
        return m_tokensNative.toArray(new TokenNative[m_tokensNative.size()]);
    }

    private static int getTokenIndex(String serialNumber){
        Log.d(TAG, "[getTokenIndex] serialNumber: " + serialNumber);
        // Linear search by serial number; the first match wins, and -1 means no match.
        for (int i = 0; i < m_tokens.size(); i++){
            if (m_tokens.get(i).getTokenInfo().getSerialNumber().equals(serialNumber)){
                Log.d(TAG, "[getTokenIndex] index: " + i);
                return i;
            }
        }
        Log.e(TAG, "[getTokenIndex] serialNumber: " + serialNumber + " don't found!");
        return -1;
    }

    /**
     * An instance method over the static token list, so every instance gives the same answer.
     */
    public boolean isTokenExists(String serialNumber) {
        boolean result = getTokenIndex(serialNumber) >= 0;
        Log.w(TAG, "[isTokenExists] " + (result ? "YES" : "NO"));
        return result;
    }

    /**
     * Returns null for an unknown serial, and sign and getCertificatesNative check for that before
     * opening a session.
     */
    private static RtPkcs11Token getToken(String serialNumber){
        Log.d(TAG, "[getToken] serialNumber: " + serialNumber);
        int index = getTokenIndex(serialNumber);
        if (index < 0) {
            Log.e(TAG, "[getToken] serialNumber: " + serialNumber + " is dosn't exists!");
            return null;
        }

        return m_tokens.get(index);
    }

    public static String sign(String serialNumber, String certificateId, String dataBs64, boolean isDetached){
        Log.d(TAG, "[sign] token serialNumber: " + serialNumber);
        // certificateId is the Base64 id produced by CertificateNative.idBs64, decoded back to the
        // CKA_ID bytes.
        byte[] id = Base64.decodeBase64(certificateId.getBytes());
        Utils.printHex("[sign] certificateId: ", id);
        Pkcs11Token token = getToken(serialNumber);
        if (token == null) {
            Log.e(TAG, "[sign] token serialNumber: " + serialNumber + " don't found!");
        }
        else {
            Log.d(TAG, "[sign] open session");
            // Resources close in reverse order when the block ends, so the user is logged out
            // before the session closes, whether signing succeeds or throws.
            try (RtPkcs11Session rtSession = (RtPkcs11Session) token.openSession(true);
                 Pkcs11Session.LoginGuard guard = rtSession.login(Pkcs11UserType.CKU_USER, m_userPin)) {
                Log.d(TAG, "[sign] finding signer certificate");
                Pkcs11CertificateObject signerCertificate = Pkcs11Operations.findCertificateById(rtSession, id);
                byte[] certificateValue = signerCertificate.getByteArrayAttributeValue(rtSession,
                    Pkcs11AttributeType.CKA_VALUE).getByteArrayValue();
                Log.d(TAG, "[sign] certificate value in PEM:" + PkiUtils.certificateToPem(certificateValue));
                // The private key is found through the certificate's DER value, so the certificate
                // value must be read first.
                Pkcs11PrivateKeyObject keyToSign =
                    Pkcs11Operations.findPrivateKeyByCertificateValue(rtSession,
                        certificateValue);
                // Data arrives as Base64 and is signed as raw bytes; the flags passed to sign
                // below come to 3 for a detached signature and 2 otherwise.
                byte[] dataToSign = Base64.decodeBase64(dataBs64.getBytes());
                Utils.printHex("[sign] data to sign:", dataToSign);

                // Bit 0 of the signing flags is set only for a detached signature
                byte[] cmsSignature = rtSession.getCmsManager()
                    .sign(dataToSign, signerCertificate, keyToSign, null,
                        2L | (isDetached ? 1L : 0L));
                String cmsPem = PkiUtils.cmsToPem(cmsSignature);
                Log.d(TAG, "[sign] CMS signature in PEM:" + cmsPem);
                return cmsPem;
            } catch (Exception exc) {
                Log.e(TAG, "[sign] Ops! " + exc.getMessage());
            }
        }
        // A missing token, or any exception during lookup, login or signing, ends here with an
        // empty string, which is the only failure signal callers get.
        return "";
    }

    public static CertificateNative[] getCertificatesNative(String serialNumber){
        Log.d(TAG, "[getCertificatesNative] serialNumber: " + serialNumber);
        List<CertificateNative> certificates = new ArrayList<>();
        RtPkcs11Token token = getToken(serialNumber);
        if (token == null) {
            Log.e(TAG, "[getCertificatesNative] token serialNumber: " + serialNumber + " don't found!");
        }
        else {
            Log.d(TAG, "[getCertificatesNative] open session");
            try (Pkcs11Session session = token.openSession(true)) {
                ArrayList<Container> containers = new ArrayList<>();

                List<Pkcs11X509PublicKeyCertificateObject> certificates_ = session.getObjectManager()
                    .findObjectsAtOnce(Pkcs11X509PublicKeyCertificateObject.class);

                // The certificates that have public keys are integrated into containers with their public keys.
                List<byte[]> certificateKeyIds = new ArrayList<>();

                // Each certificate becomes one entry with owner, organization and expiry taken
                // from the certificate; when a public key matches, its id is recorded and the
                // algorithm name is set.
                for (Pkcs11X509PublicKeyCertificateObject certificate : certificates_) {
                    byte[] id = certificate.getIdAttributeValue(session).getByteArrayValue();

                    X509CertificateHolder certificateHolder =
                        new X509CertificateHolder(certificate.getValueAttributeValue(session).getByteArrayValue());

                    Pkcs11PublicKeyObject key =
                        ru.rutoken.samples.findobjects.Utils.findPublicKeyByCertificate(session, certificateHolder);
                    CertificateNative cn = new CertificateNative(id, ru.rutoken.samples.findobjects.Utils.getOwner(certificateHolder),
                            ru.rutoken.samples.findobjects.Utils.getSubjectRdnValue(certificateHolder, BCStyle.O),
                            ru.rutoken.samples.findobjects.Utils.toTimeString(certificateHolder.getNotAfter()));
                    if (key != null) {
                        byte[] keyId = key.getIdAttributeValue(session).getByteArrayValue();
                        certificateKeyIds.add(keyId);
                        containers.add(new Container.CertificateAndKeyPairContainer(id, keyId, certificateHolder,
                                ru.rutoken.samples.findobjects.Utils.getAlgorithm(key, session)));
                        cn.algorithm = ru.rutoken.samples.findobjects.Utils.getAlgorithmName(key, session);
                    } else {
                        containers.add(new Container.CertificateContainer(id, certificateHolder));
                    }
                    certificates.add(cn);
                }

                List<Pkcs11PublicKeyObject> keys =
                    session.getObjectManager().findObjectsAtOnce(Pkcs11PublicKeyObject.class);

                for (Pkcs11PublicKeyObject key : keys) {
                    byte[] keyId = key.getIdAttributeValue(session).getByteArrayValue();
                    // Public key is integrated into container only if it wasn't previously added to the container with certificate
                    if (!Utils.contains(certificateKeyIds, keyId)) {
                        containers.add(new Container.KeyPairContainer(keyId,
                                ru.rutoken.samples.findobjects.Utils.getAlgorithm(key, session)));
                        // Keys without a certificate become entries that hold only an id, so the
                        // array mixes both kinds: two certificates with keys plus one bare key
                        // give three entries.
                        certificates.add(new CertificateNative(keyId));
                    }
                }

                // The containers list is used only for this log output; the returned array is
                // built from certificates.
                FindObjectsSample.printContainerInfo(containers);
            } catch (Exception exc) {
                // An exception stops the scan but keeps the entries collected so far, so the
                // result may be partial.
                Log.e(TAG, "[getCertificatesNative] Ops! " + exc.getMessage());
            }
        }

        Log.d(TAG, "[getCertificatesNative] size: " + certificates.size());
        return certificates.toArray(new CertificateNative[certificates.size()]);
    }

    /**
     * Builds a PKCS#11 module over the rtpkcs11ecp native library, loaded through JNA.
     */
    private static class Module extends Pkcs11BaseModule {
        Module() {
            super(new Pkcs11Api(new Pkcs11JnaLowLevelApi(Native.load("rtpkcs11ecp", Pkcs11.class),
                    new Pkcs11JnaLowLevelFactory.Builder().build())));
        }
    }

    /**
     * Implemented in native code and takes no arguments, so native code can get the current tokens
     * only through getTokensNative.
     */
    private static native void onTokensUpdated();
}
