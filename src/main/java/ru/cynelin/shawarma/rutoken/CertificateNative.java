/*
 * Carries one token certificate, or a key that has no certificate, to native code, with its CKA_ID
 * stored as Base64 text that sign decodes back to bytes.
 */
package ru.cynelin.shawarma.rutoken;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public class CertificateNative {
    public final String idBs64;
    public final String owner;
    public final String organization;
    public final String expireDate;
    /**
     * Not final because it is set only when a matching public key is found; otherwise it stays
     * null.
     */
    public String algorithm;

    public CertificateNative(byte[] id, String owner, String organization, String expireDate) {
        this.idBs64 = new String(Base64.encodeBase64(id), StandardCharsets.UTF_8);
        this.owner = owner;
        this.organization = organization;
        this.expireDate = expireDate;
    }

    /**
     * Used for a public key that has no certificate, so every text field is an empty string.
     */
    public CertificateNative(byte[] id) {
        this.idBs64 = new String(Base64.encodeBase64(id), StandardCharsets.UTF_8);
        this.owner = "";
        this.organization = "";
        this.expireDate = "";
    }
}
