package ru.rutoken.samples.utils;

import java.util.Arrays;

import org.bouncycastle.cert.X509CertificateHolder;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;
import ru.rutoken.pkcs11wrapper.object.certificate.Pkcs11CertificateObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PrivateKeyObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PublicKeyObject;

/** Stand-in for the Rutoken SDK samples' object searches; each throws when nothing matches. */
public final class Pkcs11Operations {

    private Pkcs11Operations() {
    }

    public static Pkcs11CertificateObject findCertificateById(Pkcs11Session session, byte[] id) {
        for (Pkcs11CertificateObject certificate
                : session.getObjectManager().findObjectsAtOnce(Pkcs11CertificateObject.class)) {
            if (Arrays.equals(certificate.getIdAttributeValue(session).getByteArrayValue(), id)) {
                return certificate;
            }
        }
        throw new IllegalStateException("Certificate not found");
    }

    /** The private key paired with the public key that the certificate holds. */
    public static Pkcs11PrivateKeyObject findPrivateKeyByCertificateValue(Pkcs11Session session,
                                                                        byte[] certificateValue)
            throws Exception {
        Pkcs11PublicKeyObject publicKey = ru.rutoken.samples.findobjects.Utils
                .findPublicKeyByCertificate(session, new X509CertificateHolder(certificateValue));
        if (publicKey != null) {
            byte[] keyId = publicKey.getIdAttributeValue(session).getByteArrayValue();
            for (Pkcs11PrivateKeyObject key
                    : session.getObjectManager().findObjectsAtOnce(Pkcs11PrivateKeyObject.class)) {
                if (Arrays.equals(key.getIdAttributeValue(session).getByteArrayValue(), keyId)) {
                    return key;
                }
            }
        }
        throw new IllegalStateException("Private key not found");
    }
}
