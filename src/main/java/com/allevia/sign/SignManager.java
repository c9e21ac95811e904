/*
 * Creates CAdES signatures for files. createCadESSignedFile streams a source file through a
 * CAdESSignature into the destination file, optionally Base64-encoded. createCadESCosignedFile
 * adds a signer to an existing signature. It parses the existing signature with the inherited
 * withCmsParser, saves any attached content to a temp file, signs that content into a temporary
 * signature and parses it again. It then collects the signers and certificates from both
 * signatures, and mergeSignersAndCertificates rewrites the original with all of them. Temp files
 * are deleted in finally blocks whether or not signing succeeds.
 */
package com.allevia.sign;

import android.util.Base64;
import android.util.Base64OutputStream;

import com.allevia.cms.CmsManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

import ru.CryptoPro.CAdES.CAdESSignature;
import ru.CryptoPro.CAdES.exception.CAdESException;

public class SignManager extends CmsManager {

    /**
     * A signatureMode of "base64" in any letter case wraps the output in Base64; any other value
     * writes the raw signature bytes. The TSP address must not be null because isEmpty is called
     * on it.
     */
    public void createCadESSignedFile(CAdESConfig config, String destinationFile, String signatureMode) throws CAdESException, IOException {
        String tspAddr = config.getTspAddress();
        PrivateKey privateKey = config.getKeyPair().getPrivate();

        CAdESSignature cAdESSignature = new CAdESSignature(config.isDetach());

        FileInputStream fin = new FileInputStream(config.getSourceFile());
        BufferedInputStream bis = new BufferedInputStream(fin);
        FileOutputStream fout = new FileOutputStream(destinationFile);
        // Base64.DEFAULT also inserts line breaks in the encoded output.
        OutputStream out = "base64".equalsIgnoreCase(signatureMode) ? new Base64OutputStream(fout, Base64.DEFAULT) : null;
        // close() is called only when open() succeeded, so a failure in addSigner or open does not
        // also fail in close.
        boolean signatureOpened = false;
        try {
            List<X509Certificate> chain = new ArrayList<>();
            for (Certificate cert : config.getChainCert()) {
                // Any certificate in the chain that is not X.509 throws ClassCastException here.
                chain.add((X509Certificate) cert);
            }

            String digestAlgorithm = config.getDigestAlgorithm();
            String signatureAlgorithm = config.getEncryptionAlgorithm();
            Integer type = config.getType();
            // An empty address becomes null and is passed to addSigner as the timestamp address.
            if (tspAddr.isEmpty()) {
                tspAddr = null;
            }
            cAdESSignature.addSigner("JCSP", digestAlgorithm, signatureAlgorithm, privateKey, chain, type, tspAddr, false, config.getSignAttrTable(), config.getUnsignAttrTable(), config.getCRLs());
            cAdESSignature.setCertificateStore(config.getCollectionStore());
            cAdESSignature.open(out != null ? out : fout);
            signatureOpened = true;

            // The source is fed to update() in 8 KB chunks, so the file is never held whole in
            // memory.
            byte[] buff = new byte[8192];
            int l;
            while ((l = bis.read(buff)) != -1) {
                cAdESSignature.update(buff, 0, l);
            }
        } finally {
            if (signatureOpened) {
                // Closing the signature writes its final bytes, so it must come before the output
                // streams close, and the Base64 stream closes before fout so its last block is
                // flushed.
                cAdESSignature.close();
            }
            bis.close();
            fin.close();
            if (out != null) {
                out.close();
            }
            fout.close();
        }
    }

    public void createCadESCosignedFile(CAdESConfig config, String destinationFile, String signatureMode) throws Exception {
        File tempSourceFile = null;
        File tempSignatureFile = null;

        try {
            CAdESConfig actualConfig;

            List<SignerInformation> allSigners = new ArrayList<>();
            Set<X509Certificate> allCertificates = new HashSet<>();

            // Signers from the original signature are collected before the new one, so the merged
            // signer list keeps them first.
            actualConfig = withCmsParser(config.getSignedFile(), signatureMode, parser -> {
                CAdESConfig newConfig = config;
                CMSTypedStream signedContent = parser.getSignedContent();
                // Null signed content means a detached signature; the config is then kept and its
                // own source file is signed.
                if (signedContent != null) {
                    File sourceFile = saveContentToFile(signedContent, null);
                    newConfig = new CAdESConfig.Builder()
                            .sourceFile(sourceFile)
                            .signedFile(config.getSignedFile())
                            .type(config.getType())
                            .collectionStore(config.getCollectionStore())
                            .chain(config.getChainCert())
                            .keyPair(config.getKeyPair())
                            .tspAddress(config.getTspAddress())
                            .detach(false)
                            .signedAttributes(config.getSignAttrTable())
                            .unsignedAttributes(config.getUnsignAttrTable())
                            .digestAlgorithm(config.getDigestAlgorithm())
                            .encryptionAlgorithm(config.getEncryptionAlgorithm())
                            .crls(config.getCRLs())
                            .build();
                }
                allSigners.addAll(parser.getSignerInfos().getSigners());
                allCertificates.addAll(extractCertificates(parser.getCertificates()));
                return newConfig;
            });
            // A reference comparison: the two differ only when a new config was built, so only the
            // extracted content file is deleted, never the caller's source.
            if (actualConfig.getSourceFile() != config.getSourceFile()) {
                tempSourceFile = actualConfig.getSourceFile();
            }

            tempSignatureFile = File.createTempFile("temp_cosign_", ".sig");
            // The empty mode writes raw bytes, which matches the null mode used to parse the file
            // next.
            createCadESSignedFile(actualConfig, tempSignatureFile.getAbsolutePath(), "");

            withCmsParser(tempSignatureFile, null, parser2 -> {
                // The streaming parser gives signer infos only after the content has been read, so
                // the content is drained first.
                onlyReadStream(parser2.getSignedContent());

                allSigners.addAll(parser2.getSignerInfos().getSigners());
                allCertificates.addAll(extractCertificates(parser2.getCertificates()));
                return null;
            });

            // Merging starts from the original signed file, not from the temporary signature.
            mergeSignersAndCertificates(config.getSignedFile(), allSigners, allCertificates, new File(destinationFile), signatureMode);
        } finally {
            deleteQuietly(tempSourceFile);
            deleteQuietly(tempSignatureFile);
        }
    }

    /**
     * Works in two passes, each into a temp file: signers are replaced first, then certificates.
     * The result is copied to outputFile.
     */
    private void mergeSignersAndCertificates(File originalFile, List<SignerInformation> allSigners, Set<X509Certificate> allCertificates, File outputFile, String signatureMode) throws Exception {
        File tempSignersFile = null;
        File tempCertsFile = null;
        try {
            tempSignersFile = File.createTempFile("replaced_signer_", ".bin");
            tempCertsFile = File.createTempFile("replaced_certs_", ".bin");
            try {
                // The original is read in signatureMode, as withCmsParser read it.
                try (InputStream ch = createInputStream(originalFile, signatureMode)) {
                    try (FileOutputStream out = new FileOutputStream(tempSignersFile)) {
                        CMSSignedDataParser.replaceSigners(ch, new SignerInformationStore(allSigners), out);
                    }
                }
            } catch (Exception e) {
                // Any failure while replacing signers is wrapped in a CAdESException with code 0.
                throw new CAdESException("Failed to replace signers", e, 0);
            }

            try {
                try (FileInputStream ch = new FileInputStream(tempSignersFile)) {
                    try (FileOutputStream out = new FileOutputStream(tempCertsFile)) {
                        // The certificate store built from the set carries each certificate once,
                        // even when both signatures contain it.
                        CMSSignedDataParser.replaceCertificatesAndCRLs(ch, new JcaCertStore(allCertificates), null, null, out);
                    }
                }
            } catch (Exception e) {
                throw new CAdESException("Failed to replace certificates", e, 0);
            }

            try (InputStream in = new BufferedInputStream(new FileInputStream(tempCertsFile), 8192)) {
                // The output is written through createOutputStream with the same signatureMode
                // that was used to read the original.
                try (OutputStream out = createOutputStream(outputFile, signatureMode)) {
                    copyStream(in, out);
                }
            }
        } finally {
            deleteQuietly(tempSignersFile);
            deleteQuietly(tempCertsFile);
        }
    }
}
