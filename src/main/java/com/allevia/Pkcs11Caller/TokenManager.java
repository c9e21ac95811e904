/*
 * Keeps the set of connected PKCS#11 tokens in step with slot events and tells registered
 * listeners about each change. The activity lifecycle drives it: onResume starts a fresh
 * SlotEventPool on the executor, onPause destroys that pool and cancels its task, onStop closes
 * every constructed token, and onDestroy shuts the executor down and replaces it. The pool calls
 * onSlotEvent from its worker thread. A token insertion registers a new TokenData, passes it the
 * listeners and starts reading the token, while a removal closes and drops the matching entry.
 * mTokenData is shared between that worker thread and callers, so it is read under its lock or
 * through snapshot copies.
 */
package com.allevia.Pkcs11Caller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.allevia.log.AppLogManager;
import com.allevia.log.LogLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.rutoken.pkcs11wrapper.main.Pkcs11Slot;

public class TokenManager implements DefaultLifecycleObserver, SlotEventPool.Listener{
    /**
     * Single shared instance, created lazily by getInstance and returned unchanged on later calls.
     */
    private static volatile TokenManager instance;
    /**
     * Runs the blocking pool loop; a shut-down executor rejects new tasks, which is why onDestroy
     * installs a new one.
     */
    private ExecutorService mSlotEventService = Executors.newFixedThreadPool(4);
    private SlotEventPool mSlotEventPool = null;
    /**
     * Handle of the current pool task, cancelled with interruption in onPause.
     */
    private Future<?> mSlotEventThreadFuture;
    /**
     * Adding the same listener twice has no effect, and iteration works on a snapshot, so
     * listeners can be added while the pool thread is notifying.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>(); //Можно создавать для разных событий свои очереди, если надо будет использовать разные слушатели для разных actions
    /**
     * The synchronized wrapper does not lock iterators, so every loop over this set either holds
     * its monitor or walks an ArrayList copy.
     */
    private final Set<TokenData> mTokenData = Collections.synchronizedSet(new HashSet<>());

    public interface Listener {
        void onTokenAdding(long id);
        void onTokenAdded(Token token);
        void onTokenAddingFailed(String message);
        void onTokenAddedNotCertsInfo(Token token);
        void onTokenRemoved(String id);
        void onInternalError(String message);
        void onRemovedSlotEvent();
        void setReadyToGetNotifications();
        void onNFCReconnect();
    }

    /*
     * Паттерн singleton для доступа в любом операторе APP
     */
    public static synchronized TokenManager getInstance() {
        // The first call creates the instance; every later call returns that same object.
        if (instance == null) {
            synchronized (TokenManager.class) {
                if (instance == null) {
                    instance = new TokenManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        // The event pool is created here, so that onPause always finds it, and run on a worker
        // thread because run() blocks and keeps waiting for slot events until it is destroyed.
        SlotEventPool pool = new SlotEventPool();
        mSlotEventPool = pool;
        mSlotEventThreadFuture = mSlotEventService.submit(() -> {
            pool.addListener(TokenManager.this);
            pool.run();
        });
        Logger.getLogger("LOG").log(Level.INFO, "onResume onResume");
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        // The null check lets a repeated onPause pass, and destroy() makes the blocking run() loop
        // return.
        if (mSlotEventPool != null) {
            mSlotEventPool.destroy();
            mSlotEventPool = null;
        }
        // Passing true interrupts the worker if it is still inside run().
        mSlotEventThreadFuture.cancel(true);
    }

    /**
     * Закрываем сессии с токенами.
     */
    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // Iterates over a copy so entries can be removed inside the loop; entries whose token is
        // not yet constructed are left in the set.
        for(TokenData data: new ArrayList<>(mTokenData)) {
            Token token = data.getToken();
            if (token != null) {
                removeNotification(token.getId());
                data.close();
                mTokenData.remove(data);
            }
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        mSlotEventService.shutdown();
        try {
            // Waits up to 60 seconds for the pool task to end, then forces shutdown.
            if(!mSlotEventService.awaitTermination(60, TimeUnit.SECONDS))
                mSlotEventService.shutdownNow();
            }catch(InterruptedException e){
            mSlotEventService.shutdownNow();
            Thread.currentThread().interrupt();
            }
            // The new executor lets a later onResume submit again; it has five threads instead of
            // the four created at first.
            mSlotEventService = Executors.newFixedThreadPool(5);
    }

    public TokenManager() {}

    /**
     * Добавляем слушателя
     */
    public void addListener(@NonNull Listener listener) {
        // A null listener throws NullPointerException here instead of failing later during a
        // notification.
        mListeners.add(Objects.requireNonNull(listener));
    }

    public void notifyForSetReadyToGetNotifications() {
        mListeners.forEach(Listener::setReadyToGetNotifications);
    }
    /**
     * Получаем все токены
     *
     * @return список токенов ;)
     */
    public List<Token> getTokens() {
        // Returns a new list holding only constructed tokens; its order follows the HashSet and is
        // not stable.
        List<Token> res = new ArrayList<>();
        synchronized (mTokenData) {
            for (TokenData data : mTokenData) {
                Token token = data.getToken();
                if (token != null) {
                    res.add(token);
                }
            }
            return res;
        }
    }

    /**
     * Получение токена по его id
     *
     * @param id - id искомого токена
     * @return если токен найден, то возвращаем его
     * null - если ничего не найдено
     */
    @Nullable
    public Token getTokenById(@NonNull String id) {
        synchronized (mTokenData) {
            for (TokenData data : mTokenData) {
                Token token = data.getToken();
                if (token != null) {
                    if (token.getId().equals(id)) {
                        return token;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Удаляем токен и данные ним связанные.
     *
     * Регистрация возникает в коллекции при подключении токена.
     * Удаление из коллекции происходит по полученному id токена.
     *
     * @param id - id токена, который нужно закрыть
     * @throws IllegalStateException - если токен не зарегистрирован или зарегистрирован, но не сконструирован (Исключительная ситуация в работе самого интерфейса). 
     */
    public void removeToken(@NonNull String id)throws IllegalStateException {
        TokenData tokenData = null;
        // Only the lookup holds the lock; notification and close run after it is released.
        synchronized (mTokenData) {
            for (TokenData data : mTokenData) {
                Token token = data.getToken();
                if (token !=null) {
                    if (token.getId().equals(id)) {
                        tokenData = data;
                        break;
                        }
                    }
                }
            }
        // A missing entry and an entry without a constructed token are reported separately, each
        // as IllegalStateException.
        if(tokenData == null) {
            throw new IllegalStateException("Token not found for id: " + id);
        } else if (tokenData.getToken() == null) {
            throw new IllegalStateException("Token with id: " + id + " is not constructed yet");
        } else {
            // Listeners are told first, then the token is closed and its entry dropped.
            removeNotification(id);
                tokenData.close();
                mTokenData.remove(tokenData);
        }
    }

    /**
     * Реализация слушателя SlotEventPool.Listener
     */
    @Override
    public void onSlotEvent(Pkcs11Slot slot) {

        // The token-present flag decides whether the event is an insertion or a removal.
        if (slot.getSlotInfo().isTokenPresent())  {
            TokenData data = new TokenData(slot);
            // For NFC, an entry already held for the same slot (slot id 3 matches getSlotId "3")
            // with a constructed token is reused: its session is reopened, listeners get
            // onNFCReconnect, and the new TokenData is discarded.
            if(data.isNfc()) {
                Optional<TokenData> oldNfcTokenData = new ArrayList<>(mTokenData).stream().filter(x->x.getSlotId().equals(String.valueOf(slot.getId()))).findFirst();
                if(oldNfcTokenData.isPresent()) {
                    Token token = oldNfcTokenData.get().getToken();
                    if(token != null) {
                        token.openSession();
                        nfcReconnectNotification();
                        return;
                    } else {
                        mTokenData.remove(data);
                    }
                }
            }
            // The entry is registered and given the listeners before readToken, so the token's
            // outcome reaches them.
            mTokenData.add(data);
            data.addListeners(mListeners);
            data.readToken();
        } else {
            // Removal finds the entry by comparing the slot id in its string form.
            Optional<TokenData> res = new ArrayList<>(mTokenData).stream().filter(x->x.getSlotId().equals(String.valueOf(slot.getId()))).findFirst();
            if (res.isPresent()) {
                TokenData data = res.get();
                // With a constructed token, listeners get onTokenRemoved with its id; otherwise
                // the error is logged and only onRemovedSlotEvent is sent.
                if (data.getToken() != null) {
                    removeNotification(data.getToken().getId());
                } else {
                    AppLogManager.getInstance().write(LogLevel.ERROR, "Not found token for send 'onTokenRemoved' notification.", "");
                    slotEventNotification();
                }
                data.close();
                mTokenData.remove(data);
            }
        }
    }

    @Override
    public void onError(Exception e) {
        // The exception message passed on can be null.
        mListeners.forEach(l -> l.onInternalError(e.getMessage()));
    }

    private void removeNotification(String id) {
        mListeners.forEach(l -> l.onTokenRemoved(id));
    }

    private void slotEventNotification() {
        mListeners.forEach(Listener::onRemovedSlotEvent);
    }

    private void nfcReconnectNotification() {
        mListeners.forEach(Listener::onNFCReconnect);
    }

}
