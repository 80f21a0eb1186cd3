package ru.rutoken.pkcs11wrapper.main;

import java.util.ArrayList;
import java.util.List;

import ru.rutoken.pkcs11wrapper.datatype.Pkcs11InitializeArgs;
import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11Token;
import ru.rutoken.rtpcscbridge.RtPcscBridge;

/**
 * Stand-in for the PKCS#11 wrapper's module: once initialized it lists a slot for each reader of
 * the stand-in device ({@link RtPcscBridge}).
 */
public class Pkcs11BaseModule {
    private final Pkcs11Api api;
    private boolean initialized;

    public Pkcs11BaseModule(Pkcs11Api api) {
        this.api = api;
    }

    /**
     * args is ignored, so unlike a real C_Initialize no locking setting takes effect.
     */
    public void initializeModule(Pkcs11InitializeArgs args) {
        if (initialized) {
            throw new IllegalStateException("CKR_CRYPTOKI_ALREADY_INITIALIZED");
        }
        initialized = true;
    }

    public void finalizeModule() {
        if (!initialized) {
            throw new IllegalStateException("CKR_CRYPTOKI_NOT_INITIALIZED");
        }
        initialized = false;
    }

    /**
     * Slots are built from RtPcscBridge's readers, not through api, which RtPkcs11Module leaves
     * null.
     */
    public List<? extends Pkcs11Slot> getSlotList(boolean tokenPresent) {
        if (!initialized) {
            throw new IllegalStateException("CKR_CRYPTOKI_NOT_INITIALIZED");
        }
        List<Pkcs11Slot> slots = new ArrayList<>();
        for (RtPkcs11Token token : RtPcscBridge.getTokens(tokenPresent)) {
            slots.add(new Pkcs11Slot(token));
        }
        return slots;
    }
}
