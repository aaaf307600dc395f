/*
 * Base fragment that gives subclasses shared helpers: Firebase screen and event logging when the
 * configurator enables it, starting the camera or gallery for a result, and releasing focus from
 * the field being edited. While attached, a subclass that implements PermissionListener is
 * registered with its BaseActivity, and it is removed again on detach. initAnalytics must run
 * before logAnalytics, because only initAnalytics fills the Firebase instance that logAnalytics
 * uses.
 */
package com.taldania.wastelibrary.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.PermissionListener;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.view.BaseActivity;
import com.taldania.wastelibrary.widget.CustomAlertDialog;

import java.io.File;
import java.util.Date;

public class AnalyticsFragment extends Fragment {
    //Firebase
    protected FirebaseAnalytics mFirebaseAnalytics;

    /**
     * A fragment that implements PermissionListener hears the permission results of its
     * BaseActivity while attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both checks guard the casts: only subclasses that implement PermissionListener are
        // registered, and only a BaseActivity keeps the listener list.
        if (this instanceof PermissionListener && context instanceof BaseActivity) {
            ((BaseActivity) context).addPermissionListener((PermissionListener) this);
        }
    }

    @Override
    public void onDetach() {
        // Mirrors onAttach, so the activity holds no listener for a fragment that is no longer
        // attached.
        if (this instanceof PermissionListener && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).removePermissionListener((PermissionListener) this);
        }
        super.onDetach();
    }

    /**
     * The contact fields store their text when they lose focus; a tap on a button takes no focus,
     * so the field still being edited is let go before its value is read.
     */
    protected void storeFocusedField() {
        // getView() is null before the view is created and after it is destroyed, so the method
        // then does nothing.
        View focused = getView() == null ? null : getView().findFocus();
        if (focused != null) {
            focused.clearFocus();
        }
    }

    protected void initAnalytics(String screenName) {
        if (AbstractConfigurator.getInstance().USE_FIREBASE_ANALYTICS_IN_ALL_APP) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            ApplicationModel.getInstance().setScreenNameFirebaseAnalytics(getActivity(), screenName, mFirebaseAnalytics);
        }
    }

    protected void logAnalytics(String eventName) {
        if (AbstractConfigurator.getInstance().USE_FIREBASE_ANALYTICS_IN_ALL_APP) {
            Bundle bundle = new Bundle();
            // The event name is also the only bundle key, with an empty value, so
            // logAnalytics("send") logs event "send" with the parameter send="".
            bundle.putString(eventName, "");
            mFirebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    /**
     * Returns the path the camera app is asked to write to, or null when no app handles the
     * capture intent. The caller must keep this path to find the photo once the result for
     * requestCode arrives.
     */
    protected String startTakePhotoIntent(int requestCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final File photo;
        String path = null;
        if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
            // The file name comes from Date.toString(), which has one-second resolution, and the
            // file is placed in the app's external Pictures directory.
            path = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                    + File.separator + new Date().toString() + ".jpg";
            photo = new File(path);
            // The camera gets a content URI from the FileProvider whose authority is the
            // configured package name plus ".provider"; getUriForFile throws if no provider with
            // that authority covers the path.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(),
                    AbstractConfigurator.getInstance().PACKAGE_NAME + ".provider", photo));
            startActivityForResult(takePictureIntent, requestCode);
        } else {
            // Without a camera app, the user sees a one-button dialog and the method returns null.
            final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
            alertDialog.setText(getResources().getString(R.string.camera_is_not_found));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }
        return path;
    }

    /**
     * Follows the same flow as startTakePhotoIntent, but picks an existing image; the chosen image
     * comes back in the result intent, so no path is returned.
     */
    protected void startSelectPhotoIntent(int requestCode) {
        Intent takePictureIntent = new Intent(Intent.ACTION_PICK);
        if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
            takePictureIntent.setType("image/*");
            startActivityForResult(takePictureIntent, requestCode);
        } else {
            final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
            alertDialog.setText(getResources().getString(R.string.gallery_is_not_found));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }
}
