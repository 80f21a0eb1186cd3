package ru.rutoken.pkcs11wrapper.rutoken.main;

import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import ru.rutoken.pkcs11wrapper.constant.standard.Pkcs11AttributeType;
import ru.rutoken.pkcs11wrapper.object.certificate.Pkcs11CertificateObject;
import ru.rutoken.pkcs11wrapper.object.key.Pkcs11PrivateKeyObject;

/**
 * Stand-in for the Rutoken CMS signing on a session, done with BouncyCastle. Flags: bit 0 makes
 * the signature detached (the data is not enclosed), bit 1 encloses the signer's certificate.
 */
public class RtPkcs11CmsManager {
    private final RtPkcs11Session session;

    RtPkcs11CmsManager(RtPkcs11Session session) {
        this.session = session;
    }

    /**
     * Unlike the token, additionalCertificates is ignored and SHA256withECDSA is fixed, so only EC
     * keys can sign. The signature is made in the JVM with the key's own material rather than on
     * the device.
     */
    public byte[] sign(byte[] data, Pkcs11CertificateObject certificate, Pkcs11PrivateKeyObject key,
                       List<Pkcs11CertificateObject> additionalCertificates, long flags) throws Exception {
        if (!session.isLoggedIn()) {
            throw new IllegalStateException("CKR_USER_NOT_LOGGED_IN");
        }
        X509CertificateHolder holder = new X509CertificateHolder(
                certificate.getByteArrayAttributeValue(session, Pkcs11AttributeType.CKA_VALUE).getByteArrayValue());
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(key.getKey()), holder));
        if ((flags & 2L) != 0) {
            generator.addCertificate(holder);
        }
        return generator.generate(new CMSProcessableByteArray(data), (flags & 1L) == 0).getEncoded();
    }
}
