/*
 * Wraps a Pkcs11Token: construction opens its session at once, readCertificates parses the token's
 * DER entries into the list that getCertificates hands out, and close ends the session.
 */
package com.allevia.Pkcs11Caller;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Token;

/**
 * A token read from its slot, with its serial number as id and the certificates read from it.
 */
public class Token {
    private final Pkcs11Token mToken;
    /**
     * getCertificates returns this list itself, and each readCertificates call appends to it, so
     * reading twice lists every certificate twice.
     */
    private final List<X509Certificate> mCertificates = new ArrayList<>();

    Token(Pkcs11Token token) {
        mToken = token;
        openSession();
    }

    public String getId() {
        return mToken.getSerialNumber();
    }

    /**
     * Opens the token's session again, as after an NFC reconnect.
     */
    public void openSession() {
        mToken.openSession();
    }

    public List<X509Certificate> getCertificates() {
        return mCertificates;
    }

    void readCertificates() throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (byte[] der : mToken.getCertificates()) {
            // An entry that is not a certificate throws CertificateException midway, leaving the
            // entries before it in the list.
            mCertificates.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
        }
    }

    void close() {
        mToken.closeSession();
    }
}
