package ru.rutoken.samples.utils;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

/** Stand-in for the Rutoken SDK samples' helpers: hex print and byte-array list search. */
public final class Utils {
    private static final String TAG = "RutokenSamples";

    private Utils() {
    }

    public static void printHex(String message, byte[] data) {
        StringBuilder hex = new StringBuilder(message);
        for (byte b : data) {
            hex.append(String.format(" %02X", b));
        }
        Log.d(TAG, hex.toString());
    }

    public static boolean contains(List<byte[]> list, byte[] value) {
        for (byte[] item : list) {
            if (Arrays.equals(item, value)) {
                return true;
            }
        }
        return false;
    }
}
