package com.sollavo.v2.auto.utils;

import android.os.Bundle;

/**
 * Helpers for the car media apps: their package names and the slot reservation extras.
 */
public class CarHelper {

    /**
     * Keys read by the car's media screen from the session extras; their spelling must match
     * exactly.
     */
    private static final String SLOT_RESERVATION_QUEUE =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE";
    private static final String SLOT_RESERVATION_SKIP_TO_PREVIOUS =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS";
    private static final String SLOT_RESERVATION_SKIP_TO_NEXT =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";

    // Android Auto (projection) and the Android Automotive media center.
    private static final String[] CAR_PACKAGES = {
            "com.google.android.projection.gearhead",
            "com.android.car.media"
    };

    /**
     * Asks the car's media screen to keep the queue and skip buttons in their slots even when
     * the session doesn't offer those actions at the moment.
     */
    public static void setSlotReservationFlags(Bundle extras, boolean reserveQueueSlot,
                                               boolean reservePreviousSkipSlot, boolean reserveNextSkipSlot) {
        extras.putBoolean(SLOT_RESERVATION_QUEUE, reserveQueueSlot);
        extras.putBoolean(SLOT_RESERVATION_SKIP_TO_PREVIOUS, reservePreviousSkipSlot);
        extras.putBoolean(SLOT_RESERVATION_SKIP_TO_NEXT, reserveNextSkipSlot);
    }

    /**
     * Exact match only; null never matches.
     */
    public static boolean isValidCarPackage(String packageName) {
        for (String carPackage : CAR_PACKAGES) {
            if (carPackage.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
