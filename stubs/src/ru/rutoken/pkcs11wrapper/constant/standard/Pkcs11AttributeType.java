package ru.rutoken.pkcs11wrapper.constant.standard;

/** Stand-in for the PKCS#11 wrapper's attribute types: the ones this project reads. */
public enum Pkcs11AttributeType {
    CKA_ID,
    CKA_VALUE
}
