/*
 * A plain holder that Builder fills by writing the fields directly. build returns that same object
 * without checks, so unset fields stay null and detach stays false, and later builder calls still
 * change a config that is already built.
 */
package com.allevia.sign;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.util.Collection;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.CollectionStore;

/**
 * What SignManager signs and how, made by its Builder. An empty TSP address, the default, means
 * no time-stamp server.
 */
public class CAdESConfig {
    private File mSourceFile;
    /**
     * Null for a new signature; Example sets it to an existing signature when co-signing.
     */
    private File mSignedFile;
    /**
     * An Integer, so it is null when type is never set; Example uses CAdESSignature.CADES_BES.
     */
    private Integer mType;
    private CollectionStore<X509CertificateHolder> mCollectionStore;
    /**
     * Held as given, not copied: changing the array afterwards changes the config.
     */
    private Certificate[] mChain;
    private KeyPair mKeyPair;
    private String mTspAddress = "";
    /**
     * False keeps the content inside the signature; SignManagerTest checks that true gives a
     * detached one.
     */
    private boolean mDetach;
    /**
     * Null for both attribute tables and for the CRLs means none were given.
     */
    private AttributeTable mSignAttrTable;
    private AttributeTable mUnsignAttrTable;
    /**
     * Algorithms are OID strings, not names; CAdESSignature turns the digest and encryption pair
     * into a signature algorithm name.
     */
    private String mDigestAlgorithm;
    private String mEncryptionAlgorithm;
    private Collection<X509CRL> mCRLs;

    public File getSourceFile() {
        return mSourceFile;
    }

    public File getSignedFile() {
        return mSignedFile;
    }

    public Integer getType() {
        return mType;
    }

    public CollectionStore<X509CertificateHolder> getCollectionStore() {
        return mCollectionStore;
    }

    public Certificate[] getChainCert() {
        return mChain;
    }

    public KeyPair getKeyPair() {
        return mKeyPair;
    }

    public String getTspAddress() {
        return mTspAddress;
    }

    public boolean isDetach() {
        return mDetach;
    }

    public AttributeTable getSignAttrTable() {
        return mSignAttrTable;
    }

    public AttributeTable getUnsignAttrTable() {
        return mUnsignAttrTable;
    }

    public String getDigestAlgorithm() {
        return mDigestAlgorithm;
    }

    public String getEncryptionAlgorithm() {
        return mEncryptionAlgorithm;
    }

    public Collection<X509CRL> getCRLs() {
        return mCRLs;
    }

    public static class Builder {
        /**
         * One config per builder, so building twice returns the same object.
         */
        private final CAdESConfig mConfig = new CAdESConfig();

        public Builder sourceFile(File sourceFile) {
            mConfig.mSourceFile = sourceFile;
            return this;
        }

        public Builder signedFile(File signedFile) {
            mConfig.mSignedFile = signedFile;
            return this;
        }

        public Builder type(Integer type) {
            mConfig.mType = type;
            return this;
        }

        public Builder collectionStore(CollectionStore<X509CertificateHolder> collectionStore) {
            mConfig.mCollectionStore = collectionStore;
            return this;
        }

        public Builder chain(Certificate[] chain) {
            mConfig.mChain = chain;
            return this;
        }

        public Builder keyPair(KeyPair keyPair) {
            mConfig.mKeyPair = keyPair;
            return this;
        }

        public Builder tspAddress(String tspAddress) {
            // A null passed here replaces the empty default.
            mConfig.mTspAddress = tspAddress;
            return this;
        }

        public Builder detach(boolean detach) {
            mConfig.mDetach = detach;
            return this;
        }

        public Builder signedAttributes(AttributeTable signedAttributes) {
            mConfig.mSignAttrTable = signedAttributes;
            return this;
        }

        public Builder unsignedAttributes(AttributeTable unsignedAttributes) {
            mConfig.mUnsignAttrTable = unsignedAttributes;
            return this;
        }

        public Builder digestAlgorithm(String digestAlgorithm) {
            mConfig.mDigestAlgorithm = digestAlgorithm;
            return this;
        }

        public Builder encryptionAlgorithm(String encryptionAlgorithm) {
            mConfig.mEncryptionAlgorithm = encryptionAlgorithm;
            return this;
        }

        public Builder crls(Collection<X509CRL> crls) {
            mConfig.mCRLs = crls;
            return this;
        }

        public CAdESConfig build() {
            // No validation: a config with no key pair or no source file builds without complaint.
            return mConfig;
        }
    }
}
