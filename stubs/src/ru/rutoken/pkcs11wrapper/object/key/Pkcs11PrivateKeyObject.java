package ru.rutoken.pkcs11wrapper.object.key;

import java.security.PrivateKey;

import ru.rutoken.pkcs11wrapper.object.Pkcs11Object;

/** Stand-in for a PKCS#11 private key object; its value is sensitive and cannot be read. */
public class Pkcs11PrivateKeyObject extends Pkcs11Object {
    private final PrivateKey key;

    public Pkcs11PrivateKeyObject(byte[] id, PrivateKey key) {
        super(id, null);
        this.key = key;
    }

    public PrivateKey getKey() {
        return key;
    }
}
