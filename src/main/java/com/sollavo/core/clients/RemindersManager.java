package com.sollavo.core.clients;

/**
 * Show reminders; a screen that waits for the schedule is its listener.
 */
public class RemindersManager {

    /**
     * A screen waiting for the schedule hears whether it loaded or failed.
     */
    public interface Listener {
        void onScheduleLoaded();

        void onScheduleLoadFailed();
    }

    private static RemindersManager sInstance;

    private Listener mOnScheduleReadyListener;

    public static synchronized RemindersManager getInstance() {
        if (sInstance == null) {
            sInstance = new RemindersManager();
        }
        return sInstance;
    }

    public void setOnScheduleReadyListener(Listener listener) {
        // Holds one listener: a new one replaces it and null clears it.
        mOnScheduleReadyListener = listener;
    }
}
