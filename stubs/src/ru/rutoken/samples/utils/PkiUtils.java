package ru.rutoken.samples.utils;

import java.io.IOException;
import java.io.StringWriter;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/** Stand-in for the Rutoken SDK samples' PKI helpers: DER to PEM text. */
public final class PkiUtils {

    private PkiUtils() {
    }

    public static String certificateToPem(byte[] der) throws IOException {
        return toPem("CERTIFICATE", der);
    }

    public static String cmsToPem(byte[] der) throws IOException {
        return toPem("CMS", der);
    }

    private static String toPem(String type, byte[] der) throws IOException {
        StringWriter text = new StringWriter();
        try (PemWriter writer = new PemWriter(text)) {
            writer.writeObject(new PemObject(type, der));
        }
        return text.toString();
    }
}
