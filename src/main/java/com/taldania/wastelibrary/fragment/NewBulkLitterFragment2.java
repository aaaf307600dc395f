/*
 * Runs a multi-step bulk-waste pickup order screen. Items chosen from a catalogue loaded in the
 * background are sent to the server for pickup dates, one date per item is picked in a calendar
 * child fragment, a spot is tapped on a Google map, and the order goes out through
 * SendNewBulkLitterOrderTask, whose reply comes back through the Receiver registered in onAttach.
 * Phones step through SELECTION, QUANTITIES and MAPANDSENT in separate containers, while tablets
 * go from SELECTION to QUANTITIESANDMAP, which shows dates and map side by side. currentState
 * decides what the back and process buttons do. The chosen-item list, the work orders in
 * pickupDates and the per-row date, work-order and item-unique lists are all indexed by the same
 * row position and must stay aligned.
 */
package com.taldania.wastelibrary.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.helper.ImageHelper;
import com.taldania.wastelibrary.helper.PermissionListener;
import com.taldania.wastelibrary.helper.StringHelper;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.BulkLitterOrder;
import com.taldania.wastelibrary.model.Category;
import com.taldania.wastelibrary.model.ControlSettingsInterface;
import com.taldania.wastelibrary.model.PickupDateList;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.CategoriesTask;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.SendNewBulkLitterOrderTask;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.view.BaseActivity;
import com.taldania.wastelibrary.widget.CustomAlertDialog;
import com.taldania.wastelibrary.widget.CustomProgressDialog;
import com.taldania.wastelibrary.widget.CustomSpinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The implemented callbacks tie this fragment to the map (onMapReady and info-window clicks), to
 * the Play services client built in buildGoogleApiClient (onConnected, onConnectionSuspended,
 * onConnectionFailed) and to permission results forwarded through PermissionListener.
 */
@SuppressLint("ValidFragment")
@SuppressWarnings("MissingPermission")
public class NewBulkLitterFragment2 extends AnalyticsPageFragment implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        PermissionListener, GoogleMap.OnInfoWindowClickListener {

    /**
     * Assigned only in buildGoogleApiClient; connecting it is what leads to onConnected and the
     * location updates requested there.
     */
    GoogleApiClient mGoogleApiClient;
    /**
     * Request code passed by requestNeededPermissions, so its results arrive tagged with this code
     * rather than with the BaseActivity code used in checkGPSPermission.
     */
    public static final int PERMISSIONS_REQUEST_LOCATION = 53;
    /**
     * Null until the map fragment calls onMapReady; the many later onMapReady(Gmap) calls pass
     * this field back in, and onMapReady returns early while it is still null.
     */
    private GoogleMap Gmap;
    /**
     * QUANTITIES is the phone date-picking step and MAPANDSENT the phone map-and-send step;
     * QUANTITIESANDMAP is the single combined step used on tablets.
     */
    private enum OrderState {SELECTION, QUANTITIES, MAPANDSENT, QUANTITIESANDMAP};
    /**
     * These six views are looked up only in the tablet branch of onCreateView, so they stay null
     * on phones and are touched only behind tabletFlow checks or in the tablet-only state.
     */
    private View firstContainerLayout;
    private View rightImageLayout;
    private View secondThirdConatinerLayout;
    private View mapTabletLayout;
    private Button firstNextbtn;
    private ImageView bottomLogo;
    /**
     * Built in onConnected, with balanced power accuracy, just before location updates are
     * requested.
     */
    LocationRequest mLocationRequest;

    /**
     * Created in onCreateView; removeLocationUpdates is called on it from the location callback
     * and from onConnectionSuspended.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    Location mLastLocation;

    /**
     * Marker for the GPS fix from mLocationCallback; replaced on each delivered location.
     */
    Marker mCurrLocationMarker;
    /**
     * Marker for either the geocoded zip code or the user's map tap; each tap removes the previous
     * one before adding a new marker.
     */
    Marker mSavedLocationMarker;
    private ImageView mycurrentlocationbtn;
    /**
     * The host activity cast in onAttach and cleared in onDetach; the focus listeners on the name,
     * email and phone fields write into it.
     */
    private ControlSettingsInterface controlSettingsInstance;
    /**
     * Read from the isTablet boolean resource; it picks the layout branch and the state path
     * through the order steps.
     */
    private boolean tabletFlow;
    /**
     * Phone-only step containers, assigned only in the phone branch of onCreateView and switched
     * on and off by goNext, goBack and the date task.
     */
    private View layoutSelectionCategories;
    private View layoutDetermineQuantities;
    private View layoutMapAndSent;
    private View selction_subcategories;
    private View layoutPersonalInfo;
    private Button backbtn;
    private Button processbtn;

    private ListView subCategoryListView;
    private ListView selectedSubCatListView;
    private ListView determineQuantitiesListView;

    private ArrayAdapter<String> subCategoryListAdapter;
    private selectedSubCategoriesAdapterItem subCategoriesAdapterItem;
    private selectedSubCategoriesWithQuantityAdapterItem subCategoriesWithQuantityAdapterItem;
    /**
     * Starts as SELECTION; goNext and goBack switch on it, and the date task sets it to QUANTITIES
     * or QUANTITIESANDMAP.
     */
    private OrderState currentState;
    private EditText nametxt;
    private EditText emailtxt;
    private EditText phonetxt;
    private CheckBox acceptAllTerms;
    /**
     * Latest position from either the GPS callback or the zip-code geocode in onMapReady;
     * sendBulkLitterOrder uses it when the user has not tapped the map.
     */
    private LatLng fetchedLatLngFromGPSOrZipCode;
    private CustomProgressDialog loadDateProgressDialog;

    /**
     * The items the user picked. Row p here matches work order p in pickupDates and entry p in the
     * three selected lists.
     */
    private List<Category.SubCategory> bulkLitterSubCategories = new ArrayList<>();

    List<Category> mainCategoryList = new ArrayList<>();
    /**
     * The full bulk-waste catalogue from ApplicationModel; itemSelected searches it by name to
     * find the objects to add.
     */
    private List<Category.SubCategory> subCategoryList = new ArrayList<>();
    List<String> newCategoryList = new ArrayList<>();
    List<String> newSubCategoryList = new ArrayList<>();

    /**
     * Category IDs of the chosen items, rebuilt before each date request and after each removal;
     * it is the payload of the date request.
     */
    JSONArray subCategorySelections = new JSONArray();
    /**
     * Per-row pickup dates in compact form, per-row work-order IDs and per-row item unique IDs;
     * entries are null until a row is rendered or a date is picked.
     */
    private List<String> selectedDateList= new ArrayList<>();
    private List<String> selectedWOIDList= new ArrayList<>();
    private List<String> selectedItemUniqueList= new ArrayList<>();

    /**
     * One JSON object per chosen item, built in goNext and sent alongside the order; the map holds
     * the same objects under keys "json0", "json1" and so on.
     */
    private JSONArray lastSelectionArray = new JSONArray();
    HashMap<String, JSONObject> mapOfTheLastSelectionArray = new HashMap<>();
    
    /**
     * Flags fed to checkAllValues; acceptTerms follows the terms checkbox, selectedLocation turns
     * true on the first map tap, and isPressedNext greys out the selection rows on tablets while
     * the date step is open.
     */
    private Boolean acceptTerms = false;
    private Boolean selectedLocation = false;
    private Boolean selectedItem = true;
    private Boolean weHavePersonelData = false;
    private Boolean isPressedNext = false;

    /**
     * Chosen in sendBulkLitterOrder: the tapped spot if any, otherwise the GPS or zip-code
     * position.
     */
    private LatLng sentLatLng;
    private int markerAltitude;
    private int maxAltitude = 25;
    /**
     * Set by a map tap, a long press or moveMarkerToCenter; it takes precedence over the fetched
     * position when sending.
     */
    private LatLng selectedLatLng;

    /**
     * Marker owned by moveMarkerToCenter only, moved rather than recreated after the first call.
     */
    private Marker currentMarker;
    /**
     * Written by checkGPSPermission to reflect whether fine location is granted at that moment.
     */
    private boolean gpsPermission;
    Location myLastCurrentLocation;

    private ImageView backgroundImage;
    /**
     * Holds the stored "seemsg" preference; the help dialog is skipped only when it equals "1".
     */
    private String showHelpedMessage;

    /**
     * Written on the worker thread in doInBackground and read afterwards in onPostExecute and in
     * the date-row adapter; null means the last request returned nothing.
     */
    PickupDateList pickupDates;

    /**
     * Handles replies for the order task only. The response is parsed as an integer: a negative
     * value is a failure with that code, zero or more is success, and text that is not a number
     * counts as failure with code 0. For example "-100" leads to onReportSent(false, -100) and
     * "12" to onReportSent(true, 12).
     */
    private Receiver receiver = new Receiver() {
        @Override
        public void onResponseReceive(Object response, Class<? extends AbstractTask> taskDefinition) {
            if (response != null && taskDefinition == SendNewBulkLitterOrderTask.class) {
                if (response != null) {
                    try {
                        // parseInt throws NumberFormatException for non-numeric text, which the
                        // catch below turns into a generic failure.
                        int integerResponse = Integer.parseInt(response.toString());

                        if (integerResponse < 0) {
                            onReportSent(false, integerResponse);
                        } else {
                            onReportSent(true, integerResponse);
                        }
                    }
                    catch (Exception e) {
                        onReportSent(false, 0);
                    }
                }
            }
        }
    };

    // Shows the first received location on the map, then stops listening
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {

            // Each delivered location replaces the GPS marker and recentres the map at zoom 18, so
            // with several locations in one batch the last one ends up shown.
            for (Location location : locationResult.getLocations()) {

                // A null activity means the fragment is detached; returning here avoids reading
                // resources and building marker bitmaps without a context.
                if (getActivity() == null) {
                    return;
                }

                myLastCurrentLocation = location;
                mLastLocation = location;

                if (mCurrLocationMarker != null) {
                    mCurrLocationMarker.remove();
                }

                LatLng gpsLoc = new LatLng(location.getLatitude(), location.getLongitude());

                // Stored as the fallback send position, overwriting any earlier zip-code geocode.
                fetchedLatLngFromGPSOrZipCode = gpsLoc;

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(gpsLoc);
                markerOptions.title(getResources().getString(R.string.mycurrentloc));
                Bitmap markerBitmap = ImageHelper.getCurrentMarkerBitmap(getActivity());
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
                mCurrLocationMarker = Gmap.addMarker(markerOptions);
                Gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(gpsLoc, 18));

                if (mFusedLocationClient != null) {
                    // Removing the callback after handling a location makes this a one-shot fix;
                    // later locations in the same batch still run through the loop, but no further
                    // batches arrive.
                    mFusedLocationClient.removeLocationUpdates(this);
                }
            }
        }
    };

    @Override
    public int getFragmentTagRes() {
        // String resource that names this fragment for the hosting activity.
        return R.string.tag_new_bulklitter2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Each new view starts with no chosen items, so rows recreated after a view rebuild show
        // as unselected.
        bulkLitterSubCategories = new ArrayList<>();

        // The permission request is fired without waiting for the answer; the rest of the view is
        // built regardless of the result.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestNeededPermissions();
        }
        View swipeView = inflater.inflate(R.layout.fragment_page_new_bulk_litter2, container, false);
        DeviceHelper.setupKeyboardHider(getActivity(), swipeView);
        tabletFlow = getResources().getBoolean(R.bool.isTablet);

        // Tablet start: the selection pane and the right-hand image are visible, the combined
        // date-and-map pane is hidden, and the first next button stays hidden until an item is
        // picked.
        if (tabletFlow == true)
        {
            firstContainerLayout = swipeView.findViewById(R.id.firstcontainer);
            rightImageLayout = swipeView.findViewById(R.id.rightImageLayout);
            secondThirdConatinerLayout = swipeView.findViewById(R.id.second_third_container);
            mapTabletLayout =  swipeView.findViewById(R.id.scrollmappart);
            firstNextbtn = (Button) swipeView.findViewById(R.id.firstnextbtn);
            bottomLogo = (ImageView) swipeView.findViewById(R.id.bottomlogo);

            firstContainerLayout.setVisibility(View.VISIBLE);
            rightImageLayout.setVisibility(View.VISIBLE);
            secondThirdConatinerLayout.setVisibility(View.GONE);
            bottomLogo.setVisibility(View.VISIBLE);
            firstNextbtn.setVisibility(View.GONE);
        }
        else
        {
            // Phone start: only the selection container is shown; the date and map containers
            // appear later through goNext and the date task.
            layoutSelectionCategories = (View) swipeView.findViewById(R.id.firstcontainer);
            layoutDetermineQuantities = (View) swipeView.findViewById(R.id.secondcontainer);
            layoutMapAndSent = swipeView.findViewById(R.id.thirdcontainer);
            layoutSelectionCategories.setVisibility(View.VISIBLE);
            layoutDetermineQuantities.setVisibility(View.GONE);
            layoutMapAndSent.setVisibility(View.GONE);
        }

        layoutPersonalInfo = (View) swipeView.findViewById(R.id.personelinfolayout);
        selction_subcategories = (View) swipeView.findViewById(R.id.selectedsubcategories);
        selectedSubCatListView = (ListView) swipeView.findViewById(R.id.selected_subcat_lv);
        determineQuantitiesListView = (ListView) swipeView.findViewById(R.id.determinequantitieslv);
        backbtn = (Button) swipeView.findViewById(R.id.cancelbtn);
        processbtn = (Button) swipeView.findViewById(R.id.nextbtn);
        phonetxt = (EditText) swipeView.findViewById(R.id.et_phone_number);
        emailtxt = (EditText) swipeView.findViewById(R.id.et_email);
        nametxt = (EditText) swipeView.findViewById(R.id.et_name);
        acceptAllTerms = (CheckBox) swipeView.findViewById(R.id.acceptTermsCheckBox);
        // The fused client is created here so that both the location callback and
        // onConnectionSuspended can stop updates on it.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // The map fragment is looked up by the tag "google_map" in the child manager; getMapAsync
        // later calls onMapReady with the ready map.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("google_map");
        mapFragment.getMapAsync(this);

        mycurrentlocationbtn = (ImageView) swipeView.findViewById(R.id.mylocationbtn);

        // The location button re-runs onMapReady, which geocodes the stored zip code again and
        // recentres the camera there; it does not read GPS.
        mycurrentlocationbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onMapReady(Gmap);
            }
        });

        // The process button starts disabled and is enabled once an item is selected.
        processbtn.setEnabled(false);
        currentState = OrderState.SELECTION;
        layoutPersonalInfo.setVisibility(View.GONE);

        // Row rendering marks selection through the item_frame enabled state: a row's frame is
        // enabled only when its text matches the name of a chosen item. The click listener below
        // reads that same flag, so the two must agree; for example, after "Sofa" is chosen the
        // Sofa row's frame is enabled and the next click removes it.
        subCategoryListAdapter = new ArrayAdapter<String>(getContext(), R.layout.view_bulklitter_subcategory_item, android.R.id.text1){
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view.findViewById(android.R.id.text1);

                    String categoryName = textView.getText().toString();
                    boolean isInActiveList = false;
                    for (Category.SubCategory activeListItem : bulkLitterSubCategories) {
                        if (activeListItem.categoryName.equals(categoryName)) {
                            isInActiveList = true;
                            break;
                        }
                    }
                    view.findViewById(R.id.item_frame).setEnabled(isInActiveList);
                return view;
            }
        };
        subCategoryListView = (ListView) swipeView.findViewById(R.id.subcat_lv);
        subCategoryListView.setAdapter(subCategoryListAdapter);
        subCategoryListView.setEnabled(false);
        // Multiple choice mode lets several catalogue rows be picked at once.
        subCategoryListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        selction_subcategories.setVisibility(View.GONE);

        // Contact details are prefilled from ApplicationModel, and the personal info block is
        // shown only when any of the three is null or empty.
        String name = ApplicationModel.getInstance().getName();
        String email = ApplicationModel.getInstance().getEmail();
        String phonenumber = ApplicationModel.getInstance().getPhonenumber();

        nametxt.setText(name);
        emailtxt.setText(email);
        phonetxt.setText(phonenumber);

        if(name == null || name.equals("") || email == null || email.equals("") || phonenumber == null || phonenumber.equals(""))
        {
            layoutPersonalInfo.setVisibility(View.VISIBLE);
        }

        // The catalogue is loaded only when online; offline, a dialog is shown and the list stays
        // empty.
        if (DeviceHelper.isOnline(getContext()))
        {
            new returnListCategoriesAndSubCategories().execute();
        } else {

                final CustomAlertDialog dialog = new CustomAlertDialog(getContext());
                dialog.setText(getResources().getString(R.string.checkyourinternetconnection));
                dialog.setPositiveButton("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

        }

        // Losing focus pushes the typed name to the host activity without any validation.
        nametxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus == false)
                {
                    String controlname = (((EditText) v).getText()).toString();
                    controlSettingsInstance.setName(controlname);
                }
            }
        });

        emailtxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus == false)
                {

                    // Only an address accepted by StringHelper.isValidEmail is passed to the host;
                    // anything else stores an empty string there.
                    if("".equals(emailtxt.getText()) || (StringHelper.isValidEmail(emailtxt.getText().toString()))) {
                        controlSettingsInstance.setEmail(emailtxt.getText().toString());
                    } else {
                        controlSettingsInstance.setEmail("");
                    }
                }
            }
        });

        phonetxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus == false)
                {
                    // A phone entry is passed on only if it has at least 10 characters; a
                    // 6-character entry stores an empty string instead.
                    if("".equals(phonetxt.getText()) || (phonetxt.getText().length() >= 10)) {
                        controlSettingsInstance.setPhoneNumber(phonetxt.getText().toString());
                    } else {
                        controlSettingsInstance.setPhoneNumber("");
                    }
                }
            }
        });

        // Each toggle updates acceptTerms and re-runs checkAllValues, which is what enables or
        // disables the process button on the send steps.
        acceptAllTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override

            public void onCheckedChanged(CompoundButton buttonView,

                                         boolean isChecked) {
                if(isChecked == true){
                    acceptTerms = true;
                    checkAllValues(selectedLocation,selectedItem, acceptTerms);

                } else if (isChecked == false) {
                    acceptTerms = false;
                    checkAllValues(selectedLocation,selectedItem, acceptTerms);
                }
            }

        });

        // When the configuration skips the terms step, the box is checked and hidden. Because the
        // listener is registered above, setChecked(true) fires it and sets acceptTerms to true.
        if (AbstractConfigurator.getInstance().DONT_ASK_FOR_ACCEPT_BULKLITTER_TERMS) {

            acceptAllTerms.setChecked(true);
            acceptAllTerms.setVisibility(View.GONE);

        }

            subCategoryListView.setEnabled(true);
            // A click toggles the tapped row. If its frame is enabled, the first chosen item with
            // that name is removed; otherwise the name is added through itemSelected, the selected
            // panel is shown, and on tablets the first next button replaces the bottom logo.
            subCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    boolean isSelected = view.findViewById(R.id.item_frame).isEnabled();
                    String name = ((TextView)view.findViewById(android.R.id.text1)).getText().toString();
                    if (isSelected) {
                        for (Category.SubCategory subCat : bulkLitterSubCategories) {
                            if (subCat.categoryName.equals(name)) {
                                removeSubCategory(subCat);
                                break;
                            }
                        }
                    } else {
                        itemSelected(name, null);

                        selction_subcategories.setVisibility(View.VISIBLE);

                        if(tabletFlow == true)
                        {
                            bottomLogo.setVisibility(View.GONE);
                            firstNextbtn.setVisibility(View.VISIBLE);
                            firstNextbtn.setEnabled(true);
                        }

                       // Enables the process button; changeProcessButtonStatus acts only in
                       // SELECTION.
                       changeProcessButtonStatus(true, OrderState.SELECTION);
                    }

                    // Re-rendering the rows makes their frames reflect the updated chosen list.
                    subCategoryListAdapter.notifyDataSetChanged();
                }
            });

            if(tabletFlow == true)
            {
                // On tablets this button starts the date request, the same step goNext performs
                // from SELECTION on phones.
                firstNextbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (DeviceHelper.isOnline(getContext())) {

                            new returnPickUpDatesOfSubCategories().execute();

                        } else {

                            final CustomAlertDialog dialog = new CustomAlertDialog(getContext());
                            dialog.setText(getResources().getString(R.string.checkyourinternetconnection));
                            dialog.setPositiveButton("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();

                        }
                    }
                });
            }

            // Both footer buttons hand the current step to goBack or goNext, which decide what
            // happens.
            backbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack(NewBulkLitterFragment2.this.currentState);
                }
            });

            processbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goNext(NewBulkLitterFragment2.this.currentState);
                }
            });
        

        //first time opening help screen by default
        final SharedPreferences getData = getActivity().getSharedPreferences("help_screen_bl", 0);
        SharedPreferences.Editor editor = getData.edit();

        // "seemsg" holds "1" once the help dialog has been confirmed; any other value, including
        // the empty default, shows the dialog again on every view creation.
        showHelpedMessage = getData.getString("seemsg", "");
        editor.commit();

         if(!showHelpedMessage.equalsIgnoreCase("1") )
         {
             final CustomAlertDialog dialog = new CustomAlertDialog(getContext());

             dialog.setText(getResources().getString(R.string.melding_help));
             dialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     dialog.dismiss();

                     SharedPreferences getData = getActivity().getSharedPreferences("help_screen_bl", 0);
                     SharedPreferences.Editor editor = getData.edit();

                     // The flag is written only when OK is pressed, so closing the dialog another
                     // way leaves it to show again next time.
                     editor.putString("seemsg", "1");
                     editor.commit();
                 }
             });
             dialog.show();
         }
        return swipeView;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Nothing is saved until onMapReady has run.
        if (Gmap == null) return;
        // Stores the camera zoom and target coordinates under the keys "zoom", "cameraLat" and
        // "cameraLng".
        state.putFloat("zoom", Gmap.getCameraPosition().zoom);
        state.putDouble("cameraLat", Gmap.getCameraPosition().target.latitude);
        state.putDouble("cameraLng", Gmap.getCameraPosition().target.longitude);
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        checkGPSPermission();
        // Looper.myLooper() makes the updates arrive on the thread that ran onConnected.
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        Gmap.setMyLocationEnabled(true);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // After recreation the map setup is replayed; onMapReady returns at once if the map has
        // not been delivered yet.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            onMapReady(Gmap);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

        // Stops location updates while the client is suspended; updates are requested again only
        // in onConnected.
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A non-empty cached category list refreshes the catalogue, a null list starts
        // CategoriesTask, and an empty non-null list does nothing.
        List<Category> categories = ApplicationModel.getInstance().getCategoryList();

        if ((categories != null) && (categories.size() > 0))
        {
            subCategoryList = ApplicationModel.getInstance().getBulkLitterSubCategoryList();
        } else if (categories == null) {
            CategoriesTask.run(getActivity());
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Subscribes the receiver to order-task replies; onDetach unsubscribes it.
        TaskController.getInstance().register(receiver, SendNewBulkLitterOrderTask.class);

        // The host must implement ControlSettingsInterface, otherwise this cast throws
        // ClassCastException.
        controlSettingsInstance = (ControlSettingsInterface) activity;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        TaskController.getInstance().register(receiver, SendNewBulkLitterOrderTask.class);
            try {
                // Here a host that does not implement the interface is tolerated and the field
                // keeps its earlier value.
                controlSettingsInstance = (ControlSettingsInterface) context;
            } catch (ClassCastException e) {
                //does nothing
            }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering stops order replies from reaching a detached fragment, and clearing the
        // field drops the host reference.
        TaskController.getInstance().unregister(receiver);
        controlSettingsInstance = null;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }
    
        /**
         * Both branches make the same request with code 53; the rationale check does not change
         * what happens.
         */
        private void requestNeededPermissions() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_LOCATION);

        } else { // No explanation needed; request the permission
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_LOCATION);
        }
    }

    /**
     * Adds every catalogue entry whose name matches, unless a chosen item already has that name
     * (and, when parentName is given, that parent catName). Each added entry gets amount 1, and
     * the selected-rows adapter is rebuilt over the live list. For example, with parentName null,
     * picking "Sofa" twice adds it only once, while two catalogue entries both named "Sofa" would
     * both be added.
     */
    private void itemSelected(String name, String parentName)
    {
        boolean isInList = false;
        for (Category.SubCategory activeListItem : bulkLitterSubCategories) {
            if (activeListItem.categoryName.equals(name) && (parentName == null || activeListItem.catName.equals(parentName))) {
                isInList = true;
                break;
        }

        }

        if (isInList == true)
        {
            // if item duplication is allowed, this should be omitted
            return;
        }

        for(Category.SubCategory subCategory : subCategoryList) {
            if (subCategory.categoryName.equals(name)){
                // amount is set on the shared catalogue object itself, not on a copy held by this
                // fragment.
                subCategory.amount = 1;
                bulkLitterSubCategories.add(subCategory);
            }
        }

        subCategoriesAdapterItem = new selectedSubCategoriesAdapterItem(getContext(), R.layout.view_selected_category_row, bulkLitterSubCategories);

        selectedSubCatListView.setAdapter(subCategoriesAdapterItem);
        selectedSubCatListView.invalidate();
    }

    /**
     * Removes the item by list equality, rebuilds the ID array, then recreates the selected-rows
     * adapter. When the last item goes, the panel hides, the tablet logo returns and the process
     * button is disabled if still in SELECTION.
     */
    private void removeSubCategory(Category.SubCategory subCategory) {

        bulkLitterSubCategories.remove(subCategory);
        subCategorySelections = new JSONArray();
        for (int i = 0; bulkLitterSubCategories.size() > i; i++) {
            subCategorySelections.put(bulkLitterSubCategories.get(i).categoryID);
        }

        // The adapter swap is posted to the UI thread, which needs getActivity() to be non-null
        // here.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                subCategoriesAdapterItem = new selectedSubCategoriesAdapterItem(getContext(), R.layout.view_selected_category_row, bulkLitterSubCategories);

                selectedSubCatListView.setAdapter(subCategoriesAdapterItem);

                selectedSubCatListView.invalidate();
            }
        });

        if (bulkLitterSubCategories.size() == 0)
        {
            selction_subcategories.setVisibility(View.GONE);

            if(tabletFlow == true)
            {
                bottomLogo.setVisibility(View.VISIBLE);
                firstNextbtn.setVisibility((View.GONE));
            }
            changeProcessButtonStatus(false, currentState);
        }
    }

    /**
     * Used when an item is removed at the date step. Emptying the list returns the whole screen to
     * SELECTION; otherwise the date rows are rebuilt over the remaining items.
     */
    private void removeSubCategoryWithQuantity(Category.SubCategory subCategory)
    {
        bulkLitterSubCategories.remove(subCategory);
        subCategorySelections = new JSONArray();

        for(int i = 0; bulkLitterSubCategories.size() > i; i++){
            subCategorySelections.put(bulkLitterSubCategories.get(i).categoryID);
        }

        if (bulkLitterSubCategories.size() == 0)
        {
            selction_subcategories.setVisibility(View.GONE);
            // The state, button labels and containers are reset together so that goNext and goBack
            // see a consistent selection step.
            currentState = OrderState.SELECTION;
            backbtn.setText(getResources().getString(R.string.cancel));
            backbtn.setVisibility(View.GONE);
            processbtn.setText("Kies datum");
            changeProcessButtonStatus(false, currentState);

            if(tabletFlow == true){
                bottomLogo.setVisibility(View.VISIBLE);
                firstNextbtn.setVisibility(View.GONE);
                isPressedNext = false;

                secondThirdConatinerLayout.setVisibility(View.GONE);
                rightImageLayout.setVisibility(View.VISIBLE);
            }else{
                layoutDetermineQuantities.setVisibility(View.GONE);
                layoutSelectionCategories.setVisibility(View.VISIBLE);
            }

            selectedSubCatListView.invalidateViews();
        }else{

            // Positions shift after a removal, so earlier per-row dates would land on the wrong
            // rows; clearing the lists forces every date to be picked again, and getView pads them
            // back with nulls.
            selectedDateList = new ArrayList<>();
            selectedWOIDList = new ArrayList<>();
            selectedItemUniqueList = new ArrayList<>();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    subCategoriesWithQuantityAdapterItem = new selectedSubCategoriesWithQuantityAdapterItem(getContext(), R.layout.view_selected_category_quantity_row_2, bulkLitterSubCategories);

                    determineQuantitiesListView.setAdapter(subCategoriesWithQuantityAdapterItem);
                    determineQuantitiesListView.invalidate();

                    selectedSubCatListView.invalidateViews();

                    if(tabletFlow == true)
                    {
                        // On tablets the date list gets its full content height after the new
                        // adapter is set.
                        setListViewHeightBasedOnChildren(determineQuantitiesListView);
                    }
                }
            });
        }
      }

    /**
     * Renders one row per chosen item with a spinner that opens the calendar. Row p reads work
     * order p from pickupDates, so pickupDates must be non-null and its work orders must be in the
     * same order as the adapter's list.
     */
    class selectedSubCategoriesWithQuantityAdapterItem extends ArrayAdapter<Category.SubCategory>{

        List<Category.SubCategory> data = null;

        @SuppressWarnings("MissingPermission")
        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            // A recycled row is reused as is; only a null row is inflated.
            if(row == null)
            {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

            }

            final Category.SubCategory subCategoryWithQuantity = data.get(position);
            View infoBtn = (View) row.findViewById(R.id.info_btn);
            View deleteBtn = (View) row.findViewById(R.id.delete_btn);

            // The calendar wrapper lives in the fragment view, not in the row, so every row shows
            // and hides the same calendar.
            FrameLayout fl_calendar_wrapper = (FrameLayout) NewBulkLitterFragment2.this.getView().findViewById(R.id.fl_date_select_wrapper);

            TextView subCatWithQuantityNameTxt = (TextView) row.findViewById(R.id.name_txt);
            CustomSpinner pickupDate_spinner = (CustomSpinner) row.findViewById(R.id.pickup_dates_spinner);

            if(tabletFlow == true){
                // Tablet rows use a fixed 7-point name size.
                subCatWithQuantityNameTxt.setTextSize(TypedValue.COMPLEX_UNIT_PT, (float) 7.0);
            }

            subCatWithQuantityNameTxt.setText(subCategoryWithQuantity.categoryName);

            // This relies on the positions being aligned, which onPostExecute keeps by removing
            // items and work orders at the same index.
            final PickupDateList.DateWorkorder workorder = pickupDates.workOrderList.get(position);
            String itemUnique = workorder.itemUnique;

            final List<Date> enabledDates = new ArrayList<>();
            // Each work-order date is read as "YYYY-MM-DD": characters 0-4 give the year, 5-7 the
            // month and 8-10 the day. The month is lowered by one because GregorianCalendar months
            // start at zero, so "03" becomes calendar month 2.
            for (String workorderDate : workorder.dateList) {
                int year = Integer.parseInt(workorderDate.substring(0, 4));
                int month = Integer.parseInt(workorderDate.substring(5, 7));
                int day = Integer.parseInt(workorderDate.substring(8, 10));
                Date date = new GregorianCalendar(year, month - 1, day).getTime();
                enabledDates.add(date);
            }

            // Rows may render in any order, so the three lists are padded with nulls up to this
            // position before set() is called. Rendering position 2 first with empty lists adds
            // three nulls to each.
            while (selectedDateList.size() <= position) {
                selectedDateList.add(null);
                selectedWOIDList.add(null);
                selectedItemUniqueList.add(null);
            }
            // The item unique ID is recorded on every render, so it is present even before a date
            // is picked.
            selectedItemUniqueList.set(position, itemUnique);

            pickupDate_spinner.setDialogTitle("Selecteer ophaaldatum");
            pickupDate_spinner.setPlaceholderText("Kies datum");
            // The calendar opens restricted to this row's enabled dates, and its selection
            // callback writes back to this row's position.
            pickupDate_spinner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prepareCalendarForPick(enabledDates, new OnDateSelectListener() {
                        @Override
                        public void onDateSelect(String date) {
                            String year = date.substring(0, 4);
                            String month = date.substring(5, 7);
                            String day = date.substring(8, 10);
                            // The picked text is turned back into a Date built the same way as the
                            // enabled dates (midnight, local time), so indexOf can match it with
                            // Date.equals.
                            Date enabledDate = new GregorianCalendar(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day)).getTime();
                            // The index in enabledDates equals the index in the work order's date
                            // list, so it selects the matching entry of workOrderUniqueList; the
                            // third enabled date picks the third work-order ID. The picked date
                            // must be one of the enabled dates.
                            int index = enabledDates.indexOf(enabledDate);

                            // Dates are stored without separators, year then month then day, which
                            // is the form later sent as pickUpDate.
                            String compactDate = year + month + day;

                            String selectedWOID = pickupDates.workOrderList.get(position).workOrderUniqueList.get(index);

                            // Removing and then inserting at the same position replaces this row's
                            // entry while keeping all lists the same length.
                            selectedDateList.remove(position);
                            selectedDateList.add(position, compactDate);
                            selectedWOIDList.remove(position);
                            selectedWOIDList.add(position, selectedWOID);

                            pickupDate_spinner.setPlaceholderText(date);

                            // The shared calendar is hidden again once a date has been picked.
                            fl_calendar_wrapper.setVisibility(View.GONE);
                        }
                    });
                    fl_calendar_wrapper.setVisibility(View.VISIBLE);
                }
            });

            return row;
        }

        int layoutResourceId;
        Context mContext;

        public selectedSubCategoriesWithQuantityAdapterItem(Context context, int layoutResourceId, List<Category.SubCategory> data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.mContext = context;
            this.data = data;
        }
    }

    /**
     * Renders the chosen items in the selection panel, each with an info button showing the item
     * description and a delete button that asks before removing.
     */
    class selectedSubCategoriesAdapterItem extends ArrayAdapter<Category.SubCategory>{

        List<Category.SubCategory> data = null;

        @Override
        public View getView(int position, View row, ViewGroup parent) {

            if(row == null)
            {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
            }

            final Category.SubCategory subCategory = data.get(position);
            View infoBtn = (View) row.findViewById(R.id.info_subcategorybtn);
            View deleteBtn = (View) row.findViewById(R.id.delete_subcategorybtn);
            TextView subCatNameTxt = (TextView) row.findViewById(R.id.subcategory_nametxt);

            if(tabletFlow == true){
                
                // While the tablet date step is open, the info and delete buttons are greyed and
                // disabled so the chosen list cannot change under the date rows; goBack clears the
                // flag again.
                if(isPressedNext == true)
                {
                    // setBackground exists from API 16; older devices use the deprecated
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        infoBtn.setBackground(getResources().getDrawable(R.drawable.disabledgreencircle));
                        deleteBtn.setBackground(getResources().getDrawable(R.drawable.disabledgreencircle));
                    }else {
                        infoBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.disabledgreencircle));
                        deleteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.disabledgreencircle));
                    }

                    infoBtn.setEnabled(false);
                    deleteBtn.setEnabled(false);
                    subCatNameTxt.setTextColor(getResources().getColor(R.color.mediumGrey));

                }else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        infoBtn.setBackground(getResources().getDrawable(R.drawable.greencircle));
                        deleteBtn.setBackground(getResources().getDrawable(R.drawable.greencircle));
                    }else {
                        infoBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.greencircle));
                        deleteBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.greencircle));
                    }

                    infoBtn.setEnabled(true);
                    deleteBtn.setEnabled(true);
                    subCatNameTxt.setTextColor(getResources().getColor(R.color.black));
                }
            }
            subCatNameTxt.setText(subCategory.categoryName);

            // Deletion goes through a yes/no dialog, and only yes calls removeSubCategory.
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CustomAlertDialog dialog = new CustomAlertDialog(getContext());

                    dialog.setText(getResources().getString(R.string.delete_subcat));
                    dialog.setPositiveButton(getResources().getString(R.string.yes), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeSubCategory(subCategory);
                            dialog.dismiss();
                        }
                    });
                    dialog.setNegativeButton(getResources().getString(R.string.no), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();

                }
            });

            infoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final CustomAlertDialog dialog = new CustomAlertDialog(getContext());

                    // A non-empty description is shown; otherwise the dialog opens with empty
                    // text.
                    if (!subCategory.description.equals((null)) && !subCategory.description.equals("")) {
                        dialog.setText(subCategory.description);

                    } else {
                        dialog.setText("");
                    }
                    dialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            });

            return row;
        }

        int layoutResourceId;
        Context mContext;

        public selectedSubCategoriesAdapterItem(Context context, int layoutResourceId, List<Category.SubCategory> data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.mContext = context;
            this.data = data;
        }
    }

    @SuppressWarnings("MissingPermission")
    private void prepareCalendarForPick(List<Date> enabledDates, final OnDateSelectListener listener){

        DatePickerCalendarFragment calendarFrag = (DatePickerCalendarFragment) getChildFragmentManager().findFragmentByTag(getResources().getString(R.string.tag_calendar));
        calendarFrag.setColors(0xFFA0A0A0, 0xFFCECECE, 0xFF494949, 0xFFFCFCFC);
        calendarFrag.setEnabledDates(enabledDates);
        calendarFrag.setSelectedDate(null, null, null);
        calendarFrag.setOnDateSelectListener(new DatePickerCalendarFragment.OnDateSelectListener() {
            @Override
            public void onSelect(int day, int month, int year) {
                // Day and month are zero-padded to two digits, so day 7 and month 3 become "07"
                // and "03". The month is treated as 1-based, matching the minus one applied when
                // the text is parsed back.
                String selectedDay = (day < 10 ? "0" : "") + day;
                String selectedMonth = (month < 10 ? "0" : "") + month;
                String selectedYear = "" + year;
                String date = selectedYear + '-' + selectedMonth + '-' + selectedDay;
                listener.onDateSelect(date);
            }
        });
    }

    /**
     * SELECTION leaves to the calendar container fragment, QUANTITIES returns to selection,
     * MAPANDSENT returns to the date step, and the tablet QUANTITIESANDMAP state re-enables the
     * selection pane and returns to SELECTION.
     */
    private void goBack(OrderState currentState) {
        if (currentState == OrderState.SELECTION) {
//get back to calendar here
            BaseActivity baseActivity = (BaseActivity) getActivity();
            baseActivity.openFragmentAdvanced(R.string.tag_container_calendar);
        }  else if(currentState == OrderState.QUANTITIES) {

            layoutDetermineQuantities.setVisibility(View.GONE);
            layoutSelectionCategories.setVisibility(View.VISIBLE);
            backbtn.setText(getResources().getString(R.string.cancel));
            // Returning to selection keeps the chosen items, so the process button is enabled
            // straight away.
            processbtn.setEnabled(true);
            processbtn.setText("Kies datum");
            this.currentState  = OrderState.SELECTION;

        }  else if (currentState == OrderState.MAPANDSENT) {

            layoutMapAndSent.setVisibility(View.GONE);
            layoutSelectionCategories.setVisibility(View.GONE);
            layoutDetermineQuantities.setVisibility(View.VISIBLE);
            backbtn.setText(getResources().getString(R.string.cancel));
            backbtn.setVisibility(View.VISIBLE);
            processbtn.setEnabled(true);
            processbtn.setText("Kies datum");

            this.currentState = OrderState.QUANTITIES;

            // Restores the map listeners, and the zip-code marker while no spot is picked, when
            // returning to the date step.
            onMapReady(Gmap);


        }else if(currentState == OrderState.QUANTITIESANDMAP) {

            // Undoes what the date task's onPreExecute did on tablets: the selection controls are
            // re-enabled and the right-hand image replaces the date-and-map pane.
            firstContainerLayout.setEnabled(true);

            subCategoryListView.setEnabled(true);
            selectedSubCatListView.setEnabled(true);
            firstNextbtn.setEnabled(true);
            isPressedNext = false;

            selectedSubCatListView.invalidateViews();

            rightImageLayout.setVisibility(View.VISIBLE);
            secondThirdConatinerLayout.setVisibility(View.GONE);

            processbtn.setText(getResources().getString(R.string.send));
            checkAllValues(selectedLocation, selectedItem, acceptTerms);

            backbtn.setEnabled(true);
            backbtn.setText(getResources().getString(R.string.back));
            backbtn.setVisibility(View.VISIBLE);

            this.currentState = OrderState.SELECTION;
        }
}

    /**
     * SELECTION starts the date request, QUANTITIES checks dates and builds the item JSON before
     * moving to the map, MAPANDSENT sends, and QUANTITIESANDMAP checks, builds and sends in one
     * step.
     */
    private void goNext(OrderState currentState) {
        if(currentState == OrderState.SELECTION)
        {

            if (DeviceHelper.isOnline(getContext())) {

                // With no chosen items the press does nothing.
                if(bulkLitterSubCategories.size() > 0) {
                    new returnPickUpDatesOfSubCategories().execute();
                }



            } else {
                final CustomAlertDialog dialog = new CustomAlertDialog(getContext());
                dialog.setText(getResources().getString(R.string.checkyourinternetconnection));
                dialog.setPositiveButton("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

            }
        } else if(currentState == OrderState.QUANTITIES) {

            // Builds one JSON object per chosen item with quantity 1 and its date, work-order ID
            // and item unique ID. The first item without a date stops the loop with a dialog and
            // leaves the state unchanged; with 3 items and dates for only the first two, the array
            // holds 2 objects and the screen stays on QUANTITIES. The next press rebuilds the
            // array from scratch.
            int k = bulkLitterSubCategories.size();
            lastSelectionArray = new JSONArray();
            mapOfTheLastSelectionArray = new HashMap<>();

            for (int p = 0; p < k;p++)
            {
                JSONObject jsonObject = new JSONObject();

                if(selectedDateList.size() != 0 && selectedWOIDList.size() != 0 && selectedDateList.get(p) != null && selectedWOIDList.get(p) != null)
                {
                    try {

                        jsonObject.put("categoryName", bulkLitterSubCategories.get(p).categoryName);
                        jsonObject.put("description",bulkLitterSubCategories.get(p).description);
                        jsonObject.put("quantity",1);
                        jsonObject.put("pickUpDate", selectedDateList.get(p));
                        jsonObject.put("workOrderID", selectedWOIDList.get(p));
                        jsonObject.put("itemUniqueID", selectedItemUniqueList.get(p));

                        // The map and the array hold the same JSON object for each item.
                        mapOfTheLastSelectionArray.put("json"+p, jsonObject);
                        lastSelectionArray.put(mapOfTheLastSelectionArray.get("json"+p));

                    } catch (JSONException e) {

                        e.printStackTrace();

                    }
                }else{
                    final CustomAlertDialog dialog = new CustomAlertDialog(getContext());
                    dialog.setText("Selecteer een datum a.u.b");
                    dialog.setPositiveButton("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return;
                }
            }

            // Moves to the map step; onMapReady reinstalls the tap listeners and, if no spot is
            // picked yet, the zip-code marker.
            layoutSelectionCategories.setVisibility(View.GONE);
            layoutDetermineQuantities.setVisibility(View.GONE);
            layoutMapAndSent.setVisibility(View.VISIBLE);

            onMapReady(Gmap);
            this.currentState = OrderState.MAPANDSENT;

            backbtn.setText(getResources().getString(R.string.back));
            backbtn.setVisibility(View.VISIBLE);
            processbtn.setText(getResources().getString(R.string.send));

            // The process button now reflects the terms checkbox before sending is allowed.
            checkAllValues(selectedLocation, selectedItem, acceptTerms);


        }else if(currentState == OrderState.MAPANDSENT)
        {
            // Validation and the item JSON were done when leaving QUANTITIES, so this only sends.
            sendBulkLitterOrder();
        } else if(currentState == OrderState.QUANTITIESANDMAP)
        {
             // Every chosen item needs both a date and a work order, as on the phone path.
             int k = bulkLitterSubCategories.size();
             lastSelectionArray = new JSONArray();
             mapOfTheLastSelectionArray = new HashMap<>();

            for (int p = 0; p < k;p++)
            {
                JSONObject jsonObject = new JSONObject();

                // The size check avoids reading past the lists, which grow only when rows are
                // rendered or dates are picked.
                if (p >= selectedDateList.size() || selectedDateList.get(p) == null || selectedWOIDList.get(p) == null)
                {
                    final CustomAlertDialog dialog = new CustomAlertDialog(getContext());
                    dialog.setText("Selecteer een datum a.u.b");
                    dialog.setPositiveButton("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return;
                }

                try {

                    jsonObject.put("categoryName", bulkLitterSubCategories.get(p).categoryName);
                    jsonObject.put("description",bulkLitterSubCategories.get(p).description);
                    jsonObject.put("quantity",1);
                    jsonObject.put("pickUpDate", selectedDateList.get(p));
                    jsonObject.put("workOrderID", selectedWOIDList.get(p));
                    jsonObject.put("itemUniqueID", selectedItemUniqueList.get(p));

                    mapOfTheLastSelectionArray.put("json"+p, jsonObject);
                    lastSelectionArray.put(mapOfTheLastSelectionArray.get("json"+p));

                } catch (JSONException e) {

                    e.printStackTrace();

                }
            }

            sendBulkLitterOrder();
        }
    }



    /**
     * Only the selection step is affected; in any other state the call changes nothing.
     */
    private void changeProcessButtonStatus(Boolean isEnabled, OrderState currentState)
    {
        if (currentState == OrderState.SELECTION)
        {
            if(isEnabled)
            {
                processbtn.setEnabled(true);
            }else if(!isEnabled)
            {
                processbtn.setEnabled(false);
            }
        }
    }

    /**
     * Enables the process button when both the item flag and the terms flag are true. A map tap is
     * not required here, because sendBulkLitterOrder falls back to the GPS or zip-code position.
     */
    private void checkAllValues(Boolean isLocationSet, Boolean isItemSet, Boolean isTermsAccepted)
    {
        if(isItemSet && isTermsAccepted)
        {
            processbtn.setEnabled(true);
        }else {
            processbtn.setEnabled(false);
        }

    }

    /**
     * Returns true when either the GPS or the network provider is enabled; an exception from
     * either check is logged and counts as disabled.
     */
    public static boolean locationServicesEnabled(Context context)
    {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            Log.e("GPS", "Exception gps_enabled");
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            Log.e("GPS", "Exception network_enabled");
        }

        if (gps_enabled || network_enabled)
            return true;

        return false;
    }

    @SuppressWarnings("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {

        Gmap = googleMap;
        if (Gmap == null) return;
        Gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        Gmap.getUiSettings().setMapToolbarEnabled(false);

        try {
            Geocoder geocoder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());
            // maxResults 1 keeps only the best match; when nothing matches, the camera and markers
            // are left as they were.
            List<Address> addresses = geocoder.getFromLocationName(ApplicationModel.getInstance().getZipcode().toString(), 1);
            if (addresses.size() > 0) {
                Address address = addresses.get(0);
                // add a marker and move the camera
                LatLng gpsLoc = new LatLng(address.getLatitude(), address.getLongitude());

                fetchedLatLngFromGPSOrZipCode = gpsLoc;

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(gpsLoc);
                markerOptions.title(getResources().getString(R.string.mycurrentloc));
                Bitmap markerBitmap = ImageHelper.getCurrentMarkerBitmap(getActivity());
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
                // Once the user has picked a spot, the zip-code marker is not added again, so that
                // pick stays visible.
                if (selectedLocation == false)
                {
                    if (mSavedLocationMarker != null) {
                        mSavedLocationMarker.remove();
                    }
                    mSavedLocationMarker = Gmap.addMarker(markerOptions);
                }
                Gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(gpsLoc, 18));
            }
        } catch (IOException e) {
            // A geocoder I/O failure skips the zip-code marker but still installs the map
            // listeners below.
            Log.i("DetermineAddress", "No geocoder");
        }

        Gmap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                // Anchor 0.5, 0.95 puts the bottom centre of the pin image on the tapped point.
                MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), 0))).position(latLng).anchor(0.5f, 0.95f);

                Gmap.animateCamera(CameraUpdateFactory.newLatLng(latLng));

                if (mSavedLocationMarker != null) {
                    mSavedLocationMarker.remove();
                }
                if (selectedLocation == true)
                {
                    mSavedLocationMarker.remove();
                }

                mSavedLocationMarker = Gmap.addMarker(markerOptions);

                // Recording the tap here makes it take precedence over the fetched position in
                // sendBulkLitterOrder.
                selectedLatLng = latLng;
                selectedLocation = true;

                checkAllValues(selectedLocation, selectedItem, acceptTerms);

            }
        });


        // A long press behaves exactly like a tap.
        Gmap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), 0))).position(latLng).anchor(0.5f, 0.95f);

                Gmap.animateCamera(CameraUpdateFactory.newLatLng(latLng));

                if (mSavedLocationMarker != null) {
                    mSavedLocationMarker.remove();
                }
                if (selectedLocation == true)
                {
                    mSavedLocationMarker.remove();
                }

                mSavedLocationMarker = Gmap.addMarker(markerOptions);
                selectedLatLng = latLng;
                selectedLocation = true;

                checkAllValues(selectedLocation, selectedItem, acceptTerms);
            }
        });

       }

    /**
     * Builds a Play services client with the location API and connects it; a successful connection
     * leads to onConnected.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    // Selects the camera centre as the location and puts the marker there
    public void moveMarkerToCenter() {
        if (Gmap != null) {
            selectedLatLng = Gmap.getCameraPosition().target;
            selectedLocation = true;
            checkAllValues(selectedLocation, selectedItem, acceptTerms);

            // This uses its own marker, separate from the tap marker, creating it once and moving
            // it afterwards.
            if (currentMarker == null) {
                currentMarker = Gmap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), 0))).position(selectedLatLng).anchor(0.5f, 0.95f));
            } else {
                currentMarker.setPosition(selectedLatLng);
            }
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    @Override
    public void permissionResultReceived(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Loads the category catalogue off the UI thread into ApplicationModel, then fills the
     * selection list with bulk-waste subcategory names.
     */
    class returnListCategoriesAndSubCategories extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... strings) {

            // The online check is repeated on the worker thread; offline, nothing is fetched and
            // onPostExecute reads whatever ApplicationModel holds.
            if (DeviceHelper.isOnline(getContext()))
            {
                List<Category> categories = ApplicationController.getInstance().getCategories();
                ApplicationModel.getInstance().setCategoryList(categories);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A detached fragment skips all UI work after the load.
            if (getActivity() == null)
            {
                return;
            }

            mainCategoryList = ApplicationModel.getInstance().getCategoryList();

            if (mainCategoryList == null || mainCategoryList.size() == 0) {

                final CustomAlertDialog dialog = new CustomAlertDialog(getContext());
                dialog.setText("Voor deze regio zijn geen grofvuil-items beschikbaar. Neem contact op met Publieksinformatie via 0123-456 789.");
                dialog.setPositiveButton("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

            }
            // A null list stops here; an empty list still continues after the dialog above.
            if (mainCategoryList == null)
            {
                return;
            }

            subCategoryList = ApplicationModel.getInstance().getBulkLitterSubCategoryList();

            newCategoryList.clear();
            newSubCategoryList.clear();
            for(int h=0; h < mainCategoryList.size(); h++){
                newCategoryList.add(h, mainCategoryList.get(h).categoryName);
            }
            for(int i=0; i < subCategoryList.size(); i++){
                newSubCategoryList.add(i, subCategoryList.get(i).categoryName);
            }

            // The names are appended to the adapter and the list is invalidated so its rows are
            // redrawn.
            subCategoryListAdapter.addAll(newSubCategoryList);
            subCategoryListAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Fetches pickup dates for the chosen items. onPreExecute switches the screen to the date step
     * and builds the ID payload, doInBackground calls the server, and onPostExecute drops items
     * without dates and binds the date rows.
     */
    class returnPickUpDatesOfSubCategories extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(tabletFlow == true) {

                // On tablets the selection pane is frozen and greyed, and the map stays invisible
                // until the dates have arrived.
                firstContainerLayout.setEnabled(false);
                subCategoryListView.setEnabled(false);
                selectedSubCatListView.setEnabled(false);
                firstNextbtn.setEnabled(false);
                isPressedNext = true;

                selectedSubCatListView.invalidateViews();

                rightImageLayout.setVisibility(View.GONE);
                secondThirdConatinerLayout.setVisibility(View.VISIBLE);
                mapTabletLayout.setVisibility(View.INVISIBLE);

                processbtn.setText(getResources().getString(R.string.send));
                checkAllValues(selectedLocation, selectedItem, acceptTerms);

                backbtn.setEnabled(true);
                backbtn.setText(getResources().getString(R.string.back));
                backbtn.setVisibility(View.VISIBLE);

                currentState = OrderState.QUANTITIESANDMAP;
            }else{

                layoutSelectionCategories.setVisibility(View.GONE);
                layoutMapAndSent.setVisibility(View.GONE);

                layoutDetermineQuantities.setVisibility(View.VISIBLE);
                currentState = OrderState.QUANTITIES;
                backbtn.setText(getResources().getString(R.string.back));
                backbtn.setVisibility(View.VISIBLE);

                // Phones get an empty adapter while loading, so rows from an earlier load
                // disappear before the new dates arrive.
                List<Category.SubCategory> dummyBulkLitterSubCategories = new ArrayList<>();

                subCategoriesWithQuantityAdapterItem = new selectedSubCategoriesWithQuantityAdapterItem(getContext(), R.layout.view_selected_category_quantity_row_2, dummyBulkLitterSubCategories);
                determineQuantitiesListView.setAdapter(subCategoriesWithQuantityAdapterItem);
                determineQuantitiesListView.invalidateViews();

                if(tabletFlow == true)
                {
                    setListViewHeightBasedOnChildren(determineQuantitiesListView);
                }
            }
            // The progress dialog is dismissed on both the failure path and the success path of
            // onPostExecute.
            loadDateProgressDialog = new CustomProgressDialog(getContext());
            loadDateProgressDialog.show();

            // The ID array is rebuilt on the UI thread before doInBackground reads it.
            subCategorySelections = new JSONArray();
            for(int i=0; i < bulkLitterSubCategories.size(); i++){
                subCategorySelections.put(bulkLitterSubCategories.get(i).categoryID);
            }
        }

        @Override
        protected Void doInBackground(String... strings) {

            // Sends the chosen category IDs and receives a list of pickup date lists.
            final List<PickupDateList> tempPickUpList = ApplicationController.getInstance().getBulkLitterPickupDatesForSelectedSubCat(subCategorySelections);

            if (tempPickUpList == null || tempPickUpList.size() == 0)
            {
                pickupDates = null;
            }
            else {
                // Only the first PickupDateList is used. An empty or null result clears
                // pickupDates, and onPostExecute then reports it.
                pickupDates = tempPickUpList.get(0);
            }
                return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // With no dates, the dialog's OK leaves the screen: to the calendar container on
            // phones, home on tablets.
            if (pickupDates == null)
            {
                loadDateProgressDialog.dismiss();

                final CustomAlertDialog dialog = new CustomAlertDialog(getContext());
                dialog.setText("Can not be retrived to any pickupdate list, please try again later ..");
                dialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!getResources().getBoolean(R.bool.isTablet))
                        {
                            //get back to calendar here
                            BaseActivity baseActivity = (BaseActivity) getActivity();
                            baseActivity.openFragmentAdvanced(R.string.tag_container_calendar);
                        }else {
                            //get the home here
                            BaseActivity baseActivity = (BaseActivity) getActivity();
                            baseActivity.openFragmentAdvanced(R.string.tag_home);
                        }
                        dialog.dismiss();
                    }
                 });

                dialog.show();
                return;
            }

            // Fresh per-row lists for the new work orders; getView pads them as rows render.
            selectedDateList = new ArrayList<>();
            selectedWOIDList = new ArrayList<>();
            selectedItemUniqueList = new ArrayList<>();

            // Items whose work order has no dates are removed from both lists at the same index,
            // with a dialog for each one. i-- re-checks the entry that moved into that slot; with
            // three work orders and index 1 empty, the former index 2 is checked next as index 1.
            for(int i=0; i < pickupDates.workOrderList.size(); i++){

                if(pickupDates.workOrderList.get(i).dateList.size() == 0)
                {
                final CustomAlertDialog dialog = new CustomAlertDialog(getContext());
                dialog.setText("Helaas, " + bulkLitterSubCategories.get(i).categoryName + " kan niet worden opgehaald en zal uit de lijst worden verwijderd");
                dialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                 });
                dialog.show();
                bulkLitterSubCategories.remove(i);
                pickupDates.workOrderList.remove(i);
                i--;
               }
           }
            // If every item was removed, the screen returns to selection, mirroring
            // removeSubCategoryWithQuantity.
            if (bulkLitterSubCategories.size() == 0)
            {
                subCategoryListView.setEnabled(true);
                selction_subcategories.setVisibility(View.GONE);
                currentState = OrderState.SELECTION;
                backbtn.setText(getResources().getString(R.string.cancel));
                backbtn.setVisibility(View.GONE);
                processbtn.setText("Kies datum");
                changeProcessButtonStatus(false, currentState);

                if(tabletFlow == true){
                    bottomLogo.setVisibility(View.VISIBLE);
                    firstNextbtn.setVisibility(View.GONE);
                    isPressedNext = false;

                    secondThirdConatinerLayout.setVisibility(View.GONE);
                    rightImageLayout.setVisibility(View.VISIBLE);
                }else{
                    layoutDetermineQuantities.setVisibility(View.GONE);
                    layoutSelectionCategories.setVisibility(View.VISIBLE);
                }

                selectedSubCatListView.invalidateViews();
            }

            // On tablets the map is set up and revealed only after dates have loaded.
            if(tabletFlow == true)
            {
                onMapReady(Gmap);
                mapTabletLayout.setVisibility(View.VISIBLE);
            }

            // The date rows are bound to the live chosen list, now aligned with
            // pickupDates.workOrderList.
            subCategoriesWithQuantityAdapterItem = new selectedSubCategoriesWithQuantityAdapterItem(getContext(), R.layout.view_selected_category_quantity_row_2, bulkLitterSubCategories);
            determineQuantitiesListView.setAdapter(subCategoriesWithQuantityAdapterItem);

            determineQuantitiesListView.invalidateViews();

            if(tabletFlow == true)
            {
                setListViewHeightBasedOnChildren(determineQuantitiesListView);
            }
            loadDateProgressDialog.dismiss();

        }
    }

    /**
     * Receives the picked date as "YYYY-MM-DD" from prepareCalendarForPick.
     */
    public interface OnDateSelectListener {
        void onDateSelect(String date);
    }


    /**
     * Checks the stored contact details, picks the position, fills a BulkLitterOrder from the text
     * fields and the stored unique address, and starts the order task with the per-item JSON; the
     * outcome reaches onReportSent through the receiver.
     */
    private void sendBulkLitterOrder() {

        final CustomAlertDialog dialog = new CustomAlertDialog(getContext());

        boolean isPersonalInfoExist = false;
        String email = ApplicationModel.getInstance().getEmail();
        String phonenumber = ApplicationModel.getInstance().getPhonenumber();
        String name = ApplicationModel.getInstance().getName();

        // Name, email and phone, as stored in ApplicationModel, must all be non-null and non-empty
        // before anything is sent.
        if(email != null && !email.equals("") && phonenumber != null && !phonenumber.equals("") && name != null && !name.equals("") && email != null && !email.equals("") && phonenumber != null && !phonenumber.equals("") && name != null && !name.equals(""))
        {
            isPersonalInfoExist = true;
        }

        if (isPersonalInfoExist == false)
        {
            dialog.setText(getResources().getString(R.string.fill_your_all_info));
            dialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();

            return;
        }

        // A map tap wins; otherwise the GPS or zip-code position is used.
        if (selectedLatLng == null)
        {
            sentLatLng = fetchedLatLngFromGPSOrZipCode;
        } else {
            sentLatLng = selectedLatLng;
        }

        // With neither a tap nor a fetched position, the location failure dialog is shown and
        // nothing is sent.
        if (sentLatLng == null)
        {
            dialog.setText(getResources().getString(R.string.failed_send_report_because_of_location));
            dialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            return;
        }

        com.taldania.wastelibrary.model.Address address = ApplicationModel.getInstance().getUniqueAddress();

        BulkLitterOrder bulkLitterOrder = new BulkLitterOrder();

        // The contact fields sent are the current text of the edit fields, while the check above
        // used the values stored in ApplicationModel.
        bulkLitterOrder.name = nametxt.getText().toString();
        bulkLitterOrder.email = emailtxt.getText().toString();
        bulkLitterOrder.phoneNumber = phonetxt.getText().toString();
        bulkLitterOrder.addressUniqueID = address.unique;
        bulkLitterOrder.city = address.city;
        bulkLitterOrder.community = address.community;
        bulkLitterOrder.houseLetter = address.houseLetter;
        bulkLitterOrder.houseNumber = address.houseNumber;
        bulkLitterOrder.houseNumberAddition = address.houseNumberAddition;
        bulkLitterOrder.houseNumberIndication = address.houseNumberIndication;
        bulkLitterOrder.street = address.street;
        bulkLitterOrder.zipCode = address.zipCode;
        // Coordinates are sent as strings through concatenation, so 52.1 becomes "52.1".
        bulkLitterOrder.latitude = ""+ sentLatLng.latitude;
        bulkLitterOrder.longitude = ""+ sentLatLng.longitude;
        // The order-level work order, price, quantity and date are left empty or zero; per-item
        // dates and work orders travel in lastSelectionArray.
        bulkLitterOrder.workOrderID = "";
        bulkLitterOrder.totalPrice = 0;
        bulkLitterOrder.totalQuantity = 0;
        bulkLitterOrder.pickupDate = "";

        SendNewBulkLitterOrderTask.run(getContext(), bulkLitterOrder, lastSelectionArray);


    }

    private void onReportSent(boolean success, int errorCode) {
        // Success shows a dialog whose OK leaves the screen (calendar container on phones, home on
        // tablets). On failure, -100 gets its own text, -2 and -3 get the location text, and any
        // other code, including 0 from an unparsable reply, gets the generic text.
        final CustomAlertDialog dialog = new CustomAlertDialog(getContext());
        if (success) {
            dialog.setText(getResources().getString(R.string.sent_report_successfully));
            dialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!getResources().getBoolean(R.bool.isTablet))
                    {
                    //get back to calendar here
                    BaseActivity baseActivity = (BaseActivity) getActivity();
                    baseActivity.openFragmentAdvanced(R.string.tag_container_calendar);
                    }else {
                    //get the home here
                        BaseActivity baseActivity = (BaseActivity) getActivity();
                        baseActivity.openFragmentAdvanced(R.string.tag_home);
                    }
                    dialog.dismiss();
                }
            });
        } else {
            if (errorCode == -100)
            {
                dialog.setText("Voor de aangegeven grofvuil-items dient te worden betaald omdat het vrije quotum overschreden is. Neem contact op met Voorbeeldafval.");
            } else if (errorCode == -2 || errorCode == -3 ) {
                dialog.setText(getResources().getString(R.string.failed_send_report_because_of_location));
            } else {
                dialog.setText(getResources().getString(R.string.failed_send_report));
            }
            dialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        dialog.show();

    }

    /**
     * Gives a list view the height of all its rows so it shows every row instead of scrolling.
     * Each row is measured, the heights are summed, and the dividers plus 15 pixels are added: 3
     * rows of 100 pixels with 2-pixel dividers give 300 + 4 + 15 = 319.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            // pre-condition
            return;

        int totalHeight = 0;

        View lastlistAdapterItem = null;
        // The width spec wraps the list's current width in UNSPECIFIED mode, and the same spec is
        // used as the width in the layout params.
        int measuriedSpecOfListViewWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < listAdapter.getCount(); i++) {

            // One view is passed back as convertView each time, so only a single row is kept while
            // measuring.
            lastlistAdapterItem = listAdapter.getView(i, lastlistAdapterItem, listView);

            // Layout params are set once on the first row; with the view reused, later rows keep
            // them.
            if(i == 0){
                lastlistAdapterItem.setLayoutParams(new ViewGroup.LayoutParams(
                        measuriedSpecOfListViewWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            lastlistAdapterItem.measure(measuriedSpecOfListViewWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += lastlistAdapterItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // An empty adapter gives a height of 15 minus one divider height, for example 13 with
        // 2-pixel dividers.
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1))+15;
        listView.setLayoutParams(params);
    }

    /**
     * Records the grant in gpsPermission. Requests from here use code
     * BaseActivity.PERMISSIONS_REQUEST_ACCESS_LOCATION, so their results carry a different
     * code from requestNeededPermissions.
     */
    private void checkGPSPermission() {

        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            gpsPermission = false;
            // When the platform asks for a rationale, an explanation dialog is shown first, and
            // only its OK button makes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Explain first; the OK button requests the permission
                android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("Toestemming");
                alertDialog.setMessage("Voor het tonen van de containerlocatie in uw omgeving is toestemming vereist om de Locatiebepaling in deze app te mogen gebruiken.");
                alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE,"OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        BaseActivity.PERMISSIONS_REQUEST_ACCESS_LOCATION);
                            }
                        });
                alertDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE,"Annuleer",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();

            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        BaseActivity.PERMISSIONS_REQUEST_ACCESS_LOCATION);
            }
        } else {
            // Already granted: the flag is set and no request is made.
            gpsPermission = true;
        }
    }
}
