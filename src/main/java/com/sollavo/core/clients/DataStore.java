/*
 * Lets many listeners subscribe to named model notifications and delivers each fetched model or
 * fetch error to them on the Android main thread. Subclasses call notifyModelFetched or
 * notifyModelFetchFailed from any thread. The listener map is the shared state, guarded by this
 * object's monitor. Delivery snapshots the list under that lock and then calls the listeners
 * outside it.
 */
package com.sollavo.core.clients;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps listeners by notification name and tells them, on the main thread, when a model of that
 * name was fetched or failed.
 */
public abstract class DataStore {

    public interface ModelsListener {
        void onModelFetched(String notificationName, Object fetchedModel);

        void onModelFetchFailed(String notificationName, Throwable throwable);
    }

    /**
     * One list per notification name. A name's list is created on its first registration and is
     * never removed, even when it becomes empty.
     */
    private final Map<String, List<ModelsListener>> mListeners = new HashMap<>();

    /**
     * Registering the same listener twice for one name is ignored, so it is called once per
     * notification.
     */
    public synchronized void registerListener(ModelsListener listener, String notificationName) {
        List<ModelsListener> listeners = mListeners.get(notificationName);
        if (listeners == null) {
            listeners = new ArrayList<>();
            mListeners.put(notificationName, listeners);
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Unknown names or listeners are ignored.
     */
    public synchronized void unregisterListener(ModelsListener listener, String notificationName) {
        List<ModelsListener> listeners = mListeners.get(notificationName);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Each name is registered on its own, taking and releasing the lock each time.
     */
    public void registerListeners(ModelsListener listener, String... notificationNames) {
        for (String name : notificationNames) {
            registerListener(listener, name);
        }
    }

    public void unregisterListeners(ModelsListener listener, String... notificationNames) {
        for (String name : notificationNames) {
            unregisterListener(listener, name);
        }
    }

    protected void notifyModelFetched(String notificationName, Object model) {
        notifyListeners(notificationName, model, null);
    }

    protected void notifyModelFetchFailed(String notificationName, Throwable error) {
        notifyListeners(notificationName, null, error);
    }

    /**
     * A null error means success. A failure passes a null model, and the error decides which
     * callback runs.
     */
    private void notifyListeners(final String notificationName, final Object model, final Throwable error) {
        Runnable notification = new Runnable() {
            @Override
            public void run() {
                List<ModelsListener> listeners;
                // The list is copied under the lock, so a listener that unregisters during its
                // callback doesn't disturb the loop, and no lock is held while listener code runs.
                synchronized (DataStore.this) {
                    List<ModelsListener> registered = mListeners.get(notificationName);
                    listeners = registered != null ? new ArrayList<>(registered) : new ArrayList<ModelsListener>();
                }
                for (ModelsListener listener : listeners) {
                    if (error == null) {
                        listener.onModelFetched(notificationName, model);
                    } else {
                        listener.onModelFetchFailed(notificationName, error);
                    }
                }
            }
        };
        // On the main thread, listeners run at once, before this call returns. From any other
        // thread the delivery is posted and happens later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notification.run();
        } else {
            new Handler(Looper.getMainLooper()).post(notification);
        }
    }
}
