/*
 * Stores the application context statically at startup for getAppContext; it returns null until
 * onCreate has run.
 */
package com.obvalix.GyApp;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
