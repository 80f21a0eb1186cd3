package ru.rutoken.pkcs11wrapper.datatype;

/** Stand-in for the PKCS#11 wrapper's token information: model and serial number. */
public final class Pkcs11TokenInfo {
    private final String model;
    private final String serialNumber;

    public Pkcs11TokenInfo(String model, String serialNumber) {
        this.model = model;
        this.serialNumber = serialNumber;
    }

    public String getModel() {
        return model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
