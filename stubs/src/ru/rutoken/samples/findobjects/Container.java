package ru.rutoken.samples.findobjects;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.encoders.Hex;

/** Stand-in for the Rutoken SDK find-objects sample's containers: what a token holds, for a log. */
public abstract class Container {
    private final String text;

    Container(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    public static class CertificateAndKeyPairContainer extends Container {
        public CertificateAndKeyPairContainer(byte[] id, byte[] keyId, X509CertificateHolder certificate,
                                              String algorithm) {
            super("certificate " + Hex.toHexString(id) + " (" + certificate.getSubject() + ") with "
                    + algorithm + " key pair " + Hex.toHexString(keyId));
        }
    }

    public static class CertificateContainer extends Container {
        public CertificateContainer(byte[] id, X509CertificateHolder certificate) {
            super("certificate " + Hex.toHexString(id) + " (" + certificate.getSubject() + ") without key pair");
        }
    }

    public static class KeyPairContainer extends Container {
        public KeyPairContainer(byte[] keyId, String algorithm) {
            super(algorithm + " key pair " + Hex.toHexString(keyId) + " without certificate");
        }
    }
}
