/*
 * Runs a card request as three screens: the user picks a card type with one of two toggle buttons,
 * picks a reason from a spinner, checks a summary with a total price, and then sends the order. On
 * creation, ReturnCardRequestListCategories loads the reasons and two prices in the background and
 * fills the spinner and the static price fields. Each chosen reason becomes a row in
 * selectedCardRequestCategories, with its type kept at the same index in array_of_oder_types;
 * calculatePrice and doSendOrder both read the two lists by index. Sending runs on a worker
 * thread: a zero total saves the order and shows a confirmation, while a positive total saves a
 * payable order, creates a payment, links the two and opens the payment URL. When onResume finds a
 * card start parameter, it runs PaymentStatusTask, whose result reaches receiverPaymentStatus and
 * is shown by paymentStatus, with currentState choosing which container is visible.
 */
package com.taldania.wastelibrary.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.comm.CommunicationResult;
import com.taldania.wastelibrary.comm.RESTCallMollie;
import com.taldania.wastelibrary.comm.RESTSavePayableOrder;
import com.taldania.wastelibrary.comm.RESTShowBulkOrderStatus;
import com.taldania.wastelibrary.comm.RESTUpdateMollieID;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.helper.StringHelper;
import com.taldania.wastelibrary.model.Address;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.BulkLitterOrder;
import com.taldania.wastelibrary.model.Category;
import com.taldania.wastelibrary.model.ControlSettingsInterface;
import com.taldania.wastelibrary.model.Prices;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.PaymentStatusTask;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.view.BaseActivity;
import com.taldania.wastelibrary.widget.CustomAlertDialog;
import com.taldania.wastelibrary.widget.CustomProgressDialog;
import com.taldania.wastelibrary.widget.CustomSelectDialog;
import com.taldania.wastelibrary.widget.CustomSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The name, email and phone focus listeners write through controlSettingsInstance, which is set in
 * onAttach and set to null in onDetach, so they expect the fragment to be attached.
 */
public class CardRequsetFragment extends AnalyticsPageFragment {

    /**
     * Sum of the prices of all selected rows, recomputed by calculatePrice. sendCardRequest reads
     * it to choose the confirmation text, and doSendOrder copies it into order.totalPrice, which
     * picks the free or the payable path. Because it is static, its value is shared by every
     * instance of this fragment.
     */
    public static double   total_price       = 0;
    /**
     * Price for a CARD_DISTRICT_CONT row, parsed from the CARD_DELIVERY_PRICE entry when loading
     * finishes. It stays 0, or at its last loaded value, until then.
     */
    public static double   district_price    = 0;
    /**
     * Price for a CARD_BRINGPOINT row, parsed from the CARD_PICKING_UP_FROM_OFFICE_PRICE entry
     * when loading finishes.
     */
    public static double   bringpoint_price    = 0;

    // Views
    private Button                                  bringpointCardRequestBtn;
    private Button                                  districtCardRequestBtn;
    private Button                                  finalCancelBtn, firstCancelBtn;
    private Button                                  nextBtn,backBtn;
    /**
     * Disabled until one of the two type buttons is pressed, so a reason is always chosen with a
     * nonzero orderType in the normal flow.
     */
    private CustomSpinner categorySpinner;
    private Button                                  sendBtn;
    private ListView                                selectedCategoriesLV;
    /**
     * Rebuilt around selectedCardRequestCategories each time that list changes, then reassigned to
     * selectedCategoriesLV.
     */
    private SelectedCategoriesAdapterItem           CategoriesAdapterItem;
    private EditText                                phone;
    private EditText                                email;
    private EditText                                name;
    private TextView                                total_price_txt;
    private TextView                                paymentStatus;
    private Button                                  refreshStatusBtn;
    private Button                                  doneBtn;
    private Button                                  rePayBtn;
    private TextView txtlbl;

    // Containers
    private View                                    firtsContainer;
    /**
     * Summary step, holding the selected rows, the total and the personal details.
     */
    private View                                    secondContainer;
    /**
     * Status step, shown after sending or when a payment status arrives.
     */
    private View                                    thirdContainer;
    private View                                    personalInfoContainer;
    /**
     * Looked up only when tabletFlow is true, so it is null on phones; every use below is guarded
     * by tabletFlow.
     */
    private View 									rightImageLayout;

    /**
     * Moves CATEGORIES to SUMMARY (Next) to SENT (after a send or on a resume with a card start
     * parameter). updateUI, paymentStatus and showStatusWithoutPaymentCase branch on it, and the
     * worker thread in doSendOrder also writes it.
     */
    private OrderState                              currentState;
    /**
     * Read from the isTablet boolean resource. On tablets the first container stays visible beside
     * the next step instead of being hidden.
     */
    private boolean                                 tabletFlow;
    /**
     * One JSON object per selected row, rebuilt by each send and passed to RESTSavePayableOrder on
     * the worker thread.
     */
    private JSONArray                                 lastSelectionArray = new JSONArray();
    /**
     * Holds the same JSON objects keyed "json0", "json1", and so on, in the order they were added
     * to lastSelectionArray.
     */
    HashMap<String, JSONObject>                         mapOfTheLastSelectionArray = new HashMap<>();

    /**
     * Set only when a status response is not completed, which is also when rePayBtn becomes
     * visible; resendOrder reads its ID. It is null until such a response arrives.
     */
    private RESTShowBulkOrderStatus.Response        lastSentOrder;

    private ImageView                               backgroundImage;

    // Buttonpress
    private boolean 								bringpoint_is_pressed = false;
    /**
     * At most one of the two flags is true: pressing one button clears the other's flag and
     * restores its unpressed style.
     */
    private boolean 								district_is_pressed = false;

    /**
     * Reasons loaded by ReturnCardRequestListCategories; itemSelected adds a row only when the
     * spinner text equals one of their categoryName values.
     */
    List<Category.SubCategory> cardRequestCategoryList = new ArrayList<>();
    /**
     * Plain names taken from cardRequestCategoryList in the same order and handed to the spinner.
     */
    List<String> newCategoryList = new ArrayList<>();

    /**
     * Rows the user has chosen. itemSelected adds a row only when no row of the current type is
     * present, and otherwise keeps or replaces that row; removeSubCategory deletes rows.
     */
    private List<Category.SubCategory> selectedCardRequestCategories = new ArrayList<Category.SubCategory>();

    /**
     * Set by the two toggle buttons and passed to itemSelected, which maps 1 and 2 to a card type
     * string and leaves the type empty for 0.
     */
    private int orderType = 0; // (0 = Unknown, 1 = Bringpoint card request, 2 = District contained card request)
    private ControlSettingsInterface controlSettingsInstance;

    /**
     * Price entries read from ApplicationModel after loading; only the two card price keys are
     * used.
     */
    List<Prices> allPrices = new ArrayList<>();
    private CustomProgressDialog loadProgress;
    /**
     * Parallel to selectedCardRequestCategories: index i holds the type of row i. itemSelected
     * appends to both lists together, and a replaced row keeps its type, so the indexes stay
     * aligned for calculatePrice and doSendOrder.
     */
    private List<String> array_of_oder_types = new ArrayList<>();


    // -------------------------------------------------------------------------------------------
    // Fragment overrides
    // -------------------------------------------------------------------------------------------

    public int getFragmentTagRes() {
        return R.string.tag_card_request;
    }

    /**
     * Returns the form to its first step before the user leaves the screen or when onResume finds
     * no pending status check.
     */
    private void clearAllValues(){

        // performClick on a pressed toggle runs its else branch, which disables the spinner, sets
        // orderType to 0 and restores the unpressed style, so both buttons end up unpressed.
        if(bringpoint_is_pressed){
            bringpointCardRequestBtn.performClick();
        }
        if(district_is_pressed){
            districtCardRequestBtn.performClick();
        }
        categorySpinner.setDialogTitle(getResources().getString(R.string.select_reason_of_card_request));
        categorySpinner.setPlaceholderText(getResources().getString(R.string.select_reason_of_card_request));
        categorySpinner.setEnabled(false);
        nextBtn.setVisibility(View.INVISIBLE);
        orderType = 0;
        currentState = OrderState.CATEGORIES;
        selectedCardRequestCategories.clear();
        // With the parameter cleared, the next onResume takes the reset path instead of starting a
        // payment status check.
        ApplicationModel.getInstance().setCardStartParameter(null);
        total_price=0;
        array_of_oder_types.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, wires up every view and listener, and starts loading the
        // categories; the buttons do nothing useful until that load fills the spinner.
        View v = inflater.inflate(R.layout.fragment_page_card_request, container, false);
        DeviceHelper.setupKeyboardHider(getActivity(), v);

        // Starts page analytics with the card request screen setting from AbstractConfigurator.
        initAnalytics(AbstractConfigurator.getInstance().card_request_screen);

        tabletFlow = getResources().getBoolean(R.bool.isTablet);

        bringpointCardRequestBtn = (Button)v.findViewById(R.id.bringpoint_card_request_btn);
        districtCardRequestBtn   = (Button)v.findViewById(R.id.district_card_request_btn);
        nextBtn                  = (Button)v.findViewById(R.id.nextbtn);
        backBtn                  = (Button)v.findViewById(R.id.cancelbtn);
        sendBtn                  = (Button)v.findViewById(R.id.sendbtn);

        categorySpinner = (CustomSpinner) v.findViewById(R.id.selected_category_spinner);
        selectedCategoriesLV     = (ListView)v.findViewById(R.id.selected_order_categoryLV);

        firtsContainer  = v.findViewById(R.id.firstContainerLayout);
        secondContainer = v.findViewById(R.id.secondContainerLayout);
        thirdContainer  = v.findViewById(R.id.thirdContainerLayout);

        setListViewHeightBasedOnChildren(selectedCategoriesLV);
        personalInfoContainer   = v.findViewById(R.id.personelinfolayout);
        phone = (EditText) v.findViewById(R.id.et_phone_number);
        email   = (EditText) v.findViewById(R.id.et_email);
        name   = (EditText) v.findViewById(R.id.et_name);
        total_price_txt = (TextView) v.findViewById(R.id.totalpricetxt);
        paymentStatus = (TextView) v.findViewById(R.id.tv_statuspayment);
        refreshStatusBtn = (Button) v.findViewById(R.id.btn_refresh_status);

        doneBtn = (Button) v.findViewById(R.id.donebtn);
        finalCancelBtn = (Button) v.findViewById(R.id.cancelbtn2);
        rePayBtn = (Button) v.findViewById(R.id.repaybtn);

        txtlbl = (TextView) v.findViewById(R.id.txtlbl);

        //Sets the Container's Visibility
        firtsContainer.setVisibility(View.VISIBLE);
        secondContainer.setVisibility(View.GONE);
        thirdContainer.setVisibility(View.GONE);
        // A new view always starts on the first step; onResume may then move it to SENT.
        currentState = OrderState.CATEGORIES;

        // Fills the personal fields from the values stored in ApplicationModel, so a returning
        // user does not retype them.
        String nameText = ApplicationModel.getInstance().getName();
        String emailText = ApplicationModel.getInstance().getEmail();
        String phoneText = ApplicationModel.getInstance().getPhonenumber();

        this.name.setText(nameText);
        this.email.setText(emailText);
        this.phone.setText(phoneText);
        if (nameText != null && !nameText.equals("") && emailText != null && !emailText.equals("") && phoneText != null && !phoneText.equals("")) {
            personalInfoContainer.setVisibility(View.VISIBLE);
        }else{
            personalInfoContainer.setVisibility(View.VISIBLE);
        }

        // The image beside the form is used only on tablets; it is hidden when the summary or a
        // status appears and shown again when the list becomes empty.
        if (tabletFlow) {
            rightImageLayout = v.findViewById(R.id.rightImageLayout);
            rightImageLayout.setVisibility(View.VISIBLE);
        }

        bringpoint_is_pressed = false;
        district_is_pressed   = false;

        // Next stays hidden until a reason is selected, and the spinner stays disabled until a
        // type button is pressed.
        nextBtn.setVisibility(View.INVISIBLE);
        categorySpinner.setDialogTitle(getResources().getString(R.string.select_reason_of_card_request));
        categorySpinner.setPlaceholderText(getResources().getString(R.string.select_reason_of_card_request));
        categorySpinner.setEnabled(false);

        // The categories are loaded only when the device is online. Otherwise only a notice is
        // shown and the spinner has no items until the fragment is created again.
        if (DeviceHelper.isOnline(getContext())) {
            new ReturnCardRequestListCategories().execute();
        } else {
            final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
            alertDialog.setText(getResources().getString(R.string.checkyourinternetconnection));
            alertDialog.setPositiveButton("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }

        // Toggles the bringpoint type. Pressing it sets orderType to 1 and unpresses the district
        // button; pressing it again sets orderType back to 0 and disables the spinner.
        bringpointCardRequestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!bringpoint_is_pressed) {

                    // When a bringpoint row already exists, the placeholder shows that row's
                    // reason. For rows [district, bringpoint], the first pass sets the default
                    // text and the second pass overwrites it with the bringpoint reason and stops
                    // the loop.
                    if(selectedCardRequestCategories.size()>0){
                        for(int i=0; i<selectedCardRequestCategories.size(); i++) {
                            if(selectedCardRequestCategories.get(i).catName.equalsIgnoreCase("CARD_BRINGPOINT")){
                                categorySpinner.setDialogTitle(getResources().getString(R.string.select_reason_of_card_request));
                                categorySpinner.setPlaceholderText(selectedCardRequestCategories.get(i).description);
                                break;
                            }else{
                                categorySpinner.setDialogTitle(getResources().getString(R.string.select_reason_of_card_request));
                                categorySpinner.setPlaceholderText(getResources().getString(R.string.select_reason_of_card_request));
                            }
                        }
                    }

                    categorySpinner.setEnabled(true);
                    bringpoint_is_pressed = true;
                    // itemSelected maps orderType 1 to the CARD_BRINGPOINT type.
                    orderType = 1;
                    bringpointCardRequestBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_white_background_white_border));
                    bringpointCardRequestBtn.setTextColor(getResources().getColor(R.color.primaryColor));

                    //Change background colors for the Districtbtn
                    if (district_is_pressed) {
                        district_is_pressed = false;
                        districtCardRequestBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_transparnet_background_white_border));
                        districtCardRequestBtn.setTextColor(getResources().getColor(R.drawable.transparent_button_text_color));
                    }

                } else {
                    // Second press: the type is deselected and the spinner is locked, but rows
                    // already in the list stay.
                    categorySpinner.setEnabled(false);
                    bringpoint_is_pressed = false;
                    orderType = 0;
                    bringpointCardRequestBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_transparnet_background_white_border));
                    bringpointCardRequestBtn.setTextColor(getResources().getColor(R.drawable.transparent_button_text_color));
                }

            }
        });

        // Mirror of the bringpoint toggle for the district type, using orderType 2 and
        // CARD_DISTRICT_CONT.
        districtCardRequestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!district_is_pressed) {

                    if(selectedCardRequestCategories.size()>0){
                        for(int i=0; i<selectedCardRequestCategories.size(); i++) {
                            if(selectedCardRequestCategories.get(i).catName.equalsIgnoreCase("CARD_DISTRICT_CONT")){
                                categorySpinner.setDialogTitle(getResources().getString(R.string.select_reason_of_card_request));
                                categorySpinner.setPlaceholderText(selectedCardRequestCategories.get(i).description);
                                break;
                            }else{
                                categorySpinner.setDialogTitle(getResources().getString(R.string.select_reason_of_card_request));
                                categorySpinner.setPlaceholderText(getResources().getString(R.string.select_reason_of_card_request));
                            }
                        }
                    }

                    categorySpinner.setEnabled(true);
                    district_is_pressed = true;
                    // itemSelected maps orderType 2 to the CARD_DISTRICT_CONT type.
                    orderType = 2;
                    districtCardRequestBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_white_background_white_border));
                    districtCardRequestBtn.setTextColor(getResources().getColor(R.color.primaryColor));
                    //Change background colors for the Bringpointbtn

                    if (bringpoint_is_pressed) {
                        bringpoint_is_pressed = false;
                        bringpointCardRequestBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_transparnet_background_white_border));
                        bringpointCardRequestBtn.setTextColor(getResources().getColor(R.drawable.transparent_button_text_color));
                    }
                } else {
                    categorySpinner.setEnabled(false);
                    district_is_pressed = false;
                    orderType = 0;
                    districtCardRequestBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_transparnet_background_white_border));
                    districtCardRequestBtn.setTextColor(getResources().getColor(R.drawable.transparent_button_text_color));
                }

            }
        });
        // Each pick shows Next and records a row using the orderType current at that moment. The
        // text comes from categorySpinner.getSelectedText, not from the callback's text argument.
        categorySpinner.setOnItemSelectedListener(new CustomSelectDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String text, Object tag) {
                    nextBtn.setVisibility(View.VISIBLE);
                    itemSelected(categorySpinner.getSelectedText().toString(),orderType);
            }
        });
        // Recomputes the total before showing the summary. Phones hide the first step; tablets
        // keep it and hide the side image instead.
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calculatePrice(selectedCardRequestCategories.size(),array_of_oder_types);
                if(!tabletFlow)
                    firtsContainer.setVisibility(View.GONE);
                else
                    rightImageLayout.setVisibility(View.GONE);
                secondContainer.setVisibility(View.VISIBLE);
                currentState = OrderState.SUMMARY;
            }
        });
        // Resets the form first, so no pressed type or pending status carries over, and then opens
        // the calendar fragment through BaseActivity.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAllValues();
                BaseActivity activity = (BaseActivity) getActivity();
                activity.openFragmentAdvanced(R.string.tag_container_calendar);
            }
        });
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCardRequest();
            }
        });
        // When the field loses focus, the typed name is saved as it stands through the host
        // interface.
        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus==false){
                    String name = ((EditText)v).getText().toString();
                    controlSettingsInstance.setName(name);
                }
            }
        });
        // When the field loses focus, text that StringHelper.isValidEmail rejects is saved as an
        // empty email, and accepted text is saved as typed.
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus==false){
                    if (!"".equals(email.getText()) && !StringHelper.isValidEmail(email.getText().toString())) {
                        controlSettingsInstance.setEmail("");
                    } else {
                        controlSettingsInstance.setEmail(email.getText().toString());
                    }
                }
            }
        });
        // When the field loses focus, text shorter than 10 characters is saved as an empty phone
        // number. For example, 9 digits gives "" and 10 digits are saved as typed.
        phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus==false){
                    if (!"".equals(phone.getText()) && phone.getText().length()<10) {
                        controlSettingsInstance.setPhoneNumber("");
                    } else {
                        controlSettingsInstance.setPhoneNumber(phone.getText().toString());
                    }
                }
            }
        });

        refreshStatusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshClicked();
            }
        });
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAllValues();
                BaseActivity activity = (BaseActivity) getActivity();
                activity.openFragmentAdvanced(R.string.tag_container_calendar);
            }
        });
        // Pays again for the order kept in lastSentOrder without saving a new order.
        rePayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendOrder();
            }
        });
        finalCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAllValues();
                BaseActivity activity = (BaseActivity) getActivity();
                activity.openFragmentAdvanced(R.string.tag_container_calendar);
            }
        });
	
		return v;

	}
    // -------------------------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        // The superclass call runs before the cast, so the fragment is attached before it reads
        // the interface.
        super.onAttach(context);

        // A context that does not implement ControlSettingsInterface is ignored here, leaving the
        // field unchanged.
        try {
            controlSettingsInstance = (ControlSettingsInterface) context;
        } catch (ClassCastException e){
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the host activity as the settings interface for the focus listeners.
        controlSettingsInstance = (ControlSettingsInterface)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment keeps no reference to its former host.
        controlSettingsInstance = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before PaymentStatusTask runs lets its response reach receiverPaymentStatus
        // while the fragment is resumed.
        TaskController.getInstance().register(receiverPaymentStatus, PaymentStatusTask.class);

        // A non-null card start parameter is passed to PaymentStatusTask and puts the screen on
        // the status step. A null parameter resets the whole form to the first step.
        if (ApplicationModel.getInstance().getCardStartParameter() != null) {
            currentState = OrderState.SENT;
            PaymentStatusTask.run(getActivity(), ApplicationModel.getInstance().getCardStartParameter());
        } else {
            clearAllValues();
            currentState = OrderState.CATEGORIES;
        }
        // Shows only the container for the chosen state; the status texts arrive later through the
        // receiver.
        updateUI(currentState);
    }

    /**
     * Registered again, with a fresh status request, on the next resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        TaskController.getInstance().unregister(receiverPaymentStatus);
    }
    // -------------------------------------------------------------------------------------------
    // Helper methods
    // -------------------------------------------------------------------------------------------

    private void itemSelected(String selectedCategories,int orderType) {

        // Records the reason chosen in the spinner as a row of the current card type, refreshes
        // the list and total, and confirms the choice in a dialog.
        String card_title  =  "";
        String card_reason =  "";
        String card_type   =  "";

        // orderType 0 leaves card_type empty, so a row made then matches neither type string.
        if(orderType==1) {
            card_type = "CARD_BRINGPOINT";
        }else if(orderType==2){
            card_type = "CARD_DISTRICT_CONT";
        }

        // Holds one row per type: the same type with the same reason changes nothing. The same
        // type with a different reason replaces row i, refreshes the list and total, shows the
        // dialog and returns. For example, a bringpoint row with reason A followed by reason B
        // becomes one bringpoint row with B, and array_of_oder_types is left alone because the
        // type does not change.
        for(int i=0; i<selectedCardRequestCategories.size(); i++){
            if(selectedCardRequestCategories.get(i).catName.equalsIgnoreCase(card_type) &&
                    selectedCardRequestCategories.get(i).description.equalsIgnoreCase(selectedCategories)){
                return;
            }else if(selectedCardRequestCategories.get(i).catName.equalsIgnoreCase(card_type)){
                Category.SubCategory cat = new Category.SubCategory();
                cat.catName     = card_type;
                cat.description = selectedCategories;
                cat.amount      = 1;
                selectedCardRequestCategories.set(i,cat);
                CategoriesAdapterItem   = new SelectedCategoriesAdapterItem(getContext(), R.layout.view_selected_card_request_category_row, selectedCardRequestCategories);
                selectedCategoriesLV.setAdapter(CategoriesAdapterItem);
                selectedCategoriesLV.invalidate();
                setListViewHeightBasedOnChildren(selectedCategoriesLV);
                calculatePrice(selectedCardRequestCategories.size(),array_of_oder_types);
                final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());

                // The dialog body starts with the label of whichever type button is pressed; with
                // neither pressed, the title and label stay empty.
                if(bringpoint_is_pressed) {
                    card_reason = bringpointCardRequestBtn.getText().toString();
                    card_title  = "Afvalpas";

                } else if(district_is_pressed) {
                    card_reason = districtCardRequestBtn.getText().toString();
                    card_title  = "Afvalpas";

                }
                alertDialog.centeredTexts(true);
                alertDialog.setTitle(card_title);
                alertDialog.setText(card_reason+" \n" + "Reden: " + selectedCategories);
                alertDialog.setPositiveButton("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                return;
            }
        }

        // Reached only when no row of this type exists. A row is added, together with its type at
        // the same index, for each loaded category whose name equals the selected text.
        for (Category.SubCategory item : cardRequestCategoryList) {
            if (item.categoryName.equals(selectedCategories)) {
                Category.SubCategory cat = new Category.SubCategory();
                cat.catName = card_type;
                cat.description = selectedCategories;
                cat.amount = 1;
                selectedCardRequestCategories.add(cat);
                array_of_oder_types.add(card_type);

            }
        }

        // A new adapter is made over the same list, and the list height is recomputed so every row
        // stays visible inside the scrolling layout.
        CategoriesAdapterItem   = new SelectedCategoriesAdapterItem(getContext(), R.layout.view_selected_card_request_category_row, selectedCardRequestCategories);
        selectedCategoriesLV.setAdapter(CategoriesAdapterItem);
        selectedCategoriesLV.invalidate();
        setListViewHeightBasedOnChildren(selectedCategoriesLV);
        calculatePrice(selectedCardRequestCategories.size(),array_of_oder_types);
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());

        // The dialog text uses the label of the pressed type button, followed by the chosen
        // reason.
        if(bringpoint_is_pressed) {
            card_reason = bringpointCardRequestBtn.getText().toString();
            card_title  = "Afvalpas";
        }else if(district_is_pressed){
            card_reason = districtCardRequestBtn.getText().toString();
            card_title  = "Afvalpas";
        }
        alertDialog.centeredTexts(true);
        alertDialog.setTitle(card_title);
        alertDialog.setText(card_reason+" \n" + "Reden: " + selectedCategories);
        alertDialog.setPositiveButton("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Deletes one row, with the type entries that matched it, refreshes the list, and goes back to
     * the first step when nothing is left.
     */
    private void removeSubCategory(Category.SubCategory selectedCategory) {

        selectedCardRequestCategories.remove(selectedCategory);
        // Removes entries of array_of_oder_types whose type equals the removed row's catName.
        for(int i = 0; i< array_of_oder_types.size(); i++){
            if(array_of_oder_types.get(i).equalsIgnoreCase(selectedCategory.catName)){
                array_of_oder_types.remove(i);
            }
        }
        // The adapter is rebuilt on the UI thread because removeSubCategory runs from a dialog
        // click and touches views.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                CategoriesAdapterItem = new SelectedCategoriesAdapterItem(getContext(), R.layout.view_selected_card_request_category_row, selectedCardRequestCategories);
                selectedCategoriesLV.setAdapter(CategoriesAdapterItem);
                selectedCategoriesLV.invalidate();
                setListViewHeightBasedOnChildren(selectedCategoriesLV);

            }
        });
        // With no rows left, the summary closes and Next is hidden, so the user must pick a reason
        // again before moving on.
        if(selectedCardRequestCategories.size()==0){

            if(tabletFlow){
                rightImageLayout.setVisibility(View.VISIBLE);
            }
            secondContainer.setVisibility(View.GONE);
            firtsContainer.setVisibility(View.VISIBLE);
            nextBtn.setVisibility(View.INVISIBLE);
        }
        // Recomputes the total from the remaining types; an empty list shows 0.00.
        calculatePrice(selectedCardRequestCategories.size(),array_of_oder_types);
    }

    /**
     * Asks for confirmation before sending; the wording differs for a free request (total 0) and a
     * payment (total above 0), and Yes runs doSendOrder.
     */
    private void sendCardRequest() {

        final CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity());
        if(total_price == 0) {
            alertDialog.setText("De aanvraag wordt verstuurd. Wilt u doorgaan?");
        } else if(total_price > 0) {
            alertDialog.setText("De betaling wordt gestart. Wilt u doorgaan?");
        }
        alertDialog.setPositiveButton(getResources().getString(R.string.yes), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                doSendOrder();
            }
        });
        alertDialog.setNegativeButton(getResources().getString(R.string.no), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();

    }

    private void doSendOrder() {
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
        // Completeness is judged from the name, email and phone stored in ApplicationModel, while
        // the order below takes the text currently in the edit fields.
        String emailText = ApplicationModel.getInstance().getEmail();
        String phoneText = ApplicationModel.getInstance().getPhonenumber();
        String nameText = ApplicationModel.getInstance().getName();

        // Set by the check below: true only when all three stored values are non-null and
        // non-empty.
        Boolean detailsAvailable = true;

        if (emailText != null && !emailText.equals("") && phoneText != null && !phoneText.equals("") && nameText != null && !nameText.equals("")) {
            detailsAvailable = true;
        } else {
            detailsAvailable = false;
        }

        if (emailText != null && !emailText.equals("") && phoneText != null && !phoneText.equals("") && nameText != null && !nameText.equals("")) {
            detailsAvailable = true;
        } else {
            detailsAvailable = false;

        }


        // With any stored detail missing, only a notice is shown and nothing is sent.
        if (!detailsAvailable) {
            alertDialog.setText(getResources().getString(R.string.fill_your_all_info));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } else {

            // Send stays disabled until the worker thread finishes and re-enables it on the UI
            // thread, so a second tap cannot start a parallel send.
            sendBtn.setEnabled(false);
            int size = selectedCardRequestCategories.size();
            // New containers for each send, so rows from an earlier attempt are not sent again.
            lastSelectionArray = new JSONArray(); //clear all jsonarray object
            mapOfTheLastSelectionArray = new HashMap<>();
            // Builds one JSON row per selected row. Row i's type is read from array_of_oder_types
            // at the same index, so the two lists must have the same length and order.
            for (int i=0; i < size; i++){
                JSONObject json = new JSONObject();
                try {
                    String categoryValue = "";
                    // The price key sent as categoryName comes from the row's own type:
                    // "CARD_PICKING_UP_FROM_OFFICE_PRICE" for a bringpoint row, "CARD_DELIVERY_PRICE"
                    // for a district row. These are the same keys the loader reads prices from.
                    if(array_of_oder_types.get(i).equalsIgnoreCase("CARD_BRINGPOINT")){
                        categoryValue = "CARD_PICKING_UP_FROM_OFFICE_PRICE";

                    }else if(array_of_oder_types.get(i).equalsIgnoreCase("CARD_DISTRICT_CONT")){
                        categoryValue = "CARD_DELIVERY_PRICE";
                    }
                    json.put("categoryName", categoryValue);
                    json.put("categoryDescription", selectedCardRequestCategories.get(i).description);
                    // Quantity is the row's amount, which itemSelected sets to 1.
                    json.put("quantity", selectedCardRequestCategories.get(i).amount);
                    // The price is picked per row from that row's own type in array_of_oder_types,
                    // the same type that gave categoryName above.
                    if(array_of_oder_types.get(i).equalsIgnoreCase("CARD_BRINGPOINT")){
                        json.put("price", ""+ bringpoint_price);
                    }else if(array_of_oder_types.get(i).equalsIgnoreCase("CARD_DISTRICT_CONT")){
                        json.put("price", ""+ district_price);
                    }

                    // Each row object is stored under its index key and then added to the array in
                    // the same order.
                    mapOfTheLastSelectionArray.put("json" + i, json);
                    lastSelectionArray.put(mapOfTheLastSelectionArray.get("json" + i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(lastSelectionArray.length()==0){
                return;
            }

            // The order takes its address fields from the unique address held in ApplicationModel.
            Address uniqueAddress = ApplicationModel.getInstance().getUniqueAddress();
            final BulkLitterOrder order =
                    new BulkLitterOrder();
            order.name = name.getText().toString();
            order.email = email.getText().toString();
            order.phoneNumber = phone.getText().toString();
            order.addressUniqueID = uniqueAddress.unique;
            order.city = uniqueAddress.city;
            order.community = uniqueAddress.community;
            order.houseLetter = uniqueAddress.houseLetter;
            order.houseNumber = uniqueAddress.houseNumber;
            order.houseNumberAddition = uniqueAddress.houseNumberAddition;
            order.houseNumberIndication = uniqueAddress.houseNumberIndication;
            order.street = uniqueAddress.street;
            order.zipCode = uniqueAddress.zipCode;
            // Coordinates, work order ID and pickup date are sent empty, and the total quantity is
            // sent as 0.
            order.latitude = "";
            order.longitude = "";
            order.workOrderID = "";
            // The total decides the path below: 0 saves a free request, and anything else starts a
            // payment.
            order.totalPrice = total_price;
            order.totalQuantity = 0;
            order.pickupDate ="";


            // The activity is taken on the UI thread, before the worker starts, so the worker uses
            // a fixed reference for resources, dialogs and intents.
            final Activity activity = getActivity();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    boolean paymentStarted = false;
                    // Free path: a single save call with the order rows, the type "CARD_REQUEST"
                    // and an extra "6" argument; no payment is created.
                    if(order.totalPrice == 0){

                        CommunicationResult resultCallMollie = new RESTSavePayableOrder(order,lastSelectionArray,"CARD_REQUEST","6").doCallSync();
                        Gson gsonRESTPayOrderID = new Gson();
                        RESTSavePayableOrder.Response ResponseId = gsonRESTPayOrderID.fromJson(resultCallMollie.data, new TypeToken< RESTSavePayableOrder.Response >(){}.getType());
                        // messageCode 107 is the only code treated as success here and in every
                        // call below.
                        if(resultCallMollie.messageCode == 107){ // when everything is successful
                            currentState = OrderState.SENT;
                            // On success the status step is shown through the UI thread with the
                            // free-request confirmation text.
                            showStatusWithoutPaymentCase(activity, currentState);
                        }else{ // when something error happened
                            alertDialog.setText(activity.getResources().getString(R.string.failed_send_report));
                            alertDialog.setPositiveButton(activity.getResources().getString(R.string.ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                }
                            });
                            // The dialog is shown through runOnUiThread because this code runs on
                            // the worker thread.
                            activity.runOnUiThread(alertDialog::show);
                        }

                    }else{

                        // Payable path, with each call made only if the one before it returned
                        // 107: save the order and read its ID, create a payment for that ID, link
                        // the payment's id to the order, and then open the payment URL.
                        CommunicationResult resultInformPayableOrder = new RESTSavePayableOrder(order,lastSelectionArray,"CARD_REQUEST").doCallSync();
                        Gson gsonRESTPayOrderID = new Gson();
                        RESTSavePayableOrder.Response ResponseId = gsonRESTPayOrderID.fromJson(resultInformPayableOrder.data, new TypeToken< RESTSavePayableOrder.Response >(){}.getType());

                        if(resultInformPayableOrder.messageCode == 107){ // when everything is successful
                            //now take the ID (comes as json)  as input and send the output payment URL to mollie
                            CommunicationResult resultCallMollie = new RESTCallMollie(ResponseId.ID).doCallSync();
                            Gson gsonRESTMollie = new Gson();
                            RESTCallMollie.Response ResponseMollie = gsonRESTMollie.fromJson(resultCallMollie.data, new TypeToken< RESTCallMollie.Response >(){}.getType());

                            if(resultCallMollie.messageCode == 107){
                                //Now call Associate mollie  to payable order
                                CommunicationResult resultMollieAssociated = new RESTUpdateMollieID(ResponseMollie.id, ResponseId.ID).doCallSync();
                                if(resultMollieAssociated.messageCode == 107){
                                    paymentStarted = true;
                                    //Now open the ResponseMollie Payment URL into the browser
                                    try {
                                        // ACTION_VIEW hands the payment URL to whatever app
                                        // handles it. If no app handles it, the exception is
                                        // caught and paymentStarted stays true.
                                        Intent paymentLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ResponseMollie.links.paymentUrl));
                                        activity.startActivity(paymentLinkIntent);
                                    } catch (ActivityNotFoundException activityNotFoundException) {
                                    }
                                }
                            }
                        }
                        if(!paymentStarted){ // when something error happened
                            alertDialog.setText(activity.getResources().getString(R.string.failed_send_report));
                            alertDialog.setPositiveButton(activity.getResources().getString(R.string.ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                }
                            });
                            activity.runOnUiThread(alertDialog::show);
                        }
                    }
                    // The state becomes SENT after the zero-total path, and after the payable path
                    // only when all three calls succeeded.
                    if(order.totalPrice == 0 || paymentStarted){
                        currentState = OrderState.SENT;
                    }
                    // Send is enabled again on the UI thread after either path, whether it
                    // succeeded or failed.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                sendBtn.setEnabled(true);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Starts a payment again for the order saved in lastSentOrder: it creates a new payment, links
     * it to that order ID and opens its URL, skipping the save step. It does not show a message
     * when a call fails.
     */
    private void resendOrder() {

        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // lastSentOrder.ID is read on the worker thread; it is set only after a status
                // response that is not completed, which is when the re-pay button is shown.
                CommunicationResult resultCallMollie = new RESTCallMollie(lastSentOrder.ID).doCallSync();
                Gson gsonRESTMollie = new Gson();
                RESTCallMollie.Response ResponseMollie = gsonRESTMollie.fromJson(resultCallMollie.data, new TypeToken< RESTCallMollie.Response >(){}.getType());

                if(resultCallMollie.messageCode == 107){
                    //Now call Associate mollie  to payable order
                    CommunicationResult resultMollieAssociated = new RESTUpdateMollieID(ResponseMollie.id, lastSentOrder.ID).doCallSync();
                    if(resultMollieAssociated.messageCode == 107){
                        //Now open the ResponseMollie Payment URL into the browser
                        try {
                            Intent paymentLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ResponseMollie.links.paymentUrl));
                            activity.startActivity(paymentLinkIntent);
                        } catch (ActivityNotFoundException activityNotFoundException) {
                        }
                    }
                }

            }
        }).start();
    }

    private void paymentStatus(RESTShowBulkOrderStatus.Response response) {

        // Only status 6 counts as a completed payment. Any other value shows the failure text and
        // offers re-pay and cancel.
        boolean payCompleted = response.status==6;

        // Tablets keep the first step visible beside the status and hide the side image; phones
        // show the status step alone.
        if (tabletFlow) {
            firtsContainer.setVisibility(View.VISIBLE);
            secondContainer.setVisibility(View.GONE);
            thirdContainer.setVisibility(View.VISIBLE);
            rightImageLayout.setVisibility(View.GONE);
        } else {
            firtsContainer.setVisibility(View.GONE);
            secondContainer.setVisibility(View.GONE);
            thirdContainer.setVisibility(View.VISIBLE);
        }
        refreshStatusBtn.setVisibility(View.GONE);

        // Texts and buttons change only in the SENT state, so a response arriving in any other
        // state changes only the container visibility.
        if (currentState == OrderState.SENT) {
            txtlbl.setText("Status van de betaling");
            if (payCompleted) {
                paymentStatus.setText("De betaling is voltooid. U ontvangt een e-mail met bevestiging van uw pas aanvraag.");
                doneBtn.setVisibility(View.VISIBLE);
                finalCancelBtn.setVisibility(View.GONE);
                rePayBtn.setVisibility(View.GONE);
            } else {
                paymentStatus.setText("De betaling is niet gelukt!");
                doneBtn.setVisibility(View.GONE);
                finalCancelBtn.setVisibility(View.VISIBLE);
                rePayBtn.setVisibility(View.VISIBLE);
                // Kept so re-pay can create a new payment for this same order.
                lastSentOrder = response;
            }
        }
    }

    /**
     * Adds bringpoint_price or district_price for each type in the list and shows the sum with two
     * decimals. Types that are neither string add nothing.
     */
    private void calculatePrice(int size, List<String> list ) {
        String placeholderPrice = "Totaalbedrag van uw aanvraag: \u20AC  ";

        // Tablets show only the euro sign and the amount, without the label text.
        if (tabletFlow)
            placeholderPrice =" \u20AC  ";

        List<Double> prices =new ArrayList<>();
        prices.clear();
       total_price = 0;
        // For example, the types [CARD_BRINGPOINT, CARD_DISTRICT_CONT] with prices 5.0 and 7.5
        // give prices [5.0, 7.5] and a total of 12.5.
        for(int i=0; i< list.size(); i++){
            if(list.get(i).equalsIgnoreCase("CARD_BRINGPOINT")){
                prices.add(bringpoint_price);
            }else if(list.get(i).equalsIgnoreCase("CARD_DISTRICT_CONT")){
                prices.add(district_price);
            }

        }
        for(int priceLoop=0; priceLoop<prices.size(); priceLoop++) {
            total_price += prices.get(priceLoop);
        }

        // Double.toString always puts a '.' in ordinary amounts: 0.0 gives "0.0", so priceParts
        // has two parts and 0 is shown as "0.00".
        String number = Double.toString(total_price);

        String[] priceParts = number.split("\\.");

        if (priceParts[1] == null && priceParts[1].length() < 1) {
            number = Double.toString(total_price);
        } else {
            // One decimal digit gets a trailing "0": 12.5 gives "12.5", split into ["12", "5"],
            // and is shown as "12.50". A value of 3.25 already has two digits and is shown
            // unchanged.
            if (priceParts[1].length() == 1) {
                number = Double.toString(total_price)+"0";
            } else if (priceParts[1].length() >= 2) {
                number = Double.toString(total_price);
            }else if (priceParts[1] == null || priceParts[1].length() == 0){
                number = Double.toString(total_price) + ".00";
            }
        }

        // Only the text is updated here; total_price keeps the unformatted sum for sending.
        total_price_txt.setText(placeholderPrice + number);
    }

    /**
     * Shows the one container that matches the currentState field, which onResume passes in as the
     * argument; the side image on tablets is not changed here.
     */
    private void updateUI(OrderState state) {

        if (currentState == OrderState.CATEGORIES) {

            firtsContainer.setVisibility(View.VISIBLE);
            secondContainer.setVisibility(View.GONE);
            thirdContainer.setVisibility(View.GONE);

        } else if (currentState == OrderState.SUMMARY) {

            firtsContainer.setVisibility(View.GONE);
            secondContainer.setVisibility(View.VISIBLE);
            thirdContainer.setVisibility(View.GONE);

        } else if (currentState == OrderState.SENT) {

            firtsContainer.setVisibility(View.GONE);
            secondContainer.setVisibility(View.GONE);
            thirdContainer.setVisibility(View.VISIBLE);

        }

    }

    /**** Method for Setting the Height of the ListView dynamically. ****/
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // Without an adapter there are no rows to measure, so the height is left alone.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        // Each row is measured with the list's current width as the size and UNSPECIFIED as the
        // mode, so rows report their natural height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as the recycled view, so the adapter can reuse
            // one view to measure every position.
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Sets the list to the full height of all rows plus one divider between each pair, so it
        // does not need to scroll inside its parent. For example, 3 rows of 48 px with a 1 px
        // divider give 144 + 2 = 146 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }


    /*
    *
    * Register Task with this receiver
    *
    * */


    private Receiver receiverPaymentStatus = new Receiver() {
        @Override
        public void onResponseReceive(Object data, Class<? extends AbstractTask> whichTask) {
            // A null result is ignored; otherwise the data is cast to a bulk order status response
            // and shown. The receiver is registered only between onResume and onPause.
            if (data != null) {
                RESTShowBulkOrderStatus.Response response = (RESTShowBulkOrderStatus.Response) data;
                paymentStatus(response);
            }
        }
    };


    private void refreshClicked() {
        // Runs the status check again with the same card start parameter; the result arrives
        // through receiverPaymentStatus.
        PaymentStatusTask.run(getActivity(), ApplicationModel.getInstance().getCardStartParameter());
    }

    /**
     * Shows the status step for a request that needed no payment. It is called from the send
     * worker thread, and the view changes are posted to the UI thread.
     */
    private void showStatusWithoutPaymentCase(final Activity activity, final OrderState state) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (tabletFlow) {
                            firtsContainer.setVisibility(View.VISIBLE);
                            secondContainer.setVisibility(View.GONE);
                            thirdContainer.setVisibility(View.VISIBLE);
                            rightImageLayout.setVisibility(View.GONE);
                        } else {
                            firtsContainer.setVisibility(View.GONE);
                            secondContainer.setVisibility(View.GONE);
                            thirdContainer.setVisibility(View.VISIBLE);

                        }
                        refreshStatusBtn.setVisibility(View.GONE);

                        // doSendOrder sets currentState to SENT just before calling here, so in
                        // that flow the confirmation text and the done button are shown.
                        if (currentState == OrderState.SENT) {
                            txtlbl.setText("Status van de aanvraag");
                            paymentStatus.setText("De aanvraag is voltooid. U ontvangt een e-mail met bevestiging van uw aanvraag.");
                            doneBtn.setVisibility(View.VISIBLE);
                            finalCancelBtn.setVisibility(View.GONE);
                            rePayBtn.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }).start();
    }

    /******** Adapter class for displaying the ListView of selected cards  *****************/
    class SelectedCategoriesAdapterItem extends ArrayAdapter<Category.SubCategory> {

        /**
         * The Activity is kept as a Context and cast back in getView to get its layout inflater.
         */
        Context context;
        int layoutResourceId;
        /**
         * The same list object as selectedCardRequestCategories, so removing from that list also
         * removes the row from this adapter's data.
         */
        List<Category.SubCategory> data = null;

        public SelectedCategoriesAdapterItem(Context context, int layoutResourceId, List<Category.SubCategory> data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {

            // A row view is inflated only when no recycled view is given; a recycled view has its
            // text and delete listener replaced.
            if(row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

            }

            final Category.SubCategory selectedCategory = data.get(position);

            View deleteBtn = row.findViewById(R.id.delete_categorybtn);
            TextView textView = (TextView) row.findViewById(R.id.selectedcategory_nametxt);


            // The label prefix depends on the row's type; a row whose type is neither string keeps
            // whatever text the recycled view had.
            if (selectedCategory.catName.equals("CARD_BRINGPOINT")) {

                String buttonText = bringpointCardRequestBtn.getText().toString().toLowerCase();
                textView.setText("Nieuwe afhalen: " + selectedCategory.description);

            } else if (selectedCategory.catName.equals("CARD_DISTRICT_CONT")) {

                String buttonText = districtCardRequestBtn.getText().toString().toLowerCase();
                textView.setText("Nieuwe afvalpas: " + selectedCategory.description);
            }


            // Deleting asks first; only Yes removes the row, which also updates the type list, the
            // total and the visible step.
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                    alertDialog.setText(getResources().getString(R.string.delete_card_request));
                    alertDialog.setPositiveButton(getResources().getString(R.string.yes), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            removeSubCategory(selectedCategory);
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.setNegativeButton(getResources().getString(R.string.no), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            });
            return row;
        }
    }


    /****  AsyncTask for loading the Card Request Categories and prices  *******/
    class ReturnCardRequestListCategories extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A progress dialog covers the screen until onPostExecute dismisses it.
            loadProgress = new CustomProgressDialog(getContext());
            loadProgress.show();
            loadProgress.setFields("Ophalen gegevens", "Even geduld a.u.b");
        }

        @Override
        protected Void doInBackground(String... strings) {
            // The network check runs again in the background; offline, nothing is fetched and
            // onPostExecute uses what ApplicationModel already holds.
            if (DeviceHelper.isOnline(getContext())) {
                // Runs on the background thread and leaves its results in ApplicationModel, which
                // onPostExecute reads on the UI thread.
                ApplicationController.getInstance().getCardRequestCategories();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Called on the UI thread once the fetch has returned, so the spinner and the price
            // fields can be set safely here.
            cardRequestCategoryList = ApplicationModel.getInstance().getCardRequsetCategoryList();
            allPrices = ApplicationModel.getInstance().getPrices();

            // A key that is missing leaves its static price at the earlier value. A value string
            // such as "2.50" is parsed to 2.5, and a value that is not a number throws
            // NumberFormatException.
            for(int i = 0; i< allPrices.size(); i++){
                if(allPrices.get(i).key.equalsIgnoreCase("CARD_PICKING_UP_FROM_OFFICE_PRICE")){
                    bringpoint_price = Double.parseDouble(allPrices.get(i).value.toString());
                }else if(allPrices.get(i).key.equalsIgnoreCase("CARD_DELIVERY_PRICE")){
                    district_price = Double.parseDouble(allPrices.get(i).value.toString());
                }
            }
            // Cleared first so that a reload does not add the names twice.
            newCategoryList.clear();
            for (int i = 0; i < cardRequestCategoryList.size(); i++) {
                newCategoryList.add(i, cardRequestCategoryList.get(i).categoryName);
            }

            // The spinner shows the names in the same order as cardRequestCategoryList.
            categorySpinner.addItems(newCategoryList);
            categorySpinner.setDialogTitle(getResources().getString(R.string.select_reason_of_card_request));
            categorySpinner.setPlaceholderText(getResources().getString(R.string.select_reason_of_card_request));

            loadProgress.dismiss();
            }
    }

    /**
     * The three steps the screen moves through, chosen by updateUI and checked by the status
     * methods.
     */
    private static enum OrderState {
        CATEGORIES,
        SUMMARY,
        SENT
    }
}
