/*
 * Reports an error in two ways at once: it logs it under the calling class's name and shows a
 * short toast through the application context. The shorter overloads both funnel into the
 * three-argument form.
 */
package com.jaltalio.timingrufus.common;

import android.content.Context;
import android.widget.Toast;

import com.jaltalio.timingrufus.TimingRufusApp;

public class ErrorHandler {

    /**
     * Captured once when the class loads, so every toast uses the application context.
     */
    private static Context context = TimingRufusApp.getContext();

    public static void handle(Class<?> clazz, String message){
        handle(clazz, message, null);
    }

    public static void handle(Class<?> clazz, Exception ex){
        handle(clazz, "Unexpected error " + ex.getMessage(), ex);
    }

    public static void handle(Class<?> clazz, String message, Exception ex){
        Log.e(clazz.getName(), message, ex);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
