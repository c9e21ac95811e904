/*
 * Helpers that the signing managers share. withCmsParser opens a signature file in the given mode,
 * hands a streaming parser over it to the action, and closes the file when the action returns. The
 * other methods copy, drain, convert and delete.
 */
package com.allevia.cms;

import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

/**
 * CMS file work of the signing managers: a signature file is Base64 in mode "base64", else binary.
 */
public class CmsManager {

    public interface CmsAction<T> {
        T apply(CMSSignedDataParser parser) throws Exception;
    }

    protected <T> T withCmsParser(File file, String mode, CmsAction<T> action) throws Exception {
        try (InputStream in = createInputStream(file, mode)) {
            // The parser reads from in lazily, so the action must finish with it, content
            // included, before it returns and the stream closes.
            return action.apply(new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(), in));
        }
    }

    /**
     * Writes the content to file, or to a new temp file when file is null.
     */
    protected File saveContentToFile(CMSTypedStream content, File file) throws IOException {
        if (file == null) {
            // A file made here is left for the caller to delete.
            file = File.createTempFile("signed_content_", ".bin");
        }
        try (InputStream in = content.getContentStream(); OutputStream out = new FileOutputStream(file)) {
            copyStream(in, out);
        }
        return file;
    }

    protected List<X509Certificate> extractCertificates(Store<X509CertificateHolder> store) throws CertificateException {
        List<X509Certificate> certificates = new ArrayList<>();
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        // A null selector matches every certificate in the store.
        for (X509CertificateHolder holder : store.getMatches(null)) {
            certificates.add(converter.getCertificate(holder));
        }
        return certificates;
    }

    /**
     * Reads signed content to its end; a detached signature has none.
     */
    protected void onlyReadStream(CMSTypedStream content) throws IOException {
        if (content != null) {
            // Reading the content fills the streaming parser's digests, which later signer checks
            // rely on.
            content.drain();
        }
    }

    protected InputStream createInputStream(File file, String mode) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        // The mode is matched ignoring case, so "BASE64" decodes too. Null, empty or any other
        // mode reads the bytes as they are.
        return "base64".equalsIgnoreCase(mode) ? new Base64InputStream(in, Base64.DEFAULT) : in;
    }

    protected OutputStream createOutputStream(File file, String mode) throws IOException {
        OutputStream out = new FileOutputStream(file);
        // Base64OutputStream writes its last bytes on close, so callers must close the stream this
        // returns.
        return "base64".equalsIgnoreCase(mode) ? new Base64OutputStream(out, Base64.DEFAULT) : out;
    }

    protected void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 8192-byte chunks until read gives -1; neither stream is closed here.
        byte[] buff = new byte[8192];
        int l;
        while ((l = in.read(buff)) != -1) {
            out.write(buff, 0, l);
        }
    }

    protected void deleteQuietly(File file) {
        if (file != null) {
            // The result of delete is dropped, so a file that is missing or can't be deleted
            // raises nothing.
            file.delete();
        }
    }
}
