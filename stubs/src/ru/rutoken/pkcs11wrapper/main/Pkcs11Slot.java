package ru.rutoken.pkcs11wrapper.main;

/** Stand-in for the PKCS#11 wrapper's slot: a reader and the token in it, if any. */
public class Pkcs11Slot {
    private final Pkcs11Token token;

    public Pkcs11Slot(Pkcs11Token token) {
        this.token = token;
    }

    public Pkcs11Token getToken() {
        return token;
    }
}
