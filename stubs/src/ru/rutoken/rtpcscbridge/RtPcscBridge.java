package ru.rutoken.rtpcscbridge;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.rutoken.pkcs11wrapper.rutoken.main.RtPkcs11Token;
import ru.rutoken.rttransport.RtTransport;

/**
 * Stand-in for the Rutoken SDK's PC/SC bridge and the token readers behind it (a device): readers
 * are plugged in and out with {@link #attachReader} and {@link #detachReader}, as a person would,
 * and each change reaches the transport's observers. A reader may hold a token.
 */
public final class RtPcscBridge {

    private static final Map<String, RtPkcs11Token> readers = new LinkedHashMap<>();
    private static final List<RtTransport.PcscReaderObserver> observers = new ArrayList<>();

    private static final RtTransport transport = new RtTransport() {
        @Override
        public void addPcscReaderObserver(PcscReaderObserver observer) {
            observers.add(observer);
            // Readers already plugged in are reported to a new observer.
            for (String name : new ArrayList<>(readers.keySet())) {
                observer.onReaderAdded(new PcscReader(name));
            }
        }

        @Override
        public void removePcscReaderObserver(PcscReaderObserver observer) {
            observers.remove(observer);
        }

        @Override
        public void finalize(Context context) {
            observers.clear();
        }
    };

    private RtPcscBridge() {
    }

    public static RtTransport getTransport() {
        return transport;
    }

    /** Plugs in a reader; token is the token in it, or null for an empty reader. */
    public static void attachReader(String name, RtPkcs11Token token) {
        readers.put(name, token);
        for (RtTransport.PcscReaderObserver observer : new ArrayList<>(observers)) {
            observer.onReaderAdded(new RtTransport.PcscReader(name));
        }
    }

    public static void detachReader(String name) {
        if (!readers.containsKey(name)) {
            return;
        }
        readers.remove(name);
        for (RtTransport.PcscReaderObserver observer : new ArrayList<>(observers)) {
            observer.onReaderRemoved(new RtTransport.PcscReader(name));
        }
    }

    /**
     * The tokens in the plugged-in readers, in the order the readers came; with tokenPresent
     * false, an empty reader gives null.
     */
    public static List<RtPkcs11Token> getTokens(boolean tokenPresent) {
        List<RtPkcs11Token> tokens = new ArrayList<>();
        for (RtPkcs11Token token : readers.values()) {
            if (token != null || !tokenPresent) {
                tokens.add(token);
            }
        }
        return tokens;
    }
}
