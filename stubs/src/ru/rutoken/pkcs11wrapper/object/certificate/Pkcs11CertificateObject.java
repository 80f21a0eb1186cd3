package ru.rutoken.pkcs11wrapper.object.certificate;

import ru.rutoken.pkcs11wrapper.object.Pkcs11Object;

/** Stand-in for a PKCS#11 certificate object; its value is the certificate's DER encoding. */
public class Pkcs11CertificateObject extends Pkcs11Object {

    public Pkcs11CertificateObject(byte[] id, byte[] der) {
        super(id, der);
    }
}
