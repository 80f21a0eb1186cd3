package ru.rutoken.pkcs11wrapper.attribute;

/** Stand-in for the PKCS#11 wrapper's byte-array attribute value. */
public final class Pkcs11ByteArrayAttribute {
    private final byte[] value;

    public Pkcs11ByteArrayAttribute(byte[] value) {
        this.value = value;
    }

    public byte[] getByteArrayValue() {
        return value.clone();
    }
}
