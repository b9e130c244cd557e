package com.quaritec.massagechair;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;

import timber.log.Timber;

/**
 * Holds the application context for the static helpers (Analytics, AppToken, DataRepository) that
 * have no context of their own, and sets up logging and Firebase before any screen runs.
 */
public class MyApplication extends Application {

    /**
     * Null until onCreate runs, so static helpers must not read it earlier.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so a helper called from the setup below already finds a context.
        appContext = getApplicationContext();
        // Timber's forest is static, so a process that creates the application again keeps its tree.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        // Crashlytics needs the default FirebaseApp; this returns it when Firebase's provider made it.
        FirebaseApp.initializeApp(this);
    }
}
