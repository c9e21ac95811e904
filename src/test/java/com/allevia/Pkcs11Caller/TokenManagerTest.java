/*
 * The test object is itself the listener: each callback becomes a string in mHeard. The tests
 * insert and remove tokens through Pkcs11Module, then read mHeard back in order, waiting up to ten
 * seconds for each event.
 */
package com.allevia.Pkcs11Caller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.LifecycleOwner;

import com.allevia.example.Example;

import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Module;
import ru.rutoken.pkcs11wrapper.main.Pkcs11Token;

/**
 * Listens to TokenManager as the app does. The manager is one for all tests: each has its slots.
 */
public class TokenManagerTest implements TokenManager.Listener {
    private static final LifecycleOwner OWNER = () -> null;
    // Held, since loggers are held weakly and a new one would lack the filter.
    private static final Logger LOG = Logger.getLogger("LOG");
    private final TokenManager mManager = TokenManager.getInstance();
    private final BlockingQueue<String> mHeard = new LinkedBlockingQueue<>();
    /**
     * -1 matches no slot, so no token is taken out unless a test sets a slot.
     */
    private volatile long mTakeOutSlot = -1;
    private volatile boolean mFailOnRemoved = false;

    public void onTokenAdding(long id) {
        mHeard.add("onTokenAdding " + id);
        // Taken out as soon as reading starts, the token is never built.
        if (id == mTakeOutSlot) {
            // The token is removed before the reader builds the Token, so slot 3 reports "No token
            // in slot 3".
            Pkcs11Module.removeToken(id);
        }
    }

    public void onTokenAdded(Token token) { mHeard.add("onTokenAdded " + token.getId()); }
    public void onTokenAddingFailed(String message) { mHeard.add("onTokenAddingFailed " + message); }
    public void onTokenAddedNotCertsInfo(Token token) { mHeard.add("onTokenAddedNotCertsInfo " + token.getId()); }
    public void onInternalError(String message) { mHeard.add("onInternalError " + message); }
    public void onRemovedSlotEvent() { mHeard.add("onRemovedSlotEvent"); }
    public void setReadyToGetNotifications() { mHeard.add("setReadyToGetNotifications"); }
    public void onNFCReconnect() { mHeard.add("onNFCReconnect"); }

    public void onTokenRemoved(String id) {
        mHeard.add("onTokenRemoved " + id);
        // Fails once and resets, so only the first removal after it is set throws.
        if (mFailOnRemoved) {
            mFailOnRemoved = false;
            throw new IllegalStateException("listener failed");
        }
    }

    @Before
    public void setUp() {
        // JUnit makes a new instance per test, so each test adds itself as a new listener before
        // watching resumes.
        mManager.addListener(this);
        mManager.onResume(OWNER);
    }

    @After
    public void tearDown() {
        mManager.onPause(OWNER);
        mManager.onStop(OWNER);
    }

    private String next() throws InterruptedException {
        // poll gives null after ten seconds, so a missing event fails the comparison instead of
        // blocking forever.
        return mHeard.poll(10, TimeUnit.SECONDS);
    }

    private void expect(String... events) throws InterruptedException {
        for (String event : events) {
            assertEquals(event, next());
        }
    }

    private static Pkcs11Token insert(long slot, String serial, boolean nfc) throws Exception {
        // The certificate's subject is CN= followed by the serial, which the first test checks.
        Pkcs11Token token = new Pkcs11Token(serial, nfc, List.of(Example.certificate(Example.keyPair(), serial).getEncoded()));
        Pkcs11Module.insertToken(slot, token);
        return token;
    }

    @Test
    public void announcesListsAndDropsTokens() throws Exception {
        Pkcs11Token device = insert(1, "WATCH-1", false);
        expect("onTokenAdding 1", "onTokenAdded WATCH-1");
        Token token = mManager.getTokenById("WATCH-1");
        // getTokens holds the same Token object that getTokenById returned.
        assertEquals(List.of(token), mManager.getTokens());
        assertEquals("CN=WATCH-1", token.getCertificates().get(0).getSubjectX500Principal().getName());

        Pkcs11Module.removeToken(1);
        expect("onTokenRemoved WATCH-1");
        // Slot events are handled in turn, so this one comes after slot 1 is closed and dropped.
        Pkcs11Module.insertToken(2, new Pkcs11Token("NOCERTS-2", false, List.of(new byte[]{1, 2, 3})));
        expect("onTokenAdding 2", "onTokenAddedNotCertsInfo NOCERTS-2");
        // No session is left open on the removed token.
        assertEquals(0, device.getSessionCount());
        assertEquals(List.of(mManager.getTokenById("NOCERTS-2")), mManager.getTokens());
    }

    @Test
    public void slotWhoseTokenWasNeverBuiltIsLoggedOnRemoval() throws Exception {
        // Returning add's true lets each record through, while its level and message are copied
        // into mHeard.
        LOG.setFilter(record -> mHeard.add(record.getLevel() + " " + record.getMessage()));
        mTakeOutSlot = 3;
        insert(3, "GONE-3", false);
        expect("onTokenAdding 3");
        // The reader and the watcher report on threads of their own, in either order.
        assertEquals(Set.of("onTokenAddingFailed No token in slot 3", "onRemovedSlotEvent",
                "SEVERE Not found token for send 'onTokenRemoved' notification."), Set.of(next(), next(), next()));
    }

    @Test
    public void nfcTokenBackInItsSlotReconnects() throws Exception {
        Pkcs11Token device = insert(4, "NFC-4", true);
        expect("onTokenAdding 4", "onTokenAdded NFC-4");
        Token token = mManager.getTokenById("NFC-4");

        // An NFC token put back in its own slot gives onNFCReconnect rather than a new adding. The
        // same Token stays listed, and the device still has one session.
        Pkcs11Module.insertToken(4, device);
        expect("onNFCReconnect");
        assertEquals(1, device.getSessionCount());
        assertEquals(List.of(token), mManager.getTokens());
    }

    @Test
    public void removeTokenClosesAndDropsItOrRefusesUnknownId() throws Exception {
        Pkcs11Token device = insert(5, "REMOVE-5", false);
        expect("onTokenAdding 5", "onTokenAdded REMOVE-5");
        mManager.removeToken("REMOVE-5");
        expect("onTokenRemoved REMOVE-5");
        assertEquals(0, device.getSessionCount());
        assertTrue(mManager.getTokens().isEmpty());
        // Once the token is removed its id is unknown, and removeToken throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> mManager.removeToken("REMOVE-5"));
    }

    @Test
    public void lifecycleStopsClosesAndWatchesAgain() throws Exception {
        Pkcs11Token first = insert(6, "LIFE-6", false);
        expect("onTokenAdding 6", "onTokenAdded LIFE-6");
        mManager.onPause(OWNER);
        // This token is inserted while paused: no event arrives within 500 ms, and the slot is
        // picked up on the next onResume.
        insert(7, "LIFE-7", false);
        assertNull(mHeard.poll(500, TimeUnit.MILLISECONDS));

        mManager.onStop(OWNER);
        // onStop closes and drops the tracked token and tells listeners it was removed.
        expect("onTokenRemoved LIFE-6");
        assertEquals(0, first.getSessionCount());
        assertTrue(mManager.getTokens().isEmpty());

        // Destroy, then resume again: watching restarts and reports slot 7, which was inserted
        // while paused.
        mManager.onDestroy(OWNER);
        mManager.onResume(OWNER);
        expect("onTokenAdding 7", "onTokenAdded LIFE-7");
    }

    @Test
    public void broadcastsReachListeners() throws Exception {
        assertThrows(NullPointerException.class, () -> mManager.addListener(null));
        // The listener is added a second time, yet the broadcast is heard once and nothing follows
        // within 200 ms, so adding twice does not double deliveries.
        mManager.addListener(this);
        mManager.notifyForSetReadyToGetNotifications();
        expect("setReadyToGetNotifications");
        assertNull(mHeard.poll(200, TimeUnit.MILLISECONDS));

        // A listener that fails while a slot event is handled is an error while watching.
        mFailOnRemoved = true;
        insert(8, "ERROR-8", false);
        expect("onTokenAdding 8", "onTokenAdded ERROR-8");
        Pkcs11Module.removeToken(8);
        // The thrown message reaches listeners as onInternalError, after onTokenRemoved.
        expect("onTokenRemoved ERROR-8", "onInternalError listener failed");
    }
}
