package ru.rutoken.pkcs11wrapper.main;

import java.util.ArrayList;
import java.util.List;

import ru.rutoken.pkcs11wrapper.datatype.Pkcs11TokenInfo;
import ru.rutoken.pkcs11wrapper.object.Pkcs11Object;

/** Stand-in for a PKCS#11 token: an in-memory store of objects guarded by a user PIN. */
public class Pkcs11Token {
    private final Pkcs11TokenInfo tokenInfo;
    private final String userPin;
    protected final List<Pkcs11Object> objects = new ArrayList<>();

    public Pkcs11Token(String model, String serialNumber, String userPin) {
        this.tokenInfo = new Pkcs11TokenInfo(model, serialNumber);
        this.userPin = userPin;
    }

    public Pkcs11TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    /**
     * readWrite is ignored, so read-only and read-write sessions behave the same here.
     */
    public Pkcs11Session openSession(boolean readWrite) {
        return new Pkcs11Session(this);
    }

    boolean checkPin(String pin) {
        return userPin.equals(pin);
    }

    List<Pkcs11Object> getObjects() {
        return objects;
    }
}
