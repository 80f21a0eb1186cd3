package ru.rutoken.pkcs11wrapper.lowlevel.jna;

import ru.rutoken.pkcs11jna.Pkcs11;

/** Stand-in for the PKCS#11 wrapper's low-level API over a JNA-loaded PKCS#11 library. */
public final class Pkcs11JnaLowLevelApi {
    private final Pkcs11 library;
    private final Pkcs11JnaLowLevelFactory factory;

    public Pkcs11JnaLowLevelApi(Pkcs11 library, Pkcs11JnaLowLevelFactory factory) {
        this.library = library;
        this.factory = factory;
    }
}
