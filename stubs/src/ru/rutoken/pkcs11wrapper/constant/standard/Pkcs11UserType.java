package ru.rutoken.pkcs11wrapper.constant.standard;

/** Stand-in for the PKCS#11 wrapper's user types. */
public enum Pkcs11UserType {
    CKU_USER
}
