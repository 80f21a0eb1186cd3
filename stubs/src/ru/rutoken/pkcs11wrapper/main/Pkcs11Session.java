package ru.rutoken.pkcs11wrapper.main;

import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11UserType;

/**
 * Stand-in for a PKCS#11 session on the in-memory token. Private objects are found only while a
 * user is logged in with the right PIN.
 */
public class Pkcs11Session implements AutoCloseable {
    private final Pkcs11Token token;
    private boolean loggedIn;

    public Pkcs11Session(Pkcs11Token token) {
        this.token = token;
    }

    public LoginGuard login(Pkcs11UserType userType, String pin) {
        if (!token.checkPin(pin)) {
            throw new IllegalStateException("CKR_PIN_INCORRECT");
        }
        loggedIn = true;
        return new LoginGuard();
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public Pkcs11ObjectManager getObjectManager() {
        return new Pkcs11ObjectManager(this, token.getObjects());
    }

    @Override
    public void close() {
        loggedIn = false;
    }

    /** Logs the user out when closed. */
    public class LoginGuard implements AutoCloseable {
        @Override
        public void close() {
            loggedIn = false;
        }
    }
}
