/*
 * Stores the application context in a static field when the process's Application is created, so
 * getAppContext returns null before then, and initializes Fresco.
 */
package com.sollavo.core.utils;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;

public class SollavoApplication extends Application {
    private static Context sAppContext;

    public static Context getAppContext() {
        return sAppContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
        Fresco.initialize(this);
    }
}
