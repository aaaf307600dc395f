/*
 * Builds the settings screen and connects each control to the host activity through
 * ControlSettingsInterface. That interface is obtained in onAttach, read in onActivityCreated to
 * fill the controls, written by their listeners, and cleared in onDetach. Views are inflated in
 * onCreateView and bound in onActivityCreated, which also stores the power-save and do-not-disturb
 * hint rows in fields for onResume to show or hide. Name, email and phone are saved when the field
 * loses focus, and email and phone are also saved while typing when the value passes the same
 * check. Configuration flags from AbstractConfigurator decide which sections appear, and two
 * buttons schedule a test notification or open an FAQ dialog.
 */
package com.taldania.wastelibrary.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.LibraryConnector;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.comm.CommunicationResult;
import com.taldania.wastelibrary.comm.RESTSendTestSNMessage;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.helper.StringHelper;
import com.taldania.wastelibrary.model.Address;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.ControlSettingsInterface;
import com.taldania.wastelibrary.model.NotificationTimes;
import com.taldania.wastelibrary.service.NotificationBroadcastReceiver;
import com.taldania.wastelibrary.widget.CustomAlertDialog;
import com.taldania.wastelibrary.widget.CustomScrollTextDialog;
import com.taldania.wastelibrary.widget.CustomSelectDialog;
import com.taldania.wastelibrary.widget.CustomSpinner;
import com.taldania.wastelibrary.widget.CustomToggleButton;

import java.util.Date;

/**
 * Fragment with the application preferences setup, including notification (or not) and how often for
 * clean-up reminders.
 */
public class SettingsFragment extends AnalyticsFragment {

    /**
     * Host activity seen through the settings interface. It is set in onAttach and null after
     * onDetach, and every listener bound in onActivityCreated reads and stores preferences through
     * it.
     */
    private ControlSettingsInterface controlSettingsInstance;
    /**
     * Kept as a field so its own change listener can flip it back when Google Play Services are
     * unavailable.
     */
    private CustomToggleButton toggleMessages;
    /**
     * Hint rows looked up in onActivityCreated and shown or hidden by onResume. They stay null
     * until that lookup, which onResume checks for.
     */
    private View powerLayout, dndLayout;


    /**
     * Creating the {@link View} for this fragment from the custom views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with attachToRoot false, as onCreateView requires, because the fragment manager
        // adds the returned view to the container itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // The screen is registered for analytics with the configured setting_screen value here,
        // before onActivityCreated attaches the listeners that log events through logAnalytics.
        initAnalytics(AbstractConfigurator.getInstance().setting_screen);

        TextView dateText = view.findViewById(R.id.tv_under_date_text);
        // A label with empty layout text is set to GONE so it takes no space in the layout.
        if (dateText.getText().length() == 0) {
            dateText.setVisibility(View.GONE);
        }

        // A single configuration flag hides both the test-message button and the FAQ button. Their
        // click handlers are still bound later, whether or not the buttons are visible.
        boolean hideTestButtons =
                AbstractConfigurator.getInstance().configurationPage.hideTestButtons;
        view.findViewById(R.id.sendDummyMessage).setVisibility(hideTestButtons ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.showFAQ).setVisibility(hideTestButtons ? View.GONE : View.VISIBLE);

        return view;
    }


    /**
     * Retrieving the instance of the attached {@link Activity}.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {

            // The cast throws ClassCastException when the host does not implement
            // ControlSettingsInterface. The catch then leaves the field at its previous value,
            // which is null on a first attach.
            controlSettingsInstance = (ControlSettingsInterface)context;

        } catch(ClassCastException e) {
            // Attached activity does not implement the correct interface
            // Do nothing
        }
    }


    /**
     * Retrieving the instance of the attached {@link Activity}.
     *
     * @see #onAttach(Context)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Same cast as in the Context variant, but with no try block here, so the host must
        // implement ControlSettingsInterface.
        controlSettingsInstance = (ControlSettingsInterface)activity;
    }


    /**
     * Resetting the communication {@link Object}.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the host after detaching.
        controlSettingsInstance = null;
    }


    /**
     * Shows the power save and do-not-disturb hints when those modes are active.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Both hints are hidden first, so a mode that was switched off while the screen was paused
        // stops showing. The null checks cover a resume that happens before onActivityCreated has
        // looked the views up.
        if (powerLayout != null) {
            powerLayout.setVisibility(View.GONE);
        }
        if (dndLayout != null) {
            dndLayout.setVisibility(View.GONE);
        }

        // isPowerSaveMode exists from API 21, so on older versions the power hint stays hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PowerManager powerManager =
                    (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            if (powerLayout != null) {
                powerLayout.setVisibility(powerManager.isPowerSaveMode() ? View.VISIBLE : View.GONE);
            }
        }

        // getCurrentInterruptionFilter exists from API 23. Any filter other than
        // INTERRUPTION_FILTER_ALL, such as priority-only or alarms-only, counts as do-not-disturb
        // and shows the hint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager =
                    (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (dndLayout != null) {
                dndLayout.setVisibility(notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL ? View.GONE : View.VISIBLE);
            }
        }
    }


    /**
     * Handling creation of the UI.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Items come from NotificationTimes, and the placeholder shows the description for the
        // index the host has stored, so the current choice is visible before the user picks
        // anything.
        final CustomSpinner spinner = getView().findViewById(R.id.selected_date_spinner);
        spinner.addItems(NotificationTimes.getTimes());
        spinner.setDialogTitle("Selecteer tijdstip");
        spinner.setPlaceholderText(NotificationTimes.getTimeDescription(
                controlSettingsInstance.getNotificationTimeIndex()));
        spinner.setOnItemSelectedListener(new CustomSelectDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String item, Object value) {
                // The selected value is the time index. Picking the index that is already stored
                // does nothing, so no store, label change or analytics event happens.
                int timeIndex = (int)value;
                if (timeIndex != controlSettingsInstance.getNotificationTimeIndex()) {
                    // Stored first: a server registration reads the selected time.
                    ApplicationModel.getInstance().setSelectedTime(NotificationTimes.getTimeDescription(timeIndex));
                    controlSettingsInstance.setNotificationTimeIndex(timeIndex);
                    spinner.setPlaceholderText(NotificationTimes.getTimeDescription(timeIndex));
                    logAnalytics(AbstractConfigurator.getInstance().time_dropdown);
                }
            }
        });
        toggleMessages = getView().findViewById(R.id.toggle_messages);
        CustomToggleButton toggleNotifications =
                getView().findViewById(R.id.toggle_notifications);
        powerLayout = getView().findViewById(R.id.layout_power_save);
        dndLayout = getView().findViewById(R.id.layout_dnd);

        // Initial states are set before the listeners are attached, so filling the switches from
        // stored settings triggers no change callback.
        toggleMessages.setChecked(controlSettingsInstance.isMessagesOn());
        toggleNotifications.setChecked(controlSettingsInstance.isNotificationsOn());

        toggleMessages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Logged before the Play Services check, so a switch-on that is rejected is still
                // counted as an event.
                logAnalytics(AbstractConfigurator.getInstance().push_message_switch_case);

                // Switching on requires Google Play Services. When checkPlayServices fails, the
                // switch is flipped back and the method returns before setMessagesOn, so true is
                // not stored. Switching off is always passed on to the host.
                if(isChecked) {
                    if(DeviceHelper.checkPlayServices(getActivity())) {
                        // Do nothing
                    } else {
                        toggleMessages.toggle();
                        return;
                    }
                }

                controlSettingsInstance.setMessagesOn(getActivity(), isChecked);
            }});

        toggleNotifications.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored through the host on every change. The analytics event is logged after the
                // store.
                controlSettingsInstance.setNotificationsOn(isChecked);

                logAnalytics(AbstractConfigurator.getInstance().reminder_switch_case);
            }
        });

        CustomToggleButton toggleGPS = getView().findViewById(R.id.toggle_gps);
        boolean isGPSEnable;
        // The switch shows whether location was on at binding time. It is set before its listener
        // is attached, so this initial setting does not open the settings screen.
        isGPSEnable = isLocationEnabled(getContext());
        if (isGPSEnable == true) {
            toggleGPS.setChecked(true);
        } else {
            toggleGPS.setChecked(false);
        }

        toggleGPS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any flip, on or off, opens the system location settings. The switch itself does
                // not change the location mode.
                Intent mIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(mIntent);
            }
        });
        // One dialog instance is shared by the email and phone checks. Its text and OK handler are
        // set again before each show, so OK returns focus to whichever field failed.
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity());
        final EditText etName = getView().findViewById(R.id.et_name);
        etName.setText(controlSettingsInstance.getName());
        etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The name is saved when the field loses focus, with no check, so an emptied field
                // is stored as an empty name.
                if (!hasFocus) {
                    EditText editTextName = (EditText) v;
                    String name = editTextName.getText().toString();
                    controlSettingsInstance.setName(name);
                }
            }
        });

        final EditText etEmail = getView().findViewById(R.id.et_email);
        etEmail.setText(controlSettingsInstance.getEmail());
        etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText editTextEmail = (EditText) v;
                    String email = editTextEmail.getText().toString();
                    // An empty field clears the email. A non-empty address that
                    // StringHelper.isValidEmail rejects also clears the stored value, and a
                    // warning is shown instead of saving it.
                    if(!"".equals(email) && !StringHelper.isValidEmail(email)) {
                        controlSettingsInstance.setEmail("");
                        alertDialog.setText("Vul een juiste email adres in.");
                        alertDialog.setPositiveButton(
                            getResources().getString(R.string.ok),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    etEmail.requestFocus();
                                    alertDialog.dismiss();
                                }
                            });
                        // The isShowing check stops an already visible dialog from being shown a
                        // second time.
                        if (!alertDialog.isShowing()) {
                            alertDialog.show();
                        }
                    } else {
                        controlSettingsInstance.setEmail(email);
                    }
                }
            }
        });

        final EditText etPhone = getView().findViewById(R.id.et_phone_number);
        etPhone.setText(controlSettingsInstance.getPhoneNumber());
        etPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText editTextPhone = (EditText) v;
                    String phoneNumber = editTextPhone.getText().toString();
                    // Only the length is checked. For example, 12345678 (8 characters) clears the
                    // stored number and shows the warning, while 1234567890 (10 characters) is
                    // saved; an empty field clears the number.
                    if(!"".equals(phoneNumber) && phoneNumber.length() < 10) {
                        controlSettingsInstance.setPhoneNumber("");
                        alertDialog.setText("Vul een juiste telefoonnummer in.");
                        alertDialog.setPositiveButton(
                                getResources().getString(R.string.ok),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        etPhone.requestFocus();
                                        alertDialog.dismiss();
                                    }
                                });
                        if (!alertDialog.isShowing()) {
                            alertDialog.show();
                        }
                    } else {
                        controlSettingsInstance.setPhoneNumber(phoneNumber);
                    }
                }
            }
        });

        // While typing, the email is saved only when it is empty or valid, so partly typed
        // addresses are not stored. An invalid value is handled by the focus listener when the
        // field is left.
        etEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                String email = etEmail.getText().toString();
                if("".equals(email) || StringHelper.isValidEmail(email)) {
                    controlSettingsInstance.setEmail(email);
                }
            }
        });

        etPhone.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the focus check: the number is saved while typing once it reaches
                // 10 characters or is emptied. Shorter input is left for the focus check to
                // reject.
                String phone = etPhone.getText().toString();
                if("".equals(phone) || phone.length() >= 10) {
                    controlSettingsInstance.setPhoneNumber(phone);
                }
            }
        });

        // Show the location selection only when the configuration asks for it.
        getView().findViewById(R.id.ll_location_container).setVisibility(
                AbstractConfigurator.getInstance().configurationPage.showLocationConfig ?
                        View.VISIBLE : View.GONE);

        // Hide the report section when no report page is enabled.
        if(     !AbstractConfigurator.getInstance().reportCategorySelectionPage.enabled &&
                !AbstractConfigurator.getInstance().reportPage.enabled &&
                !AbstractConfigurator.getInstance().report2Page.enabled &&
                !AbstractConfigurator.getInstance().reportPickerPage.enabled &&
                !AbstractConfigurator.getInstance().textilePage.enabled &&
                !AbstractConfigurator.getInstance().bulkLitterPage.enabled &&
                !AbstractConfigurator.getInstance().newBulkLitterPage.enabled &&
                !AbstractConfigurator.getInstance().newBulkLitter2Page.enabled) {
            // Eight report page flags are checked. The report contact section is hidden only when
            // every one of them is disabled.
            getView().findViewById(R.id.ll_voor_meldingen).setVisibility(View.GONE);
        } else {
            // With the section shown, the phone row follows SETTINGS_IS_PHONE_ACTIVE.
            if (AbstractConfigurator.getInstance().SETTINGS_IS_PHONE_ACTIVE) {
                getView().findViewById(R.id.layout_phone_number)
                    .setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.layout_phone_number)
                    .setVisibility(View.GONE);
            }
        }

        // Bound even when onCreateView has hidden this button because of hideTestButtons.
        Button testMessageButton = getView().findViewById(R.id.sendDummyMessage);
        testMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDummyMessage();
            }
        });

        // Bound in the same way as the test button; showFAQ builds a new dialog on each click.
        Button showFAQ = getView().findViewById(R.id.showFAQ);
        showFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFAQ();
            }
        });

    }

    /**
     * Test GPS is enable on the phone or not
     * @param context
     * @return true if GPS is enable on the phone. Otherwise will return false
     */
    public static boolean isLocationEnabled(Context context) {
        // Starts at 0, which is LOCATION_MODE_OFF, so if the setting cannot be read the result is
        // false.
        int locationMode = 0;
        String locationProviders;
        boolean isGPSEnable = true;
        // From API 19 the location mode setting is read. Any mode other than off, such as battery
        // saving, counts as enabled even if GPS itself is not in use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            isGPSEnable = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        } else {
            // Before API 19 the allowed-providers setting holds the provider names.
            // TextUtils.isEmpty treats null and an empty string alike, so either gives false.
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            isGPSEnable = !TextUtils.isEmpty(locationProviders);
        }
        return isGPSEnable;
    }

    /**
     * Schedules a local test notification in 10 seconds.
     */
    private void sendLocalTestMessage() {

        try {
            Intent notificationIntent = new Intent(getContext(),
                    NotificationBroadcastReceiver.class);
            notificationIntent.setAction("bogus");

            notificationIntent.putExtra("containerDescription",
                                        AbstractConfigurator.getInstance().PUSH_MESSAGE_HEADER);
            notificationIntent.putExtra("body",
                    "Dit is een testbericht.");

            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(
                            getContext(), 9001,
                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager =
                    (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 10000,
                    pendingIntent);

        } catch(Exception e) { }
    }

    /**
     * Asks the server to send a test push message to this device and warns when the device
     * is not registered.
     */
    private void sendSNTestMessage() {

        final String deviceSerial = DeviceHelper.getDeviceSerial(LibraryConnector.getContext());
        FirebaseApp.initializeApp(LibraryConnector.getContext());
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(
                new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {

                        final InstanceIdResult instanceIdResultFinal = instanceIdResult;

                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                String token = instanceIdResultFinal.getToken();
                                Address address =
                                        ApplicationModel.getInstance().getUniqueAddress();
                                CommunicationResult result =
                                        (new RESTSendTestSNMessage(
                                                token,
                                                deviceSerial,
                                                address.unique)).doCallSync();

                                // The dialog appears only when the server answered
                                // (errorCode ERROR_CODE_NO_ERROR) and reported the device as not
                                // registered. Other error codes and a successful send show nothing.
                                if(result.errorCode == CommunicationResult.ERROR_CODE_NO_ERROR && !result.status) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final CustomAlertDialog alertDialog =
                                                    new CustomAlertDialog(getActivity());
                                            alertDialog.setText("Dit toestel staat niet geregistreerd. Staat Herinneringen aan? Zo ja, zet deze uit en dan weer aan en probeer de test opnieuw.");
                                            alertDialog.setPositiveButton("OK", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    alertDialog.dismiss();
                                                }
                                            });
                                            if (!alertDialog.isShowing()) {
                                                alertDialog.show();
                                            }
                                        }
                                    });
                                }
                            } });
                        t.start();
                    }
                });
    }

    /**
     * Send a test message.
     */
    private void sendDummyMessage() {

        // The dialog explains the ten-second delay first. The alarm is scheduled only when the
        // user presses OK, not when the dialog opens.
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity());
        alertDialog.setText("Na 10 seconden ontvangt dit toestel een testbericht." +
                " In deze tijd kunt u bijvoorbeeld het scherm uitzetten om te kijken of" +
                " de meldingen zichtbaar en hoorbaar zijn. " +
                "Ontvangt u niets, of zonder geluid/trillen? Controleer dan de stappen bij de knop Problemen.");
        alertDialog.setPositiveButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // The fragment may have been detached while the dialog was open. getContext is
                // then null and nothing is scheduled.
                if (getContext() == null) {
                    return;
                }
                Intent notificationIntent = new Intent(getContext(), NotificationBroadcastReceiver.class);
                // The fixed data URI and action give this intent a constant identity when
                // PendingIntent looks for a matching intent.
                notificationIntent.setData(Uri.parse("fake://something"));
                notificationIntent.setAction("testalarm");

                // Request code 9002 with an equal intent returns the same PendingIntent, and
                // FLAG_UPDATE_CURRENT keeps it in place. AlarmManager.set on that PendingIntent
                // replaces the earlier alarm, so pressing OK twice within ten seconds still gives
                // one test notification.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 9002, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP uses wall-clock time and wakes the device, so the test also works
                // with the screen off. The 10000 ms is the ten seconds the dialog promises; from
                // API 19 set is inexact, so delivery may come somewhat later.
                alarmManager.set(AlarmManager.RTC_WAKEUP, new Date().getTime() + 10000, pendingIntent);
            }
        });

        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }

    }

    /**
     * show a dialog with information regarding FAQ
     */
    private void showFAQ() {

        // The FAQ text is read from the string resource and shown in a scrolling dialog whose X
        // button only dismisses it.
        final CustomScrollTextDialog alertDialog = new CustomScrollTextDialog(getActivity());
        alertDialog.setText(getResources().getString(R.string.faq));
        alertDialog.setPositiveButton("X", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }

    }

}
