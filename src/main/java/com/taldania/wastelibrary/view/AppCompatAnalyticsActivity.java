/*
 * AppCompatActivity base that reports a screen name and events to Firebase Analytics when the
 * configurator enables it app-wide.
 */
package com.taldania.wastelibrary.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.model.ApplicationModel;

public class AppCompatAnalyticsActivity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    protected void initAnalytics(String screenName) {
        if (AbstractConfigurator.getInstance().USE_FIREBASE_ANALYTICS_IN_ALL_APP == true) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            ApplicationModel.getInstance().setScreenNameFirebaseAnalytics(this, screenName, mFirebaseAnalytics);
        }
    }

    protected void logAnalytics(String adEvent) {
        // The null check quietly skips logging when initAnalytics has not created the instance
        // yet, or ran while analytics was disabled.
        if (AbstractConfigurator.getInstance().USE_FIREBASE_ANALYTICS_IN_ALL_APP == true && mFirebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            // The event name doubles as the single parameter key, with an empty value.
            bundle.putString(adEvent,"");
            mFirebaseAnalytics.logEvent(adEvent, bundle);
        }
    }
}
