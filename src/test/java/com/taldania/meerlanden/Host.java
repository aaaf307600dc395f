package com.taldania.meerlanden;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.view.AdvertorialMessageActivity;
import com.taldania.wastelibrary.view.BaseActivity;
import com.taldania.wastelibrary.view.BasePhoneActivity;
import com.taldania.wastelibrary.view.BaseTabletActivity;
import com.taldania.wastelibrary.view.ControlAddressActivity;
import com.taldania.wastelibrary.view.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.portal.PortalServer;

/**
 * The host's part for the tests and the start: the web-service stand-in with the settings that
 * point the app at it, the main looper run alongside the app's worker threads, and the activities
 * the app starts.
 */
public final class Host {

    private static PortalServer portal;

    private Host() {
    }

    /** Starts the stand-in once and points the configurator's settings at it (read in App.onCreate). */
    public static synchronized PortalServer portal() {
        if (portal == null) {
            try {
                portal = new PortalServer().start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("webservice.url", portal.baseUrl());
            System.setProperty("geocode.url", portal.geocodeUrl());
        }
        return portal;
    }

    /** Runs the main looper, moving its clock with real time, until done or ms have passed. */
    public static boolean runUntil(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Lets the app's background tasks finish and show their results. */
    public static boolean finishTasks() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return runUntil(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle(), 10000);
    }

    /** Lets the app work for ms of real time. */
    public static void run(long ms) {
        runUntil(() -> false, ms);
    }

    /**
     * Forgets what the app and the Firebase stand-in keep in statics for the life of its process
     * (context, preferences, controller, model, task receivers, Firebase's context), which Robolectric
     * carries from one test's app to the next: a task that the last test's app or the widget provider
     * (made before App.onCreate) started then reads no old preferences.
     */
    public static void reset() {
        String[][] statics = {{"com.taldania.wastelibrary.LibraryConnector", "preferences"},
                {"com.taldania.wastelibrary.LibraryConnector", "context"},
                {"com.taldania.wastelibrary.ApplicationController", "instance"},
                {"com.taldania.wastelibrary.model.ApplicationModel", "instance"},
                {"com.taldania.wastelibrary.task.TaskController", "instance"}, {"com.google.firebase.FirebaseApp", "defaultApp"}};
        try {
            for (String[] s : statics) {
                java.lang.reflect.Field field = Class.forName(s[0]).getDeclaredField(s[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A new controller takes the tasks' results at once, so the last test's late tasks reach
        // none of that test's pages.
        com.taldania.wastelibrary.task.TaskController.getInstance();
    }

    /** The manifest's App, started on a clean process state: @Config(application = Host.FreshApp.class). */
    public static class FreshApp extends App {
        @Override
        public void onCreate() {
            reset();
            super.onCreate();
        }
    }

    /** Launches the next activity the app started, as the system would. */
    public static <T extends Activity> T launchNext(Class<T> type) {
        // A busy machine may need longer than the fixed waits of the callers.
        runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().equals(type.getName())) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError("the app did not start " + type.getSimpleName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        run(300);
        return controller.get();
    }

    /** Launches the launcher activity and runs the clock past the splash. */
    public static SplashActivity splash() {
        providers();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        run(AbstractConfigurator.getInstance().SPLASH_TIME + 1500);
        return splash;
    }

    /** Creates the manifest's content providers (Picasso's among them), which Robolectric leaves out. */
    private static void providers() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        try {
            for (android.content.pm.ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class)).create(provider);
            }
        } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Plays the user's part on the address screen: types the address, checks it. */
    public static void checkAddress(Activity screen, String postcode, String houseNumber) {
        ((EditText) screen.findViewById(R.id.et_postcode_number)).setText(postcode.substring(0, 4));
        ((EditText) screen.findViewById(R.id.et_postcode_letter)).setText(postcode.substring(4));
        ((EditText) screen.findViewById(R.id.et_house_number)).setText(houseNumber);
        screen.findViewById(R.id.checkbutton).performClick();
        run(1500);
    }

    /** Plays the user's part on the privacy terms of the checked address: ticks the box once it shows. */
    public static void acceptPrivacyTerms(Activity screen) {
        View box = screen.findViewById(R.id.privacyboxbgok);
        runUntil(box::isShown, 5000);
        box.performClick();
    }

    /** As {@link #mainScreen}, then the user closes the advertorial the main screen opens. */
    public static BaseActivity startWithAddress(String postcode, String houseNumber) {
        BaseActivity main = mainScreen(postcode, houseNumber);
        launchNext(AdvertorialMessageActivity.class).findViewById(R.id.closeWVbtn).performClick();
        return main;
    }

    /**
     * From the app's start as a new user: splash, the address screen with this address checked,
     * its privacy terms accepted and proceeded, then the main activity (phone or tablet, by the qualifiers).
     */
    public static BaseActivity mainScreen(String postcode, String houseNumber) {
        splash();
        ControlAddressActivity screen = launchNext(ControlAddressActivity.class);
        checkAddress(screen, postcode, houseNumber);
        acceptPrivacyTerms(screen);
        screen.findViewById(R.id.proceedbutton).performClick();
        run(1500);
        return RuntimeEnvironment.getApplication().getResources().getBoolean(R.bool.isTablet)
                ? launchNext(BaseTabletActivity.class) : launchNext(BasePhoneActivity.class);
    }

    /** The texts the activity's window shows, in screen order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts the views under root show, in screen order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    /** The texts of the dialog on top, if it is showing. */
    public static List<String> dialogTexts() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
    }

    /** The first view under root, in screen order, that shows this text, or null. */
    public static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
