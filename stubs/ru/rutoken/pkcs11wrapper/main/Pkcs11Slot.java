/*
 * Token presence is read from the volatile token field, which Pkcs11Module sets.
 */
package ru.rutoken.pkcs11wrapper.main;

/**
 * Stand-in for the Rutoken PKCS#11 wrapper's slot: one of Pkcs11Module's slots in memory.
 */
public class Pkcs11Slot {
    private final long mId;
    volatile Pkcs11Token mToken;

    public record SlotInfo(boolean isTokenPresent) {}

    Pkcs11Slot(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }

    public SlotInfo getSlotInfo() {
        return new SlotInfo(mToken != null);
    }

    public Pkcs11Token getToken() {
        Pkcs11Token token = mToken;
        if (token == null) {
            throw new IllegalStateException("No token in slot " + mId);
        }
        return token;
    }
}
