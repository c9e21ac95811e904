/*
 * run blocks in Pkcs11Module.waitForSlotEvent on the caller's thread and hands each changed slot
 * to every listener in turn. destroy only sets a flag that is checked before each wait, so a run
 * that is blocked ends after one more event, or when its thread is interrupted.
 */
package com.allevia.Pkcs11Caller;

import java.util.concurrent.CopyOnWriteArraySet;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Module;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Slot;

/**
 * Hands each slot that the PKCS#11 library reports changed to its listeners, until destroyed.
 */
public class SlotEventPool {
    /**
     * A copy-on-write set, so a listener added while run iterates does not disturb that iteration.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    private volatile boolean mDestroyed = false;

    public interface Listener {
        void onSlotEvent(Pkcs11Slot slot);
        void onError(Exception e);
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void run() {
        while (!mDestroyed) {
            try {
                Pkcs11Slot slot = Pkcs11Module.waitForSlotEvent();
                mListeners.forEach(l -> l.onSlotEvent(slot));
            } catch (InterruptedException e) {
                // TokenManager.onPause interrupts the worker after destroy(): the pool ends quietly.
                return;
            } catch (Exception e) {
                // Also reached when a listener throws in onSlotEvent; the listeners after it miss
                // that slot, and the loop waits again.
                mListeners.forEach(l -> l.onError(e));
            }
        }
    }

    public void destroy() {
        mDestroyed = true;
    }
}
