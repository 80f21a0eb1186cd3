package ru.rutoken.pkcs11wrapper.object;

import ru.rutoken.pkcs11wrapper.attribute.Pkcs11ByteArrayAttribute;
import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;

/** Stand-in for a PKCS#11 object on the in-memory token: its CKA_ID and CKA_VALUE. */
public class Pkcs11Object {
    private final byte[] id;
    private final byte[] value;

    protected Pkcs11Object(byte[] id, byte[] value) {
        this.id = id.clone();
        this.value = value;
    }

    public Pkcs11ByteArrayAttribute getIdAttributeValue(Pkcs11Session session) {
        return getByteArrayAttributeValue(session, Pkcs11AttributeType.CKA_ID);
    }

    /**
     * Any type other than CKA_ID reads the value, and the session is not used. A null value is
     * refused as sensitive.
     */
    public Pkcs11ByteArrayAttribute getByteArrayAttributeValue(Pkcs11Session session, Pkcs11AttributeType type) {
        byte[] attribute = type == Pkcs11AttributeType.CKA_ID ? id : value;
        if (attribute == null) {
            throw new IllegalStateException("CKR_ATTRIBUTE_SENSITIVE: " + type);
        }
        return new Pkcs11ByteArrayAttribute(attribute);
    }
}
