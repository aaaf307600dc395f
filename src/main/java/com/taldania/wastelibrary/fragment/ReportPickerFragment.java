/*
 * Shows up to three report buttons and opens the form for the tapped one in its own child
 * container, report_fragment_container. Each button's listener builds a form and passes it to
 * openSubFragment, which swaps it in and gives it a return runnable that removes it again. The
 * buttons are also wrapped as Choice entries whose selection state is saved by index, restored,
 * and reported on each change to the Callback set through setOnSelectListener. When the view is
 * created it asks for location, camera, phone and storage permissions on API 23 and up, and shows
 * a help dialog until its OK button has been pressed once, which is recorded in shared
 * preferences.
 */
package com.taldania.wastelibrary.fragment;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.fragment.report2.BaseReportFragment;
import com.taldania.wastelibrary.fragment.report2.ReportForgottenContainerFragment;
import com.taldania.wastelibrary.fragment.report2.ReportFullContainerFragment2;
import com.taldania.wastelibrary.fragment.report2.ReportFullContainerOnMapFragment2;
import com.taldania.wastelibrary.fragment.report2.ReportLitterFragment2;
import com.taldania.wastelibrary.widget.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class ReportPickerFragment extends AnalyticsPageFragment implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback{

    public final static int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    public static final int PERMISSIONS_REQUEST_CALL_CAMERA_WRITE_EXTERNAL_STORAGE = 55;
    /**
     * Filled in onCreateView in the order full, forgotten, litter, with litter only when enabled;
     * that index order is what the saved-state keys use.
     */
    public List<Choice> choices;
    /**
     * False by default, which makes onClick behave as single selection.
     */
    private boolean multiSelectMode = false;
    private String showHelpedMessage;

    /**
     * May be null; Choice.setSelected then changes state without notifying.
     */
    private Callback callback;
    protected ImageView backgroundImage;
    /**
     * The form now shown in report_fragment_container, or null once its return runnable has run.
     */
    private Fragment currentFragment;

    @Override
    public int getFragmentTagRes() {
        return R.string.tag_report_picker;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_page_report_picker, container, false);
        // Rebuilt each time the view is created, so entries always point at the current buttons.
        choices = new ArrayList<>();
        String lblButtonRepFull = getResources().getString(R.string.lbl_button_report_full);
        String lblButtonRepFor = getResources().getString(R.string.lbl_button_report_forgotten);
        String lblButtonRepLitter = getResources().getString(R.string.lbl_button_report_litter);

        //Check for all the permissions we need of the phone, this is only Android 6,
        //Android < 6 automatically allow the app all the neccessary permissions
        if (Build.VERSION.SDK_INT >= 23) {
            //We have Android 6
            requestNeededPermissions();
        }

        // Hook up the button for full report
        View choice;
        choice = rootView.findViewById(R.id.itb_report_full_container);
        choice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The configurator flag is read at click time and chooses between the map-based
                // full report form and the other one.
                if(AbstractConfigurator.getInstance().reportPickerPage.useNewFullReportPage)
                {
                    openSubFragment(new ReportFullContainerOnMapFragment2());
                }
                else
                {
                    openSubFragment(new ReportFullContainerFragment2());
                }
            }
        });

        // Created unselected; since enabled already starts false, no callback fires here.
        choices.add(new Choice(rootView.findViewById(R.id.itb_report_full_container), false));
        // findViewById on a view returns the view itself when its own id matches, so this is the
        // same button as choice.
        Button choiceBtnFull = (Button) choice.findViewById(R.id.itb_report_full_container);
        choiceBtnFull.setText(lblButtonRepFull);

        // Hook up the button for forgotten
        choice = rootView.findViewById(R.id.itb_report_forgotten_container);
        choice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSubFragment(new ReportForgottenContainerFragment());
            }
        });

        choices.add(new Choice(rootView.findViewById(R.id.itb_report_forgotten_container), false));
        Button forgottenButton = (Button)choice.findViewById(R.id.itb_report_forgotten_container);
        forgottenButton.setText(lblButtonRepFor);

        // Hook up the button for litter
        choice = rootView.findViewById(R.id.itb_report_litter);
        // When litter reports are off the button is hidden and left out of choices, which then
        // holds two entries.
        if(AbstractConfigurator.getInstance().reportPickerPage.litterReportEnabled) {
            choice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSubFragment(new ReportLitterFragment2());
                }
            });
            choices.add(new Choice(rootView.findViewById(R.id.itb_report_litter), false));
            Button litterButton = (Button) choice.findViewById(R.id.itb_report_litter);
            litterButton.setText(lblButtonRepLitter);
        }else{
            choice.setVisibility(View.GONE);
        }

        SharedPreferences prefs = getActivity().getSharedPreferences("help_screen_melding", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Any stored value other than "1", including a missing key, shows the help dialog below.
        showHelpedMessage = prefs.getString("seemsg", "");
        editor.commit();
        if(!showHelpedMessage.equalsIgnoreCase("1")){
            CustomAlertDialog myQuestionAlert = new CustomAlertDialog(getContext());
            myQuestionAlert.setText(getResources().getString(R.string.melding_help));
            myQuestionAlert.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myQuestionAlert.dismiss();
                    SharedPreferences prefs = getActivity().getSharedPreferences("help_screen_melding", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Storing "1" stops the dialog from showing on later views.
                    editor.putString("seemsg", "1");
                    editor.commit();
                }
            });
            myQuestionAlert.show();
        }
        return rootView;
    }
    //open corresponding sub report page
    public void openSubFragment(BaseReportFragment fl)
    {
        // The return runnable reads this field when it runs, so it removes whichever form is
        // current at that time.
        currentFragment = fl;
        FragmentTransaction xft = getChildFragmentManager().beginTransaction();
        xft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
        // All forms share the tag "report_container", and replace swaps out any form already
        // shown.
        xft.replace(R.id.report_fragment_container, currentFragment, "report_container");
        xft.commit();

        // Set right after the commit, before the queued transaction runs, so the form has its
        // return action once it is shown.
        fl.onClickReturn = new Runnable()
        {
            @Override
            public void run()
            {
                FragmentTransaction xft = getChildFragmentManager().beginTransaction();
                xft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                xft.remove(currentFragment);
                xft.commit();
                // Marks that no form is open.
                currentFragment = null;
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save the selection state of each choice. we use boolean, instead of an id, so we can check if the key exists
        try {
            // Keys run "choice0", "choice1" and so on by index; any exception while saving, for
            // instance with choices still null, is caught and ignored.
            super.onSaveInstanceState(outState);
            for (int i = 0; i < choices.size(); i++)
            outState.putBoolean("choice" + i, choices.get(i).enabled);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The loop stops at the first missing key, so it restores as many entries as were saved;
        // each changed entry notifies the callback through setSelected.
        if(savedInstanceState != null) {
            // restore the selection state of each choice
            for (int i = 0; savedInstanceState.containsKey("choice" + i); i++)
                choices.get(i).setSelected(savedInstanceState.getBoolean("choice" + i));
        }
    }

    /**
     *
     * @return A list of all choices currently available in this view
     */
    public List<Choice> getChoices() {
        return choices;
    }

    public void setMultiSelectMode(boolean multiSelectMode) {
        this.multiSelectMode = multiSelectMode;
    }

    /**
     * The argument is cast, so an object that does not implement Callback throws
     * ClassCastException here.
     */
    public void setOnSelectListener(Object cb) {
        callback = (Callback)cb;
    }

    @Override
    public void onClick(View v) {
        // Example in single mode with choices [A selected, B]: tapping B first deselects A, firing
        // onSelected(A, false), then selects B, firing onSelected(B, true). In multi mode only the
        // tapped choice toggles.
        int id = v.getId();
        for (int i = 0; i < choices.size(); i++) {
            Choice choice = choices.get(i);
            if (choice.id == id) {
                if (multiSelectMode)
                    choice.setSelected(!choice.enabled);
                else
                    if (!choice.enabled)
                        choice.setSelected(true);
            } else {
                if (!multiSelectMode)
                    choice.setSelected(false);
            }
        }
    }

    /**
     * Returns false for an id that matches no choice.
     */
    public boolean isSelected(int id) {
        for (int i = 0; i < choices.size(); i++) {
            if (choices.get(i).id == id) {
                return choices.get(i).enabled;
            }
        }
        return false;
    }

    /**
     * Receives the button id and its new state each time a choice's selection changes.
     */
    public interface Callback {
        void onSelected(int id, boolean enabled);
    }

    /**
     * Pairs a report button with its selection state; the button id is what onClick and isSelected
     * match on.
     */
    public class Choice {
        public Button imageView;
        public boolean enabled;
        public int id;

        public Choice(View imageView, boolean defaultSelected) {
            this.imageView = (Button)imageView;
            setSelected(defaultSelected);
            id = this.imageView.getId();
        }

        public void setSelected(boolean value) {
            // Notifies only on a real change, so setting the same value twice fires once at most.
            if (enabled != value && callback != null) {
                callback.onSelected(id, value);
            }
            enabled = value;
        }
    }

    /**
     * If any of the four permissions is missing, all four are requested together through the
     * activity with request code 53203; the rationale check leads to the same request in both
     * branches.
     */
    private void requestNeededPermissions() {
        //If one of the needed permissions is not granted, request all of them,
        //the requestPermission call results into the permissions dialog popping up
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        53203);


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        53203);
            }
        }
    }

}
