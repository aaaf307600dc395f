/*
 * Sets up the application process: it stores itself and its context in statics and hands both to
 * LibraryConnector. It then builds the configurator, the database helper, the custom controller
 * and the dimension helper, in that order.
 */
package com.taldania.meerlanden;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.taldania.wastelibrary.LibraryConnector;
import com.taldania.wastelibrary.database.DatabaseHelper;
import com.taldania.wastelibrary.helper.DimensionHelper;

public class App extends Application {

    private static App instance;
    private static Context context;

    @Override
    public void onCreate() {
        // The statics are set first because the calls below read getAppContext(), which returns
        // null until this runs.
        instance = this;
        context = getApplicationContext();
        LibraryConnector.setApplication(this);
        LibraryConnector.setContext(context);
        new Configurator().createInstance();
        new DatabaseHelper(getAppContext()).initialize();
        // This relies on createInstance above having already run.
        Configurator.getInstance().CUSTOM_CONTROLLER = new CustomController();
        Configurator.getInstance().CUSTOM_CONTROLLER.initialize();
        DimensionHelper.init(getAppContext());
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs multidex once the base context is attached, which happens before onCreate runs.
        MultiDex.install(this);
    }
}
