package ru.rutoken.pkcs11wrapper.object.certificate;

import ru.rutoken.pkcs11wrapper.attribute.Pkcs11ByteArrayAttribute;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;

/** Stand-in for a PKCS#11 X.509 public-key certificate object. */
public class Pkcs11X509PublicKeyCertificateObject extends Pkcs11CertificateObject {

    public Pkcs11X509PublicKeyCertificateObject(byte[] id, byte[] der) {
        super(id, der);
    }

    /**
     * The session is not used. The value is the DER given to the constructor.
     */
    public Pkcs11ByteArrayAttribute getValueAttributeValue(Pkcs11Session session) {
        return getByteArrayAttributeValue(session, Pkcs11AttributeType.CKA_VALUE);
    }
}
