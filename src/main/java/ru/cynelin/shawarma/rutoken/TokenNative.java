/*
 * Immutable model and serial number pair, one for each present token, read by native code.
 */
package ru.cynelin.shawarma.rutoken;

public class TokenNative {
    public final String model;
    public final String serialNumber;
    public TokenNative(String model, String serialNumber) {
        this.model = model;
        this.serialNumber = serialNumber;
    }
}
