/*
 * Collects signers and certificates in one BouncyCastle stream generator. addSigner and
 * setCertificateStore come first, because open writes the header, including the signers' digest
 * algorithms. update and close need open, since mSignedStream stays null until then.
 */
package ru.CryptoPro.CAdES;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.CollectionStore;

import ru.CryptoPro.CAdES.exception.CAdESException;

/**
 * Stand-in for the CAdES library's signature: CAdES-BES only, as time-stamped types need a server
 * that isn't here, signed with BouncyCastle's provider in place of the "JCSP" one named.
 */
public class CAdESSignature {
    public static final int CADES_BES = 1;
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    private final boolean mDetached;
    private final CMSSignedDataStreamGenerator mGenerator = new CMSSignedDataStreamGenerator();
    private OutputStream mSignedStream;

    public CAdESSignature(boolean detached) {
        mDetached = detached;
    }

    /**
     * The chain's first certificate signs; naming it in the signed attributes makes CAdES-BES.
     */
    public void addSigner(String provider, String digestOid, String encryptionOid, PrivateKey key,
                          List<X509Certificate> chain, Integer type, String tspAddress, boolean unused,
                          AttributeTable signedAttributes, AttributeTable unsignedAttributes,
                          Collection<X509CRL> crls) throws CAdESException {
        if (type == null || type != CADES_BES || tspAddress != null) {
            throw new CAdESException("No time-stamp server here: CAdES-BES only", null, 0);
        }
        try {
            AlgorithmIdentifier digest = new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestOid));
            String algorithm = new DefaultCMSSignatureAlgorithmNameGenerator().getSignatureName(
                    digest, new AlgorithmIdentifier(new ASN1ObjectIdentifier(encryptionOid)));
            DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider(PROVIDER).build();
            DigestCalculator certDigest = digests.get(digest);
            certDigest.getOutputStream().write(chain.get(0).getEncoded());
            AttributeTable signed = signedAttributes != null ? signedAttributes : new AttributeTable(new ASN1EncodableVector());
            signed = signed.add(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new SigningCertificateV2(new ESSCertIDv2(digest, certDigest.getDigest())));

            JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(digests)
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(signed));
            if (unsignedAttributes != null) {
                builder.setUnsignedAttributeGenerator(new SimpleAttributeTableGenerator(unsignedAttributes));
            }
            mGenerator.addSignerInfoGenerator(builder.build(
                    new JcaContentSignerBuilder(algorithm).setProvider(PROVIDER).build(key), chain.get(0)));
            if (crls != null) {
                mGenerator.addCRLs(new JcaCRLStore(crls));
            }
        } catch (Exception e) {
            throw new CAdESException("Failed to add signer: " + e.getMessage(), e, 0);
        }
    }

    public void setCertificateStore(CollectionStore<X509CertificateHolder> store) throws CAdESException {
        try {
            mGenerator.addCertificates(store);
        } catch (Exception e) {
            throw new CAdESException("Failed to add certificates", e, 0);
        }
    }

    public void open(OutputStream out) throws IOException {
        mSignedStream = mGenerator.open(out, !mDetached);
    }

    public void update(byte[] data, int offset, int length) throws IOException {
        mSignedStream.write(data, offset, length);
    }

    public void close() throws IOException {
        mSignedStream.close();
    }
}
