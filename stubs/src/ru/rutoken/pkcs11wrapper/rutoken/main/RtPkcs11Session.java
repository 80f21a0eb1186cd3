package ru.rutoken.pkcs11wrapper.rutoken.main;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Session;

/** Stand-in for a Rutoken session: a PKCS#11 session with CMS signing. */
public class RtPkcs11Session extends Pkcs11Session {

    public RtPkcs11Session(RtPkcs11Token token) {
        super(token);
    }

    public RtPkcs11CmsManager getCmsManager() {
        return new RtPkcs11CmsManager(this);
    }
}
