/*
 * Sessions are only counted: openSession and closeSession return nothing and check no bounds, and
 * insertToken resets the count to zero.
 */
package ru.rutoken.pkcs11wrapper.main;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a token of the Rutoken PKCS#11 wrapper: its serial number, whether it comes over
 * NFC, its certificates as DER bytes, and how many sessions are open on it.
 */
public class Pkcs11Token {
    private final String mSerialNumber;
    private final boolean mNfc;
    private final List<byte[]> mCertificates;
    final AtomicInteger mSessionCount = new AtomicInteger();

    public Pkcs11Token(String serialNumber, boolean nfc, List<byte[]> certificates) {
        mSerialNumber = serialNumber;
        mNfc = nfc;
        mCertificates = certificates;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public boolean isNfc() {
        return mNfc;
    }

    public List<byte[]> getCertificates() {
        return mCertificates;
    }

    public void openSession() {
        mSessionCount.incrementAndGet();
    }

    public void closeSession() {
        mSessionCount.decrementAndGet();
    }

    public int getSessionCount() {
        return mSessionCount.get();
    }
}
