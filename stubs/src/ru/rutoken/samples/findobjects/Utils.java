package ru.rutoken.samples.findobjects;

import java.security.interfaces.ECPublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PublicKeyObject;

/** Stand-in for the Rutoken SDK find-objects sample's helpers: key search and certificate text. */
public final class Utils {

    private Utils() {
    }

    /** The public key object that holds the certificate's public key, or null. */
    public static Pkcs11PublicKeyObject findPublicKeyByCertificate(Pkcs11Session session,
                                                                   X509CertificateHolder certificate)
            throws Exception {
        byte[] keyInfo = certificate.getSubjectPublicKeyInfo().getEncoded();
        for (Pkcs11PublicKeyObject key
                : session.getObjectManager().findObjectsAtOnce(Pkcs11PublicKeyObject.class)) {
            if (Arrays.equals(key.getKey().getEncoded(), keyInfo)) {
                return key;
            }
        }
        return null;
    }

    /** The subject's common name, or the whole subject when it has none. */
    public static String getOwner(X509CertificateHolder certificate) {
        String commonName = getSubjectRdnValue(certificate, BCStyle.CN);
        return commonName.isEmpty() ? certificate.getSubject().toString() : commonName;
    }

    /** The first value of the subject's field, or "" when it has none. */
    public static String getSubjectRdnValue(X509CertificateHolder certificate, ASN1ObjectIdentifier field) {
        RDN[] rdns = certificate.getSubject().getRDNs(field);
        return rdns.length == 0 ? "" : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    public static String toTimeString(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(date);
    }

    /** The key's algorithm as the JDK names it, e.g. "EC". */
    public static String getAlgorithm(Pkcs11PublicKeyObject key, Pkcs11Session session) {
        return key.getKey().getAlgorithm();
    }

    /** The EC key's algorithm with its size, e.g. "EC 256". */
    public static String getAlgorithmName(Pkcs11PublicKeyObject key, Pkcs11Session session) {
        ECPublicKey publicKey = (ECPublicKey) key.getKey();
        return publicKey.getAlgorithm() + " " + publicKey.getParams().getCurve().getField().getFieldSize();
    }
}
