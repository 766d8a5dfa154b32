package com.jaltalio.timingrufus;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the classes that have no other (ErrorHandler, the DAOs).
 */
public class TimingRufusApp extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
