package ru.rutoken.pkcs11wrapper.object.key;

import java.security.PublicKey;

import ru.rutoken.pkcs11wrapper.object.Pkcs11Object;

/** Stand-in for a PKCS#11 public key object; its value is the encoded SubjectPublicKeyInfo. */
public class Pkcs11PublicKeyObject extends Pkcs11Object {
    private final PublicKey key;

    public Pkcs11PublicKeyObject(byte[] id, PublicKey key) {
        super(id, key.getEncoded());
        this.key = key;
    }

    public PublicKey getKey() {
        return key;
    }
}
