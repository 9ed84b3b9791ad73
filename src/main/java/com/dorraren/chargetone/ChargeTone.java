package com.dorraren.chargetone;

import android.app.Activity;
import android.app.Application;

import e.a.a.a.m;

/**
 * The application: holds the billing library handle, made once, from which each activity makes
 * its billing client.
 */
public class ChargeTone extends Application {

    private m libraryHandle;

    @Override
    public void onCreate() {
        super.onCreate();
        libraryHandle = new m();
    }

    public static ChargeTone fromActivity(Activity activity) {
        return (ChargeTone) activity.getApplication();
    }

    public m getLibraryHandle() {
        return libraryHandle;
    }
}
