/*
 * Drives the app from splash through the address screen to the main screen, one activity at a time
 * through Host. For each screen it prints the texts and any dialog that is showing, and saves a
 * PNG when the window has a size. System properties set the run: start.device=tablet switches the
 * qualifiers, and start.postcode with start.housenumber fill in the address. Without a postcode,
 * the run stops at the address screen.
 */
package com.taldania.meerlanden;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.view.BasePhoneActivity;
import com.taldania.wastelibrary.view.BaseTabletActivity;
import com.taldania.wastelibrary.view.ControlAddressActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (./start.sh): hosts the app in Robolectric as a device would, from the
 * launcher activity on, and shows each screen as text and as a PNG under target/start/. With an
 * address given, it plays the user's part on the address screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @BeforeClass
    public static void startPortal() {
        Host.portal();
    }

    @Test
    public void start() throws Exception {
        boolean tablet = "tablet".equals(System.getProperty("start.device"));
        if (tablet) {
            // Set before any activity starts, so every screen in the run resolves its resources
            // with these tablet qualifiers.
            RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-land");
        }
        show(Host.splash(), "splash");
        ControlAddressActivity address = Host.launchNext(ControlAddressActivity.class);
        show(address, "address");
        String postcode = System.getProperty("start.postcode", "");
        if (postcode.isEmpty()) {
            return;
        }
        Host.checkAddress(address, postcode, System.getProperty("start.housenumber", ""));
        Host.acceptPrivacyTerms(address);
        show(address, "address-checked");
        View proceed = address.findViewById(R.id.proceedbutton);
        // The run ends at the checked address screen when the proceed button cannot be pressed.
        if (!proceed.isShown() || !proceed.isEnabled()) {
            return;
        }
        proceed.performClick();
        Host.run(1500);
        // The device choice decides which main activity the run waits for.
        Activity main = tablet ? Host.launchNext(BaseTabletActivity.class) : Host.launchNext(BasePhoneActivity.class);
        Host.run(2000);
        show(main, "main");
    }

    private static void collect(View root) {
        for (String text : Host.texts(root)) {
            System.out.println("  " + text);
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        collect(activity.getWindow().getDecorView());
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            collect(dialog.getWindow().getDecorView());
        }
        View root = activity.getWindow().getDecorView();
        // A window that was never laid out has no size, and Bitmap.createBitmap rejects a zero
        // width or height, so such a screen is printed as text only.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/start/" + name + ".png");
            // mkdirs creates target/start for the first screen; PNG is lossless, so the quality
            // value 100 has no effect.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  -> " + file);
        }
    }
}
