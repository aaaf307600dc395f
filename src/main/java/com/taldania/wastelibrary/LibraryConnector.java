/*
 * Keeps the application, its context and the default shared preferences in statics, so library
 * code can reach them without being passed a context. App sets both values at startup.
 */
package com.taldania.wastelibrary;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LibraryConnector {

    private static Application application;
    private static Context context;
    private static SharedPreferences preferences;

    public static void setContext(Context ctx){
        context = ctx;
    }

    public static Context getContext(){
        return context;
    }

    public static SharedPreferences getPreferences(){
        // The preferences are built on the first call from the stored context, so setContext must
        // have run by then. Later calls reuse them.
        if(preferences == null){
            preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
        return preferences;
    }

    public static void setApplication(final Application app){
        application = app;
    }

    public static Application getApplication(){
        return application;
    }
}
