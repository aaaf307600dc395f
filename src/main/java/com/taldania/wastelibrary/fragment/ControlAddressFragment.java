/*
 * Lets the user enter a postcode, split into four digits and two letters, plus a house number,
 * checks them locally and sends them to AddressSelectorTask. The shared receiver gets the task's
 * result back through TaskController and either hands the address to the host and fills the
 * fields, or shows a failure mark. Text watchers move focus between the three fields as each one
 * fills or empties, and preventTextChecks stops that while the code writes into the fields itself.
 * Once an address is ready, and the privacy box is ticked where it is shown, proceed clears stored
 * inbox and calendar data and opens the phone or tablet base activity. Before that it fetches
 * public space report categories when that feature is on and the device is online. The receiver is
 * registered in onAttach, before any task can answer, and is unregistered in onDetach.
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
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.comm.RESTCheckNeighbourHoodAddress;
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
import com.taldania.wastelibrary.view.PrivacyPolicyActivity;
import com.taldania.wastelibrary.view.SplashActivity;
import com.taldania.wastelibrary.widget.CustomAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class ControlAddressFragment extends AnalyticsFragment{
    /**
     * Host activity seen as ControlAddressInterface; it stays null when the host does not
     * implement it and after detach, and every use checks it for null first.
     */
    private ControlAddressInterface controlAddressInstance;

    /**
     * Whether the privacy box is ticked; reset to false whenever an address is loaded or rejected,
     * so each new address must be ticked again.
     */
    private boolean isChecked = false;
    private LinearLayout privacyCheckBoxLayout;
    private LinearLayout privacyTermsCheckBox;
    private TextView privacyTermsTextView;

    /**
     * Filled on a background thread by returnCategoryList and read in its onPostExecute, where an
     * empty main list decides the stored havepsr flag.
     */
    List<Category> mainCategoryList = new ArrayList<>();
    List<Category.SubCategory> subCategoryList = new ArrayList<>();
    private Boolean isValidDate = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // One receiver serves both task classes, so address lookups and order type loads both
        // arrive in onResponseReceive.
        TaskController.getInstance().register(receiver , AddressSelectorTask.class);
        TaskController.getInstance().register(receiver , GetOrderTypes.class);

        // A host that does not implement the interface makes the cast fail; the exception is
        // swallowed and the field keeps its previous value.
        try {
            controlAddressInstance = (ControlAddressInterface) context;
        }catch (ClassCastException e) {
            // The hosting Activity does not implement the Callback.
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Older Activity variant of the attach callback; here an instanceof test replaces the
        // try/catch.
        if( activity instanceof ControlAddressInterface){
            controlAddressInstance = (ControlAddressInterface) activity;
        }

        TaskController.getInstance().register(receiver , AddressSelectorTask.class);
        TaskController.getInstance().register(receiver , GetOrderTypes.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // With the host reference gone, setAddress ignores any lookup result that arrives after
        // detach.
        controlAddressInstance = null;

        TaskController.getInstance().unregister(receiver);
    }

    /**
     * Only with a host present is the address passed on and the screen refreshed; loadFields then
     * reads the address stored in ApplicationModel, not this argument.
     */
    private void setAddress(Address address){
        if( controlAddressInstance!=null ){
            controlAddressInstance.setAddress(address);
            loadFields(address);
        }
    }

    private Receiver receiver = new Receiver() {
        @Override
        public void onResponseReceive(Object response, Class taskClass) {
            // For an address lookup, a non-null first entry counts as success. Otherwise the
            // screen shows the clear icon and an error text, hides the privacy box and drops any
            // tick.
            if (taskClass == AddressSelectorTask.class) {
                AddressControllerTaskResult addressControllerTaskResult = (AddressControllerTaskResult) response;
                if (addressControllerTaskResult.addressList.get(0) != null) {
                    setAddress(addressControllerTaskResult.addressList.get(0));
                    logAnalytics(AbstractConfigurator.getInstance().controleer_button_action);
                } else {
                    boxbgOKAddress.setVisibility(View.VISIBLE);

                    addressOK.setVisibility(View.VISIBLE);
                    addressOK.setImageResource(R.drawable.clear);
                    labelStreetHN.setText("");
                    labelZipcodeCity.setText(getResources().getString(R.string.address_is_not_correct_try_later));
                    privacyCheckBoxLayout.setVisibility(View.GONE);
                    boxbgPrivacyOK.setVisibility(View.INVISIBLE);
                    privacyOK.setVisibility(View.INVISIBLE);
                    isChecked = false;
                    logAnalytics(AbstractConfigurator.getInstance().verder_button_action);
                }
            } else if (taskClass == GetOrderTypes.class) {
                if (response != null) {
                    List list = (List) response;
                    if (list == null) {
                        list = new ArrayList<>();
                    }

                    ApplicationModel appModel = ApplicationModel.getInstance();
                    appModel.setOrderTypes(list);
                }
            }
        }
    };

    // UI
    private View boxbgOKAddress;

    private View boxbgPrivacyOK;
    private ImageView privacyOK;


    private EditText etPostcode;
    private EditText etPostcodeLetters;
    private EditText etHouseNumber;
    private TextView labelStreetHN;
    private TextView labelZipcodeCity;
    private ImageView addressOK;
    private Button itbControllAddress;

    private Button itbProceed;

    private StringHelper sh;

    /**
     * True while the code itself writes into the input fields, so the focus-moving watcher helpers
     * return early instead of clearing or refocusing fields.
     */
    private boolean preventTextChecks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate( R.layout.fragment_control_address, container, false);

        // Find views
        etPostcode = (EditText)v.findViewById( R.id.et_postcode_number);
        etHouseNumber = (EditText)v.findViewById( R.id.et_house_number);
        etPostcodeLetters = (EditText)v.findViewById( R.id.et_postcode_letter);
        labelStreetHN = (TextView)v.findViewById(R.id.labelStreetHN);
        labelZipcodeCity = (TextView)v.findViewById(R.id.labelZipcodeCity);
        itbControllAddress = (Button)v.findViewById(R.id.checkbutton);
        itbProceed = (Button)v.findViewById(R.id.proceedbutton);

        addressOK = (ImageView)v.findViewById(R.id.address_ok);
        boxbgOKAddress = (View)v.findViewById(R.id.boxbgokaddress);

        privacyOK = (ImageView)v.findViewById(R.id.privacy_ok);
        boxbgPrivacyOK =(View)v.findViewById(R.id.privacyboxbgok);
        privacyCheckBoxLayout = (LinearLayout)v.findViewById(R.id.privacy_checkbox_layout);


        privacyTermsCheckBox = (LinearLayout)v.findViewById(R.id.privacyPolicyCheckBox);
        privacyTermsTextView = (TextView)v.findViewById(R.id.privacyPolicyTermstxt);

        // When the host says an address is not required, proceed is hidden from the start.
        if( controlAddressInstance!=null && !controlAddressInstance.mustSet() ) {
            itbProceed.setVisibility(View.INVISIBLE);
        }

        // Callbacks
        etPostcode.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // The cursor is shown again on any edit because loadFields hides it after filling
                // a validated postcode.
                etPostcode.setCursorVisible(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing the fourth digit, e.g. completing "1234", moves on to the letters field.
                if( etPostcode.getText().length() == 4){
                    proceedToPostcodeLetters();
                }
            }
        });

        etPostcodeLetters.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Deleting the letters down to empty sends focus back to the digits field. This
                // also fires when code sets the field to "".
                if( etPostcodeLetters.getText().length() == 0){
                    returnToPostcode();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Entering the second letter, e.g. "AB", moves on to the house number.
                if( etPostcodeLetters.getText().length() == 2){
                    proceedToHouseNumber();
                }
            }
        });

        etHouseNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the house number sends focus back to the letters field.
                if( etHouseNumber.getText().length() == 0){
                    returnToPostcodeLetters();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        etHouseNumber.setOnEditorActionListener( new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard send action runs the same check as the check button. True is
                // returned for every action, so the editor event is always consumed.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    checkAddressClicked();
                }
                return true;
            }
        });


        itbProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceedClicked();
            }
        });


        // search button
        itbControllAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               checkAddressClicked();
            }
        });


        privacyTermsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), PrivacyPolicyActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });


        // Toggles the privacy tick: unticking hides proceed and ticking shows it, so proceed is
        // only reachable while isChecked is true.
        boxbgPrivacyOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(isChecked) {
                    boxbgPrivacyOK.setVisibility(View.VISIBLE);
                    privacyOK.setVisibility(View.INVISIBLE);
                    privacyOK.setImageResource(R.drawable.checkedicon);
                    isChecked = false;
                    itbProceed.setVisibility(View.INVISIBLE);
                }else if(!isChecked){
                    boxbgPrivacyOK.setVisibility(View.VISIBLE);
                    privacyOK.setVisibility(View.VISIBLE);
                    privacyOK.setImageResource(R.drawable.checkedicon);
                    isChecked = true;
                    itbProceed.setVisibility(View.VISIBLE);
                }

            }
        });

        return v;
    }

    /**
     * Validation may rewrite the fields to the normalised postcode, so the values are read only
     * after it passes; "1234" and "AB" give "1234AB". The lookup result comes back through the
     * receiver.
     */
    private void checkAddressClicked(){
        if (!checkAddressValues()) {
            return;
        }
        final String postalCode = etPostcode.getText().toString() + etPostcodeLetters.getText().toString();
        final String houseNumber = etHouseNumber.getText().toString();
        initAnalytics(AbstractConfigurator.getInstance().control_address_screen);
        AddressSelectorTask.run(getActivity(), itbControllAddress, postalCode, houseNumber);
    }

    private void proceedClicked(){
        // delete previous calendarlookup data and inbox data from database
        InboxDAO inboxDAO = new InboxDAO();
        // Inbox rows and stored garbage and oncoming dates belong to the previous address, so they
        // are removed before any new screen opens.
        inboxDAO.deleteAll();
        CalendarLookup.removeGarbages();

        // With public space reports on and the device online, the next screen is chosen in
        // returnCategoryList.onPostExecute. In every other case the base activity opens straight
        // away, picked by the isTablet boolean resource.
        if(AbstractConfigurator.getInstance().USE_PUBLIC_SPACE_REPORTS) {
            if(DeviceHelper.isOnline(getContext())){
                new returnCategoryList().execute();
            }else {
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

    private void returnToPostcode(){
        etPostcode.requestFocus();
    }

    /**
     * New digits clear the old letters before focus moves there, so a stale letter pair is never
     * joined to a new number.
     */
    private void proceedToPostcodeLetters(){
        if( preventTextChecks ){
            return;
        }
        // Setting "" can fire the letters watcher, which focuses the digits field, so the focus
        // request must come after it to leave focus on the letters.
        etPostcodeLetters.setText("");
        etPostcodeLetters.requestFocus();
    }

    private void returnToPostcodeLetters(){
        if( preventTextChecks ){
            return;
        }
        etPostcodeLetters.requestFocus();
    }

    private void proceedToHouseNumber(){
        if( preventTextChecks ){
            return;
        }
        // Clears any old house number before focusing it, so it matches the newly completed
        // postcode.
        etHouseNumber.setText("");
        etHouseNumber.requestFocus();
    }

    // Manage input fields
    private void loadFields(Address address)
    {
        // Suppresses the watcher helpers while the fields below are filled, so writing four digits
        // does not clear the letters; it is cleared again at the end.
        preventTextChecks = true;
        // The displayed address comes from ApplicationModel's single stored address.
        final Address validatedAddress = ApplicationModel.getInstance().getUniqueAddress();

        isChecked = false;
        if( ApplicationModel.getInstance().isAddressReady() ) {

            boxbgOKAddress.setVisibility(View.VISIBLE);

            addressOK.setVisibility(View.VISIBLE);
            addressOK.setImageResource( R.drawable.checkedicon );

            // When the privacy box is configured, proceed stays hidden until the box is ticked;
            // otherwise proceed is shown at once.
            if(AbstractConfigurator.getInstance().VIEW_PRIVCY_POLICY_CHECK_BOX_IN_CONTROL_ADDRESS_SCREEN) {
                privacyCheckBoxLayout.setVisibility(View.VISIBLE);
                boxbgPrivacyOK.setVisibility(View.VISIBLE);
                privacyOK.setVisibility(View.INVISIBLE);
                privacyOK.setImageResource(R.drawable.checkedicon);
                itbProceed.setVisibility(View.INVISIBLE);
            }else {
                privacyCheckBoxLayout.setVisibility(View.GONE);
                boxbgPrivacyOK.setVisibility(View.INVISIBLE);
                itbProceed.setVisibility(View.VISIBLE);
            }

            itbProceed.setEnabled(true);
            // Spaces are removed and the zip code is split at fixed positions: "1234 AB" becomes
            // "1234AB", then "1234" and "AB". This expects at least six characters after the
            // spaces are gone.
            if( validatedAddress.zipCode != null && !"".equals(validatedAddress.zipCode) ){
                validatedAddress.zipCode = validatedAddress.zipCode.replace(" ", "");
                etPostcode.setText( validatedAddress.zipCode.substring(0, 4) );
                etPostcodeLetters.setText( validatedAddress.zipCode.substring(4, 6) );
                etPostcode.clearFocus();
                etPostcodeLetters.clearFocus();
                etHouseNumber.clearFocus();

                etPostcode.setCursorVisible(false);
            }
            else
            {
                etPostcode.setText( "" );
                etPostcodeLetters.setText( "" );
            }
            etHouseNumber.setText( validatedAddress.houseNumber );
            // Letter, addition and indication are joined with spaces and trimmed, so missing parts
            // leave no padding. Letter "A" with empty others gives "A", and street "Main" with
            // number "12" shows "Main 12 A".
            String housePart = validatedAddress.houseLetter + " " + validatedAddress.houseNumberAddition + " " + validatedAddress.houseNumberIndication;
            housePart = housePart.trim();
            String hnb = validatedAddress.houseNumber+" "+housePart;
            labelStreetHN.setText( validatedAddress.street + " " + hnb );
            labelZipcodeCity.setText(validatedAddress.zipCode + " " + validatedAddress.city);

        } else {
            // clear fields
            boxbgOKAddress.setVisibility(View.VISIBLE);
            // When no address is ready, a clear icon replaces the tick and proceed is hidden and
            // disabled.
            addressOK.setVisibility(View.VISIBLE);
            addressOK.setImageResource(R.drawable.clear);

            itbProceed.setVisibility(View.INVISIBLE);
            itbProceed.setEnabled(false);
            labelStreetHN.setText( "" );
            labelZipcodeCity.setText( "" );
        }
        preventTextChecks = false;
    }

    /**
     * Resets the digits, house number and labels and disables proceed; the letters field is left
     * as it is.
     */
    private void clearFields(){
        etPostcode.setText( "" );
        etHouseNumber.setText( "" );
        labelStreetHN.setText( "" );
        labelZipcodeCity.setText( "" );

        boxbgOKAddress.setVisibility(View.INVISIBLE);
        addressOK.setVisibility(View.INVISIBLE);
        itbProceed.setVisibility(View.INVISIBLE);
        itbProceed.setEnabled(false);
    }

    // Check fields for values
    private boolean checkAddressValues(){
        preventTextChecks = true;
        // Old result marks and proceed are hidden first, so a previous outcome is not shown while
        // the new input is checked or looked up.
        boxbgOKAddress.setVisibility(View.INVISIBLE);
        addressOK.setVisibility(View.INVISIBLE);
        itbProceed.setVisibility(View.INVISIBLE);

        final CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity());
        alertDialog.setPositiveButton( getResources().getString( R.string.yes ),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                }
        );

        alertDialog.setTitle(getResources().getString(R.string.error));

        // Checks run in a fixed order: digits present, a valid combined postcode, house number
        // present, house number numeric. Each failure shows the dialog, focuses the field,
        // re-enables the watchers and returns false.
        if( etPostcode.getText().toString().equals("") ){
            alertDialog.setText("Postcode niet ingevuld");
            alertDialog.show();
            etPostcode.requestFocus();
            preventTextChecks = false;
            return false;
        }
        // getProperZipcode returns null for a rejected postcode. Otherwise its result is written
        // back as four plus two characters while the watchers are suppressed.
        final String correctZipcode = StringUtils.getProperZipcode(etPostcode.getText().toString() + etPostcodeLetters.getText().toString());

        if( correctZipcode==null ){
            alertDialog.setText("Postcode "+etPostcode.getText().toString() + etPostcodeLetters.getText().toString()+" is geen geldige waarde");
            alertDialog.show();
            etPostcode.requestFocus();
            preventTextChecks = false;
            return false;
        }
        etPostcode.setText(correctZipcode.substring(0,4));
        etPostcodeLetters.setText(correctZipcode.substring(4,6));

        if( etHouseNumber.getText().toString().equals("") ){
            alertDialog.setText("Huisnummer niet ingevuld");
            alertDialog.show();
            etHouseNumber.requestFocus();
            preventTextChecks = false;
            return false;
        }
        // The house number must pass StringHelper.isInteger, so a value with a letter attached
        // fails here.
        if( !StringHelper.isInteger(etHouseNumber.getText().toString()) ){
            alertDialog.setText("Huisnummer "+ etHouseNumber.getText().toString() +" is geen geldige waarde");
            alertDialog.show();
            etHouseNumber.requestFocus();
            preventTextChecks = false;
            return false;
        }

        preventTextChecks = false;
        return true;
    }

    /**
     * Loads public space report categories off the UI thread, then on the main thread records
     * whether any exist and either opens the base activity or restarts the app.
     */
    class returnCategoryList extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... param) {

            // This call fills ApplicationModel on this background thread, and the two lists are
            // then taken from the model.
            ApplicationController.getInstance().getCategoriesForPublicReport();

            mainCategoryList = ApplicationModel.getInstance().getPSRCategoryList();
            subCategoryList = ApplicationModel.getInstance().getPublicSpaceReportAllSubCategory();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The fragment may be detached by the time the fetch ends, and everything below needs
            // its activity.
            if (getActivity() == null) {
                return;
            }
            // The flag is stored as the string "true" or "false" under key havepsr in the PSR
            // preferences, opened with mode 0 (private).
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("PSR", 0).edit();

            if(mainCategoryList.size() == 0){
                editor.putString("havepsr", "false");
                editor.commit();
            }else {
                editor.putString("havepsr", "true");
                editor.commit();
            }

            // On first run with a ready address, the first-time flag is cleared before the check,
            // so this path runs once. A first run without a ready address does nothing here.
            if( ApplicationModel.getInstance().isFirstTime() ) {

                if( ApplicationModel.getInstance().isAddressReady() ) {

                    ApplicationModel.getInstance().setFirstTime(false);

                    // check the neighbourhood address before opening the base activity
                    final Handler h = new Handler();
                    // doCallSync blocks, so it runs on its own thread. A false status disables the
                    // neighbourhood page and hides its menu item before the base activity opens.
                    final Thread t = new Thread() {
                        @Override
                        public void run() {

                            // check address its valid or not
                            if (!new RESTCheckNeighbourHoodAddress().doCallSync().status) {
                                // Address is invalid then dont show Eigen stek menu
                                AbstractConfigurator.Page neighbourHood = AbstractConfigurator.getInstance().pages.byStringRes(R.string.tag_neighborhood_page);
                                if(neighbourHood != null && neighbourHood.enabled) {
                                    neighbourHood.enabled = false;
                                    neighbourHood.menuItem.visible = false;
                                }
                            }

                            h.post(new Runnable() {
                                @Override
                                public void run() {
                                    // start base activity now
                                    if( getResources().getBoolean( R.bool.isTablet ) ) {
                                        startActivity(new Intent(getContext(), BaseTabletActivity.class));
                                    } else {
                                        startActivity(new Intent(getContext(), BasePhoneActivity.class));
                                    }
                                }
                            });
                        }
                    };
                    // don't block UI thread
                    t.start();

                }

            }else {
                // relaunch the app through a pending intent
                Intent mStartActivity = new Intent(getActivity(), SplashActivity.class);
                // Because of FLAG_CANCEL_CURRENT, any earlier pending intent with this request
                // code is cancelled and replaced.
                int mPendingIntentId = 123456;
                PendingIntent mPendingIntent = PendingIntent.getActivity(getActivity(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) getActivity().getSystemService(getContext().ALARM_SERVICE);
                // Schedules SplashActivity 10 ms from now and then ends the process, so the app
                // starts again from the splash screen with the newly stored address state.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10, mPendingIntent);

                //kill the application
                System.exit(0);
            }


        }
    }

}
