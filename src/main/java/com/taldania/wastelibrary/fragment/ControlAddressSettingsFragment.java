/*
 * Collects an address as a four-character and a two-character postcode part plus a house number,
 * checks the input locally, and then runs AddressSelectorTask to look the address up. Results come
 * back through a Receiver that is registered with TaskController on attach and unregistered on
 * detach. A found address is shown and unlocks the proceed row. Proceeding first unregisters a
 * saved card if one is stored, then clears inbox and calendar data and hands the address to the
 * host activity. It then opens the main screen, or first loads public space report categories when
 * that feature is on and the device is online. Text watchers move focus between the fields as they
 * fill or empty, and preventTextChecks keeps them quiet while the code writes the fields itself.
 */
package com.taldania.wastelibrary.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.LibraryConnector;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.comm.RESTUnRegisterCard;
import com.taldania.wastelibrary.database.InboxDAO;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.helper.StringHelper;
import com.taldania.wastelibrary.helper.StringUtils;
import com.taldania.wastelibrary.model.Address;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.CalendarLookup;
import com.taldania.wastelibrary.model.Category;
import com.taldania.wastelibrary.model.ControlAddressInterface;
import com.taldania.wastelibrary.task.AddressControllerTaskResult;
import com.taldania.wastelibrary.task.AddressSelectorTask;
import com.taldania.wastelibrary.task.GetOrderTypes;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.view.BasePhoneActivity;
import com.taldania.wastelibrary.view.BaseTabletActivity;
import com.taldania.wastelibrary.view.SplashActivity;
import com.taldania.wastelibrary.widget.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class ControlAddressSettingsFragment extends AnalyticsFragment {
    private EditText etPostcode;
    private EditText etHouseNumber;
    private EditText etPostcodeLetters;
    private TextView labelStreetHN;
    private TextView labelZipcodeCity;
    private Button itbControllAddress;
    private Button itbProceed;
    private LinearLayout llProceedParent;
    private ImageView addressOK;
    private View boxbgOKAddress;
    /**
     * Filled from the worker thread in returnCategoryList.doInBackground and read in its
     * onPostExecute on the main thread.
     */
    List<Category> mainCategoryList = new ArrayList<>();
    List<Category.SubCategory> subCategoryList = new ArrayList<>();
    private Boolean isValidDate = false;
    /**
     * Holds the result of the last lookup; proceed() passes it to setAddress.
     */
    Address foundAddress = new Address();
    /**
     * The host activity, set on attach only when it implements ControlAddressInterface and cleared
     * on detach; while null, setAddress does nothing and onCreateView clears the form.
     */
    private ControlAddressInterface controlAddressInstance;
    /**
     * True while the code sets field text itself, so the focus helpers guarded by it do not clear
     * fields or move the cursor.
     */
    private boolean preventTextChecks;
    private StringHelper sh;


    /**
     * Handles results for both registered task types, told apart by the task class passed in.
     */
    private Receiver receiver = new Receiver() {
        @Override
        public void onResponseReceive(Object response, Class taskClass) {

            if (taskClass == AddressSelectorTask.class) {
                // Only the first entry of the result list is used.
                foundAddress = ((AddressControllerTaskResult) response).addressList.get(0);
                if (foundAddress != null) {

                    // Missing address parts become empty strings so the concatenation below never
                    // prints "null".
                    if (foundAddress.houseLetter == null) {
                        foundAddress.houseLetter = "";
                    }
                    if (foundAddress.houseNumberAddition == null) {
                        foundAddress.houseNumberAddition = "";
                    }
                    if (foundAddress.houseNumberIndication == null) {
                        foundAddress.houseNumberIndication = "";
                    }

                    // trim only removes outer spaces: letter "A" with empty addition and
                    // indication gives "A  " and then "12 A" for house number 12, but letter "A",
                    // empty addition and indication "bis" keep the inner double space, "A  bis".
                    String mergeOut = foundAddress.houseLetter + " " + foundAddress.houseNumberAddition + " " + foundAddress.houseNumberIndication;
                    mergeOut = foundAddress.houseNumber + " " + mergeOut.trim();

                    labelStreetHN.setText(foundAddress.street + " " + mergeOut);
                    labelZipcodeCity.setText(foundAddress.zipCode + " " + foundAddress.city);

                    llProceedParent.setVisibility(View.VISIBLE);
                    itbProceed.setEnabled(true);
                    addressOK.setVisibility(View.VISIBLE);
                    addressOK.setImageResource(R.drawable.checkedicon);
                } else {
                    boxbgOKAddress.setVisibility(View.VISIBLE);
                    addressOK.setVisibility(View.VISIBLE);
                    addressOK.setImageResource(R.drawable.clear);
                    labelStreetHN.setText("");
                    labelZipcodeCity.setText(getResources().getString(R.string.address_is_not_correct_try_later));
                    llProceedParent.setVisibility(View.GONE);

                }

            } else if (taskClass == GetOrderTypes.class) {

                if (response != null) {
                    List list = (List) response;
                    if(list == null){
                        list = new ArrayList();
                    }
                    // Stores the order types in the shared ApplicationModel for other screens.
                    ApplicationModel.getInstance().setOrderTypes(list);
                }

            }

        }
    };

    /**
     * loadFields refreshes the form from ApplicationModel's unique address, not from the argument,
     * so it shows what the host stored.
     */
    private void setAddress(Address address) {
        if (controlAddressInstance != null) {
            controlAddressInstance.setAddress(address);
            loadFields(address);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only an activity implementing the interface is taken as host; otherwise the previous
        // value stays.
        if (activity instanceof ControlAddressInterface) {
            controlAddressInstance = (ControlAddressInterface) activity;
        }
        TaskController.getInstance().register(receiver, AddressSelectorTask.class);
        TaskController.getInstance().register(receiver, GetOrderTypes.class);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        TaskController.getInstance().register(receiver, AddressSelectorTask.class);
        TaskController.getInstance().register(receiver, GetOrderTypes.class);

        // A host that does not implement the interface throws ClassCastException here, which is
        // ignored, leaving the field unchanged.
        try {
            controlAddressInstance = (ControlAddressInterface) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering stops late task results from touching views of a detached fragment.
        controlAddressInstance = null;
        TaskController.getInstance().unregister(receiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_control_address_setting, container, false);

        // Set a reference to the fields and the button
        etPostcode = (EditText) view.findViewById(R.id.et_postcode_number);
        etHouseNumber = (EditText) view.findViewById(R.id.et_house_number);
        etPostcodeLetters = (EditText) view.findViewById(R.id.et_postcode_letter);
        labelStreetHN = (TextView) view.findViewById(R.id.labelStreetHN);
        labelZipcodeCity = (TextView) view.findViewById(R.id.labelZipcodeCity);
        itbControllAddress = (Button) view.findViewById(R.id.checkbutton);
        itbProceed = (Button) view.findViewById(R.id.proceedbutton);
        llProceedParent = (LinearLayout) view.findViewById(R.id.proceedbuttonparent);
        addressOK = (ImageView) view.findViewById(R.id.address_ok);
        boxbgOKAddress = view.findViewById(R.id.boxbgokaddress);


        // The proceed row stays hidden until a lookup succeeds.
        llProceedParent.setVisibility(View.GONE);

        etPostcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Once four characters are typed, focus jumps to the letters field, which is
                // cleared first.
                if (etPostcode.getText().length() == 4) {
                    proceedToPostcodeLetters();
                }


            }
        });

        etPostcodeLetters.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // Deleting the last letter sends the cursor back to the postcode digits.
                if (etPostcodeLetters.getText().length() == 0) {

                    returnToPostcode();
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Two letters complete the postcode, so focus moves on to the house number.
                if (etPostcodeLetters.getText().length() == 2) {
                    proceedToHouseNumber();
                }


            }
        });

        etHouseNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // Deleting the whole house number returns focus to the letters field.
                if (etHouseNumber.getText().length() == 0) {
                    returnToPostcodeLetters();
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        etHouseNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                // Only the IME send action starts the check; returning true consumes every action,
                // so other keyboard actions get no default handling.
                switch (i) {
                    case EditorInfo.IME_ACTION_SEND:
                        checkAddressClicked();
                        break;

                    default:
                        break;
                }
                return true;
            }
        });

        itbProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proceedClicked();
            }
        });

        itbControllAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkAddressClicked();
            }
        });

        // With a host the form is filled from stored data, otherwise it starts empty.
        if (controlAddressInstance != null) {
            loadFields(controlAddressInstance.getAddress());
        } else {
            clearFields();
        }


        // This runs after loadFields, so the proceed row starts hidden even when a validated
        // address was loaded.
        llProceedParent.setVisibility(View.GONE);
        return view;
    }


    private void checkAddressClicked() {
        // Validation can rewrite the postcode fields, so they are read only after it passes.
        if (!checkAddressValues()) {
            return;
        }
        // The parts are joined without a space, for example "1234" and "AB" become "1234AB".
        String postcode = etPostcode.getText().toString() + etPostcodeLetters.getText().toString();
        String houseNumber = etHouseNumber.getText().toString();

        AddressSelectorTask.run(getActivity(), itbControllAddress, postcode, houseNumber);
    }



    /**
     * Before changing address, a stored card registration is removed on the server for the current
     * address.
     */
    private void proceedClicked() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LibraryConnector.getContext());
            if (preferences.contains("registeredInternalCardID")) {
                final String registeredInternalCardID = preferences.getString("registeredInternalCardID", null);
                final Address currentAddress = ApplicationModel.getInstance().getUniqueAddress();

                // The Handler is created on the main thread that runs the click, so the posted
                // Runnable returns there to edit preferences and start navigation.
                final Handler handler = new Handler();
                Thread th = new Thread() {
                    public void run() {
                        // The blocking call runs off the main thread; its message code is not
                        // checked, so the card keys below are removed whatever the server answers.
                        int returnMessageCode = new RESTUnRegisterCard(currentAddress.unique, DeviceHelper.getDeviceSerial(getContext()), registeredInternalCardID).doCallSync().messageCode;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                preferences.edit().remove("registeredInternalCardID").remove("registeredExternalCardID").apply();
                                proceed();
                            }
                        });
                    }
                };
                th.start();

            } else {
                proceed();
            }
    }


    /**
     * Stores foundAddress and decides where the app goes next.
     */
    private void proceed() {

        // Inbox messages and cached collection and oncoming dates are cleared before the new
        // address is stored, so nothing tied to the previous address remains.
        new InboxDAO().deleteAll();
        CalendarLookup.removeGarbages();
        setAddress(foundAddress);


        // With public space reports on and a connection, returnCategoryList decides the next
        // screen; in every other case the tablet or phone main activity is chosen by the isTablet
        // resource.
        if (AbstractConfigurator.getInstance().USE_PUBLIC_SPACE_REPORTS) {
            if (DeviceHelper.isOnline(getContext())) {
                new returnCategoryList().execute();
            } else {
                if (getResources().getBoolean(R.bool.isTablet)) {
                    startActivity(new Intent(getContext(), BaseTabletActivity.class));
                } else {
                    startActivity(new Intent(getContext(), BasePhoneActivity.class));
                }
            }
        } else {
            if (getResources().getBoolean(R.bool.isTablet)) {
                startActivity(new Intent(getContext(), BaseTabletActivity.class));
            } else {
                startActivity(new Intent(getContext(), BasePhoneActivity.class));
            }
        }
    }

    private void returnToPostcode() {
        etPostcode.requestFocus();
    }

    /**
     * setText("") fires the letters watcher, which sees empty text and calls returnToPostcode; the
     * requestFocus after it is what leaves the cursor on the letters field.
     */
    private void proceedToPostcodeLetters() {
        if (!preventTextChecks) {
            etPostcodeLetters.setText("");
            etPostcodeLetters.requestFocus();
        }
    }

    private void returnToPostcodeLetters() {
        if (!preventTextChecks) {
            etPostcodeLetters.requestFocus();
        }
    }

    private void proceedToHouseNumber() {
        if (!preventTextChecks) {
            // As above, clearing the house number calls returnToPostcodeLetters through its
            // watcher, so the focus request must come after the clear.
            etHouseNumber.setText("");
            etHouseNumber.requestFocus();
        }
    }

    private void loadFields(Address address) {
        // Blocks the focus helpers while fields are set, so writing four postcode digits does not
        // clear the letters field.
        preventTextChecks = true;
        Address fromCurrentAppplicationModel = ApplicationModel.getInstance().getUniqueAddress();

        // The form is filled from ApplicationModel's unique address; the parameter is not read.
        if (ApplicationModel.getInstance().isAddressReady()) { // if address is already validated, load cached data

            boxbgOKAddress.setVisibility(View.VISIBLE);
            addressOK.setVisibility(View.VISIBLE);
            addressOK.setImageResource(R.drawable.checkedicon);
            llProceedParent.setVisibility(View.VISIBLE);
            itbProceed.setEnabled(true);

            if (fromCurrentAppplicationModel.zipCode != null && !"".equals(fromCurrentAppplicationModel.zipCode)) {
                // Spaces are removed and written back into the model's address: "1234 AB" becomes
                // "1234AB" and splits into "1234" and "AB". At least six characters must remain or
                // substring throws.
                fromCurrentAppplicationModel.zipCode = fromCurrentAppplicationModel.zipCode.replace(" ", "");
                etPostcode.setText(fromCurrentAppplicationModel.zipCode.substring(0, 4));
                etPostcodeLetters.setText(fromCurrentAppplicationModel.zipCode.substring(4, 6));
            } else {
                etPostcode.setText("");
                etPostcodeLetters.setText("");
            }

            etHouseNumber.setText(fromCurrentAppplicationModel.houseNumber);
            String mergeOut = fromCurrentAppplicationModel.houseLetter + " " + fromCurrentAppplicationModel.houseNumberAddition + " " + fromCurrentAppplicationModel.houseNumberIndication;
            mergeOut = fromCurrentAppplicationModel.houseNumber + " " + mergeOut.trim();

            labelStreetHN.setText(fromCurrentAppplicationModel.street + " " + mergeOut);
            labelZipcodeCity.setText(fromCurrentAppplicationModel.zipCode + " " + fromCurrentAppplicationModel.city);
        } else {
            // Without a validated address the clear icon shows, proceed is disabled and both
            // labels are emptied, while the input fields keep their text.
            boxbgOKAddress.setVisibility(View.VISIBLE);
            addressOK.setVisibility(View.VISIBLE);
            addressOK.setImageResource(R.drawable.clear);
            llProceedParent.setVisibility(View.GONE);
            itbProceed.setEnabled(false);

            labelStreetHN.setText("");
            labelZipcodeCity.setText("");
        }

        // Reset so typing by the user moves focus again.
        preventTextChecks = false;

    }

    private void clearFields() {
        etPostcode.setText("");
        etHouseNumber.setText("");
        labelStreetHN.setText("");
        labelZipcodeCity.setText("");
        boxbgOKAddress.setVisibility(View.INVISIBLE);
        addressOK.setVisibility(View.INVISIBLE);
        llProceedParent.setVisibility(View.GONE);
        itbProceed.setEnabled(false);
    }

    /**
     * Returns true only when the postcode is filled and normalizes and the house number is filled
     * and an integer; each failure shows a dialog, focuses the faulty field and resets
     * preventTextChecks before returning.
     */
    private boolean checkAddressValues() {

        preventTextChecks = true;

        // Old result indicators are hidden first so a stale check mark does not stay beside new
        // input.
        boxbgOKAddress.setVisibility(View.INVISIBLE);
        addressOK.setVisibility(View.INVISIBLE);
        llProceedParent.setVisibility(View.GONE);

        // One dialog is built up front and only its text changes per failure; its button just
        // dismisses it.
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity());
        alertDialog.setPositiveButton(getResources().getString(R.string.yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.setTitle(getResources().getString(R.string.error));

        if (etPostcode.getText().toString().equals("")) {
            alertDialog.setText("Postcode niet ingevuld");
            alertDialog.show();
            etPostcode.requestFocus();
            preventTextChecks = false;
            return false;
        }

        // getProperZipcode returns null for an unusable postcode; otherwise its result is split
        // back into the two fields, with preventTextChecks still set so the watchers do not clear
        // the letters.
        String zc = StringUtils.getProperZipcode(etPostcode.getText().toString() + etPostcodeLetters.getText().toString());
        if (zc != null) {
            etPostcode.setText(zc.substring(0, 4));
            etPostcodeLetters.setText(zc.substring(4, 6));

            if (etHouseNumber.getText().toString().equals("")) {
                alertDialog.setText("Huisnummer niet ingevuld");
                alertDialog.show();
                etHouseNumber.requestFocus();
                preventTextChecks = false;
                return false;
            }

            // An empty house number is caught first, so this check only sees non-empty text.
            if (!StringHelper.isInteger(etHouseNumber.getText().toString())) {
                alertDialog.setText("Huisnummer " + etHouseNumber.getText().toString() + " is geen geldige waarde");
                alertDialog.show();
                etHouseNumber.requestFocus();
                preventTextChecks = false;
                return false;
            }

            preventTextChecks = false;
            return true;
        } else {
            alertDialog.setText("Postcode " + etPostcode.getText().toString() + etPostcodeLetters.getText().toString() + " is geen geldige waarde");
            alertDialog.show();
            etPostcode.requestFocus();
            preventTextChecks = false;
            return false;
        }
    }

    /**
     * Loads the public space report categories and continues to the main screen or restarts the app.
     */
    class returnCategoryList extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Fetching through ApplicationController fills ApplicationModel, from which both lists are
         * then read.
         */
        @Override
        protected Void doInBackground(String... strings) {

            ApplicationController.getInstance().getCategoriesForPublicReport();
            mainCategoryList = ApplicationModel.getInstance().getPSRCategoryList();
            subCategoryList = ApplicationModel.getInstance().getPublicSpaceReportAllSubCategory();

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // The fragment may have been detached while the task ran, and everything below needs
            // the activity.
            if (getActivity() == null) return;

            // Mode 0 is MODE_PRIVATE; the flag is saved as the strings "true" or "false" and
            // written synchronously with commit.
            SharedPreferences.Editor apkData = getActivity().getSharedPreferences("PSR", 0).edit();

            if (mainCategoryList.size() == 0) {
                apkData.putString("havepsr", "false");
                apkData.commit();
            } else {
                apkData.putString("havepsr", "true");
                apkData.commit();
            }


            // On first run the app moves to the main screen only when the address is ready, and
            // then clears the first-time flag; if not ready, nothing happens.
            if (ApplicationModel.getInstance().isFirstTime()) {
                if (ApplicationModel.getInstance().isAddressReady()) {
                    ApplicationModel.getInstance().setFirstTime(false);
                    if (getResources().getBoolean(R.bool.isTablet)) {
                        startActivity(new Intent(getContext(), BaseTabletActivity.class));
                    } else {
                        startActivity(new Intent(getContext(), BasePhoneActivity.class));
                    }
                }

            } else {
                // Otherwise the app is restarted so every screen reloads for the new address:
                // SplashActivity is scheduled and the process ends.
                Intent mStartActivity = new Intent(getActivity(), SplashActivity.class);

                int mPendingIntentId = 123456;
                // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code
                // before this one is created.
                PendingIntent mPendingIntent = PendingIntent.getActivity(getActivity(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) getActivity().getSystemService(getContext().ALARM_SERVICE);
                // RTC fires against wall-clock time 10 ms from now and does not wake the device.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10, mPendingIntent);
                // Ends the process right away; the alarm set just before starts the app again.
                System.exit(0);
            }


        }
    }

}
