package ru.rutoken.pkcs11wrapper.lowlevel.jna;

/** Stand-in for the PKCS#11 wrapper's factory of JNA structures; it holds nothing here. */
public final class Pkcs11JnaLowLevelFactory {

    private Pkcs11JnaLowLevelFactory() {
    }

    public static final class Builder {
        public Pkcs11JnaLowLevelFactory build() {
            return new Pkcs11JnaLowLevelFactory();
        }
    }
}
