/*
 * Runs a screen where the user asks for changes to their waste containers. returnListOfContainers
 * loads the container types, prices and pickup dates and shows one icon per waste type. Tapping an
 * icon fills a list with the actions that buildContainerActions allows for that type, and tapping
 * a row adds the action to selectedContainerAndActionList, whose running total calculatePrice
 * keeps. The screen moves through the OrderState values CATEGORIES, SUMMARY and SENT, and updateUI
 * shows one of three container layouts for each. doSendOrder posts the order from a worker thread,
 * either as a free request or through a chain of payment calls that ends by opening the payment
 * URL with an ACTION_VIEW intent. On a later resume with a start parameter in ApplicationModel,
 * PaymentStatusTask reports to receiverPaymentStatus, which fills the status layout and offers a
 * new payment attempt for an unpaid order.
 */
package com.taldania.wastelibrary.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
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
import android.widget.LinearLayout;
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
import com.taldania.wastelibrary.helper.StringUtils;
import com.taldania.wastelibrary.model.Address;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.BulkLitterOrder;
import com.taldania.wastelibrary.model.ChangeableContainer;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement ControlSettingsInterface and extend BaseActivity: onAttach
 * casts it to the first, and the navigation buttons cast getActivity() to the second. Most state
 * sits in fields shared by the icon listeners, the two adapters and the AsyncTask callbacks, which
 * run on the UI thread. The exceptions are the worker threads started by doSendOrder, resendOrder
 * and showStatusWithoutPaymentCase, which also read some of these fields.
 */
public class ContainerChangeRequestFragment extends AnalyticsPageFragment {

    /**
     * Text of the pickup date chosen in pickupDates. doSendOrder reorders its characters into the
     * order's pickupDate, so a date has to be picked before sending. clearAllValues resets it to
     * empty.
     */
    String selectedDate = "";
    /**
     * WorkorderUnique of the chosen pickup date, found through the spinner index, and sent as the
     * order's workOrderID.
     */
    String selectedDateWorkorderUnique = "";
    /**
     * Items of the order being sent. doSendOrder rebuilds it from selectedContainerAndActionList
     * on each send, and the worker thread that posts the order then reads it.
     */
    private JSONArray lastSelectionArray = new JSONArray();
    /**
     * Holds each item object of lastSelectionArray under the key "json" plus its index, for
     * example "json0" for the first; the array is filled with the object read back from this map.
     */
    HashMap<String, JSONObject> mapOfTheLastSelectionArray = new HashMap<String, JSONObject>();
    HashMap<String, JSONObject> mapTranslationSelectionArray = new HashMap<String, JSONObject>();
    /**
     * CATEGORIES is picking actions, SUMMARY is the review with pickup date and total, and SENT is
     * the status layout. updateUI shows firstContainer, secondContainer or thirdContainer to
     * match.
     */
    private enum OrderState {
        CATEGORIES,
        SUMMARY,
        SENT
    }
    /**
     * Key and value settings from ApplicationModel. onPostExecute copies the price keys into the
     * static price fields and CONTAINERCHANGE_AFTER_PERIOD into
     * period_of_change_remove_container_in_day.
     */
    List<Prices> allPrices = new ArrayList<Prices>();
    /**
     * Days that must pass after the oldest current container of a volume before a CHANGE or REMOVE
     * of it can be picked. It stays 0 when the setting is absent, and 0 skips the check in the row
     * click handler.
     */
    private int period_of_change_remove_container_in_day = 0;
    /**
     * Only the element at index 0 is read, both when the icons are set up and when
     * buildContainerActions collects the container types.
     */
    List<ChangeableContainer> changeableContainerList = new ArrayList<ChangeableContainer>();
    /**
     * True on layouts flagged isTablet. Tablets keep the side image and use a next button, while
     * phones show the summary as soon as an action is picked.
     */
    private boolean tabletFlow;
    private OrderState currentState;
    /**
     * rightImageLayout is only looked up when tabletFlow is true, and every use of it below sits
     * behind a tabletFlow check.
     */
    private View firstContainer, secondContainer, thirdContainer, presentContainerLayout, rightImageLayout;
    private ImageView restContainer, paperContainer, packagesContainer, gftContainer;
    private ImageView backgroundImage;
    private View personalInfoContainer;
    private ListView possibleActionsLV;
    private ListView selectedContainersLV;
    private EditText name, email, phone;
    private Button nextbtn, backbtn, sendbtn, donebtn, finalCancelbtn;
    private Button refreshStatusbtn, rePaybtn;
    private TextView firstRestContainertxt, firstPaperContainertxt, firstPackageContainertxt, firstGFTContainertxt;
    private TextView secondRestContainertxt, secondPaperContainertxt, secondPackageContainertxt, secondGFTContainertxt;
    private ControlSettingsInterface controlSettingsInstance;
    private SelectedContainerAndActionAdapterItem ContainersAndActionsAdapterItem;
    private selectedContainerAdapterItem selectedContainerAdapterItem;
    private CustomProgressDialog loadProgress;
    private CustomSpinner pickupDates;
    /**
     * At most one of these is true. Each icon handler sets its own flag and clears the other
     * three, or clears all four when it deselects or when no action is possible.
     */
    private Boolean selectedREST = false, selectedPAPER = false, selectedPACKAGE = false, selectedGFT = false;
    /**
     * True when the loaded data has at least one present container of that waste type. A type left
     * false is set back to alpha 0.4 with empty labels when another icon is selected.
     */
    private Boolean prevREST = false, prevPAPER = false, prevPACKAGE = false, prevGFT = false;
    private TextView selectlbl;
    private List<ChangeableContainer> selectedContainerAndActionList = new ArrayList<ChangeableContainer>();
    /**
     * Waste code of the selected icon, taken from AbstractConfigurator, or empty when nothing is
     * selected. removeContainer rebuilds the action list from it.
     */
    private String selectedContainerCode;
    /**
     * Arguments for buildContainerActions. Both counters are "0" when the tapped icon was greyed,
     * which selects the NEW branch. Otherwise the counters are empty and the volumes are the first
     * token of the two labels, so "140 L. (2)" gives "140".
     */
    private String selectedFirstVolume = "140", selectedSecondVolume = "240", selectedFirstCounter = "", selectedSecondCounter = "";
    /**
     * The two volumes this screen knows. itemPrice and the row click handler compare an action's
     * volume against them.
     */
    private String small_volume = "140", large_volume = "240";
    private TextView total_price_txt, paymentStatus, txtlbl;
    /**
     * Static, so the loaded prices and the last total are shared by every instance of this
     * fragment. calculatePrice rewrites total_price, and the send path reads it.
     */
    private static double total_price, large_con_price, small_con_price, new_con_price, remove_con_price, broken_con_price, stolen_con_price, change_con_price;

    /**
     * Position of the chosen date in changeableContainerPickupDates; it stays -1 until a date is
     * picked.
     */
    int selectedIndex = -1;
    List<ChangeableContainer.WorkOrders> changeableContainerPickupDates = new ArrayList<ChangeableContainer.WorkOrders>();
    /**
     * Last status response that reported the order as unpaid. resendOrder starts a new payment for
     * its ID.
     */
    private RESTShowBulkOrderStatus.Response lastSentOrder;

    @Override
    public int getFragmentTagRes() {
        return R.string.tag_change_container_request;
    }
    /**
     * Registered for PaymentStatusTask in onResume and removed in onPause, so status results reach
     * the screen only while it is resumed. A null response is ignored; anything else is cast to
     * RESTShowBulkOrderStatus.Response.
     */
    private Receiver receiverPaymentStatus = new Receiver() {
        @Override
        public void onResponseReceive(Object response, Class<? extends AbstractTask> sender) {
            if (response != null) {
                paymentStatus((RESTShowBulkOrderStatus.Response) response);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_change_container_request, container, false);
        DeviceHelper.setupKeyboardHider(getActivity(), view);

        // Read once here. The layouts, the next button and the status screen all branch on this
        // value.
        tabletFlow = getResources().getBoolean(R.bool.isTablet);

        firstContainer = view.findViewById(R.id.firstContainerLayout);
        secondContainer = view.findViewById(R.id.secondContainerLayout);
        thirdContainer = view.findViewById(R.id.thirdContainerLayout);

        presentContainerLayout = view.findViewById(R.id.presentContainersLayout);
        /*rest_container*/
        restContainer = (ImageView) view.findViewById(R.id.restContainer);
        paperContainer = (ImageView) view.findViewById(R.id.paperContainer);
        packagesContainer = (ImageView) view.findViewById(R.id.packageContainer);
        gftContainer = (ImageView) view.findViewById(R.id.gftContainer);

        firstRestContainertxt = (TextView) view.findViewById(R.id.firstRestContainerVolumestxt);
        firstPaperContainertxt = (TextView) view.findViewById(R.id.firstPaperContainerVolumestxt);
        firstPackageContainertxt = (TextView) view.findViewById(R.id.firstPackagesContainerVolumestxt);
        firstGFTContainertxt = (TextView) view.findViewById(R.id.firstGftContainerVolumestxt);

        secondRestContainertxt = (TextView) view.findViewById(R.id.secondRestContainerVolumestxt);
        secondPaperContainertxt = (TextView) view.findViewById(R.id.secondPaperContainerVolumestxt);
        secondPackageContainertxt = (TextView) view.findViewById(R.id.secondPackagesContainerVolumestxt);
        secondGFTContainertxt = (TextView) view.findViewById(R.id.secondGftContainerVolumestxt);

        personalInfoContainer = view.findViewById(R.id.personelinfolayout);
        phone = (EditText) view.findViewById(R.id.et_phone_number);
        email = (EditText) view.findViewById(R.id.et_email);
        name = (EditText) view.findViewById(R.id.et_name);

        possibleActionsLV = (ListView) view.findViewById(R.id.changeableContianersLV);
        selectedContainersLV = (ListView) view.findViewById(R.id.selected_container_LV);
        pickupDates = (CustomSpinner) view.findViewById(R.id.pickupdates);
        selectlbl = (TextView) view.findViewById(R.id.lvlabel);

        nextbtn = (Button) view.findViewById(R.id.nextbtn);
        backbtn = (Button) view.findViewById(R.id.cancelbtn);
        sendbtn = (Button) view.findViewById(R.id.sendbtn);
        total_price_txt = (TextView) view.findViewById(R.id.totalpricetxt);

        paymentStatus = (TextView) view.findViewById(R.id.tv_statuspayment);
        refreshStatusbtn = (Button) view.findViewById(R.id.btn_refresh_status);
        donebtn = (Button) view.findViewById(R.id.donebtn);
        finalCancelbtn = (Button) view.findViewById(R.id.cancelbtn2);
        rePaybtn = (Button) view.findViewById(R.id.repaybtn);
        txtlbl = (TextView) view.findViewById(R.id.txtlbl);

        // The side image exists only in the tablet flow, so it is looked up and shown only there.
        if (tabletFlow) {
            rightImageLayout = view.findViewById(R.id.rightImageLayout);
            rightImageLayout.setVisibility(View.VISIBLE);
        }

        // Start on the picking layout. The action list, its label and the next button stay hidden
        // until an icon yields actions.
        possibleActionsLV.setVisibility(View.GONE);
        selectlbl.setVisibility(View.GONE);
        nextbtn.setVisibility(View.GONE);
        firstContainer.setVisibility(View.VISIBLE);
        secondContainer.setVisibility(View.GONE);
        thirdContainer.setVisibility(View.GONE);
        currentState = OrderState.CATEGORIES;

        // Contact fields are prefilled from ApplicationModel. The focus listeners below pass edits
        // back to the host through controlSettingsInstance.
        String applicantsName = ApplicationModel.getInstance().getName();
        String applicantsEmail = ApplicationModel.getInstance().getEmail();
        String applicantsPhoneNumber = ApplicationModel.getInstance().getPhonenumber();

        name.setText(applicantsName);
        email.setText(applicantsEmail);
        phone.setText(applicantsPhoneNumber);

        // Both branches make the panel visible, so it shows whether or not all three stored values
        // are present. The fields are prefilled either way.
        if (applicantsName != null && !applicantsName.equals("") && applicantsEmail != null && !applicantsEmail.equals("") && applicantsPhoneNumber != null && !applicantsPhoneNumber.equals("")) {
            personalInfoContainer.setVisibility(View.VISIBLE);
        } else {
            personalInfoContainer.setVisibility(View.VISIBLE);
        }

        // The loader starts only when a connection is reported. When offline, only the dialog
        // appears and the icons keep the visibility they have in the layout.
        if (DeviceHelper.isOnline(getContext())) {
            new returnListOfContainers().execute();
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


        // Tapping an icon selects its waste type, or clears the selection when that type is
        // already selected. Selecting enables only that type's volume labels, resets the other
        // icons and shows the rows from buildContainerActions. The paper, package and GFT handlers
        // below follow the same steps with their own views and waste code.
        restContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectedREST) {
                    selectedREST = true;
                    selectedPAPER = false;
                    selectedPACKAGE = false;
                    selectedGFT = false;
                    // Counters start empty, which stands for a type with present containers. The
                    // greyed case just below overwrites them with "0".
                    selectedFirstCounter = "";
                    selectedSecondCounter = "";
                    firstRestContainertxt.setEnabled(true);
                    secondRestContainertxt.setEnabled(true);
                    firstPackageContainertxt.setEnabled(false);
                    secondPackageContainertxt.setEnabled(false);
                    firstPaperContainertxt.setEnabled(false);
                    secondPaperContainertxt.setEnabled(false);
                    firstGFTContainertxt.setEnabled(false);
                    secondGFTContainertxt.setEnabled(false);
                    selectedContainerCode = AbstractConfigurator.getInstance().greyWaste.code;

                    // Alpha 0.4 marks a type with no present containers, as set in onPostExecute.
                    // Such a type can only get NEW rows, so the counters become "0" and the labels
                    // show the two standard volumes as bold placeholders.
                    if ((restContainer.getAlpha() == 0.4f)) {
                        prevREST = false;
                        restContainer.setAlpha(1f);
                        selectedFirstCounter = "0";
                        selectedSecondCounter = "0";
                        firstRestContainertxt.setText(small_volume + " " + "L.");
                        firstRestContainertxt.setAlpha(1f);
                        firstRestContainertxt.setTypeface(Typeface.DEFAULT_BOLD);
                        secondRestContainertxt.setText(large_volume + " " + "L.");
                        secondRestContainertxt.setAlpha(1f);
                        secondRestContainertxt.setTypeface(Typeface.DEFAULT_BOLD);

                    } else if ((restContainer.getAlpha() == 1.0f)) {
                        firstRestContainertxt.setAlpha(1f);
                        firstRestContainertxt.setTypeface(Typeface.DEFAULT_BOLD);
                        secondRestContainertxt.setAlpha(1f);
                        secondRestContainertxt.setTypeface(Typeface.DEFAULT_BOLD);

                        // Splitting on whitespace and keeping the first token drops the " L."
                        // suffix and any count, so "240 L. (2)" gives "240". An empty second label
                        // splits into one empty string, which leaves selectedSecondVolume empty
                        // and sends buildContainerActions into its one-volume branch.
                        final String split1[] = firstRestContainertxt.getText().toString().split("\\s+");
                        final String split2[] = secondRestContainertxt.getText().toString().split("\\s+");
                        selectedFirstVolume = "" + split1[0];
                        selectedSecondVolume = "" + split2[0];
                    }

                    // Each other icon is reset. A type without present containers goes back to
                    // alpha 0.4 and loses the placeholder labels an earlier selection gave it. A
                    // type with containers keeps its labels at full opacity in the regular
                    // typeface.
                    if (!prevPAPER && paperContainer.getVisibility() == View.VISIBLE) {
                        paperContainer.setAlpha(0.4f);
                        firstPaperContainertxt.setText("");
                        firstPaperContainertxt.setAlpha(0.4f);
                        firstPaperContainertxt.setTypeface(Typeface.DEFAULT);
                        secondPaperContainertxt.setText("");
                        secondPaperContainertxt.setAlpha(0.4f);
                        secondPaperContainertxt.setTypeface(Typeface.DEFAULT);
                    } else if (prevPAPER && paperContainer.getVisibility() == View.VISIBLE) {
                        firstPaperContainertxt.setAlpha(1f);
                        firstPaperContainertxt.setTypeface(Typeface.DEFAULT);
                        secondPaperContainertxt.setAlpha(1f);
                        secondPaperContainertxt.setTypeface(Typeface.DEFAULT);
                    }

                    if (!prevPACKAGE && packagesContainer.getVisibility() == View.VISIBLE) {
                        packagesContainer.setAlpha(0.4f);
                        firstPackageContainertxt.setText("");
                        firstPackageContainertxt.setAlpha(0.4f);
                        firstPackageContainertxt.setTypeface(Typeface.DEFAULT);
                        secondPackageContainertxt.setText("");
                        secondPackageContainertxt.setAlpha(0.4f);
                        secondPackageContainertxt.setTypeface(Typeface.DEFAULT);
                    } else if (prevPACKAGE && packagesContainer.getVisibility() == View.VISIBLE) {
                        firstPackageContainertxt.setAlpha(1f);
                        firstPackageContainertxt.setTypeface(Typeface.DEFAULT);
                        secondPackageContainertxt.setAlpha(1f);
                        secondPackageContainertxt.setTypeface(Typeface.DEFAULT);
                    }

                    if (!prevGFT && gftContainer.getVisibility() == View.VISIBLE) {
                        gftContainer.setAlpha(0.4f);
                        firstGFTContainertxt.setText("");
                        firstGFTContainertxt.setAlpha(0.4f);
                        firstGFTContainertxt.setTypeface(Typeface.DEFAULT);
                        secondGFTContainertxt.setText("");
                        secondGFTContainertxt.setAlpha(0.4f);
                        secondGFTContainertxt.setTypeface(Typeface.DEFAULT);
                    } else if (prevGFT && gftContainer.getVisibility() == View.VISIBLE) {
                        firstGFTContainertxt.setAlpha(1f);
                        firstGFTContainertxt.setTypeface(Typeface.DEFAULT);
                        secondGFTContainertxt.setAlpha(1f);
                        secondGFTContainertxt.setTypeface(Typeface.DEFAULT);
                    }

                    // The rows depend on the code, the two volumes and the two counters set above.
                    // The list is rebuilt on every tap.
                    final List<ChangeableContainer> changeableContainers_actions =
                            buildContainerActions(selectedContainerCode, selectedFirstVolume, selectedSecondVolume, selectedFirstCounter, selectedSecondCounter);
                    // With no possible action, the tap is undone as a full deselect. Nothing stays
                    // highlighted, and the icon goes back to grey if it had no present containers.
                    if (changeableContainers_actions.size() == 0) {
                        selectedREST = false;
                        selectedPAPER = false;
                        selectedPACKAGE = false;
                        selectedGFT = false;
                        selectedFirstCounter = "";
                        selectedSecondCounter = "";
                        selectedContainerCode = "";
                        firstRestContainertxt.setEnabled(false);
                        secondRestContainertxt.setEnabled(false);
                        firstPackageContainertxt.setEnabled(false);
                        secondPackageContainertxt.setEnabled(false);
                        firstPaperContainertxt.setEnabled(false);
                        secondPaperContainertxt.setEnabled(false);
                        firstGFTContainertxt.setEnabled(false);
                        secondGFTContainertxt.setEnabled(false);
                        possibleActionsLV.setVisibility(View.GONE);
                        selectlbl.setVisibility(View.GONE);

                        if (!prevREST && restContainer.getVisibility() == View.VISIBLE) {
                            restContainer.setAlpha(0.4f);
                            firstRestContainertxt.setText("");
                            firstRestContainertxt.setAlpha(0.4f);
                            firstRestContainertxt.setTypeface(Typeface.DEFAULT);
                            secondRestContainertxt.setText("");
                            secondRestContainertxt.setAlpha(0.4f);
                            secondRestContainertxt.setTypeface(Typeface.DEFAULT);
                        }
                        restContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                        paperContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                        packagesContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                        gftContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                        return;
                    }

                    // A new adapter is made on every tap. Rows are highlighted from
                    // selectedContainerAndActionList, so actions picked earlier show as selected
                    // again.
                    ContainersAndActionsAdapterItem = new SelectedContainerAndActionAdapterItem(getContext(), R.layout.view_change_container_actions_row, changeableContainers_actions);
                    possibleActionsLV.setAdapter(ContainersAndActionsAdapterItem);
                    possibleActionsLV.invalidate();
                    // The list is resized after the adapter is set, because the measurement reads
                    // its rows from the adapter.
                    setListViewHeightBasedOnChildren(possibleActionsLV);
                    possibleActionsLV.setVisibility(View.VISIBLE);
                    selectlbl.setVisibility(View.VISIBLE);

                    // The rec drawable marks the selected icon, and the other three get
                    // unselectrec.
                    restContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.rec));
                    paperContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    packagesContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    gftContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                } else {
                    // A second tap on the selected icon clears all flags, the counters and the
                    // code, disables every label and hides the action list. Actions already picked
                    // stay in selectedContainerAndActionList and in the summary.
                    selectedREST = false;
                    selectedPAPER = false;
                    selectedPACKAGE = false;
                    selectedGFT = false;
                    selectedFirstCounter = "";
                    selectedSecondCounter = "";
                    selectedContainerCode = "";
                    firstRestContainertxt.setEnabled(false);
                    secondRestContainertxt.setEnabled(false);
                    firstPackageContainertxt.setEnabled(false);
                    secondPackageContainertxt.setEnabled(false);
                    firstPaperContainertxt.setEnabled(false);
                    secondPaperContainertxt.setEnabled(false);
                    firstGFTContainertxt.setEnabled(false);
                    secondGFTContainertxt.setEnabled(false);
                    possibleActionsLV.setVisibility(View.GONE);
                    selectlbl.setVisibility(View.GONE);

                    if (!prevREST && restContainer.getVisibility() == View.VISIBLE) {
                        restContainer.setAlpha(0.4f);
                        firstRestContainertxt.setText("");
                        firstRestContainertxt.setAlpha(0.4f);
                        firstRestContainertxt.setTypeface(Typeface.DEFAULT);
                        secondRestContainertxt.setText("");
                        secondRestContainertxt.setAlpha(0.4f);
                        secondRestContainertxt.setTypeface(Typeface.DEFAULT);
                    }
                    restContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    paperContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    packagesContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    gftContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                }
            }
        });

        // Same toggle as the restContainer handler, with paperWaste as the code. Here a type with
        // present containers also gets its icon alpha set back to 1 when another icon was selected
        // before.
        paperContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectedPAPER) {
                    selectedPAPER = true;
                    selectedREST = false;
                    selectedPACKAGE = false;
                    selectedGFT = false;
                    selectedFirstCounter = "";
                    selectedSecondCounter = "";
                    firstRestContainertxt.setEnabled(false);
                    secondRestContainertxt.setEnabled(false);
                    firstPackageContainertxt.setEnabled(false);
                    secondPackageContainertxt.setEnabled(false);
                    firstPaperContainertxt.setEnabled(true);
                    secondPaperContainertxt.setEnabled(true);
                    firstGFTContainertxt.setEnabled(false);
                    secondGFTContainertxt.setEnabled(false);
                    selectedContainerCode = AbstractConfigurator.getInstance().paperWaste.code;

                    // A greyed paper icon gets placeholder labels for 140 and 240 and counters
                    // "0", so only NEW rows come back.
                    if ((paperContainer.getAlpha() == 0.4f)) {
                        prevPAPER = false;
                        paperContainer.setAlpha(1f);
                        selectedFirstCounter = "0";
                        selectedSecondCounter = "0";
                        firstPaperContainertxt.setText(small_volume + " " + "L.");
                        firstPaperContainertxt.setAlpha(1f);
                        firstPaperContainertxt.setTypeface(Typeface.DEFAULT_BOLD);
                        secondPaperContainertxt.setText(large_volume + " " + "L.");
                        secondPaperContainertxt.setAlpha(1f);
                        secondPaperContainertxt.setTypeface(Typeface.DEFAULT_BOLD);
                    } else if ((paperContainer.getAlpha() == 1.0f)) {
                        firstPaperContainertxt.setAlpha(1f);
                        firstPaperContainertxt.setTypeface(Typeface.DEFAULT_BOLD);
                        secondPaperContainertxt.setAlpha(1f);
                        secondPaperContainertxt.setTypeface(Typeface.DEFAULT_BOLD);

                        // Present paper volumes are read back from the labels that onPostExecute
                        // filled, for example "140 L." in the first and "240 L. (2)" in the
                        // second.
                        final String split1[] = firstPaperContainertxt.getText().toString().split("\\s+");
                        final String split2[] = secondPaperContainertxt.getText().toString().split("\\s+");
                        selectedFirstVolume = "" + split1[0];
                        selectedSecondVolume = "" + split2[0];
                    }

                    // The rest icon is greyed again only when it has no present containers. When
                    // it has some, its alpha and labels go back to the unselected look.
                    if (!prevREST && restContainer.getVisibility() == View.VISIBLE) {
                        restContainer.setAlpha(0.4f);
                        firstRestContainertxt.setText("");
                        firstRestContainertxt.setAlpha(0.4f);
                        firstRestContainertxt.setTypeface(Typeface.DEFAULT);
                        secondRestContainertxt.setText("");
                        secondRestContainertxt.setAlpha(0.4f);
                        secondRestContainertxt.setTypeface(Typeface.DEFAULT);
                    } else if (prevREST && restContainer.getVisibility() == View.VISIBLE) {
                        restContainer.setAlpha(1f);
                        firstRestContainertxt.setAlpha(1f);
                        firstRestContainertxt.setTypeface(Typeface.DEFAULT);
                        secondRestContainertxt.setAlpha(1f);
                        secondRestContainertxt.setTypeface(Typeface.DEFAULT);
                    }

                    if (!prevPACKAGE && packagesContainer.getVisibility() == View.VISIBLE) {
                        packagesContainer.setAlpha(0.4f);
                        firstPackageContainertxt.setText("");
                        firstPackageContainertxt.setAlpha(0.4f);
                        firstPackageContainertxt.setTypeface(Typeface.DEFAULT);
                        secondPackageContainertxt.setText("");
                        secondPackageContainertxt.setAlpha(0.4f);
                        secondPackageContainertxt.setTypeface(Typeface.DEFAULT);
                    } else if (prevPACKAGE && packagesContainer.getVisibility() == View.VISIBLE) {
                        packagesContainer.setAlpha(1f);
                        firstPackageContainertxt.setAlpha(1f);
                        firstPackageContainertxt.setTypeface(Typeface.DEFAULT);
                        secondPackageContainertxt.setAlpha(1f);
                        secondPackageContainertxt.setTypeface(Typeface.DEFAULT);
                    }

                    if (!prevGFT && gftContainer.getVisibility() == View.VISIBLE) {
                        gftContainer.setAlpha(0.4f);
                        firstGFTContainertxt.setText("");
                        firstGFTContainertxt.setAlpha(0.4f);
                        firstGFTContainertxt.setTypeface(Typeface.DEFAULT);
                        secondGFTContainertxt.setText("");
                        secondGFTContainertxt.setAlpha(0.4f);
                        secondGFTContainertxt.setTypeface(Typeface.DEFAULT);
                    } else if (prevGFT && gftContainer.getVisibility() == View.VISIBLE) {
                        gftContainer.setAlpha(1f);
                        firstGFTContainertxt.setAlpha(1f);
                        firstGFTContainertxt.setTypeface(Typeface.DEFAULT);
                        secondGFTContainertxt.setAlpha(1f);
                        secondGFTContainertxt.setTypeface(Typeface.DEFAULT);
                    }

                    final List<ChangeableContainer> changeableContainers_actions =
                            buildContainerActions(selectedContainerCode, selectedFirstVolume, selectedSecondVolume, selectedFirstCounter, selectedSecondCounter);
                    // No paper action possible: the tap ends as a deselect and returns before any
                    // list or highlight is shown.
                    if (changeableContainers_actions.size() == 0) {
                        selectedPAPER = false;
                        selectedREST = false;
                        selectedPACKAGE = false;
                        selectedGFT = false;
                        selectedContainerCode = "";
                        selectedFirstCounter = "";
                        selectedSecondCounter = "";
                        firstRestContainertxt.setEnabled(false);
                        secondRestContainertxt.setEnabled(false);
                        firstPackageContainertxt.setEnabled(false);
                        secondPackageContainertxt.setEnabled(false);
                        firstPaperContainertxt.setEnabled(false);
                        secondPaperContainertxt.setEnabled(false);
                        firstGFTContainertxt.setEnabled(false);
                        secondGFTContainertxt.setEnabled(false);
                        possibleActionsLV.setVisibility(View.GONE);
                        selectlbl.setVisibility(View.GONE);

                        if (!prevPAPER && paperContainer.getVisibility() == View.VISIBLE) {
                            paperContainer.setAlpha(0.4f);
                            firstPaperContainertxt.setText("");
                            firstPaperContainertxt.setAlpha(0.4f);
                            firstPaperContainertxt.setTypeface(Typeface.DEFAULT);
                            secondPaperContainertxt.setText("");
                            secondPaperContainertxt.setAlpha(0.4f);
                            secondPaperContainertxt.setTypeface(Typeface.DEFAULT);
                        }
                        paperContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                        restContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                        packagesContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                        gftContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                        return;
                    }

                    ContainersAndActionsAdapterItem = new SelectedContainerAndActionAdapterItem(getContext(), R.layout.view_change_container_actions_row, changeableContainers_actions);
                    possibleActionsLV.setAdapter(ContainersAndActionsAdapterItem);
                    possibleActionsLV.invalidate();
                    setListViewHeightBasedOnChildren(possibleActionsLV);
                    possibleActionsLV.setVisibility(View.VISIBLE);
                    selectlbl.setVisibility(View.VISIBLE);

                    paperContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.rec));
                    restContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    packagesContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    gftContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                } else {
                    // Deselecting paper clears the selection state. Any picked paper action stays
                    // in the summary.
                    selectedPAPER = false;
                    selectedREST = false;
                    selectedPACKAGE = false;
                    selectedGFT = false;
                    selectedContainerCode = "";
                    selectedFirstCounter = "";
                    selectedSecondCounter = "";
                    firstRestContainertxt.setEnabled(false);
                    secondRestContainertxt.setEnabled(false);
                    firstPackageContainertxt.setEnabled(false);
                    secondPackageContainertxt.setEnabled(false);
                    firstPaperContainertxt.setEnabled(false);
                    secondPaperContainertxt.setEnabled(false);
                    firstGFTContainertxt.setEnabled(false);
                    secondGFTContainertxt.setEnabled(false);
                    possibleActionsLV.setVisibility(View.GONE);
                    selectlbl.setVisibility(View.GONE);

                    if (!prevPAPER && paperContainer.getVisibility() == View.VISIBLE) {
                        paperContainer.setAlpha(0.4f);
                        firstPaperContainertxt.setText("");
                        firstPaperContainertxt.setAlpha(0.4f);
                        firstPaperContainertxt.setTypeface(Typeface.DEFAULT);
                        secondPaperContainertxt.setText("");
                        secondPaperContainertxt.setAlpha(0.4f);
                        secondPaperContainertxt.setTypeface(Typeface.DEFAULT);
                    }
                    paperContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    restContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    packagesContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    gftContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                }
            }
        });

        // Package icon toggle. The steps and the reset of the other three icons match the paper
        // handler, with packagesWaste as the code.
        packagesContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectedPACKAGE) {
                    selectedPACKAGE = true;
                    selectedPAPER = false;
                    selectedREST = false;
                    selectedGFT = false;
                    selectedFirstCounter = "";
                    selectedSecondCounter = "";
                    firstRestContainertxt.setEnabled(false);
                    secondRestContainertxt.setEnabled(false);
                    firstPackageContainertxt.setEnabled(true);
                    secondPackageContainertxt.setEnabled(true);
                    firstPaperContainertxt.setEnabled(false);
                    secondPaperContainertxt.setEnabled(false);
                    firstGFTContainertxt.setEnabled(false);
                    secondGFTContainertxt.setEnabled(false);
                    selectedContainerCode = AbstractConfigurator.getInstance().packagesWaste.code;

                    // Greyed package icon: placeholder volumes and counters "0", so
                    // buildContainerActions returns only NEW rows, or none if no volume qualifies.
                    if ((packagesContainer.getAlpha() == 0.4f)) {
                        prevPACKAGE = false;
                        packagesContainer.setAlpha(1f);
                        selectedFirstCounter = "0";
                        selectedSecondCounter = "0";
                        firstPackageContainertxt.setText(small_volume + " " + "L.");
                        firstPackageContainertxt.setAlpha(1f);
                        firstPackageContainertxt.setTypeface(Typeface.DEFAULT_BOLD);
                        secondPackageContainertxt.setText(large_volume + " " + "L.");
                        secondPackageContainertxt.setAlpha(1f);
                        secondPackageContainertxt.setTypeface(Typeface.DEFAULT_BOLD);
                    } else if ((packagesContainer.getAlpha() == 1.0f)) {
                        firstPackageContainertxt.setAlpha(1f);
                        firstPackageContainertxt.setTypeface(Typeface.DEFAULT_BOLD);
                        secondPackageContainertxt.setAlpha(1f);
                        secondPackageContainertxt.setTypeface(Typeface.DEFAULT_BOLD);

                        final String split1[] = firstPackageContainertxt.getText().toString().split("\\s+");
                        final String split2[] = secondPackageContainertxt.getText().toString().split("\\s+");
                        selectedFirstVolume = "" + split1[0];
                        selectedSecondVolume = "" + split2[0];
                    }

                    if (!prevREST && restContainer.getVisibility() == View.VISIBLE) {
                        restContainer.setAlpha(0.4f);
                        firstRestContainertxt.setText("");
                        firstRestContainertxt.setAlpha(0.4f);
                        firstRestContainertxt.setTypeface(Typeface.DEFAULT);
                        secondRestContainertxt.setText("");
                        secondRestContainertxt.setAlpha(0.4f);
                        secondRestContainertxt.setTypeface(Typeface.DEFAULT);
                    } else if (prevREST && restContainer.getVisibility() == View.VISIBLE) {
                        restContainer.setAlpha(1f);
                        firstRestContainertxt.setAlpha(1f);
                        firstRestContainertxt.setTypeface(Typeface.DEFAULT);
                        secondRestContainertxt.setAlpha(1f);
                        secondRestContainertxt.setTypeface(Typeface.DEFAULT);
                    }

                    if (!prevPAPER && paperContainer.getVisibility() == View.VISIBLE) {
                        paperContainer.setAlpha(0.4f);
                        firstPaperContainertxt.setText("");
                        firstPaperContainertxt.setAlpha(0.4f);
                        firstPaperContainertxt.setTypeface(Typeface.DEFAULT);
                        secondPaperContainertxt.setText("");
                        secondPaperContainertxt.setAlpha(0.4f);
                        secondPaperContainertxt.setTypeface(Typeface.DEFAULT);
                    } else if (prevPAPER && paperContainer.getVisibility() == View.VISIBLE) {
                        paperContainer.setAlpha(1f);
                        firstPaperContainertxt.setAlpha(1f);
                        firstPaperContainertxt.setTypeface(Typeface.DEFAULT);
                        secondPaperContainertxt.setAlpha(1f);
                        secondPaperContainertxt.setTypeface(Typeface.DEFAULT);
                    }

                    if (!prevGFT && gftContainer.getVisibility() == View.VISIBLE) {
                        gftContainer.setAlpha(0.4f);
                        firstGFTContainertxt.setText("");
                        firstGFTContainertxt.setAlpha(0.4f);
                        firstGFTContainertxt.setTypeface(Typeface.DEFAULT);
                        secondGFTContainertxt.setText("");
                        secondGFTContainertxt.setAlpha(0.4f);
                        secondGFTContainertxt.setTypeface(Typeface.DEFAULT);
                    } else if (prevGFT && gftContainer.getVisibility() == View.VISIBLE) {
                        gftContainer.setAlpha(1f);
                        firstGFTContainertxt.setAlpha(1f);
                        firstGFTContainertxt.setTypeface(Typeface.DEFAULT);
                        secondGFTContainertxt.setAlpha(1f);
                        secondGFTContainertxt.setTypeface(Typeface.DEFAULT);
                    }

                    final List<ChangeableContainer> changeableContainers_actions =
                            buildContainerActions(selectedContainerCode, selectedFirstVolume, selectedSecondVolume, selectedFirstCounter, selectedSecondCounter);
                    // Empty result for packages: all flags and labels are reset, and the icon goes
                    // back to grey when the type has no present containers.
                    if (changeableContainers_actions.size() == 0) {
                        selectedPACKAGE = false;
                        selectedPAPER = false;
                        selectedREST = false;
                        selectedGFT = false;
                        selectedContainerCode = "";
                        selectedFirstCounter = "";
                        selectedSecondCounter = "";
                        firstRestContainertxt.setEnabled(false);
                        secondRestContainertxt.setEnabled(false);
                        firstPackageContainertxt.setEnabled(false);
                        secondPackageContainertxt.setEnabled(false);
                        firstPaperContainertxt.setEnabled(false);
                        secondPaperContainertxt.setEnabled(false);
                        firstGFTContainertxt.setEnabled(false);
                        secondGFTContainertxt.setEnabled(false);
                        possibleActionsLV.setVisibility(View.GONE);
                        selectlbl.setVisibility(View.GONE);

                        if (!prevPACKAGE && packagesContainer.getVisibility() == View.VISIBLE) {
                            packagesContainer.setAlpha(0.4f);
                            firstPackageContainertxt.setText("");
                            firstPackageContainertxt.setAlpha(0.4f);
                            firstPackageContainertxt.setTypeface(Typeface.DEFAULT);
                            secondPackageContainertxt.setText("");
                            secondPackageContainertxt.setAlpha(0.4f);
                            secondPackageContainertxt.setTypeface(Typeface.DEFAULT);
                        }
                        packagesContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                        paperContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                        restContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                        gftContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                        return;
                    }

                    ContainersAndActionsAdapterItem = new SelectedContainerAndActionAdapterItem(getContext(), R.layout.view_change_container_actions_row, changeableContainers_actions);
                    possibleActionsLV.setAdapter(ContainersAndActionsAdapterItem);
                    possibleActionsLV.invalidate();
                    setListViewHeightBasedOnChildren(possibleActionsLV);
                    possibleActionsLV.setVisibility(View.VISIBLE);
                    selectlbl.setVisibility(View.VISIBLE);

                    packagesContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.rec));
                    paperContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    restContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    gftContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                } else {
                    // Deselect for packages, same as for the other icons.
                    selectedPACKAGE = false;
                    selectedPAPER = false;
                    selectedREST = false;
                    selectedGFT = false;
                    selectedContainerCode = "";
                    selectedFirstCounter = "";
                    selectedSecondCounter = "";
                    firstRestContainertxt.setEnabled(false);
                    secondRestContainertxt.setEnabled(false);
                    firstPackageContainertxt.setEnabled(false);
                    secondPackageContainertxt.setEnabled(false);
                    firstPaperContainertxt.setEnabled(false);
                    secondPaperContainertxt.setEnabled(false);
                    firstGFTContainertxt.setEnabled(false);
                    secondGFTContainertxt.setEnabled(false);
                    possibleActionsLV.setVisibility(View.GONE);
                    selectlbl.setVisibility(View.GONE);

                    if (!prevPACKAGE && packagesContainer.getVisibility() == View.VISIBLE) {
                        packagesContainer.setAlpha(0.4f);
                        firstPackageContainertxt.setText("");
                        firstPackageContainertxt.setAlpha(0.4f);
                        firstPackageContainertxt.setTypeface(Typeface.DEFAULT);
                        secondPackageContainertxt.setText("");
                        secondPackageContainertxt.setAlpha(0.4f);
                        secondPackageContainertxt.setTypeface(Typeface.DEFAULT);
                    }
                    packagesContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    paperContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    restContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    gftContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                }
            }
        });

        // GFT icon toggle, with greenWaste as the code. It resets paper, packages and rest in the
        // same way as the paper handler.
        gftContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectedGFT) {
                    selectedGFT = true;
                    selectedPAPER = false;
                    selectedPACKAGE = false;
                    selectedREST = false;
                    selectedFirstCounter = "";
                    selectedSecondCounter = "";
                    firstRestContainertxt.setEnabled(false);
                    secondRestContainertxt.setEnabled(false);
                    firstPackageContainertxt.setEnabled(false);
                    secondPackageContainertxt.setEnabled(false);
                    firstPaperContainertxt.setEnabled(false);
                    secondPaperContainertxt.setEnabled(false);
                    firstGFTContainertxt.setEnabled(true);
                    secondGFTContainertxt.setEnabled(true);
                    selectedContainerCode = AbstractConfigurator.getInstance().greenWaste.code;

                    // Greyed GFT icon: counters "0" select the NEW branch, and the labels show the
                    // two standard volumes.
                    if ((gftContainer.getAlpha() == 0.4f)) {
                        prevGFT = false;
                        gftContainer.setAlpha(1f);
                        selectedFirstCounter = "0";
                        selectedSecondCounter = "0";
                        firstGFTContainertxt.setText(small_volume + " " + "L.");
                        firstGFTContainertxt.setAlpha(1f);
                        firstGFTContainertxt.setTypeface(Typeface.DEFAULT_BOLD);
                        secondGFTContainertxt.setText(large_volume + " " + "L.");
                        secondGFTContainertxt.setAlpha(1f);
                        secondGFTContainertxt.setTypeface(Typeface.DEFAULT_BOLD);
                    } else if ((gftContainer.getAlpha() == 1.0f)) {
                        firstGFTContainertxt.setAlpha(1f);
                        firstGFTContainertxt.setTypeface(Typeface.DEFAULT_BOLD);
                        secondGFTContainertxt.setAlpha(1f);
                        secondGFTContainertxt.setTypeface(Typeface.DEFAULT_BOLD);

                        // Present GFT volumes come from the first token of each label; an empty
                        // second label means only one present volume.
                        final String split1[] = firstGFTContainertxt.getText().toString().split("\\s+");
                        final String split2[] = secondGFTContainertxt.getText().toString().split("\\s+");
                        selectedFirstVolume = "" + split1[0];
                        selectedSecondVolume = "" + split2[0];
                    }

                    if (!prevPAPER && paperContainer.getVisibility() == View.VISIBLE) {
                        paperContainer.setAlpha(0.4f);
                        firstPaperContainertxt.setText("");
                        firstPaperContainertxt.setAlpha(0.4f);
                        firstPaperContainertxt.setTypeface(Typeface.DEFAULT);
                        secondPaperContainertxt.setText("");
                        secondPaperContainertxt.setAlpha(0.4f);
                        secondPaperContainertxt.setTypeface(Typeface.DEFAULT);
                    } else if (prevPAPER && paperContainer.getVisibility() == View.VISIBLE) {
                        paperContainer.setAlpha(1f);
                        firstPaperContainertxt.setAlpha(1f);
                        firstPaperContainertxt.setTypeface(Typeface.DEFAULT);
                        secondPaperContainertxt.setAlpha(1f);
                        secondPaperContainertxt.setTypeface(Typeface.DEFAULT);
                    }

                    if (!prevPACKAGE && packagesContainer.getVisibility() == View.VISIBLE) {
                        packagesContainer.setAlpha(0.4f);
                        firstPackageContainertxt.setText("");
                        firstPackageContainertxt.setAlpha(0.4f);
                        firstPackageContainertxt.setTypeface(Typeface.DEFAULT);
                        secondPackageContainertxt.setText("");
                        secondPackageContainertxt.setAlpha(0.4f);
                        secondPackageContainertxt.setTypeface(Typeface.DEFAULT);
                    } else if (prevPACKAGE && packagesContainer.getVisibility() == View.VISIBLE) {
                        packagesContainer.setAlpha(1f);
                        firstPackageContainertxt.setAlpha(1f);
                        firstPackageContainertxt.setTypeface(Typeface.DEFAULT);
                        secondPackageContainertxt.setAlpha(1f);
                        secondPackageContainertxt.setTypeface(Typeface.DEFAULT);
                    }

                    if (!prevREST && restContainer.getVisibility() == View.VISIBLE) {
                        restContainer.setAlpha(0.4f);
                        firstRestContainertxt.setText("");
                        firstRestContainertxt.setAlpha(0.4f);
                        firstRestContainertxt.setTypeface(Typeface.DEFAULT);
                        secondRestContainertxt.setText("");
                        secondRestContainertxt.setAlpha(0.4f);
                        secondRestContainertxt.setTypeface(Typeface.DEFAULT);
                    } else if (prevREST && restContainer.getVisibility() == View.VISIBLE) {
                        restContainer.setAlpha(1f);
                        firstRestContainertxt.setAlpha(1f);
                        firstRestContainertxt.setTypeface(Typeface.DEFAULT);
                        secondRestContainertxt.setAlpha(1f);
                        secondRestContainertxt.setTypeface(Typeface.DEFAULT);
                    }

                    final List<ChangeableContainer> changeableContainers_actions =
                            buildContainerActions(selectedContainerCode, selectedFirstVolume, selectedSecondVolume, selectedFirstCounter, selectedSecondCounter);
                    // No GFT action possible: the tap is reversed and the action list stays
                    // hidden.
                    if (changeableContainers_actions.size() == 0) {
                        selectedGFT = false;
                        selectedPAPER = false;
                        selectedPACKAGE = false;
                        selectedREST = false;
                        selectedContainerCode = "";
                        selectedFirstCounter = "";
                        selectedSecondCounter = "";
                        firstRestContainertxt.setEnabled(false);
                        secondRestContainertxt.setEnabled(false);
                        firstPackageContainertxt.setEnabled(false);
                        secondPackageContainertxt.setEnabled(false);
                        firstPaperContainertxt.setEnabled(false);
                        secondPaperContainertxt.setEnabled(false);
                        firstGFTContainertxt.setEnabled(false);
                        secondGFTContainertxt.setEnabled(false);
                        possibleActionsLV.setVisibility(View.GONE);
                        selectlbl.setVisibility(View.GONE);

                        if (!prevGFT && gftContainer.getVisibility() == View.VISIBLE) {
                            gftContainer.setAlpha(0.4f);
                            firstGFTContainertxt.setText("");
                            firstGFTContainertxt.setAlpha(0.4f);
                            firstGFTContainertxt.setTypeface(Typeface.DEFAULT);
                            secondGFTContainertxt.setText("");
                            secondGFTContainertxt.setAlpha(0.4f);
                            secondGFTContainertxt.setTypeface(Typeface.DEFAULT);
                        }
                        gftContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                        paperContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                        packagesContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                        restContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                        return;
                    }
                    ContainersAndActionsAdapterItem = new SelectedContainerAndActionAdapterItem(getContext(), R.layout.view_change_container_actions_row, changeableContainers_actions);
                    possibleActionsLV.setAdapter(ContainersAndActionsAdapterItem);
                    possibleActionsLV.invalidate();
                    setListViewHeightBasedOnChildren(possibleActionsLV);
                    possibleActionsLV.setVisibility(View.VISIBLE);
                    selectlbl.setVisibility(View.VISIBLE);

                    gftContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.rec));
                    paperContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    packagesContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    restContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                } else {
                    // Deselect for GFT; the picked actions are left alone.
                    selectedGFT = false;
                    selectedPAPER = false;
                    selectedPACKAGE = false;
                    selectedREST = false;
                    selectedContainerCode = "";
                    selectedFirstCounter = "";
                    selectedSecondCounter = "";
                    firstRestContainertxt.setEnabled(false);
                    secondRestContainertxt.setEnabled(false);
                    firstPackageContainertxt.setEnabled(false);
                    secondPackageContainertxt.setEnabled(false);
                    firstPaperContainertxt.setEnabled(false);
                    secondPaperContainertxt.setEnabled(false);
                    firstGFTContainertxt.setEnabled(false);
                    secondGFTContainertxt.setEnabled(false);
                    possibleActionsLV.setVisibility(View.GONE);
                    selectlbl.setVisibility(View.GONE);

                    if (!prevGFT && gftContainer.getVisibility() == View.VISIBLE) {
                        gftContainer.setAlpha(0.4f);
                        firstGFTContainertxt.setText("");
                        firstGFTContainertxt.setAlpha(0.4f);
                        firstGFTContainertxt.setTypeface(Typeface.DEFAULT);
                        secondGFTContainertxt.setText("");
                        secondGFTContainertxt.setAlpha(0.4f);
                        secondGFTContainertxt.setTypeface(Typeface.DEFAULT);
                    }
                    gftContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    paperContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    packagesContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    restContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                }
            }
        });

        // Each contact field is handed to the host through controlSettingsInstance only when it
        // loses focus, so text typed without leaving the field is not passed on by these
        // listeners.
        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    final String name_txt = ((EditText) v).getText().toString();
                    controlSettingsInstance.setName(name_txt);
                }
            }
        });

        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // A text accepted by StringHelper.isValidEmail is stored; anything else,
                    // including an empty field, stores an empty string.
                    if ("".equals(email.getText()) || StringHelper.isValidEmail(email.getText().toString())) {
                        controlSettingsInstance.setEmail(email.getText().toString());
                    } else {
                        controlSettingsInstance.setEmail("");
                    }
                }
            }
        });

        phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Text of ten or more characters is stored; shorter text stores an empty
                    // string, so a nine-digit entry is dropped.
                    if ("".equals(phone.getText()) || phone.getText().length() >= 10) {
                        controlSettingsInstance.setPhoneNumber(phone.getText().toString());
                    } else {
                        controlSettingsInstance.setPhoneNumber("");
                    }
                }
            }
        });

        pickupDates.setOnItemSelectedListener(new CustomSelectDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String value, Object key) {
                // Picking a date enables sending. The key is used as a position in
                // changeableContainerPickupDates, whose Date values were added to the spinner in
                // that same order, so it selects the matching WorkorderUnique.
                sendbtn.setEnabled(true);
                selectedIndex = (Integer) key;
                selectedDate = pickupDates.getSelectedText();
                selectedDateWorkorderUnique = changeableContainerPickupDates.get(selectedIndex).WorkorderUnique;
            }
        });

        nextbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown only in the tablet flow. It recomputes the total and shows the summary in
                // SUMMARY state; updateUI is not called, so the picking layout keeps its current
                // visibility.
                calculatePrice(selectedContainerAndActionList);

                if (tabletFlow) {
                    rightImageLayout.setVisibility(View.GONE);
                }
                secondContainer.setVisibility(View.VISIBLE);
                currentState = OrderState.SUMMARY;
            }
        });

        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back, done and final cancel buttons all do this: clear the order state,
                // including the start parameter, then open the container calendar page.
                clearAllValues();
                ((BaseActivity) getActivity()).openFragmentAdvanced(R.string.tag_container_calendar);
            }
        });

        sendbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendContainerChangeRequest();
            }
        });

        refreshStatusbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshClicked();
            }
        });

        donebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAllValues();
                ((BaseActivity) getActivity()).openFragmentAdvanced(R.string.tag_container_calendar);
            }
        });

        rePaybtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendOrder();
            }
        });

        finalCancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAllValues();
                ((BaseActivity) getActivity()).openFragmentAdvanced(R.string.tag_container_calendar);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            controlSettingsInstance = (ControlSettingsInterface) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ControlSettingsInterface, because this cast throws
        // ClassCastException for one that does not.
        controlSettingsInstance = (ControlSettingsInterface) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        controlSettingsInstance = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before PaymentStatusTask.run lets the receiver catch the result of the run
        // below.
        TaskController.getInstance().register(receiverPaymentStatus, PaymentStatusTask.class);
        // A non-null start parameter means a sent order is waiting for its status: the screen goes
        // to SENT and asks for it. Without one, every pick is dropped, so coming back to this
        // screen starts a new request.
        if (ApplicationModel.getInstance().getContainerChangeStartParameter() != null) {
            currentState = OrderState.SENT;
            PaymentStatusTask
                    .run(getActivity(), ApplicationModel.getInstance().getContainerChangeStartParameter());
        } else {
            clearAllValues();
            currentState = OrderState.CATEGORIES;
        }
        // In SENT this shows the status layout before any result arrives; paymentStatus fills in
        // its texts when the receiver gets one.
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

    /**
     * Returns the actions offered for one waste code, given up to two present volumes and the
     * counters set by the icon handler. It reads the container types in element 0 of
     * changeableContainerList and the volume codes known to ApplicationModel. Each row is a
     * ChangeableContainer of code, volume, action and type id. The result is empty when no type
     * matches the code or no rule applies, and the icon handlers treat an empty result as a
     * deselect.
     */
    private List<ChangeableContainer> buildContainerActions(String containerShortCodeName, String firstVolume, String secondVolume, String firstContainerCounter, String secondContainerCounter) {

        List<ChangeableContainer.ContainerTypes> completeContainerListMy = new ArrayList<ChangeableContainer.ContainerTypes>();
        List<ChangeableContainer> containerCodesWithAction = new ArrayList<ChangeableContainer>();
        String firstContainerVolume = "", secondContainerVolume = "";

        Boolean bFirstVolume = true, bSecondVolume = true;
        // An empty volume means the label held none and clears the matching flag. "140" stays
        // "140", and any other text, such as "240", becomes "240".
        if (!(firstVolume.equalsIgnoreCase(""))) {
            bFirstVolume = true;
            if (firstVolume.equalsIgnoreCase("140")) {
                firstContainerVolume = "140";
            } else {
                firstContainerVolume = "240";
            }
        } else {
            firstContainerVolume = "";
            bFirstVolume = false;
        }
        if (!(secondVolume.equalsIgnoreCase(""))) {
            bSecondVolume = true;
            if (secondVolume.equalsIgnoreCase("140")) {
                secondContainerVolume = "140";
            } else {
                secondContainerVolume = "240";
            }
        } else {
            secondContainerVolume = "";
            bSecondVolume = false;
        }
        /*Select containers of corresponding containershort code*/
        for (int i = 0; i < changeableContainerList.get(0).containerTypes.size(); i++) {
            // Keeps the types whose WasteShortCode equals the requested code, ignoring case.
            if (changeableContainerList.get(0).containerTypes.get(i).WasteShortCode.equalsIgnoreCase(containerShortCodeName))
                completeContainerListMy.add(changeableContainerList.get(0).containerTypes.get(i));
        }
        String ContainerTypeDbId140 = "";
        String ContainerTypeDbId240 = "";
        int currentContainerNumber140 = 0;
        int totalMaxNumber140 = 0;
        int totalMinNumber140 = 0;
        int currentContainerNumber240 = 0;
        int totalMaxNumber240 = 0;
        int totalMinNumber240 = 0;
        // Copies the id, present count, maximum and minimum for each volume. If two types of the
        // code share a volume, the later one wins. A volume the code lacks keeps an empty id and
        // all numbers at 0.
        for (int i = 0; i < completeContainerListMy.size(); i++) {
            if (completeContainerListMy.get(i).WasteShortCode.equalsIgnoreCase(containerShortCodeName)) {
                if (completeContainerListMy.get(i).Volume.equalsIgnoreCase("140")) {
                    ContainerTypeDbId140 = completeContainerListMy.get(i).ContainerTypeId;
                    currentContainerNumber140 = completeContainerListMy.get(i).currentContainerCounter;
                    totalMaxNumber140 = completeContainerListMy.get(i).MaxNumber;
                    totalMinNumber140 = completeContainerListMy.get(i).MinNumber;
                } else if (completeContainerListMy.get(i).Volume.equalsIgnoreCase("240")) {
                    currentContainerNumber240 = completeContainerListMy.get(i).currentContainerCounter;
                    totalMaxNumber240 = completeContainerListMy.get(i).MaxNumber;
                    totalMinNumber240 = completeContainerListMy.get(i).MinNumber;
                    ContainerTypeDbId240 = completeContainerListMy.get(i).ContainerTypeId;
                }
            }
        }

        /*Building containers actions*/
        if (completeContainerListMy.size() > 0) {
            // Both counters at "0" means no present containers, so only NEW rows are offered.
            // There is one per volume with a maximum above 0 whose volume code, "140" or "240"
            // followed by the waste code, is known to ApplicationModel.
            if (firstContainerCounter.equals("0") && secondContainerCounter.equals("0")) {
                if (totalMaxNumber140 > 0) {
                    if ((ApplicationModel.getInstance().checkIfWeHaveThisVolumeCode("140" + containerShortCodeName))) {
                        containerCodesWithAction.add(new ChangeableContainer(containerShortCodeName, "140", "NEW", ContainerTypeDbId140));
                    }
                }
                if (totalMaxNumber240 > 0) {
                    if ((ApplicationModel.getInstance().checkIfWeHaveThisVolumeCode("240" + containerShortCodeName))) {
                        containerCodesWithAction.add(new ChangeableContainer(containerShortCodeName, "240", "NEW", ContainerTypeDbId240));
                    }
                }

            } else {
                String extraContainer = "", selectedVolumeDbId = "", ExtraContainerDbId = "", changeButton = "", selectedChangeID = "";
                int totalMaxNumberSelectedVolume = 0;
                int quantityOfContainerSelectedVolume = 0;
                int totalMinNumberSelectedVolume = 0;
                // The loop body runs exactly once, with i equal to 0.
                for (int i = 0; i <= 0; i++) {
                    // Two present volumes. The first volume's numbers decide, and the other
                    // standard volume is the extra one: a first volume of 140 makes the extra 240,
                    // and 240 makes it 140.
                    if (bFirstVolume && bSecondVolume) {
                        /*Generation Extra Container In this case*/
                        if (firstContainerVolume.equalsIgnoreCase("140")) {
                            extraContainer = "240";
                            totalMaxNumberSelectedVolume = totalMaxNumber140;
                            quantityOfContainerSelectedVolume = currentContainerNumber140;
                            totalMinNumberSelectedVolume = totalMinNumber140;
                        } else if (firstContainerVolume.equalsIgnoreCase("240")) {
                            extraContainer = "140";
                            totalMaxNumberSelectedVolume = totalMaxNumber240;
                            quantityOfContainerSelectedVolume = currentContainerNumber240;
                            totalMinNumberSelectedVolume = totalMinNumber240;
                        }

                        if (firstContainerVolume.equalsIgnoreCase("140")) {
                            selectedVolumeDbId = ContainerTypeDbId140;
                        } else if (firstContainerVolume.equalsIgnoreCase("240")) {
                            selectedVolumeDbId = ContainerTypeDbId240;
                        }

                        if (extraContainer.equalsIgnoreCase("140")) {
                            ExtraContainerDbId = ContainerTypeDbId140;
                        } else if (extraContainer.equalsIgnoreCase("240")) {
                            ExtraContainerDbId = ContainerTypeDbId240;
                        }

                        // EXTRA rows, one for the first volume and one for the other standard
                        // volume, need at least one container of the first volume, and either a
                        // maximum of 0 or a count below the maximum. With count 1 and maximum 2
                        // both rows are added; with count 2 and maximum 2 neither is.
                        if (totalMaxNumberSelectedVolume == 0) {
                            if (quantityOfContainerSelectedVolume > 0) {
                                containerCodesWithAction.add(new ChangeableContainer(containerShortCodeName, firstContainerVolume, "EXTRA", selectedVolumeDbId));
                                containerCodesWithAction.add(new ChangeableContainer(containerShortCodeName, extraContainer, "EXTRA", ExtraContainerDbId));
                            }
                        } else if ((totalMaxNumberSelectedVolume > 0) && (quantityOfContainerSelectedVolume > 0)) {
                            if (quantityOfContainerSelectedVolume < totalMaxNumberSelectedVolume) {
                                containerCodesWithAction.add(new ChangeableContainer(containerShortCodeName, firstContainerVolume, "EXTRA", selectedVolumeDbId));
                                containerCodesWithAction.add(new ChangeableContainer(containerShortCodeName, extraContainer, "EXTRA", ExtraContainerDbId));
                            }
                        }
                        /*Generation of changable codes in this case*/
                        if (quantityOfContainerSelectedVolume >= 1) {//after selected containers are present
                            // With a container of the first volume present, there is one CHANGE
                            // row per present volume. Each row carries the target volume and the
                            // type id of the volume being changed from. First 140 and second 240
                            // give CHANGE 240 with the 140 id and CHANGE 140 with the 240 id.
                            if (firstContainerVolume.equalsIgnoreCase("140")) {
                                changeButton = "240";
                                selectedChangeID = ContainerTypeDbId140;
                            } else if (firstContainerVolume.equalsIgnoreCase("240")) {
                                changeButton = "140";
                                selectedChangeID = ContainerTypeDbId240;
                            }
                            containerCodesWithAction.add(new ChangeableContainer(containerShortCodeName, changeButton, "CHANGE", selectedChangeID));
                            if (secondContainerVolume.equalsIgnoreCase("140")) {
                                changeButton = "240";
                                selectedChangeID = ContainerTypeDbId140;
                            } else if (secondContainerVolume.equalsIgnoreCase("240")) {
                                changeButton = "140";
                                selectedChangeID = ContainerTypeDbId240;
                            }
                            containerCodesWithAction.add(new ChangeableContainer(containerShortCodeName, changeButton, "CHANGE", selectedChangeID));
                        }

                    } else if (bFirstVolume && !bSecondVolume) {
                        // One present volume. Besides EXTRA under the same count and maximum rule,
                        // it offers NEW and CHANGE for the other standard volume when
                        // ApplicationModel knows that volume code for this waste type.
                        Boolean restHas240Data = false, restHas140Data = false;
                        if (firstContainerVolume.equalsIgnoreCase("140")) {
                            restHas240Data = (ApplicationModel.getInstance().checkIfWeHaveThisVolumeCode("240" + containerShortCodeName));
                            quantityOfContainerSelectedVolume = currentContainerNumber140;
                            totalMinNumberSelectedVolume = totalMinNumber140;
                            totalMaxNumberSelectedVolume = totalMaxNumber140;
                        } else if (firstContainerVolume.equalsIgnoreCase("240")) {
                            restHas140Data = (ApplicationModel.getInstance().checkIfWeHaveThisVolumeCode("140" + containerShortCodeName));
                            totalMaxNumberSelectedVolume = totalMaxNumber240;
                            quantityOfContainerSelectedVolume = currentContainerNumber240;
                            totalMinNumberSelectedVolume = totalMinNumber240;
                        }

                        if (firstContainerVolume.equalsIgnoreCase("140")) {
                            selectedVolumeDbId = ContainerTypeDbId140;
                        } else if (firstContainerVolume.equalsIgnoreCase("240")) {
                            selectedVolumeDbId = ContainerTypeDbId240;
                        }

                        if (totalMaxNumberSelectedVolume == 0) {
                            if (quantityOfContainerSelectedVolume > 0) {
                                containerCodesWithAction.add(new ChangeableContainer(containerShortCodeName, firstContainerVolume, "EXTRA", selectedVolumeDbId));
                            }
                        } else if (totalMaxNumberSelectedVolume > 0 && quantityOfContainerSelectedVolume > 0) {
                            if (quantityOfContainerSelectedVolume < totalMaxNumberSelectedVolume) {
                                containerCodesWithAction.add(new ChangeableContainer(containerShortCodeName, firstContainerVolume, "EXTRA", selectedVolumeDbId));
                            }
                        }

                        // Only the flag for the other volume can be set in this branch, so at most
                        // one NEW row is added.
                        if (restHas140Data) {
                            containerCodesWithAction.add(new ChangeableContainer(containerShortCodeName, "140", "NEW", ContainerTypeDbId140));
                        } else if (restHas240Data) {
                            containerCodesWithAction.add(new ChangeableContainer(containerShortCodeName, "240", "NEW", ContainerTypeDbId240));
                        }

                        // CHANGE needs a container of the present volume and a known code for the
                        // other volume. The row carries the other volume with the present volume's
                        // type id.
                        if (quantityOfContainerSelectedVolume >= 1) {
                            Boolean restHas240Data1 = false, restHas140Data1 = false;
                            if (firstContainerVolume.equalsIgnoreCase("140")) {
                                if (ApplicationModel.getInstance().checkIfWeHaveThisVolumeCode("240" + containerShortCodeName)) {
                                    changeButton = "240";
                                    selectedChangeID = ContainerTypeDbId140;
                                    restHas240Data1 = true;
                                }
                            } else if (firstContainerVolume.equalsIgnoreCase("240")) {
                                if (ApplicationModel.getInstance().checkIfWeHaveThisVolumeCode("140" + containerShortCodeName)) {
                                    changeButton = "140";
                                    selectedChangeID = ContainerTypeDbId240;
                                    restHas140Data1 = true;
                                }
                            }

                            if (restHas140Data1 || restHas240Data1) {
                                containerCodesWithAction.add(new ChangeableContainer(containerShortCodeName, changeButton, "CHANGE", selectedChangeID));
                            }
                        }
                    }

                    // Runs after either branch. A REMOVE row for each present volume is added when
                    // the first volume's count is above its minimum: count 2 with minimum 1 offers
                    // REMOVE, count 1 with minimum 1 does not. If both volumes are empty, count
                    // and minimum stay 0 and nothing is added.
                    if ((quantityOfContainerSelectedVolume > totalMinNumberSelectedVolume)) {
                        if (bFirstVolume) {
                            if (firstContainerVolume.equals("140")) {
                                selectedChangeID = ContainerTypeDbId140;
                            } else if (firstContainerVolume.equals("240")) {
                                selectedChangeID = ContainerTypeDbId240;
                            }
                            containerCodesWithAction.add(new ChangeableContainer(containerShortCodeName, firstContainerVolume, "REMOVE", selectedChangeID));
                        }

                        if (bSecondVolume) {
                            if (secondContainerVolume.equals("140")) {
                                selectedChangeID = ContainerTypeDbId140;
                            } else if (secondContainerVolume.equals("240")) {
                                selectedChangeID = ContainerTypeDbId240;
                            }
                            containerCodesWithAction.add(new ChangeableContainer(containerShortCodeName, secondContainerVolume, "REMOVE", selectedChangeID));
                        }
                    }

                    // BROKEN and STOLEN rows, two for each present volume, need at least one
                    // container of the first volume.
                    if (quantityOfContainerSelectedVolume >= 1) {
                        if (bFirstVolume) {
                            if (firstContainerVolume.equalsIgnoreCase("140")) {
                                selectedChangeID = ContainerTypeDbId140;
                            } else if (firstContainerVolume.equalsIgnoreCase("240")) {
                                selectedChangeID = ContainerTypeDbId240;
                            }
                            containerCodesWithAction.add(new ChangeableContainer(containerShortCodeName, firstContainerVolume, "BROKEN", selectedChangeID));
                            containerCodesWithAction.add(new ChangeableContainer(containerShortCodeName, firstContainerVolume, "STOLEN", selectedChangeID));
                        }
                        if (bSecondVolume) {
                            if (secondContainerVolume.equalsIgnoreCase("140")) {
                                selectedChangeID = ContainerTypeDbId140;
                            } else if (secondContainerVolume.equalsIgnoreCase("240")) {
                                selectedChangeID = ContainerTypeDbId240;
                            }
                            containerCodesWithAction.add(new ChangeableContainer(containerShortCodeName, secondContainerVolume, "BROKEN", selectedChangeID));
                            containerCodesWithAction.add(new ChangeableContainer(containerShortCodeName, secondContainerVolume, "STOLEN", selectedChangeID));
                        }
                    }
                }
            }

        }

        // Worked case: one present 140 container with maximum 2, minimum 0 and a known 240 code
        // yields EXTRA 140, NEW 240, CHANGE 240, REMOVE 140, BROKEN 140 and STOLEN 140, in that
        // order.
        return containerCodesWithAction;
    }

    /**
     * Sets a ListView's height to the summed height of all its rows plus dividers, so every row
     * shows at once. Each row is measured through the adapter, and the previous row view is passed
     * back as the view to reuse.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        // The width spec is built from the list's current width in UNSPECIFIED mode. The first row
        // also gets it as its layout width, and later rows reuse that same view.
        final int specWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);

        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            listItem = listAdapter.getView(i, listItem, listView);
            if (i == 0) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(specWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(specWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit between rows, hence the count minus one: 3 rows of 48 px with 2 px dividers
        // give 148 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Adds a picked action while keeping at most one entry per waste code. A pick whose code
     * matches an entry replaces that entry; otherwise it is appended. Picking BROKEN 140 and then
     * STOLEN 140 for the same waste type leaves only STOLEN. The summary list is then rebuilt and
     * resized, and the total is recomputed.
     */
    private void saveAndUpdateUserSelection(ChangeableContainer ControlObject) {
        Boolean CodeFound = false;

        /*To send data to server separately*/
        ControlObject.selectedContainerFullCode = getFullContainerCodeFromShortCodeAndVolume(ControlObject);
        // The full code, volume plus type suffix, is set before the entry is stored. doSendOrder
        // sends it as categoryDescription.
        if (selectedContainerAndActionList.size() == 0) {
            ControlObject.isSelectedInList = true;
            selectedContainerAndActionList.add(ControlObject);
        } else if (selectedContainerAndActionList.size() > 0) {
            for (int i = 0; i < selectedContainerAndActionList.size(); i++) {
                if (selectedContainerAndActionList.get(i).selectedContainerCode.equalsIgnoreCase(ControlObject.selectedContainerCode)) {
                    ControlObject.isSelectedInList = true;
                    selectedContainerAndActionList.set(i, ControlObject);
                    CodeFound = true;
                    break;
                }
            }
            if (!CodeFound) {
                ControlObject.isSelectedInList = true;
                selectedContainerAndActionList.add(ControlObject);
            }
        }

        possibleActionsLV.invalidate();
        selectedContainerAdapterItem = new selectedContainerAdapterItem(getContext(), R.layout.view_selected_card_request_category_row, selectedContainerAndActionList);
        selectedContainersLV.setAdapter(selectedContainerAdapterItem);
        selectedContainersLV.invalidate();
        setListViewHeightBasedOnChildren(selectedContainersLV);
        calculatePrice(selectedContainerAndActionList);
    }

    /**
     * Builds the full code from the action's own volume and a fixed suffix per configured waste
     * code, so volume "240" with the paperWaste code gives "240PAP". A code that matches none of
     * the four gives an empty string.
     */
    private String getFullContainerCodeFromShortCodeAndVolume(ChangeableContainer Object) {
        String thisFullCode = "";
        if (Object.selectedContainerCode.equalsIgnoreCase(AbstractConfigurator.getInstance().greyWaste.code)) {
            thisFullCode = Object.selectedContainerVolume + "RST";
        } else if (Object.selectedContainerCode.equalsIgnoreCase(AbstractConfigurator.getInstance().paperWaste.code)) {
            thisFullCode = Object.selectedContainerVolume + "PAP";
        } else if (Object.selectedContainerCode.equalsIgnoreCase(AbstractConfigurator.getInstance().packagesWaste.code)) {
            thisFullCode = Object.selectedContainerVolume + "PMD";
        } else if (Object.selectedContainerCode.equalsIgnoreCase(AbstractConfigurator.getInstance().greenWaste.code)) {
            thisFullCode = Object.selectedContainerVolume + "GFT";
        }

        return thisFullCode;
    }

    /**
     * Same codes, with a volume chosen by the caller. The row click handler passes the volume the
     * user has now, to look up that container's oldest date.
     */
    private String getFullContainerCodeFromShortCodeAndRealVolume(ChangeableContainer Object, String volume) {
        String thisFullCode = "";
        if (Object.selectedContainerCode.equalsIgnoreCase(AbstractConfigurator.getInstance().greyWaste.code)) {
            thisFullCode = volume + "RST";
        } else if (Object.selectedContainerCode.equalsIgnoreCase(AbstractConfigurator.getInstance().paperWaste.code)) {
            thisFullCode = volume + "PAP";
        } else if (Object.selectedContainerCode.equalsIgnoreCase(AbstractConfigurator.getInstance().packagesWaste.code)) {
            thisFullCode = volume + "PMD";
        } else if (Object.selectedContainerCode.equalsIgnoreCase(AbstractConfigurator.getInstance().greenWaste.code)) {
            thisFullCode = volume + "GFT";
        }

        return thisFullCode;
    }

    /**
     * Drops the entries equal in code, volume and action, ignoring case, then rebuilds the summary
     * and the total. When the list becomes empty, the next button and the summary are hidden, and
     * tablets show the side image again.
     */
    private void removeUserSelectionFromList(ChangeableContainer ControlObject) {
        for (int i = 0; i < selectedContainerAndActionList.size(); i++) {
            if (ControlObject.selectedContainerCode.equalsIgnoreCase(selectedContainerAndActionList.get(i).selectedContainerCode) &&
                    ControlObject.selectedContainerVolume.equalsIgnoreCase(selectedContainerAndActionList.get(i).selectedContainerVolume) &&
                    ControlObject.selectedContainerAction.equalsIgnoreCase(selectedContainerAndActionList.get(i).selectedContainerAction))
                selectedContainerAndActionList.remove(i);
        }

        if (selectedContainerAndActionList.size() == 0) {
            nextbtn.setVisibility(View.GONE);
            if (tabletFlow) {
                secondContainer.setVisibility(View.GONE);
                rightImageLayout.setVisibility(View.VISIBLE);
            } else {
                secondContainer.setVisibility(View.GONE);
            }
        }
        possibleActionsLV.invalidate();
        selectedContainerAdapterItem = new selectedContainerAdapterItem(getContext(), R.layout.view_selected_card_request_category_row, selectedContainerAndActionList);
        selectedContainersLV.setAdapter(selectedContainerAdapterItem);
        selectedContainersLV.invalidate();
        setListViewHeightBasedOnChildren(selectedContainersLV);
        calculatePrice(selectedContainerAndActionList);
    }

    /**
     * Delete from the summary. It removes the item passed in, rebuilds the summary, and rebuilds
     * the action list from the current selection fields so the removed row loses its highlight. An
     * empty list sends the screen back to the picking layout.
     */
    private void removeContainer(final ChangeableContainer item) {
        selectedContainerAndActionList.remove(item);
        // Called from a dialog click on the UI thread, where runOnUiThread runs the block at once,
        // before the checks below.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                selectedContainerAdapterItem = new selectedContainerAdapterItem(getContext(), R.layout.view_selected_card_request_category_row, selectedContainerAndActionList);
                selectedContainersLV.setAdapter(selectedContainerAdapterItem);
                selectedContainersLV.invalidate();
                setListViewHeightBasedOnChildren(selectedContainersLV);
            }
        });

        if (selectedContainerAndActionList.size() == 0) {
            if (tabletFlow) {
                rightImageLayout.setVisibility(View.VISIBLE);
            }

            secondContainer.setVisibility(View.GONE);
            firstContainer.setVisibility(View.VISIBLE);
            nextbtn.setVisibility(View.GONE);
        }

        // Rebuilt with selectedContainerCode and the volumes of the icon selected now, which may
        // belong to a different waste type than the removed item.
        final List<ChangeableContainer> changeableContainers_actions =
                buildContainerActions(selectedContainerCode, selectedFirstVolume, selectedSecondVolume, selectedFirstCounter, selectedSecondCounter);

        ContainersAndActionsAdapterItem = new SelectedContainerAndActionAdapterItem(getContext(), R.layout.view_change_container_actions_row, changeableContainers_actions);
        possibleActionsLV.setAdapter(ContainersAndActionsAdapterItem);
        possibleActionsLV.invalidate();
        setListViewHeightBasedOnChildren(possibleActionsLV);
        possibleActionsLV.setVisibility(View.VISIBLE);
        selectlbl.setVisibility(View.VISIBLE);
        calculatePrice(selectedContainerAndActionList);
    }

    /**
     * Row text for an action, in Dutch. A CHANGE row holds the target volume, so its text names
     * the other standard volume as the start: CHANGE 140 reads "Wisselen van 240L. naar 140L.". An
     * unknown action gives an empty string.
     */
    private String getFullTextInDutch(ChangeableContainer object) {
        String containerActionName = "";
        if (object.selectedContainerAction.equalsIgnoreCase("NEW")) {
            containerActionName = "Nieuwe container  " + object.selectedContainerVolume + "L.";
        } else if (object.selectedContainerAction.equalsIgnoreCase("EXTRA")) {
            containerActionName = "Extra container " + object.selectedContainerVolume + "L.";
        } else if (object.selectedContainerAction.equalsIgnoreCase("REMOVE")) {
            containerActionName = "Verwijderen van " + object.selectedContainerVolume + "L.";
        } else if (object.selectedContainerAction.equalsIgnoreCase("STOLEN")) {
            containerActionName = "Container " + object.selectedContainerVolume + "L. is gestolen";
        } else if (object.selectedContainerAction.equalsIgnoreCase("BROKEN")) {
            containerActionName = "Container " + object.selectedContainerVolume + "L. is kapot";
        } else if (object.selectedContainerAction.equalsIgnoreCase("CHANGE")) {
            if (object.selectedContainerVolume.equalsIgnoreCase("140"))
                containerActionName = "Wisselen van 240L. naar " + object.selectedContainerVolume + "L.";
            else if (object.selectedContainerVolume.equalsIgnoreCase("240"))
                containerActionName = "Wisselen van 140L. naar " + object.selectedContainerVolume + "L.";
        }

        return containerActionName;
    }

    /**
     * Short title for the waste code, from string resources. A code that matches none of the four
     * configured ones gives an empty string.
     */
    private String getShortCodeInDutch(ChangeableContainer object) {
        String containerName = "";
        if (object.selectedContainerCode.equalsIgnoreCase(AbstractConfigurator.getInstance().greyWaste.code)) {
            containerName = getResources().getString(R.string.title_grey_short);
        } else if (object.selectedContainerCode.equalsIgnoreCase(AbstractConfigurator.getInstance().paperWaste.code)) {
            containerName = getResources().getString(R.string.title_paper_short);
        } else if (object.selectedContainerCode.equalsIgnoreCase(AbstractConfigurator.getInstance().packagesWaste.code)) {
            containerName = getResources().getString(R.string.title_packages_short);
        } else if (object.selectedContainerCode.equalsIgnoreCase(AbstractConfigurator.getInstance().greenWaste.code)) {
            containerName = getResources().getString(R.string.title_green_short);
        }

        return containerName;
    }

    /**
     * Price of one action, from the static prices loaded in onPostExecute. CHANGE and EXTRA are
     * priced by volume, small_con_price for 140 and large_con_price for 240. NEW, REMOVE, BROKEN
     * and STOLEN each have one price for any volume. An unknown action or volume costs 0, and a
     * price key missing from the settings leaves its field at the default 0 unless an earlier load
     * set it.
     */
    private double itemPrice(ChangeableContainer object) {
        double price = 0.0f;
        if (object.selectedContainerAction.equalsIgnoreCase("CHANGE") || object.selectedContainerAction.equalsIgnoreCase("EXTRA")) {
            if (object.selectedContainerVolume.equalsIgnoreCase(small_volume)) {
                price = small_con_price;
            } else if (object.selectedContainerVolume.equalsIgnoreCase(large_volume)) {
                price = large_con_price;
            }
        } else if (object.selectedContainerAction.equalsIgnoreCase("NEW")) {
            price = new_con_price;
        } else if (object.selectedContainerAction.equalsIgnoreCase("REMOVE")) {
            price = remove_con_price;
        } else if (object.selectedContainerAction.equalsIgnoreCase("BROKEN")) {
            price = broken_con_price;
        } else if (object.selectedContainerAction.equalsIgnoreCase("STOLEN")) {
            price = stolen_con_price;
        }
        return price;
    }

    /**
     * Asks for confirmation before sending, with a text that depends on whether the total needs
     * payment. Only the Yes button goes on to doSendOrder.
     */
    private void sendContainerChangeRequest() {
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity());
        if (total_price == 0) {
            alertDialog.setText("De aanvraag wordt verstuurd. Wilt u doorgaan?");
        } else if (total_price > 0) {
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

    /**
     * Checks that name, email and phone are stored in ApplicationModel, then builds the item array
     * and the order on the UI thread and posts them from a worker thread. The contact fields of
     * the order come from the EditTexts, and the address comes from
     * ApplicationModel.getUniqueAddress.
     */
    private void doSendOrder() {
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
        String email = ApplicationModel.getInstance().getEmail();
        String phone = ApplicationModel.getInstance().getPhonenumber();
        String name = ApplicationModel.getInstance().getName();

        // Contact data counts as filled only when all three stored values are non-null and
        // non-empty. The second test checks the same conditions again.
        Boolean infoFilled = false;
        if (email != null  && !(email.equals(""))  && phone != null  && !(phone.equals(""))  && name != null  && !(name.equals("")))
            infoFilled = true;

        if(email != null  &&  !(email.equals(""))  && phone != null  &&  !(phone.equals(""))  && name != null  &&  !(name.equals(""))  && email != null  &&  !(email.equals(""))  && phone != null  && !(phone.equals(""))  && name != null  && !(name.equals("")))
            infoFilled = true;
        if (!infoFilled) {
            alertDialog.setText(getResources().getString(R.string.fill_your_all_info));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            // One JSON item per picked action, each sent with quantity 1.
            int largestSize = selectedContainerAndActionList.size();
            lastSelectionArray = new JSONArray();
            mapOfTheLastSelectionArray = new HashMap<String, JSONObject>();
            mapTranslationSelectionArray = new HashMap<String, JSONObject>();
            for (int i = 0; i < largestSize; i++) {
                JSONObject itemTranslationJson = new JSONObject();
                JSONObject itemJson = new JSONObject();
                try {
                    /*Dutch Translation Part*/
                    itemTranslationJson.put("translatedContainer", getShortCodeInDutch(selectedContainerAndActionList.get(i)));
                    itemTranslationJson.put("translatedAction", getFullTextInDutch(selectedContainerAndActionList.get(i)));

                    itemJson.put("categoryName", selectedContainerAndActionList.get(i).selectedContainerAction);
                    itemJson.put("categoryDescription", selectedContainerAndActionList.get(i).selectedContainerFullCode);
                    itemJson.put("quantity", 1);
                    itemJson.put("itemUniqueID", selectedContainerAndActionList.get(i).selectedContainerTypeId);
                    // The price is sent as text built from the double, so 25.0 becomes "25.0".
                    // extraOptions carries the Dutch waste title and action text.
                    itemJson.put("price", "" + itemPrice(selectedContainerAndActionList.get(i)));
                    itemJson.put("extraOptions", itemTranslationJson);
                    mapOfTheLastSelectionArray.put("json" + i, itemJson);
                    lastSelectionArray.put(mapOfTheLastSelectionArray.get("json" + i));
                } catch (JSONException e) {
                    // An item whose fields fail to go into JSON is printed and left out of the
                    // array.
                    e.printStackTrace();
                }
            }

            Address currentSelectedAddress = ApplicationModel.getInstance().getUniqueAddress();
            final BulkLitterOrder order = new BulkLitterOrder();
            // These take the EditText text as it is now, while the filled-in check above reads the
            // values stored in ApplicationModel.
            order.name = this.name.getText().toString();
            order.email = this.email.getText().toString();
            order.phoneNumber = this.phone.getText().toString();
            order.addressUniqueID = currentSelectedAddress.unique;
            order.city = currentSelectedAddress.city;
            order.community = currentSelectedAddress.community;
            order.houseLetter = currentSelectedAddress.houseLetter;
            order.houseNumber = currentSelectedAddress.houseNumber;
            order.houseNumberAddition = currentSelectedAddress.houseNumberAddition;
            order.houseNumberIndication = currentSelectedAddress.houseNumberIndication;
            order.street = currentSelectedAddress.street;
            order.zipCode = currentSelectedAddress.zipCode;
            order.latitude = "";
            order.longitude = "";
            // WorkorderUnique of the chosen pickup date, which is empty until a date is picked.
            order.workOrderID = selectedDateWorkorderUnique;
            // total_price comes from the last calculatePrice run and chooses between the free path
            // and the paid path below.
            order.totalPrice = total_price;
            order.totalQuantity = 0;

            // Needs at least six characters, or substring throws. For a text laid out as
            // DD-MM-YYYY it yields YYYY-MM-DD: substring(6) gives YYYY, substring(2,6) gives -MM-,
            // and substring(0,2) gives DD.
            String selectedFormatedDate = selectedDate.substring(6)+selectedDate.substring(2,6)+selectedDate.substring(0,2);
            order.pickupDate = "" + selectedFormatedDate;

            // Captured here because the worker thread uses it for resources, dialogs and starting
            // the payment page.
            final Activity activity = getActivity();
            // doCallSync blocks, so the calls run on this new thread, and any dialog is posted
            // back with runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean paymentStarted = false;
                    // A zero total skips payment. The order is saved with the extra "6" argument
                    // and, on 107, shown as sent right away.
                    if (order.totalPrice == 0) {
                        final CommunicationResult result 
                            = new RESTSavePayableOrder(order, lastSelectionArray, "CHANGE_CONTAINER_REQUEST", "6").doCallSync();
                        RESTSavePayableOrder.Response response = 
                            new Gson()
                                .fromJson(result.data, new TypeToken<RESTSavePayableOrder.Response>() {}.getType());
                        // 107 is the only code treated as success. showStatusWithoutPaymentCase
                        // then posts the done texts to the UI thread.
                        if (result.messageCode == 107) {
                            currentState = OrderState.SENT;
                            showStatusWithoutPaymentCase(activity, currentState);
                        } else {
                            alertDialog.setText(activity.getResources().getString(R.string.failed_send_report));
                            alertDialog.setPositiveButton(activity.getResources().getString(R.string.ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                }
                            });
                            // The dialog was built on the UI thread but is shown from here, so
                            // show is posted back to it.
                            activity.runOnUiThread(alertDialog::show);
                        }
                    } else {
                        // Paid total, in a fixed order. Save the order, create a payment for the
                        // returned order ID with RESTCallMollie, link the returned payment id to
                        // the order with RESTUpdateMollieID, then open the payment URL. Each step
                        // runs only if the one before answered 107; any other code ends the chain
                        // and shows the failed-send dialog. The link is made before the user leaves
                        // for the payment page.
                        final CommunicationResult result = new RESTSavePayableOrder(order, lastSelectionArray, "CHANGE_CONTAINER_REQUEST").doCallSync();
                        // Parsed before the code check. response.ID is read only after 107 has
                        // been seen.
                        final RESTSavePayableOrder.Response response = new Gson().fromJson(result.data, new TypeToken<RESTSavePayableOrder.Response>() {
                        }.getType());
                        if (result.messageCode == 107) {
                            final CommunicationResult result2 = new RESTCallMollie(response.ID).doCallSync();
                            final RESTCallMollie.Response response1 = new Gson().fromJson(result2.data, new TypeToken<RESTCallMollie.Response>() {
                            }.getType());
                            if (result2.messageCode == 107) {
                                final CommunicationResult result3 = new RESTUpdateMollieID(response1.id, response.ID).doCallSync();
                                if (result3.messageCode == 107) {
                                    paymentStarted = true;
                                    try {
                                        // The payment URL from the RESTCallMollie response opens
                                        // through an implicit intent. paymentStarted is already
                                        // true, so no failure dialog follows even when no activity
                                        // handles the intent.
                                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response1.links.paymentUrl));
                                        activity.startActivity(intent);
                                    } catch (final ActivityNotFoundException exception) {
                                        // no activity can act on the implicit intent
                                    }
                                }
                            }
                        }
                        if (!paymentStarted) {
                            // Shown when any of the three calls answered with a code other than
                            // 107.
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
                    // Reached after both branches; the paid path counts as sent only when all
                    // three calls answered 107.
                    if (order.totalPrice == 0 || paymentStarted) {
                        currentState = OrderState.SENT;
                    }
                }
            }).start();
        }
    }

    /**
     * Rows of the possible actions for the selected icon. Tapping a row adds or removes that
     * action in selectedContainerAndActionList, and every getView recomputes the highlight from
     * that list.
     */
    class SelectedContainerAndActionAdapterItem extends ArrayAdapter<ChangeableContainer> {
        int layoutResourceId;
        Context mContext;
        List<ChangeableContainer> data;

        public SelectedContainerAndActionAdapterItem(Context mContext, int layoutResourceId, List<ChangeableContainer> data) {
            super(mContext, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.mContext = mContext;
            this.data = data;
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {

            if (row == null) {
                // getLayoutInflater needs an Activity, so the context passed in must be one; the
                // fragment passes getContext(), its host.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
            }

            final ChangeableContainer changeableContainer = data.get(position);
            // A new array on each getView call, of which only the entry at this row's position is
            // read or written. It tells the tap handler whether the row matched a picked action
            // when it was drawn.
            final boolean[] isSelected = new boolean[data.size()];
            for (int i = 0; i < data.size(); i++) {
                isSelected[i] = false;
            }
            final TextView container_code_and_volume = (TextView) row.findViewById(R.id.container_name_and_volume_txt);
            final LinearLayout ll_box = (LinearLayout) row.findViewById(R.id.allrowbox);
            
            String containerInDutch = getFullTextInDutch(changeableContainer);
            
            container_code_and_volume.setTextColor(getResources().getColor(R.color.black));
            container_code_and_volume.setText(containerInDutch);

            // A row is highlighted when a picked action has the same code, volume and action,
            // ignoring case. The loop stops at the first match, and each non-matching entry before
            // it resets the row to the plain box and black text.
            if (selectedContainerAndActionList.size() > 0) {
                for (int show = 0; show < selectedContainerAndActionList.size(); show++) {
                    if (selectedContainerAndActionList.get(show).selectedContainerCode.equalsIgnoreCase(changeableContainer.selectedContainerCode)
                        && selectedContainerAndActionList.get(show).selectedContainerVolume.equalsIgnoreCase(changeableContainer.selectedContainerVolume)
                        && selectedContainerAndActionList.get(show).selectedContainerAction.equalsIgnoreCase(changeableContainer.selectedContainerAction)) {
                        ll_box.setBackgroundColor(getResources().getColor(R.color.primaryColor));
                        container_code_and_volume.setTextColor(getResources().getColor(R.color.white));
                        isSelected[position] = true;
                        break;
                    } else {
                        ll_box.setBackgroundDrawable(getResources().getDrawable(R.drawable.maincolorbox));
                        container_code_and_volume.setTextColor(getResources().getColor(R.color.black));
                    }
                }
            } else {
                ll_box.setBackgroundDrawable(getResources().getDrawable(R.drawable.maincolorbox));
            }
            // The listener closes over this row's item and views, so a reused row view gets a new
            // listener for its new item on each getView.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a highlighted row drops the action and clears the highlight.
                    if (isSelected[position]) {
                        ll_box.setBackgroundDrawable(getResources().getDrawable(R.drawable.maincolorbox));
                        container_code_and_volume.setTextColor(getResources().getColor(R.color.black));
                        removeUserSelectionFromList(changeableContainer);
                    } else if (!isSelected[position]) {
                        // CHANGE and REMOVE may be blocked for a waiting period after the oldest
                        // current container of the affected volume. The other actions are saved at
                        // once.
                        if (changeableContainer.selectedContainerAction.equalsIgnoreCase("CHANGE") || changeableContainer.selectedContainerAction.equalsIgnoreCase("REMOVE")) {
                            String VolumcheckForCheckup = "";
                            // The volume checked is the one the user has now. For CHANGE it is the
                            // other standard volume, because a CHANGE row carries the target, so
                            // CHANGE 240 checks the 140 container. For REMOVE it is the row's own
                            // volume.
                            if (changeableContainer.selectedContainerAction.equalsIgnoreCase("CHANGE")) {
                                if (changeableContainer.selectedContainerVolume.equalsIgnoreCase(small_volume))
                                    VolumcheckForCheckup = large_volume;
                                else if (changeableContainer.selectedContainerVolume.equalsIgnoreCase(large_volume))
                                    VolumcheckForCheckup = small_volume;
                            } else if (changeableContainer.selectedContainerAction.equalsIgnoreCase("REMOVE")) {
                                VolumcheckForCheckup = changeableContainer.selectedContainerVolume;
                            }

                            if (period_of_change_remove_container_in_day > 0) {
                                // ApplicationModel gives the oldest date of a current container
                                // with that full code. Adding the period in days gives the first
                                // allowed day.
                                String dateForMainContainerInString = ApplicationModel.getInstance().oldestDateOfCurrentContainer(getFullContainerCodeFromShortCodeAndRealVolume(changeableContainer, VolumcheckForCheckup));
                                Date dateForMainContainerInApplicalbleFormat = StringUtils.getDateFromStringNewFormat(dateForMainContainerInString);
                                Date dateForMainContainerNextAvailableDate = StringUtils.getIncrementDaysInDate(dateForMainContainerInApplicalbleFormat, period_of_change_remove_container_in_day);

                                Date date = Calendar.getInstance().getTime();
                                // Today is formatted to text and parsed back with the same helper
                                // as the container date, so both sides of the comparison come from
                                // the same parser.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                                String strDate = dateFormat.format(date);
                                Date currentDateinApplicableFormat = StringUtils.getDateFromStringNewFormat(strDate);

                                // Allowed from the first allowed day on, whether today is after it
                                // or equal to it.
                                if (currentDateinApplicableFormat.after(dateForMainContainerNextAvailableDate) || currentDateinApplicableFormat.compareTo(dateForMainContainerNextAvailableDate) == 0) {
                                    saveAndUpdateUserSelection(changeableContainer);
                                    ll_box.setBackgroundColor(getResources().getColor(R.color.primaryColor));
                                    container_code_and_volume.setTextColor(getResources().getColor(R.color.white));
                                    // A tablet waits for the next button; a phone keeps the next
                                    // button hidden and shows the summary at once.
                                    if (tabletFlow) {
                                        nextbtn.setVisibility(View.VISIBLE);
                                    } else {
                                        nextbtn.setVisibility(View.GONE);
                                        secondContainer.setVisibility(View.VISIBLE);
                                    }

                                } else {
                                    // Whole days left, rounded down by dividing the millisecond
                                    // difference by 86,400,000. With the first allowed day 20 days
                                    // and some hours ahead, the dialog says 20.
                                    long diff = dateForMainContainerNextAvailableDate.getTime() - currentDateinApplicableFormat.getTime();
                                    long days = diff / (24 * 60 * 60 * 1000);
                                    final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                                    alertDialog.setText("U kunt pas over " + (int) days + " dagen opnieuw " + getShortCodeInDutch(changeableContainer) + " bestellen");
                                    alertDialog.setPositiveButton("OK", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            alertDialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();
                                }
                            } else {
                                saveAndUpdateUserSelection(changeableContainer);
                                ll_box.setBackgroundColor(getResources().getColor(R.color.primaryColor));
                                container_code_and_volume.setTextColor(getResources().getColor(R.color.white));
                                if (tabletFlow) {
                                    nextbtn.setVisibility(View.VISIBLE);
                                } else {
                                    nextbtn.setVisibility(View.GONE);
                                    secondContainer.setVisibility(View.VISIBLE);
                                }

                            }
                        } else {
                            saveAndUpdateUserSelection(changeableContainer);
                            ll_box.setBackgroundColor(getResources().getColor(R.color.primaryColor));
                            container_code_and_volume.setTextColor(getResources().getColor(R.color.white));
                            if (tabletFlow) {
                                nextbtn.setVisibility(View.VISIBLE);
                            } else {
                                nextbtn.setVisibility(View.GONE);
                                secondContainer.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                    // This toggle and the redraw run on every tap, including a blocked one.
                    // notifyDataSetChanged makes getView rebuild every row from
                    // selectedContainerAndActionList, so the highlight shown follows that list.
                    isSelected[position] = !isSelected[position];
                    notifyDataSetChanged();
                }
            });
            return row;
        }


    }

    /**
     * Rows of the summary list, one per picked action. Each has a delete button that asks for
     * confirmation and then calls removeContainer.
     */
    class selectedContainerAdapterItem extends ArrayAdapter<ChangeableContainer> {
        int layoutResourceId;
        Context mContext;
        List<ChangeableContainer> data = null;

        public selectedContainerAdapterItem(Context mContext, int layoutResourceId, List<ChangeableContainer> data) {
            super(mContext, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.mContext = mContext;
            this.data = data;
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
            }
            final ChangeableContainer changeableContainer = data.get(position);
            View DeleteContainerButton = row.findViewById(R.id.delete_categorybtn);
            TextView NameOfSelectedContainer = (TextView) row.findViewById(R.id.selectedcategory_nametxt);
            String nameOfSelectedContainers = "";
            // Labels read as the short waste title, a dash, then the action text. A CHANGE row
            // names the other standard volume as the start, so CHANGE 240 reads from 140L. to
            // 240L.
            if (changeableContainer.selectedContainerAction.equalsIgnoreCase("NEW")) {
                nameOfSelectedContainers = getShortCodeInDutch(changeableContainer) + " - " + "Nieuwe container  " + changeableContainer.selectedContainerVolume + "L.";
            } else if (changeableContainer.selectedContainerAction.equalsIgnoreCase("EXTRA")) {
                nameOfSelectedContainers = getShortCodeInDutch(changeableContainer) + " - " + "Extra container " + changeableContainer.selectedContainerVolume + "L.";
            } else if (changeableContainer.selectedContainerAction.equalsIgnoreCase("CHANGE")) {
                String changeVolume = "";
                if (changeableContainer.selectedContainerVolume.equalsIgnoreCase("140")) {
                    changeVolume = "240";
                }
                else if (changeableContainer.selectedContainerVolume.equalsIgnoreCase("240")) {
                    changeVolume = "140";
                }
                nameOfSelectedContainers = getShortCodeInDutch(changeableContainer) + " - " + "Wisselen van " + changeVolume + "L. naar " + changeableContainer.selectedContainerVolume + "L.";
            } else if (changeableContainer.selectedContainerAction.equalsIgnoreCase("BROKEN")) {
                nameOfSelectedContainers = getShortCodeInDutch(changeableContainer) + " - " + "Container " + changeableContainer.selectedContainerVolume + "L. is kapot";
            } else if (changeableContainer.selectedContainerAction.equalsIgnoreCase("STOLEN")) {
                nameOfSelectedContainers = getShortCodeInDutch(changeableContainer) + " - " + "Container " + changeableContainer.selectedContainerVolume + "L. is gestolen";
            } else if (changeableContainer.selectedContainerAction.equalsIgnoreCase("REMOVE")) {
                nameOfSelectedContainers = getShortCodeInDutch(changeableContainer) + " - " + "Verwijderen van " + changeableContainer.selectedContainerVolume + "L.";
            }

            NameOfSelectedContainer.setText(nameOfSelectedContainers);
            // The listener is set again on every getView, so a reused row deletes the item it now
            // shows.
            DeleteContainerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                    alertDialog.setText(getResources().getString(R.string.delete_card_request));
                    alertDialog.setPositiveButton(getResources().getString(R.string.yes), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            removeContainer(changeableContainer);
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

    /**
     * Drops every pick, the total, the date and the start parameter, and goes back to CATEGORIES.
     * It changes no views, and the prices, the icon flags and the icon alpha stay as they were
     * loaded.
     */
    private void clearAllValues() {
        currentState = OrderState.CATEGORIES;
        selectedContainerAndActionList.clear();
        total_price = 0.00;

        selectedFirstVolume = "140";
        selectedSecondVolume = "240";
        selectedDate = "";
        selectedDateWorkorderUnique = "";
        ApplicationModel.getInstance().setContainerChangeStartParameter(null);
    }

    /**
     * Shows one layout for each value of currentState. In SUMMARY a tablet hides the picking
     * layout, while a phone keeps it visible next to the summary.
     */
    private void updateUI(final OrderState newState) {
        if (currentState == OrderState.CATEGORIES) {
            firstContainer.setVisibility(View.VISIBLE);
            secondContainer.setVisibility(View.GONE);
            thirdContainer.setVisibility(View.GONE);
        } else if (currentState == OrderState.SUMMARY) {
            if (tabletFlow) {
                firstContainer.setVisibility(View.GONE);
            } else {
                firstContainer.setVisibility(View.VISIBLE);
            }

            secondContainer.setVisibility(View.VISIBLE);
            thirdContainer.setVisibility(View.GONE);
        } else if (currentState == OrderState.SENT) {
            firstContainer.setVisibility(View.GONE);
            secondContainer.setVisibility(View.GONE);
            thirdContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks again for the status of the order named by the start parameter. The result reaches
     * paymentStatus through receiverPaymentStatus while the screen is resumed.
     */
    private void refreshClicked() {
        PaymentStatusTask.run(getActivity(), ApplicationModel.getInstance().getContainerChangeStartParameter());
    }

    /**
     * Starts a new payment for lastSentOrder: RESTCallMollie with its ID, then RESTUpdateMollieID
     * to link the returned payment id, then the payment URL opens. Any code other than 107 stops
     * the chain with no message. lastSentOrder is stored by paymentStatus in the same branch that
     * makes rePaybtn visible.
     */
    private void resendOrder() {
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final CommunicationResult result = 
                        new RESTCallMollie(lastSentOrder.ID).doCallSync();
                final RESTCallMollie.Response response 
                    = new Gson()
                    .fromJson(result.data, new TypeToken<RESTCallMollie.Response>() {}.getType());
                if (result.messageCode == 107) {
                    final CommunicationResult result2 
                        = new RESTUpdateMollieID(response.id, lastSentOrder.ID)
                                .doCallSync();
                    if (result2.messageCode == 107) {
                        try {
                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(response.links.paymentUrl));
                            activity.startActivity(intent);
                        } catch (final ActivityNotFoundException exception) {
                            // no activity can act on the implicit intent
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Fills the status layout from a status response. On tablets the picking layout stays visible
     * beside it and the side image is hidden; on phones only the status layout shows.
     */
    private void paymentStatus(RESTShowBulkOrderStatus.Response lastSentOrder) {
        Boolean paidFlag = false;
        // Status 6 is the only value this code treats as paid.
        if (lastSentOrder.status == 6) {
            paidFlag = true;
        }

        if (tabletFlow) {
            firstContainer.setVisibility(View.VISIBLE);
            secondContainer.setVisibility(View.GONE);
            thirdContainer.setVisibility(View.VISIBLE);
            rightImageLayout.setVisibility(View.GONE);
        } else {
            firstContainer.setVisibility(View.GONE);
            secondContainer.setVisibility(View.GONE);
            thirdContainer.setVisibility(View.VISIBLE);
        }

        refreshStatusbtn.setVisibility(View.GONE);
        // Texts and buttons are set only in SENT, the state onResume picks when a start parameter
        // exists.
        if (currentState == OrderState.SENT) {
            txtlbl.setText("Status van de betaling");
            if (paidFlag) {
                paymentStatus.setText("De betaling is voltooid. U ontvangt een e-mail met bevestiging van uw aanvraag.");
                donebtn.setVisibility(View.VISIBLE);
                finalCancelbtn.setVisibility(View.GONE);
                rePaybtn.setVisibility(View.GONE);
            } else {
                paymentStatus.setText("De betaling is niet gelukt!");
                donebtn.setVisibility(View.GONE);
                finalCancelbtn.setVisibility(View.VISIBLE);
                rePaybtn.setVisibility(View.VISIBLE);
                // Kept so that the repay button can start a new payment for this order ID.
                this.lastSentOrder = lastSentOrder;
            }
        }
    }

    /**
     * May be called from a worker thread, so the view work is posted with runOnUiThread on the
     * activity passed in.
     */
    private void showStatusWithoutPaymentCase(final Activity activity, final OrderState newState) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same layout choice as paymentStatus, but with the request-done texts
                        // instead of the payment texts.
                        if (tabletFlow) {
                            firstContainer.setVisibility(View.VISIBLE);
                            secondContainer.setVisibility(View.GONE);
                            thirdContainer.setVisibility(View.VISIBLE);
                            rightImageLayout.setVisibility(View.GONE);
                        } else {
                            firstContainer.setVisibility(View.GONE);
                            secondContainer.setVisibility(View.GONE);
                            thirdContainer.setVisibility(View.VISIBLE);
                        }

                        refreshStatusbtn.setVisibility(View.GONE);
                        // Only in SENT, which doSendOrder sets before calling this method.
                        if (currentState == OrderState.SENT) {
                            txtlbl.setText("Status van de aanvraag");
                            paymentStatus.setText("De aanvraag is voltooid. U ontvangt een e-mail met bevestiging van uw aanvraag.");
                            donebtn.setVisibility(View.VISIBLE);
                            finalCancelbtn.setVisibility(View.GONE);
                            rePaybtn.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Sums itemPrice over the list into the static total_price, relabels the send button and
     * writes the total into total_price_txt. EXTRA 240 priced 25 plus BROKEN priced 7.5 gives
     * 32.5, and the label ends in "32.50".
     */
    private void calculatePrice(List<ChangeableContainer> listOfSelectedContainers) {
        // Phones show a full sentence before the euro sign; tablets keep only the sign.
        String text = "Totaalbedrag van uw aanvraag: \u20ac  ";
        if (tabletFlow) {
            text = " \u20ac  ";
        }
        List<Double> priceList = new ArrayList<Double>();
        priceList.clear();
        total_price = 0.0D;
        for (int i = 0; i < listOfSelectedContainers.size(); i++) {
            priceList.add(itemPrice(listOfSelectedContainers.get(i)));
        }

        if (listOfSelectedContainers.size() != 0) {
            for (int i = 0; i < priceList.size(); i++) {
                total_price += priceList.get(i);
            }
        }

        // A zero total labels the button for a free request and a positive total labels it for
        // payment; sendContainerChangeRequest picks its confirmation text with the same test.
        if (total_price == 0) {
            sendbtn.setText(getResources().getString(R.string.withoutpay));
        } else if (total_price > 0) {
            sendbtn.setText(getResources().getString(R.string.topay));
        }

        // For a finite total, Double.toString always holds a decimal point, so priceParts[1] is
        // the fraction digits. One digit gets a trailing zero and two or more are kept: 12.5 shows
        // as "12.50", 7.0 as "7.00", 12.25 as "12.25".
        String[] priceParts = Double.toString(total_price).split("\\.");
        String r = "";
        if ((priceParts[1] == null) && (priceParts[1].length() < 1)) {
            if ((priceParts[1] == null) || (priceParts[1].length() == 0)) {
                r = Double.toString(total_price) + ".00";
            }
        } else if (priceParts[1].length() == 1) {
            r = Double.toString(total_price) + "0";
        } else if (priceParts[1].length() >= 2) {
            r = Double.toString(total_price);
        }
        text += r;
        total_price_txt.setText(text);
    }

    /**
     * Loads the container data off the UI thread and then sets up the icons, prices and pickup
     * dates. The progress dialog is created in onPreExecute and dismissed at the end of
     * onPostExecute, or by the empty-data dialog.
     */
    class returnListOfContainers extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadProgress = new CustomProgressDialog(getContext());
            loadProgress.show();
            loadProgress.setFields("Ophalen gegevens", "Even geduld a.u.b");

            // Icons start hidden so that onPostExecute can treat GONE as not yet seen. The first
            // container type of a waste code makes its icon visible, and a later type of the same
            // code can only fill the second label.
            restContainer.setVisibility(View.GONE);
            paperContainer.setVisibility(View.GONE);
            packagesContainer.setVisibility(View.GONE);
            gftContainer.setVisibility(View.GONE);

        }

        @Override
        protected Void doInBackground(String... strings) {
            if (DeviceHelper.isOnline(getContext())) {
                // Nothing is returned. onPostExecute reads the fetched list back from
                // ApplicationModel.
                ApplicationController.getInstance().getChangeableContainer();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            changeableContainerList = ApplicationModel.getInstance().getChangeableContainer();
            // With no container types no request can be made. The dialog's OK opens the container
            // calendar on phones and the home page on tablets, then dismisses the progress dialog.
            if (changeableContainerList.get(0).containerTypes.isEmpty() || changeableContainerList.get(0).containerTypes.size() == 0) {
                final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                alertDialog.setText(getResources().getString(R.string.cannot_make_cc_request));
                alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!getResources().getBoolean(R.bool.isTablet)) {
                            ((BaseActivity) getActivity()).openFragmentAdvanced(R.string.tag_container_calendar);
                        } else {
                            ((BaseActivity) getActivity()).openFragmentAdvanced(R.string.tag_home);
                        }

                        loadProgress.dismiss();
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            } else if (changeableContainerList.size() > 0) {
                allPrices = ApplicationModel.getInstance().getPrices();
                changeableContainerPickupDates = ApplicationModel.getInstance().getChangeableContainerPickupDatesList();
                // Keys are compared ignoring case, and keys not listed are skipped. A value of
                // "25" under CONTAINER_LARGER_PRICE sets large_con_price to 25.0.
                for (int i = 0; i < allPrices.size(); i++) {
                    if (allPrices.get(i).key.equalsIgnoreCase("CONTAINER_LARGER_PRICE")) {
                        large_con_price = Double.parseDouble(allPrices.get(i).value.toString());
                    } else if (allPrices.get(i).key.equalsIgnoreCase("CONTAINER_SMALLER_PRICE")) {
                        small_con_price = Double.parseDouble(allPrices.get(i).value.toString());
                    } else if (allPrices.get(i).key.equalsIgnoreCase("CONTAINER_CHANGE_PRICE")) {
                        change_con_price = Double.parseDouble(allPrices.get(i).value.toString());
                    } else if (allPrices.get(i).key.equalsIgnoreCase("CONTAINER_REMOVE_PRICE")) {
                        remove_con_price = Double.parseDouble(allPrices.get(i).value.toString());
                    } else if (allPrices.get(i).key.equalsIgnoreCase("CONTAINER_BROKEN_PRICE")) {
                        broken_con_price = Double.parseDouble(allPrices.get(i).value.toString());
                    } else if (allPrices.get(i).key.equalsIgnoreCase("CONTAINER_STOLEN_PRICE")) {
                        stolen_con_price = Double.parseDouble(allPrices.get(i).value.toString());
                    } else if (allPrices.get(i).key.equalsIgnoreCase("CONTAINER_NEW_PRICE")) {
                        new_con_price = Double.parseDouble(allPrices.get(i).value.toString());
                    } else if(allPrices.get(i).key.equalsIgnoreCase("CONTAINERCHANGE_AFTER_PERIOD")) {
                        // A value of 30 here makes CHANGE and REMOVE wait 30 days after the oldest
                        // current container of that volume.
                        period_of_change_remove_container_in_day = Integer.parseInt(allPrices.get(i).value.toString());
                    }
                }
                if (changeableContainerList.size() > 0) {
                    for (int i = 0; i < changeableContainerList.get(0).containerTypes.size(); i++) {
                        String sizeOfContainer = changeableContainerList.get(0).containerTypes.get(i).Volume + " L.";
                        String shortCodeOfWaste = changeableContainerList.get(0).containerTypes.get(i).WasteShortCode;
                        /*Counter routine here*/
                        int counter = 0;
                        String counterInt = "";
                        // counter ends up equal to the number of present containers of this type.
                        if (changeableContainerList.get(0).containerTypes.get(i).presentContainers.size() != 0) {
                            if (changeableContainerList.get(0).containerTypes.get(i).presentContainers.size() == 1) {
                                counter = 1;
                            } else if (changeableContainerList.get(0).containerTypes.get(i).presentContainers.size() > 1) {
                                counter = changeableContainerList.get(0).containerTypes.get(i).presentContainers.size();
                            }
                        }
                        // The count is shown only above one: two present containers give "240 L.
                        // (2)", and one gives "240 L. " with nothing after the space.
                        if (counter > 1)
                            counterInt = "(" + counter + ")";

                        // For each waste code, counter 0 turns a hidden icon visible and grey.
                        // Counter 1 or more shows the icon at full alpha and writes the first
                        // label, or the second label when an earlier type of the same code already
                        // set alpha 1, then sets the prev flag.
                        if (shortCodeOfWaste.equalsIgnoreCase(AbstractConfigurator.getInstance().greyWaste.code)) {
                            if (counter == 0) {
                                /*Set images gray*/
                                if (restContainer.getVisibility() == View.GONE) {
                                    restContainer.setVisibility(View.VISIBLE);
                                    restContainer.setAlpha(0.4f);
                                }
                            } else if (counter >= 1) {
                                // A visible icon at full alpha already holds a present volume in
                                // its first label, so this type's volume goes into the second.
                                if (restContainer.getVisibility() == View.VISIBLE && restContainer.getAlpha() == 1.0f) {
                                    secondRestContainertxt.setText("" + sizeOfContainer + " " + counterInt);
                                } else if (restContainer.getVisibility() == View.VISIBLE && restContainer.getAlpha() == 0.4f) {
                                    restContainer.setVisibility(View.VISIBLE);
                                    restContainer.setAlpha(1f);
                                    firstRestContainertxt.setText("" + sizeOfContainer + " " + counterInt);
                                } else if (restContainer.getVisibility() == View.GONE) {
                                    restContainer.setVisibility(View.VISIBLE);
                                    restContainer.setAlpha(1f);
                                    firstRestContainertxt.setText("" + sizeOfContainer + " " + counterInt);
                                }
                                prevREST = true;
                            }
                        } else if (shortCodeOfWaste.equalsIgnoreCase(AbstractConfigurator.getInstance().paperWaste.code)) {
                            if (counter == 0) {
                                if (paperContainer.getVisibility() == View.GONE) {
                                    paperContainer.setVisibility(View.VISIBLE);
                                    paperContainer.setAlpha(0.4f);
                                }
                            } else if (counter >= 1) {
                                if (paperContainer.getVisibility() == View.VISIBLE && paperContainer.getAlpha() == 1.0f) {
                                    secondPaperContainertxt.setText("" + sizeOfContainer + " " + counterInt);
                                } else if (paperContainer.getVisibility() == View.VISIBLE && paperContainer.getAlpha() == 0.4f) {
                                    paperContainer.setVisibility(View.VISIBLE);
                                    paperContainer.setAlpha(1f);
                                    firstPaperContainertxt.setText("" + sizeOfContainer + " " + counterInt);
                                } else if (paperContainer.getVisibility() == View.GONE) {
                                    paperContainer.setVisibility(View.VISIBLE);
                                    paperContainer.setAlpha(1f);
                                    firstPaperContainertxt.setText("" + sizeOfContainer + " " + counterInt);
                                }
                                prevPAPER = true;
                            }
                        } else if (shortCodeOfWaste.equalsIgnoreCase(AbstractConfigurator.getInstance().packagesWaste.code)) {
                            if (counter == 0) {
                                if (packagesContainer.getVisibility() == View.GONE) {
                                    packagesContainer.setVisibility(View.VISIBLE);
                                    packagesContainer.setAlpha(0.4f);
                                }
                            } else if (counter >= 1) {
                                if (packagesContainer.getVisibility() == View.VISIBLE && packagesContainer.getAlpha() == 1.0f) {
                                    secondPackageContainertxt.setText("" + sizeOfContainer + " " + counterInt);
                                } else if (packagesContainer.getVisibility() == View.VISIBLE && packagesContainer.getAlpha() == 0.4f) {
                                    packagesContainer.setVisibility(View.VISIBLE);
                                    packagesContainer.setAlpha(1f);
                                    firstPackageContainertxt.setText("" + sizeOfContainer + " " + counterInt);
                                } else if (packagesContainer.getVisibility() == View.GONE) {
                                    packagesContainer.setVisibility(View.VISIBLE);
                                    packagesContainer.setAlpha(1f);
                                    firstPackageContainertxt.setText("" + sizeOfContainer + " " + counterInt);
                                }
                                prevPACKAGE = true;
                            }
                        } else if (shortCodeOfWaste.equalsIgnoreCase(AbstractConfigurator.getInstance().greenWaste.code)) {
                            if (counter == 0) {
                                if (gftContainer.getVisibility() == View.GONE) {
                                    gftContainer.setVisibility(View.VISIBLE);
                                    gftContainer.setAlpha(0.4f);
                                }
                            } else if (counter >= 1) {
                                if (gftContainer.getVisibility() == View.VISIBLE && gftContainer.getAlpha() == 1.0f) {
                                    secondGFTContainertxt.setText("" + sizeOfContainer + " " + counterInt);
                                } else if (gftContainer.getVisibility() == View.VISIBLE && gftContainer.getAlpha() == 0.4f) {
                                    gftContainer.setVisibility(View.VISIBLE);
                                    gftContainer.setAlpha(1f);
                                    firstGFTContainertxt.setText("" + sizeOfContainer + " " + counterInt);
                                } else if (gftContainer.getVisibility() == View.GONE) {
                                    gftContainer.setVisibility(View.VISIBLE);
                                    gftContainer.setAlpha(1f);
                                    firstGFTContainertxt.setText("" + sizeOfContainer + " " + counterInt);
                                }
                                prevGFT = true;
                            }
                        }
                    }
                    // Shown once every container type has been processed.
                    presentContainerLayout.setVisibility(View.VISIBLE);
                }

                // Dates go into the spinner in list order, so the index the spinner reports in
                // onItemSelected is a position in changeableContainerPickupDates.
                List<String> dataPickupDates = new ArrayList<String>();
                for (int i = 0; i < changeableContainerPickupDates.size(); i++)
                    dataPickupDates.add(i, changeableContainerPickupDates.get(i).Date);
                pickupDates.addItems(dataPickupDates);
                pickupDates.setDialogTitle("Selecteer ophaaldatum");
                pickupDates.setPlaceholderText("Maak bovenstaande keuze");
                // On this path the progress dialog is dismissed here; on the empty path the
                // dialog's OK dismisses it.
                loadProgress.dismiss();
            }

        }
    }

}
