/*
 * readToken starts a thread that announces the slot, builds a Token, reads its certificates and
 * tells every listener the outcome; getToken and close see the token that thread stored. Equality
 * and hash go by slot id alone, so a set keeps one TokenData per slot.
 */
package com.allevia.Pkcs11Caller;

import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Slot;

/**
 * A slot's token as TokenManager tracks it. TokenData of one slot are equal.
 */
public class TokenData {
    private final Pkcs11Slot mSlot;
    private final boolean mNfc;
    private final CopyOnWriteArraySet<TokenManager.Listener> mListeners = new CopyOnWriteArraySet<>();
    /**
     * Volatile so that other threads see the token stored by the reader thread. It is null until
     * built, and stays null if building failed.
     */
    private volatile Token mToken = null;

    public TokenData(Pkcs11Slot slot) {
        mSlot = slot;
        mNfc = slot.getToken().isNfc();
    }

    public String getSlotId() {
        return String.valueOf(mSlot.getId());
    }

    public boolean isNfc() {
        return mNfc;
    }

    /**
     * Listeners must be added before readToken: one added while the thread runs misses the events
     * already sent.
     */
    public void addListeners(Collection<TokenManager.Listener> listeners) {
        mListeners.addAll(listeners);
    }

    /**
     * Reads the token off the caller's thread; the listeners hear how it went.
     */
    public void readToken() {
        new Thread(() -> {
            mListeners.forEach(l -> l.onTokenAdding(mSlot.getId()));
            try {
                // Any failure here, such as no token left in the slot, ends the thread with
                // onTokenAddingFailed and leaves the token null.
                mToken = new Token(mSlot.getToken());
            } catch (Exception e) {
                mListeners.forEach(l -> l.onTokenAddingFailed(e.getMessage()));
                return;
            }
            try {
                mToken.readCertificates();
                mListeners.forEach(l -> l.onTokenAdded(mToken));
            } catch (CertificateException e) {
                // The token stays stored even though its certificates failed, keeping any that
                // were parsed before the bad one.
                mListeners.forEach(l -> l.onTokenAddedNotCertsInfo(mToken));
            }
        }).start();
    }

    public Token getToken() {
        return mToken;
    }

    public void close() {
        if (mToken != null) {
            mToken.close();
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TokenData && ((TokenData) o).mSlot.getId() == mSlot.getId();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mSlot.getId());
    }
}
