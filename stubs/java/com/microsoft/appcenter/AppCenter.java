// Stand-in for Microsoft AppCenter: start records the secret and the services it is given, and
// nothing is sent.
package com.microsoft.appcenter;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AppCenter {
    /** The secret of the last start call; null before the first. */
    public static String appSecret;
    /** Every service class started, in call order. */
    public static final List<Class<? extends AppCenterService>> startedServices = new ArrayList<>();

    private AppCenter() {
    }

    @SafeVarargs
    public static synchronized void start(Application application, String appSecret, Class<? extends AppCenterService>... services) {
        AppCenter.appSecret = appSecret;
        startedServices.addAll(Arrays.asList(services));
    }
}
