package ru.rutoken.samples.utils;

import ru.rutoken.pkcs11wrapper.main.Pkcs11BaseModule;

/**
 * Stand-in for the Rutoken SDK samples' module: the in-memory PKCS#11 module of the stand-in
 * device instead of the native rtpkcs11ecp library.
 */
public class RtPkcs11Module extends Pkcs11BaseModule {

    public RtPkcs11Module() {
        super(null);
    }
}
