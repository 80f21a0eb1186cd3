package ru.rutoken.pkcs11wrapper.main;

import ru.rutoken.pkcs11wrapper.lowlevel.jna.Pkcs11JnaLowLevelApi;

/** Stand-in for the PKCS#11 wrapper's high-level API over a low-level one. */
public final class Pkcs11Api {
    private final Pkcs11JnaLowLevelApi lowLevelApi;

    public Pkcs11Api(Pkcs11JnaLowLevelApi lowLevelApi) {
        this.lowLevelApi = lowLevelApi;
    }
}
