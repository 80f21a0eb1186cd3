package ru.rutoken.pkcs11wrapper.rutoken.main;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Token;
import ru.rutoken.pkcs11wrapper.object.certificate.Pkcs11X509PublicKeyCertificateObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PrivateKeyObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PublicKeyObject;

/**
 * Stand-in for a Rutoken token (a device): an in-memory token whose key pairs are made with the
 * JDK and whose X.509 certificates are made with BouncyCastle.
 */
public class RtPkcs11Token extends Pkcs11Token {

    public RtPkcs11Token(String model, String serialNumber, String userPin) {
        super(model, serialNumber, userPin);
    }

    @Override
    public RtPkcs11Session openSession(boolean readWrite) {
        return new RtPkcs11Session(this);
    }

    /**
     * Generates an EC P-256 key pair under id; with a subject (an X.500 name such as
     * "CN=Owner,O=Company") it also stores a certificate for it, valid for validDays.
     */
    public void addKeyPair(byte[] id, String subject, int validDays) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        objects.add(new Pkcs11PublicKeyObject(id, pair.getPublic()));
        objects.add(new Pkcs11PrivateKeyObject(id, pair.getPrivate()));
        if (subject != null) {
            X500Name name = new X500Name(subject);
            long now = System.currentTimeMillis();
            byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now),
                    new Date(now + validDays * 86_400_000L), name, pair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate()))
                    .getEncoded();
            objects.add(new Pkcs11X509PublicKeyCertificateObject(id, der));
        }
    }
}
