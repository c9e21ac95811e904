/*
 * Every caller shares one static slot map and one event queue. waitForSlotEvent blocks until
 * insertToken or removeToken queues the changed slot.
 */
package ru.rutoken.pkcs11wrapper.main;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the Rutoken PKCS#11 library and its token device: slots in memory that tokens are
 * put into and taken out of, each change a slot event.
 */
public class Pkcs11Module {
    private static final Map<Long, Pkcs11Slot> sSlots = new ConcurrentHashMap<>();
    private static final BlockingQueue<Pkcs11Slot> sSlotEvents = new LinkedBlockingQueue<>();

    public static Pkcs11Slot waitForSlotEvent() throws InterruptedException {
        return sSlotEvents.take();
    }

    /**
     * An NFC token put back into the slot that still holds it reconnects: its old sessions are gone.
     */
    public static void insertToken(long slotId, Pkcs11Token token) {
        Pkcs11Slot slot = sSlots.computeIfAbsent(slotId, Pkcs11Slot::new);
        token.mSessionCount.set(0);
        slot.mToken = token;
        sSlotEvents.add(slot);
    }

    public static void removeToken(long slotId) {
        Pkcs11Slot slot = sSlots.get(slotId);
        slot.mToken = null;
        sSlotEvents.add(slot);
    }
}
