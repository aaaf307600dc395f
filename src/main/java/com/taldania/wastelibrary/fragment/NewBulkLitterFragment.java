/*
 * Drives a bulk-waste pickup order as a step-by-step form. The user picks subcategories, a
 * background call fetches pickup dates for them, the user sets a quantity and a date per item, may
 * place a map pin, and sends the order. On phones the steps are three stacked containers switched
 * through currentState by goNext and goBack. On tablets the selection column stays visible and a
 * combined quantities-and-map pane replaces the right image. bulkLitterSubCategories,
 * pickupDates.workOrderList and the four selected* lists are parallel and matched by index, so
 * every add or remove must keep them aligned.
 */
package com.taldania.wastelibrary.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import com.google.android.gms.maps.model.CameraPosition;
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
import com.taldania.wastelibrary.widget.CustomAddressSelectDialog;
import com.taldania.wastelibrary.widget.CustomAlertDialog;
import com.taldania.wastelibrary.widget.CustomProgressDialog;
import com.taldania.wastelibrary.widget.CustomSelectDialog;
import com.taldania.wastelibrary.widget.CustomSpinner;
import com.taldania.wastelibrary.widget.CustomSpinnerWithCustomeAddressDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map arrives through the getMapAsync call in onCreateView. The Google API client callbacks
 * fire only after buildGoogleApiClient has connected. Send results arrive through the receiver
 * field, which is registered in onAttach and dropped in onDetach.
 */
public class NewBulkLitterFragment extends AnalyticsPageFragment implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, PermissionListener, GoogleMap.OnInfoWindowClickListener {

    /**
     * Steps of the order flow, held in currentState. SELECTION is the first step on both layouts.
     * QUANTITIES and MAPANDSENT are the phone's second and third containers. QUANTITIESANDMAP is
     * the tablet pane where quantities, dates and map share one screen, and where processbtn sends
     * the order directly.
     */
    private enum OrderState {
        SELECTION,
        QUANTITIES,
        MAPANDSENT,
        QUANTITIESANDMAP
    }

    GoogleApiClient mGoogleApiClient;
    Marker mCurrLocationMarker;
    LocationRequest mLocationRequest;
    Location mLastLocation;

    private View rightImageLayout, mapTabletLayout;

    /**
     * selectedLatLng is the spot the user tapped or centred. fetchedLatLngFromGPSOrZipCode is the
     * last geocoded zip-code position or GPS fix. sentLatLng records which of the two
     * sendBulkLitterOrder used, and the tapped spot wins when both exist.
     */
    private LatLng selectedLatLng, sentLatLng, fetchedLatLngFromGPSOrZipCode;
    /**
     * Holds either the zip-code marker or the user's pin, never both at once, because each path
     * removes it before adding its own.
     */
    Marker mSavedLocationMarker;
    private GoogleMap Gmap;

    private View layoutPersonalInfo;
    /**
     * Phone-only step containers. On tablets currentState never becomes QUANTITIES or MAPANDSENT,
     * so the branches that use these are reached only on phones.
     */
    private View layoutSelectionCategories;
    private View layoutDetermineQuantities;
    private View layoutMapAndSent;

    private View firstContainerLayout, secondThirdConatinerLayout, selction_subcategories;
    private ListView selectedSubCatListView, determineQuantitiesListView;
    private Button firstNextbtn, backbtn, processbtn;
    private selectedSubCategoriesAdapterItem subCategoriesAdapterItem;
    private selectedSubCategoriesWithQuantityAdapterItem subCategoriesWithQuantityAdapterItem;
    private ImageView mycurrentlocationbtn, backgroundImage;
    private EditText nametxt, phonetxt, emailtxt;
    private CheckBox acceptAllTerms;
    private CustomProgressDialog loadDateProgressDialog;
    /**
     * True while the tablet dates pane is open. The selection adapter reads it to grey out and
     * disable each row's buttons.
     */
    private Boolean isPressedNext = false;
    private CustomSpinner categorySpinner, subCategorySpinner;

    /**
     * bulkLitterSubCategories holds the user's chosen items in display order. subCategoryList
     * holds every bulk subcategory from the model. spesificSubcatList holds only those of the
     * category picked in categorySpinner.
     */
    private List<Category.SubCategory> bulkLitterSubCategories = new ArrayList<>(), subCategoryList = new ArrayList<>(), spesificSubcatList = new ArrayList<>();
    List<Category> mainCategoryList = new ArrayList<>();
    List<String> newCategoryList = new ArrayList<>(), newSubCategoryList = new ArrayList<>();
    /**
     * The categoryID of each chosen item. It is rebuilt after every removal and before each
     * pickup-date request, which sends it as the query.
     */
    JSONArray subCategorySelections = new JSONArray();
    /**
     * These four lists hold, per row index of bulkLitterSubCategories, the quantity, the chosen
     * date as YYYY-MM-DD, the work order ID and the item unique ID. The quantities adapter appends
     * a slot the first time it binds a row, with a null date and work order until the user picks
     * one.
     */
    private List<Integer> selectedAmountList = new ArrayList<>();
    private List<String> selectedDateList = new ArrayList<>();
    private List<String> selectedWOIDList = new ArrayList<>();
    private List<String> selectedItemUniqueList = new ArrayList<>();

    /**
     * goNext builds this from the parallel lists as one JSON object per item and passes it with
     * the order to SendNewBulkLitterOrderTask. mapOfTheLastSelectionArray keeps the same objects
     * under keys json0, json1 and so on.
     */
    private JSONArray lastSelectionArray = new JSONArray();
    HashMap<String, JSONObject> mapOfTheLastSelectionArray = new HashMap<>();

    private boolean tabletFlow;

    /**
     * selectedItem starts true and this class never changes it, so checkAllValues enables
     * processbtn from acceptTerms alone. selectedLocation becomes true once a map spot is tapped
     * or centred, and from then on onMapReady no longer replaces the pin with the zip-code marker.
     */
    private Boolean acceptTerms = false, selectedLocation = false, selectedItem = true, weHavePersonelData = false;
    /**
     * Result of the last pickup-date request. workOrderList has one entry per chosen item, indexed
     * like bulkLitterSubCategories. The field is null when the request returned nothing.
     */
    PickupDateList pickupDates;

    /**
     * 0x35 is 53 decimal. checkGPSPermission uses the different code
     * BaseActivity.PERMISSIONS_REQUEST_ACCESS_LOCATION.
     */
    public static final int PERMISSIONS_REQUEST_LOCATION = 0x35;
    /**
     * The host activity, cast in onAttach. The focus listeners hand contact edits to it, and it is
     * null after onDetach or when the host lacks the interface.
     */
    private ControlSettingsInterface controlSettingsInstance;

    private FusedLocationProviderClient mFusedLocationClient;
    private ImageView bottomLogo;
    private String showHelpedMessage;
    private boolean gpsPermission;
    private int markerAltitude, maxAltitude = 25;
    private Marker currentMarker;

    @Override
    public int getFragmentTagRes() {
        return R.string.tag_new_bulklitter;
    }


    /**
     * Binds the views for the layout chosen by R.bool.isTablet, wires every listener, prefills
     * contact fields from ApplicationModel and starts the category load. The map is set up later,
     * when onMapReady is called back.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {               //LayoutInflater inflater is de forground van deze fragment, we verbinden hier de bijhorende layout aan deze forground (java form xml)

        // Reset so that a new view starts with no chosen items, because itemSelected appends to
        // this list.
        bulkLitterSubCategories = new ArrayList<>();
        // Location permission is requested up front. The result is not awaited, so the rest of the
        // view builds either way.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            requestNeededPermissions();

        final View rootView = inflater.inflate(R.layout.fragment_page_new_bulk_litter, container, false);

        DeviceHelper.setupKeyboardHider(getActivity(), rootView);

        // The assignment inside the condition sets tabletFlow once per view, and later methods
        // branch on it. The tablet-only fields assigned here (firstNextbtn, bottomLogo,
        // rightImageLayout and the others) are left unassigned on phones, so code may touch them
        // only under tabletFlow.
        if (tabletFlow = getResources().getBoolean(R.bool.isTablet)) {
            firstContainerLayout = rootView.findViewById(R.id.firstcontainer);
            rightImageLayout = rootView.findViewById(R.id.rightImageLayout);
            secondThirdConatinerLayout = rootView.findViewById(R.id.second_third_container);
            mapTabletLayout = rootView.findViewById(R.id.scrollmappart);
            firstNextbtn = (Button) rootView.findViewById(R.id.firstnextbtn);
            bottomLogo = (ImageView) rootView.findViewById(R.id.bottomlogo);

            // Otherwise, these will not be visible..
            firstContainerLayout.setVisibility(View.VISIBLE);
            rightImageLayout.setVisibility(View.VISIBLE);
            secondThirdConatinerLayout.setVisibility(View.GONE);
            bottomLogo.setVisibility(View.VISIBLE);
            firstNextbtn.setVisibility(View.GONE);

        } else {
            // Phone path: three containers with only the first visible; goNext, goBack and the
            // pickup-date task swap which one shows.
            layoutSelectionCategories = rootView.findViewById(R.id.firstcontainer);
            layoutDetermineQuantities = rootView.findViewById(R.id.secondcontainer);
            layoutMapAndSent = rootView.findViewById(R.id.thirdcontainer);

            layoutSelectionCategories.setVisibility(View.VISIBLE);
            layoutDetermineQuantities.setVisibility(View.GONE);
            layoutMapAndSent.setVisibility(View.GONE);
        }

        layoutPersonalInfo = rootView.findViewById(R.id.personelinfolayout);

        selction_subcategories = rootView.findViewById(R.id.selectedsubcategories);
        selectedSubCatListView = (ListView) rootView.findViewById(R.id.selected_subcat_lv);
        determineQuantitiesListView = (ListView) rootView.findViewById(R.id.determinequantitieslv);
        backbtn = (Button) rootView.findViewById(R.id.cancelbtn);
        processbtn = (Button) rootView.findViewById(R.id.nextbtn);

        phonetxt = (EditText) rootView.findViewById(R.id.et_phone_number);
        emailtxt = (EditText) rootView.findViewById(R.id.et_email);
        nametxt = (EditText) rootView.findViewById(R.id.et_name);
        acceptAllTerms = (CheckBox) rootView.findViewById(R.id.acceptTermsCheckBox);

        // The fused client is created here, but location updates start only in onConnected.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // The layout must contain the map fragment under the tag google_map, otherwise the next
        // call fails on null. getMapAsync then calls onMapReady once the map is ready.
        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("google_map");

        supportMapFragment.getMapAsync(this);              // Asynchroon object SupportMapFragment aanroepen om gebruik te kunnen maken van de Google Maps services.

        mycurrentlocationbtn = (ImageView) rootView.findViewById(R.id.mylocationbtn);
        mycurrentlocationbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-running onMapReady re-centres on the zip-code position and, until a spot is
                // picked, redraws its marker.
                onMapReady(Gmap);
            }
        });

        // Stays disabled until a subcategory is chosen; the subcategory listener enables it
        // through changeProcessButtonStatus.
        processbtn.setEnabled(false);

        // Must be set before any button handler can run, because goNext and goBack dispatch on it.
        currentState = OrderState.SELECTION;
        layoutPersonalInfo.setVisibility(View.GONE);

        categorySpinner = (CustomSpinner) rootView.findViewById(R.id.selected_category);

        subCategorySpinner = (CustomSpinner) rootView.findViewById(R.id.selected_subcategory);

        categorySpinner.setBorderOfSpinner(false);
        subCategorySpinner.setBorderOfSpinner(false);

        categorySpinner.setPlaceholderText(getResources().getString(R.string.select_category));
        subCategorySpinner.setPlaceholderText(getResources().getString(R.string.select_subcategory));

        subCategorySpinner.setEnabled(false);

        selction_subcategories.setVisibility(View.GONE);

        // Fields are prefilled from the saved profile. The personal-info block is shown only when
        // at least one of name, email or phone is null or empty.
        String name = ApplicationModel.getInstance().getName();
        String email = ApplicationModel.getInstance().getEmail();
        String phone = ApplicationModel.getInstance().getPhonenumber();
        nametxt.setText(name);
        emailtxt.setText(email);
        phonetxt.setText(phone);

        if (name == null || name.equals("") || email == null || email.equals("") || phone == null || phone.equals(""))
            layoutPersonalInfo.setVisibility(View.VISIBLE);
        // Categories load in a background task. Offline, only a notice is shown and this path adds
        // no items to the spinners.
        if (DeviceHelper.isOnline(getContext())) {
            new returnListCategoriesAndSubCategories().execute();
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

        // Contact edits are handed to the host activity when a field loses focus.
        // controlSettingsInstance comes from onAttach and may be null if the host does not
        // implement ControlSettingsInterface.
        nametxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View oldView, boolean hasFocus) {
                if (!hasFocus) {
                    String name = ((EditText) oldView).getText().toString();
                    controlSettingsInstance.setName(name);
                }
            }
        });

        emailtxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View oldView, boolean hasFocus) {
                if (!hasFocus) {
                    // A valid email address is passed on as typed; any other text is passed on as
                    // an empty string.
                    if ("".equals(emailtxt.getText()) || StringHelper.isValidEmail(emailtxt.getText().toString())) {
                        controlSettingsInstance.setEmail(emailtxt.getText().toString());
                    } else {
                        controlSettingsInstance.setEmail("");
                    }
                }
            }

        });

        phonetxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View oldView, boolean hasFocus) {
                if (!hasFocus) {
                    // A phone entry of ten or more characters is passed on. Shorter text, for
                    // example 12345 with five characters, is passed on as an empty string.
                    if ("".equals(phonetxt.getText()) || phonetxt.getText().length() >= 10) {
                        controlSettingsInstance.setPhoneNumber(phonetxt.getText().toString());
                    } else {
                        controlSettingsInstance.setPhoneNumber("");
                    }
                }
            }
        });

        acceptAllTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches record the checkbox state and recheck processbtn through
                // checkAllValues, so unticking disables sending again.
                if(isChecked){
                    acceptTerms = true;
                    checkAllValues(selectedLocation, selectedItem, acceptTerms);

                }
                else if (!isChecked)
                {
                    acceptTerms = false;
                    checkAllValues(selectedLocation, selectedItem, acceptTerms);
                }
            }
        });
        // This runs after the listener above is set, so setChecked(true) fires it and acceptTerms
        // becomes true before the box is hidden. Doing this before the listener existed would
        // leave acceptTerms false and processbtn disabled, with no visible box to fix it.
        if(AbstractConfigurator.getInstance().DONT_ASK_FOR_ACCEPT_BULKLITTER_TERMS){
            acceptAllTerms.setChecked(true);
            acceptAllTerms.setVisibility(View.GONE);
        }

        // With category selection on, the subcategory spinner is refilled from the chosen
        // category. With it off, the spinner stays enabled and the category load task fills it
        // with every subcategory.
        if(AbstractConfigurator.getInstance().newBulkLitterPage.enableCategorySelection) {
            categorySpinner.setVisibility(View.VISIBLE);
            categorySpinner.setOnItemSelectedListener(new CustomSelectDialog.OnItemSelectedListener() {
                @Override
                public void onItemSelected(String item, Object itemValue) {

                    String selectedCategory = categorySpinner.getSelectedText();
                    subCategorySpinner.setEnabled(true); //Enable the subcategory spinner after category selection
                    subCategorySpinner.clear();
                    // Example: picking a category that has three subcategories clears the spinner
                    // and adds those three names in model order. spesificSubcatList keeps the
                    // matching objects so itemSelected can look them up by name.
                    spesificSubcatList = ApplicationModel.getInstance().getBulkLitterSubCategory(selectedCategory);
                    List<String> spesificSubcatTextList = new ArrayList<>();
                    for (int i = 0; i < spesificSubcatList.size(); i++) {
                        spesificSubcatTextList.add(i, spesificSubcatList.get(i).categoryName);
                    }

                    subCategorySpinner.addItems(spesificSubcatTextList);
                    subCategorySpinner.setDialogTitle(getResources().getString(R.string.select_subcategory));
                    subCategorySpinner.setPlaceholderText(getResources().getString(R.string.select_subcategory));

                }
            });
        }
        else
        {
            categorySpinner.setVisibility(View.GONE);
            subCategorySpinner.setEnabled(true);

            subCategorySpinner.setDialogTitle(getResources().getString(R.string.select_subcategory));
            subCategorySpinner.setPlaceholderText(getResources().getString(R.string.select_subcategory));
        }

        // Picking a subcategory adds it to the chosen list (repeats are ignored), shows that list
        // and enables the next step. On tablets the separate firstNextbtn also appears.
        subCategorySpinner.setOnItemSelectedListener(new CustomSelectDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String item, Object itemValue) {
                // When category selection is off the category spinner has no selection, so null is
                // passed and itemSelected checks for repeats by name alone.
                itemSelected(subCategorySpinner.getSelectedText().toString(), categorySpinner.getSelectedText() == null ? null : categorySpinner.getSelectedText().toString());

                selction_subcategories.setVisibility(View.VISIBLE);
                if (tabletFlow) {
                    bottomLogo.setVisibility(View.GONE);
                    firstNextbtn.setVisibility(View.VISIBLE);
                    firstNextbtn.setEnabled(true);
                }
                changeProcessButtonStatus(true, OrderState.SELECTION);
            }
        });

        // On tablets firstNextbtn, not processbtn, opens the quantities-and-map pane by starting
        // the pickup-date load.
        if (tabletFlow) {
            firstNextbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DeviceHelper.isOnline(getContext())) {
                        new returnPickUpDatesOfSubCategories().execute();
                    } else {
                        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                        alertDialog.setText(getResources().getString(R.string.checkyourinternetconnection));
                        alertDialog.setPositiveButton("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                }
            });
        }

        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack(currentState);
            }
        });

        processbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext(currentState);
            }
        });

        // The help notice shows every time the page opens until its OK button stores seemsg = 1 in
        // the help_screen_bl preferences.
        SharedPreferences preferences = getActivity().getSharedPreferences("help_screen_bl", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        showHelpedMessage = preferences.getString("seemsg", "");
        edit.commit();
        if (!showHelpedMessage.equalsIgnoreCase("1")) {
            final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
            alertDialog.setText(getResources().getString(R.string.melding_help));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                    SharedPreferences preferences = getActivity().getSharedPreferences("help_screen_bl", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putString("seemsg", "1");
                    edit.commit();
                }
            });
            alertDialog.show();
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Nothing is saved until onMapReady has run.
        if (Gmap == null) return;
        // The camera zoom and target are stored under the keys zoom, cameraLat and cameraLng.
        bundle.putFloat("zoom", Gmap.getCameraPosition().zoom);
        bundle.putDouble("cameraLat", Gmap.getCameraPosition().target.latitude);
        bundle.putDouble("cameraLng", Gmap.getCameraPosition().target.longitude);
    }

    /**
     * Called once the Google API client connects. It asks for balanced-power updates delivered to
     * mLocationCallback on the calling thread's looper, and the callback stops them after its
     * first batch. It then turns on the map's own location layer.
     */
    @Override
    public void onConnected(Bundle bundle) {

        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        checkGPSPermission();
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());

        Gmap.setMyLocationEnabled(true);
    }

    /**
     * Restoring does not read the stored camera values. onMapReady recentres on the zip code, and
     * returns at once if the map is not ready yet.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {

            // Restore your map state here
            onMapReady(Gmap);
        }
    }

    /**
     * Stops updates so the callback receives no fixes while the client is suspended.
     */
    @Override
    public void onConnectionSuspended(int i) {
        if (mFusedLocationClient != null)
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);

    }

    /**
     * Reuses the model's categories when any exist. Only a null list starts CategoriesTask; an
     * empty list leaves subCategoryList unchanged.
     */
    @Override
    public void onResume() {
        super.onResume();
        List<Category> categoryLists = ApplicationModel.getInstance().getCategoryList();
        if (categoryLists != null && categoryLists.size() > 0) {
            subCategoryList = ApplicationModel.getInstance().getBulkLitterSubCategoryList();
        } else if (categoryLists == null) {
            CategoriesTask.run(getActivity());
        }
    }


    /**
     * This form casts without a guard, so a host that lacks ControlSettingsInterface throws here.
     * The Context form below catches that case and leaves the field null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        TaskController.getInstance().register(receiver, SendNewBulkLitterOrderTask.class);
        controlSettingsInstance = (ControlSettingsInterface) activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        TaskController.getInstance().register(receiver, SendNewBulkLitterOrderTask.class);
        try {
            controlSettingsInstance = (ControlSettingsInterface) context;
        } catch (ClassCastException ignored) {
        }
    }

    /**
     * Unregistering means order results that arrive after detach are not handled. The host
     * reference used by the focus listeners is cleared too.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        TaskController.getInstance().unregister(receiver);
        controlSettingsInstance = null;
    }




    private void requestNeededPermissions() {
        // The permission is requested directly, whether or not a rationale should be shown.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
        }
    }

    /**
     * Returns early when the item is already chosen, matched by name and, when a category is
     * given, also by catName. Otherwise it appends every entry in the active source list whose
     * name matches, each with amount reset to 1, and rebuilds the adapter so the list shows it.
     * Example: choosing a name that is already in the list for the same category changes nothing.
     */
    private void itemSelected(String item, String category) {
        for (Category.SubCategory i : bulkLitterSubCategories)
            if (i.categoryName.equals(item) && (category == null || i.catName.equals(category)))
                return;

        // The source list follows the same config flag as the spinner setup: the chosen category's
        // list when categories are selectable, otherwise all subcategories.
        List<Category.SubCategory> listToMakeitemSelectFrom = AbstractConfigurator.getInstance().newBulkLitterPage.enableCategorySelection ? spesificSubcatList : subCategoryList;
        for (Category.SubCategory i : listToMakeitemSelectFrom) {
            if (i.categoryName.equals(item)) {
                i.amount = 1;
                bulkLitterSubCategories.add(i);
            }
        }
        subCategoriesAdapterItem = new selectedSubCategoriesAdapterItem(getContext(), R.layout.view_selected_category_row, bulkLitterSubCategories);
        selectedSubCatListView.setAdapter(subCategoriesAdapterItem);
        selectedSubCatListView.invalidate();

      }

    /**
     * Removes an item during the selection step and rebuilds the ID list. When nothing is left it
     * resets the spinners and disables processbtn, so the user cannot continue with an empty
     * order.
     */
    private void removeSubCategory(Category.SubCategory item) {

        bulkLitterSubCategories.remove(item);
        subCategorySelections = new JSONArray();
        for (int i = 0; i < bulkLitterSubCategories.size(); i++) {
            subCategorySelections.put(bulkLitterSubCategories.get(i).categoryID);
        }
        // The adapter is replaced over the same list object rather than notified of the change.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                subCategoriesAdapterItem = new selectedSubCategoriesAdapterItem(getContext(), R.layout.view_selected_category_row, bulkLitterSubCategories);
                selectedSubCatListView.setAdapter(subCategoriesAdapterItem);
                selectedSubCatListView.invalidate();
            }
        });


        if (bulkLitterSubCategories.size() == 0) {
            selction_subcategories.setVisibility(View.GONE);
            if (tabletFlow) {
                bottomLogo.setVisibility(View.VISIBLE);
                firstNextbtn.setVisibility(View.GONE);
            }
            categorySpinner.setPlaceholderText(getResources().getString(R.string.select_category));
            subCategorySpinner.setPlaceholderText(getResources().getString(R.string.select_subcategory));
            subCategorySpinner.setEnabled(false);
            changeProcessButtonStatus(false, currentState);
        }
    }


    /**
     * Removes an item during the quantities step; the caller has already removed its workOrderList
     * entry. When no items remain the flow resets to SELECTION on either layout. Otherwise the
     * four selected* lists are emptied and the adapter rebuilt, because binding refills them by
     * position and old entries would shift onto the wrong rows. The remaining rows start again
     * with null dates and work orders.
     */
    private void removeSubCategoryWithQuantity(Category.SubCategory item) {
        bulkLitterSubCategories.remove(item);
        subCategorySelections = new JSONArray();
        for (int i = 0; i < bulkLitterSubCategories.size(); i++) {
            subCategorySelections.put(bulkLitterSubCategories.get(i).categoryID);
        }

        if (bulkLitterSubCategories.size() == 0) {
            categorySpinner.setPlaceholderText(getResources().getString(R.string.select_category));
            subCategorySpinner.setPlaceholderText(getResources().getString(R.string.select_subcategory));
            subCategorySpinner.setEnabled(false);
            selction_subcategories.setVisibility(View.GONE);
            currentState = OrderState.SELECTION;
            backbtn.setText(getResources().getString(R.string.cancel));
            backbtn.setVisibility(View.GONE);
            processbtn.setText(getResources().getString(R.string.confirm));
            changeProcessButtonStatus(false, currentState);
            if (tabletFlow) {
                bottomLogo.setVisibility(View.VISIBLE);
                firstNextbtn.setVisibility(View.GONE);
                isPressedNext = false;
                categorySpinner.setEnabled(true);
                secondThirdConatinerLayout.setVisibility(View.GONE);
                rightImageLayout.setVisibility(View.VISIBLE);
            } else {
                layoutDetermineQuantities.setVisibility(View.GONE);
                layoutSelectionCategories.setVisibility(View.VISIBLE);
            }
            selectedSubCatListView.invalidateViews();
        } else {        //update listView
            selectedDateList = new ArrayList<>();
            selectedWOIDList = new ArrayList<>();
            selectedItemUniqueList = new ArrayList<>();
            selectedAmountList = new ArrayList<>();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    subCategoriesWithQuantityAdapterItem = new selectedSubCategoriesWithQuantityAdapterItem(getContext(), R.layout.view_selected_category_quantity_row, bulkLitterSubCategories);
                    determineQuantitiesListView.setAdapter(subCategoriesWithQuantityAdapterItem);
                    determineQuantitiesListView.invalidate();
                    selectedSubCatListView.invalidateViews();
                    if (tabletFlow)
                        setListViewHeightBasedOnChildren(determineQuantitiesListView);

                }
            });
        }
    }


    /**
     * The current step. goNext and goBack branch on it, and the reset paths in
     * removeSubCategoryWithQuantity and the pickup-date task set it back to SELECTION.
     */
    private OrderState currentState;

    /**
     * From SELECTION this leaves the page for the calendar container. From each later step it
     * restores the previous step's containers and button labels. On tablets it closes the combined
     * pane and enables the selection column and its buttons again.
     */
    private void goBack(OrderState state) {
        if (state == OrderState.SELECTION) {
            ((BaseActivity) getActivity()).openFragmentAdvanced(R.string.tag_container_calendar);
        } else if (state == OrderState.QUANTITIES) {

            layoutDetermineQuantities.setVisibility(View.GONE);
            layoutSelectionCategories.setVisibility(View.VISIBLE);
            categorySpinner.setPlaceholderText(getResources().getString(R.string.select_category));

            backbtn.setText(getResources().getString(R.string.cancel));
            processbtn.setEnabled(true);
            processbtn.setText(getResources().getString(R.string.confirm));
            currentState = OrderState.SELECTION;
        } else if (state == OrderState.MAPANDSENT) {
            layoutMapAndSent.setVisibility(View.GONE);
            layoutSelectionCategories.setVisibility(View.GONE);
            layoutDetermineQuantities.setVisibility(View.VISIBLE);
            backbtn.setText(getResources().getString(R.string.back));
            backbtn.setVisibility(View.VISIBLE);
            processbtn.setEnabled(true);
            processbtn.setText(getResources().getString(R.string.confirm));
            currentState = OrderState.QUANTITIES;
            // Runs the map setup again, which recentres the camera on the zip code.
            onMapReady(Gmap);
        } else if (state == OrderState.QUANTITIESANDMAP) {
            firstContainerLayout.setEnabled(true);
            categorySpinner.setEnabled(true);
            subCategorySpinner.setEnabled(true);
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
            currentState = OrderState.SELECTION;
        }
    }

    /**
     * SELECTION loads pickup dates, but only when online and when at least one item is chosen.
     * QUANTITIES packs each row into lastSelectionArray and opens the map step. MAPANDSENT sends
     * the order. QUANTITIESANDMAP packs the rows and sends in one go.
     */
    private void goNext(OrderState state) {
        if (state == OrderState.SELECTION)//go to select quantities and dates
        {
            if (DeviceHelper.isOnline(getContext())) {
                if (bulkLitterSubCategories.size() > 0) {
                    new returnPickUpDatesOfSubCategories().execute();
                }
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
        } else if (state == OrderState.QUANTITIES)  //go to map entry and send
        {
            // Rows are read by the same index from bulkLitterSubCategories and the four selected
            // lists. The first row without a date or work order shows a notice and returns before
            // the step changes. The array is rebuilt from scratch on the next press.
            final int count = bulkLitterSubCategories.size();
            lastSelectionArray = new JSONArray();
            mapOfTheLastSelectionArray = new HashMap<>();
            for (int i = 0; i < count; i++) {
                JSONObject object = new JSONObject();
                if (selectedDateList.get(i) == null || selectedWOIDList.get(i) == null) {
                    final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                    alertDialog.setText("Selecteer een datum a.u.b");
                    alertDialog.setPositiveButton("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    return;
                }
                try {
                    // Example: the second row with quantity 3 becomes an object whose quantity is
                    // 3. It is stored under the key json1 and appended at index 1 of
                    // lastSelectionArray.
                    object.put("categoryName", bulkLitterSubCategories.get(i).categoryName);
                    object.put("description", bulkLitterSubCategories.get(i).description);
                    object.put("quantity", selectedAmountList.get(i));
                    object.put("pickUpDate", selectedDateList.get(i));
                    object.put("workOrderID", selectedWOIDList.get(i));
                    object.put("itemUniqueID", selectedItemUniqueList.get(i));
                    mapOfTheLastSelectionArray.put("json" + i, object);
                    lastSelectionArray.put(mapOfTheLastSelectionArray.get("json" + i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            layoutSelectionCategories.setVisibility(View.GONE);
            layoutDetermineQuantities.setVisibility(View.GONE);
            layoutMapAndSent.setVisibility(View.VISIBLE);
            onMapReady(Gmap);
            currentState = OrderState.MAPANDSENT;
            backbtn.setText(getResources().getString(R.string.back));
            backbtn.setVisibility(View.VISIBLE);
            processbtn.setText(getResources().getString(R.string.send));
            // Enables processbtn for sending only when the terms are accepted. The location is
            // checked later, in sendBulkLitterOrder.
            checkAllValues(selectedLocation, selectedItem, acceptTerms);
        } else if (state == OrderState.MAPANDSENT) {
            sendBulkLitterOrder();
        } else if (state == OrderState.QUANTITIESANDMAP) {
            // Every chosen item needs both a date and a work order, as on the phone path.
            final int count = bulkLitterSubCategories.size();
            lastSelectionArray = new JSONArray();
            mapOfTheLastSelectionArray = new HashMap<>();
            for (int i = 0; i < count; i++) {
                JSONObject object = new JSONObject();
                // The size test stops the loop from reading past the selected lists when fewer
                // rows have been bound than there are items.
                if (i >= selectedDateList.size() || selectedDateList.get(i) == null || selectedWOIDList.get(i) == null) {
                    final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                    alertDialog.setText("Selecteer een datum a.u.b");
                    alertDialog.setPositiveButton("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    return;
                }
                try {
                    object.put("categoryName", bulkLitterSubCategories.get(i).categoryName);
                    object.put("description", bulkLitterSubCategories.get(i).description);
                    object.put("quantity", selectedAmountList.get(i));
                    object.put("pickUpDate", selectedDateList.get(i));
                    object.put("workOrderID", selectedWOIDList.get(i));
                    object.put("itemUniqueID", selectedItemUniqueList.get(i));
                    mapOfTheLastSelectionArray.put("json" + i, object);
                    lastSelectionArray.put(mapOfTheLastSelectionArray.get("json" + i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            sendBulkLitterOrder();
        }
    }

    /**
     * Only the selection step's button is toggled here; calls with any other state change nothing.
     */
    private void changeProcessButtonStatus(Boolean status, OrderState state) {
        if (state == OrderState.SELECTION)
            processbtn.setEnabled(status);
    }

    /**
     * processbtn is enabled only when selectedItem and acceptTerms are both true; the location
     * argument plays no part. sendBulkLitterOrder falls back to the GPS or zip-code position when
     * no spot was picked.
     */
    private void checkAllValues(Boolean selectedLocation, Boolean selectedItem, Boolean acceptTerms) {
        if (selectedItem && acceptTerms) {
            processbtn.setEnabled(true);

        } else {
            processbtn.setEnabled(false);
        }
    }

    /**
     * Besides the map callback, other code calls this directly with the stored map to recentre. It
     * geocodes the saved zip code on the calling thread, takes the first match and zooms there to
     * level 18. While no spot has been picked it also replaces the marker with the zip-code
     * marker. It then installs the tap and long-press handlers again, each of which replaces the
     * pin and marks the location as chosen.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Gmap = googleMap;

        // Guards the direct calls that can happen before the map is ready, such as the one from
        // onViewStateRestored.
        if (Gmap == null) return;
        Gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        Gmap.getUiSettings().setMapToolbarEnabled(false);

        try {
            Geocoder geoCoder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());
            // At most one result is requested. With no match the camera and markers stay as they
            // were. An IOException, for example when no geocoder backend answers, is only logged.
            List<Address> addresses = geoCoder.getFromLocationName(
                    ApplicationModel.getInstance().getZipcode().toString(), 1);
            if (addresses.size() > 0) {
                LatLng latLng = new LatLng(addresses.get(0).getLatitude(),
                        addresses.get(0).getLongitude());
                fetchedLatLngFromGPSOrZipCode = latLng;
                MarkerOptions currentmarker = new MarkerOptions()
                        .position(latLng)
                        .title(getResources().getString(R.string.mycurrentloc))
                        .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity())));
                // Once a spot has been picked the user's pin is kept and only the camera moves.
                if (!selectedLocation) {
                    if (mSavedLocationMarker != null) mSavedLocationMarker.remove();
                    mSavedLocationMarker = Gmap.addMarker(currentmarker);
                }
                Gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18f));
            }

        } catch (IOException ex) {
            Log.i("DetermineAddress", "No geocoder");
        }

        Gmap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                // An anchor of 0.5, 0.95 puts the point just above the bottom centre of the icon
                // on the tapped position, so the tip of the pin marks it.
                MarkerOptions markerOptions = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), 0)))
                        .position(latLng).anchor(0.5f, 0.95f);
                Gmap.animateCamera(CameraUpdateFactory.newLatLng(latLng));

                // The previous pin, or the zip-code marker if no spot was picked yet, is removed
                // before the new pin is added and stored.
                if (mSavedLocationMarker != null) { mSavedLocationMarker.remove(); } //Clear previous marker and add new marker
                if (selectedLocation)  {mSavedLocationMarker.remove();}
                mSavedLocationMarker = Gmap.addMarker(markerOptions);
                selectedLatLng = latLng;
                selectedLocation = true;
                checkAllValues(selectedLocation, selectedItem, acceptTerms);
            }
        });

        // A long press behaves exactly like a tap.
        Gmap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {

                MarkerOptions markerOptions = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), 0)))
                        .position(latLng).anchor(0.5f, 0.95f);
                Gmap.animateCamera(CameraUpdateFactory.newLatLng(latLng));

                if (mSavedLocationMarker != null) { mSavedLocationMarker.remove(); }
                if (selectedLocation)  {mSavedLocationMarker.remove();}
                mSavedLocationMarker = Gmap.addMarker(markerOptions);
                selectedLatLng = latLng;
                selectedLocation = true;
                checkAllValues(selectedLocation, selectedItem, acceptTerms);
            }
        });
    }


    @Override
    public void permissionResultReceived(
            int requestCode, String[] permissions, int[] grantResults) {

    }


    /**
     * Builds and connects the Google API client; once connected, onConnected starts the location
     * updates.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    // Shows the result of a sent order; negative results are error codes
    private Receiver receiver = new Receiver() {
        @Override
        public void onResponseReceive(Object response, Class<? extends AbstractTask> taskClass) {
            // Example: a response of -100 gives the quota message, -2 or -3 gives the location
            // message and 42 counts as success. A non-numeric response fails to parse and lands in
            // the catch as failure code 0, which shows the generic message.
            if (response != null && taskClass == SendNewBulkLitterOrderTask.class) {
                try {
                    int result = Integer.parseInt(response.toString());
                    if (result < 0) {
                        onReportSent(false, result);
                    } else {
                        onReportSent(true, result);
                    }
                } catch (Exception e) {
                    onReportSent(false, 0);
                }
            }
        }
    };

    Location myLastCurrentLocation;
    /**
     * Each fix replaces the current-location marker, becomes the fallback position for sending and
     * moves the camera to zoom 18. The updates are then removed, so normally only the first batch
     * is handled.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                // Stops when the fragment is detached, because the code below needs the activity
                // and its resources.
                if (getActivity() == null) return;

                myLastCurrentLocation = location;
                mLastLocation = location;
                if (mCurrLocationMarker != null) mCurrLocationMarker.remove();

                //Place current location marker
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                fetchedLatLngFromGPSOrZipCode = latLng;
                MarkerOptions currentmarker = new MarkerOptions()
                        .position(latLng)
                        .title(getResources().getString(R.string.mycurrentloc))
                        .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity())));
                mCurrLocationMarker = Gmap.addMarker(currentmarker);

                //move map camera onto current location with right zoom
                Gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));

                //stop location updates
                if (mFusedLocationClient != null)
                    mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            }
        }
    };

    /**
     * Reports whether either the GPS or the network provider is on. A provider whose check throws
     * is logged and counted as off.
     */
    public static boolean locationServicesEnabled(Context context) {

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            Log.e("GPS", "Exception gps_enabled");
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            Log.e("GPS", "Exception network_enabled");
        }

        return gps_enabled || network_enabled;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

    }

    /**
     * Takes the camera's centre as the chosen spot and reruns the send check. It keeps its own
     * marker in currentMarker, which later calls move instead of recreating, and which is separate
     * from the tap pin in mSavedLocationMarker.
     */
    public void moveMarkerToCenter() {
        if (Gmap != null) {
            CameraPosition mapCenter = Gmap.getCameraPosition();
            selectedLatLng = mapCenter.target;  //get map latlng
            selectedLocation = true;
            checkAllValues(selectedLocation, selectedItem, acceptTerms);
             if (currentMarker == null) {
                MarkerOptions currentmarker = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), 0)))
                        .position(selectedLatLng)
                        .anchor(0.5f, 0.95f);
                currentMarker = Gmap.addMarker(currentmarker);

            } else {
                currentMarker.setPosition(selectedLatLng);
            }
        }
    }

    /**
     * Nothing is sent unless the ApplicationModel profile holds a name, an email and a phone
     * number and a position exists; otherwise a notice is shown. The order takes contact details
     * from the text fields, the address from the model's unique address and per-item data from
     * lastSelectionArray. goNext must therefore have built that array first.
     */
    private void sendBulkLitterOrder() {
        //First check the name , email , and the phone number
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
        String email = ApplicationModel.getInstance().getEmail();
        String phone = ApplicationModel.getInstance().getPhonenumber();
        String name = ApplicationModel.getInstance().getName();
        // This local shadows the field of the same name. It is true only when all three profile
        // values are non-null and non-empty.
        boolean weHavePersonelData = email != null && !email.equals("") && phone != null && !phone.equals("") && name != null && !name.equals("");
        weHavePersonelData = weHavePersonelData && ((email != null && !email.equals("")) && (phone != null && !phone.equals("")) && (name != null && !name.equals("")));
        if (!weHavePersonelData) //show message box
        {
            alertDialog.setText(getResources().getString(R.string.fill_your_all_info));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();

        } else {
            // When neither position is set, a location notice is shown and nothing is sent.
            if (selectedLatLng == null) {
                // Example: with no tapped spot but a GPS fix, the fix is sent. With both, the
                // tapped spot is sent.
                sentLatLng = fetchedLatLngFromGPSOrZipCode;
            } else {
                sentLatLng = selectedLatLng;
            }
            if (sentLatLng == null) {
                alertDialog.setText(getResources().getString(R.string.failed_send_report_because_of_location));
                alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                return;
            }

            com.taldania.wastelibrary.model.Address uniqueAddress = ApplicationModel.getInstance().getUniqueAddress();
            BulkLitterOrder order = new BulkLitterOrder();
            order.name = nametxt.getText().toString();
            order.email = emailtxt.getText().toString();
            order.phoneNumber = phonetxt.getText().toString();
            order.addressUniqueID = uniqueAddress.unique;
            order.city = uniqueAddress.city;
            order.community = uniqueAddress.community;
            order.houseLetter = uniqueAddress.houseLetter;
            order.houseNumber = uniqueAddress.houseNumber;
            order.houseNumberAddition = uniqueAddress.houseNumberAddition;
            order.houseNumberIndication = uniqueAddress.houseNumberIndication;
            order.street = uniqueAddress.street;
            order.zipCode = uniqueAddress.zipCode;
            // Coordinates are sent as strings, built by concatenating each double with an empty
            // string.
            order.latitude = sentLatLng.latitude + "";
            order.longitude = sentLatLng.longitude + "";
            // The order-level work order, date, price and quantity are left empty or zero; each
            // item's own values travel in lastSelectionArray.
            order.workOrderID = "";
            order.totalPrice = 0.0;
            order.totalQuantity = 0;
            order.pickupDate = "";
            SendNewBulkLitterOrderTask.run(getContext(), order, lastSelectionArray);
        }
    }

    /**
     * On success, OK leaves the page for the calendar container on phones or the home page on
     * tablets. On failure, -100 and -2 or -3 get their own texts and any other code gets the
     * generic one.
     */
    private void onReportSent(boolean success, int errorCode)
    {
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
        if (success) {
            alertDialog.setText(getResources().getString(R.string.sent_report_successfully));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) { //Ok is clicked here
                    // Reads the isTablet resource again instead of tabletFlow; both come from the
                    // same boolean.
                    if (!getResources().getBoolean(R.bool.isTablet))
                        ((BaseActivity) getActivity()).openFragmentAdvanced(R.string.tag_container_calendar);
                    else
                        ((BaseActivity) getActivity()).openFragmentAdvanced(R.string.tag_home);
                    alertDialog.dismiss();
                }
            });
        } else {
            String error = getResources().getString(R.string.failed_send_report);
            if (errorCode == -100) {
                error = "Voor de aangegeven grofvuil-items dient te worden betaald omdat het vrije quotum overschreden is. Neem contact op met Voorbeeldreiniging.";
            } else if (errorCode == -2 || errorCode == -3) {
                error = getResources().getString(R.string.failed_send_report_because_of_location);
            }
            alertDialog.setText(error);
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
        }
        alertDialog.show();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Loads the category tree off the UI thread into ApplicationModel, then fills both spinners
     * from the model. onPostExecute returns early when the fragment is detached and shows a notice
     * when the list is null or empty.
     */
    class returnListCategoriesAndSubCategories extends AsyncTask<String, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Offline, nothing is fetched and the model keeps its previous list, which
            // onPostExecute then uses.
            if (DeviceHelper.isOnline(getContext())) {
                List<Category> list = ApplicationController.getInstance().getCategories();    //grofvuil aanmelden - main categories
                ApplicationModel.getInstance().setCategoryList(list);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // The task can finish after the user has left the page; without this check the dialog
            // and resource calls below would run with no activity.
            if (getActivity() == null) {
                return;
            }
            mainCategoryList = ApplicationModel.getInstance().getCategoryList();

            if (mainCategoryList == null || mainCategoryList.size() == 0) {
                final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                alertDialog.setText("Voor deze regio zijn geen grofvuil-items beschikbaar. Neem contact op met Publieksinformatie via 0123-456 789.");
                alertDialog.setPositiveButton("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
            // An empty list still carries on and adds no names; only a null list stops here.
            if (mainCategoryList == null)
                return;

            // The model's flat list of bulk subcategories; itemSelected searches it when
            // categories are not selectable.
            subCategoryList = ApplicationModel.getInstance().getBulkLitterSubCategoryList();

            // Cleared first so that names from an earlier run are not carried over into these
            // lists.
            newCategoryList.clear();
            newSubCategoryList.clear();
            for (int i = 0; i < mainCategoryList.size(); i++) {
                newCategoryList.add(i, mainCategoryList.get(i).categoryName);
            }
            for (int i = 0; i < subCategoryList.size(); i++) {
                newSubCategoryList.add(i, subCategoryList.get(i).categoryName);
            }

            categorySpinner.addItems(newCategoryList);
            categorySpinner.setDialogTitle(getResources().getString(R.string.select_category));
            categorySpinner.setPlaceholderText(getResources().getString(R.string.select_category));

            subCategorySpinner.addItems(newSubCategoryList);
            subCategorySpinner.setDialogTitle(getResources().getString(R.string.select_subcategory));
            subCategorySpinner.setPlaceholderText(getResources().getString(R.string.select_subcategory));


        }
    }

    /**
     * Fetches pickup dates for the chosen items. onPreExecute switches to the next step and shows
     * a progress dialog before the request starts. doInBackground keeps the first returned list.
     * onPostExecute drops items that have no dates, resets the flow if none remain, and binds the
     * quantities adapter.
     */
    class returnPickUpDatesOfSubCategories extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // On tablets the first column is disabled and QUANTITIESANDMAP is set at once, before
            // the request returns.
            if (tabletFlow) {
                firstContainerLayout.setEnabled(false);
                categorySpinner.setPlaceholderText(getResources().getString(R.string.select_category));
                subCategorySpinner.setPlaceholderText(getResources().getString(R.string.select_subcategory));
                categorySpinner.setEnabled(false);
                subCategorySpinner.setEnabled(false);
                selectedSubCatListView.setEnabled(false);
                firstNextbtn.setEnabled(false);
                isPressedNext = true;
                selectedSubCatListView.invalidateViews();
                rightImageLayout.setVisibility(View.GONE);
                secondThirdConatinerLayout.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the map's space in the layout while dates load; onPostExecute
                // makes it visible again.
                mapTabletLayout.setVisibility(View.INVISIBLE);
                processbtn.setText(getResources().getString(R.string.send));
                checkAllValues(selectedLocation, selectedItem, acceptTerms);
                backbtn.setEnabled(true);
                backbtn.setText(getResources().getString(R.string.back));
                backbtn.setVisibility(View.VISIBLE);
                currentState = OrderState.QUANTITIESANDMAP;

            } else {
                layoutSelectionCategories.setVisibility(View.GONE);
                layoutMapAndSent.setVisibility(View.GONE);
                layoutDetermineQuantities.setVisibility(View.VISIBLE);
                currentState = OrderState.QUANTITIES;
                backbtn.setText(getResources().getString(R.string.back));
                backbtn.setVisibility(View.VISIBLE);

                // An empty adapter replaces the old one, so no row is bound against the old
                // pickupDates while the new request runs.
                List<Category.SubCategory> emptySubcatList = new ArrayList<>();
                subCategoriesWithQuantityAdapterItem = new selectedSubCategoriesWithQuantityAdapterItem(getContext(), R.layout.view_selected_category_quantity_row, emptySubcatList);
                determineQuantitiesListView.setAdapter(subCategoriesWithQuantityAdapterItem);
                determineQuantitiesListView.invalidateViews();
                if (tabletFlow)
                    setListViewHeightBasedOnChildren(determineQuantitiesListView);
            }

            //only select subcategories before
            loadDateProgressDialog = new CustomProgressDialog(getContext());
            loadDateProgressDialog.show();
            // IDs are sent in the order the items are shown, and the adapter later reads
            // workOrderList by those same positions.
            subCategorySelections = new JSONArray();
            for (int i = 0; i < bulkLitterSubCategories.size(); i++) {
                subCategorySelections.put(bulkLitterSubCategories.get(i).categoryID);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            List<PickupDateList> lists = ApplicationController.getInstance().getBulkLitterPickupDatesForSelectedSubCat(subCategorySelections); //grofvuil aanmelden - subcategories)
            if (lists != null && lists.size() != 0)
                pickupDates = lists.get(0);     //contains all the selected subcat, have only one pickup date list
            else {
                // A null or empty response clears pickupDates, so onPostExecute shows the retry
                // notice instead of reusing old dates.
                pickupDates = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // With no dates at all, the OK button leaves the page for the calendar container on
            // phones or the home page on tablets.
            if (pickupDates == null) {
                loadDateProgressDialog.dismiss();
                final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                alertDialog.setText("Can not be retrived to any pickupdate list, please try again later ..");
                alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {   //redirect to the main menu
                    @Override
                    public void onClick(View view) {
                        if (!getResources().getBoolean(R.bool.isTablet))
                            ((BaseActivity) getActivity()).openFragmentAdvanced(R.string.tag_container_calendar);
                        else
                            ((BaseActivity) getActivity()).openFragmentAdvanced(R.string.tag_home);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                return;
            }

            // Fresh lists, so the adapter's first binds append one slot per row, starting at index
            // 0.
            selectedDateList = new ArrayList<>();
            selectedWOIDList = new ArrayList<>();   //PICKUP DATES ARE LOADED , SET the lists for the adapter
            selectedItemUniqueList = new ArrayList<>();   //PICKUP DATES ARE LOADED , SET the lists for the adapter
            selectedAmountList = new ArrayList<>();

            {   //control for whether all the selections have pickup date which are preinitialized
                // Removes each item whose work order has no dates from both
                // bulkLitterSubCategories and workOrderList at the same index, which keeps them
                // aligned. The counter is decremented so the item that shifts into that index is
                // checked too. Example: with items A, B and C and B dateless, B is removed at
                // counter 1, the counter drops to 0, and the loop steps back to 1 and checks C.
                for (int counter = 0; counter < pickupDates.workOrderList.size(); counter++) {
                    if (pickupDates.workOrderList.get(counter).dateList.size() == 0) {
                        //send a warning pop up and remove it from the list ..
                        final CustomAlertDialog alertDialog1 = new CustomAlertDialog(getContext());
                        alertDialog1.setText("Helaas, " + bulkLitterSubCategories.get(counter).categoryName + " kan niet worden opgehaald en zal uit de lijst worden verwijderd");
                        alertDialog1.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                alertDialog1.dismiss();
                            }
                        });
                        alertDialog1.show();
                        bulkLitterSubCategories.remove(counter);
                        pickupDates.workOrderList.remove(counter);
                        counter--;

                    }

                }
                // If every item was dropped the flow returns to the selection step, with the same
                // reset as in removeSubCategoryWithQuantity.
                if (bulkLitterSubCategories.size() == 0)    //return to select screen
                {
                    categorySpinner.setPlaceholderText(getResources().getString(R.string.select_category));
                    subCategorySpinner.setPlaceholderText(getResources().getString(R.string.select_subcategory));
                    subCategorySpinner.setEnabled(false);
                    selction_subcategories.setVisibility(View.GONE);
                    currentState = OrderState.SELECTION;
                    backbtn.setText(getResources().getString(R.string.cancel));
                    backbtn.setVisibility(View.GONE);
                    processbtn.setText(getResources().getString(R.string.confirm));
                    changeProcessButtonStatus(false, currentState);
                    if (tabletFlow) {
                        bottomLogo.setVisibility(View.VISIBLE);
                        firstNextbtn.setVisibility(View.GONE);
                        isPressedNext = false;
                        categorySpinner.setEnabled(true);
                        secondThirdConatinerLayout.setVisibility(View.GONE);
                        rightImageLayout.setVisibility(View.VISIBLE);
                    } else {
                        layoutDetermineQuantities.setVisibility(View.GONE);
                        layoutSelectionCategories.setVisibility(View.VISIBLE);
                    }
                    selectedSubCatListView.invalidateViews();
                }
            }
            // On tablets the map is set up and shown only now, after the dates have loaded.
            if (tabletFlow) {
                onMapReady(Gmap);
                mapTabletLayout.setVisibility(View.VISIBLE);
            }

            subCategoriesWithQuantityAdapterItem = new selectedSubCategoriesWithQuantityAdapterItem(getContext(), R.layout.view_selected_category_quantity_row, bulkLitterSubCategories);
            determineQuantitiesListView.setAdapter(subCategoriesWithQuantityAdapterItem);
            determineQuantitiesListView.invalidateViews();
            // The tablet list is sized to fit all its rows. This binds every row once and so fills
            // all four selected lists.
            if (tabletFlow)
                setListViewHeightBasedOnChildren(determineQuantitiesListView);

            loadDateProgressDialog.dismiss();       //Pop the user to interact Date Lists..
        }
    }

    /**
     * Quantity-and-date rows. Each position must exist in pickupDates.workOrderList, and binding a
     * row for the first time appends to the four selected* lists.
     */
    class selectedSubCategoriesWithQuantityAdapterItem extends ArrayAdapter<Category.SubCategory> {
        Context mContext;
        int layoutResourceId;
        List<Category.SubCategory> data = null;

        public selectedSubCategoriesWithQuantityAdapterItem(Context mContext, int layoutResourceId, List<Category.SubCategory> data) {
            super(mContext, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.mContext = mContext;
            this.data = data;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the listeners are attached again on every bind and capture the
            // current position.
            View row = convertView;
            if (row == null) {
                // The context passed to this adapter must be an Activity for this cast to succeed.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
            }
            final Category.SubCategory item = data.get(position);
            final View info_btn = row.findViewById(R.id.info_btn);
            final View delete_btn = row.findViewById(R.id.delete_btn);
            final TextView name_txt = (TextView) row.findViewById(R.id.name_txt);
            final EditText amount_txt = (EditText) row.findViewById(R.id.amount_txt);
            final CustomSpinnerWithCustomeAddressDialog pickup_dates = (CustomSpinnerWithCustomeAddressDialog) row.findViewById(R.id.pickup_dates_spinner);
            final ArrayList<String> datesList;

            if (AbstractConfigurator.getInstance().SHOW_TIMES_IN_BULKLITTER_PAGE)
                pickup_dates.setNewLineSeperatorOnSelected(" | ");

            // Text sizes are in points: 7 on tablets, while on phones only the date spinner is
            // set, to 5.
            if (tabletFlow) {
                name_txt.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7);
                amount_txt.setTextSize(TypedValue.COMPLEX_UNIT_PT, 7);
                pickup_dates.setTextSizeOfText(7);
            } else {
                pickup_dates.setTextSizeOfText(5);
            }
            name_txt.setText(item.categoryName);

            // The row position indexes workOrderList directly, so that list must follow the order
            // of the chosen items.
            PickupDateList.DateWorkorder dw = pickupDates.workOrderList.get(position);
            String itemUniqueID = dw.itemUnique;        //dates are loaded Here..s
            datesList = new ArrayList<String>();
            for (int i = 0; i < dw.dateList.size(); i++) {
                String currentDate = dw.dateList.get(i);
                // For text laid out as YYYY-MM-DD, substring(8) gives DD, substring(4, 8) gives
                // -MM- and substring(0, 4) gives YYYY, so the display shows DD-MM-YYYY.
                currentDate = currentDate.substring(8) + currentDate.substring(4, 8) + currentDate.substring(0, 4);

                // With times enabled, the display adds a separator and the start and end times
                // taken from the same index in startTimes and endTimes.
                if (AbstractConfigurator.getInstance().SHOW_TIMES_IN_BULKLITTER_PAGE)
                    currentDate += " | " + dw.startTimes.get(i) + "-" + dw.endTimes.get(i);

                datesList.add(i, currentDate);
             }
            //Set to the new items
            if (selectedDateList.size() <= position) {
                selectedDateList.add(position, null);
                selectedWOIDList.add(position, null);
                selectedAmountList.add(position, Integer.parseInt(amount_txt.getText().toString()));
                selectedItemUniqueList.add(position, itemUniqueID);
            }
            pickup_dates.setDialogTitle("Selecteer ophaaldatum");
            pickup_dates.setPlaceholderText("Kies datum");

            pickup_dates.addItems(datesList);
            // On each focus change a non-empty amount replaces the stored quantity at this
            // position; an empty field keeps the old value.
            amount_txt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (selectedAmountList.size() > position) {
                        String amountString = amount_txt.getText().toString();
                        if (amountString != null && !"".equals(amountString)) {
                            selectedAmountList.remove(position);
                            selectedAmountList.add(position, Integer.parseInt(amountString));
                        }
                    }
                }
            });
            pickup_dates.setOnItemSelectedListener(new CustomAddressSelectDialog.OnItemSelectedListener() {
                @Override
                public void onItemSelected(String item, Object itemValue) {
                    String selectedDateString = pickup_dates.getSelectedText();
                    // For DD-MM-YYYY, substring(6) gives YYYY, substring(2, 6) gives -MM- and
                    // substring(0, 2) gives DD, which turns the display date back into YYYY-MM-DD
                    // for the order.
                    String selectedDate = selectedDateString.substring(6)+selectedDateString.substring(2, 6)+selectedDateString.substring(0, 2);
                    // The selected index picks the work order from workOrderUniqueList, which runs
                    // parallel to dateList.
                    String selectedWOID = pickupDates.workOrderList.get(position).workOrderUniqueList.get(Integer.parseInt("" + pickup_dates.getSelected()));
                    int selectedIndex = Integer.parseInt(pickup_dates.getSelected() + "");

                    // Replaces only this row's slot and leaves the values of other rows untouched.
                    selectedDateList.remove(position);
                    selectedDateList.add(position, selectedDate);

                    selectedWOIDList.remove(position);
                    selectedWOIDList.add(position, selectedWOID);
                }
            });

            delete_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                    alertDialog.setText(getResources().getString(R.string.delete_subcat));
                    alertDialog.setPositiveButton(getResources().getString(R.string.yes), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //remove the item from dates list too
                            pickupDates.workOrderList.remove(position);
                            // The work order entry is removed first, then the item, so both lists
                            // shrink at the same index before the adapter rebinds.
                            removeSubCategoryWithQuantity(item);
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

            /**
             * info clickt
             */
            info_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                    // The dialog text is the item's description when it is non-empty, otherwise
                    // empty.
                    String text = "";
                    if (!item.description.equals(null) && !item.description.equals("")) {
                        text = item.description;
                    }
                    alertDialog.setText(text);

                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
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
     * Rows of the selection step: a name plus info and delete buttons. On tablets, while
     * isPressedNext is set, the buttons are greyed out and disabled so the chosen list cannot
     * change during the dates step.
     */
    class selectedSubCategoriesAdapterItem extends ArrayAdapter<Category.SubCategory> {
        Context mContext;
        int layoutResourceId;
        List<Category.SubCategory> data = null;

        public selectedSubCategoriesAdapterItem(Context mContext, int layoutResourceId, List<Category.SubCategory> data) {
            super(mContext, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.mContext = mContext;
            this.data = data;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
            }
            final Category.SubCategory item = data.get(position);

            //row has subcategory_nametxt
            final View info_subcategorybtn = row.findViewById(R.id.info_subcategorybtn);
            final View delete_subcategorybtn = row.findViewById(R.id.delete_subcategorybtn);
            final TextView name_txt = (TextView) row.findViewById(R.id.subcategory_nametxt);


            if (tabletFlow) {
                if (isPressedNext) {
                    // setBackground exists from API 16 on; older versions use
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)          // for API 16 and above!
                    {
                        info_subcategorybtn.setBackground(getResources().getDrawable(R.drawable.disabledgreencircle));
                        delete_subcategorybtn.setBackground(getResources().getDrawable(R.drawable.disabledgreencircle));
                    } else                                   // for API 15 and below!
                    {
                        info_subcategorybtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.disabledgreencircle));
                        delete_subcategorybtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.disabledgreencircle));
                    }
                    info_subcategorybtn.setEnabled(false);
                    delete_subcategorybtn.setEnabled(false);
                    name_txt.setTextColor(getResources().getColor(R.color.mediumGrey));
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)          // for API 16 and above!
                    {
                        info_subcategorybtn.setBackground(getResources().getDrawable(R.drawable.greencircle));
                        delete_subcategorybtn.setBackground(getResources().getDrawable(R.drawable.greencircle));
                    } else                                   // for API 15 and below!
                    {
                        info_subcategorybtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.greencircle));
                        delete_subcategorybtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.greencircle));
                    }
                    info_subcategorybtn.setEnabled(true);
                    delete_subcategorybtn.setEnabled(true);
                    name_txt.setTextColor(getResources().getColor(R.color.black));
                }
            }
            name_txt.setText(item.categoryName);
            delete_subcategorybtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                    alertDialog.setText(getResources().getString(R.string.delete_subcat));
                    alertDialog.setPositiveButton(getResources().getString(R.string.yes), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Removal goes through removeSubCategory, which rebuilds this adapter.
                            removeSubCategory(item);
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
            /**
             * info clickt
             */
            info_subcategorybtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                    String text = "";
                    if (!item.description.equals(null) && !item.description.equals("")) {
                        text = item.description;
                    }
                    alertDialog.setText(text);

                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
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
     * Sets the list's height to the total height of its rows so it shows every row without
     * scrolling itself. Each row is measured in turn, then the dividers and a fixed pad of 15
     * pixels are added.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The same view is passed back as convertView, so one row instance is reused for every
            // measurement.
            listItem = listAdapter.getView(i, listItem, listView);
            if (i == 0)
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: three rows of 100 px with a 2 px divider give 300 + 2 × 2 + 15 = 319 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)) + 15;
        listView.setLayoutParams(params);
    }

    /**
     * Records whether fine location is granted. If not, it shows a rationale dialog first when the
     * system asks for one, then requests with code
     * BaseActivity.PERMISSIONS_REQUEST_ACCESS_LOCATION.
     */
    private void checkGPSPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            gpsPermission = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The rationale dialog delays the request until OK is pressed; the negative button
                // only dismisses it and leaves the permission ungranted.
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("Toestemming");
                alertDialog.setMessage("Voor het tonen van de containerlocatie in uw omgeving is toestemming vereist om de Locatiebepaling in deze app te mogen gebruiken.");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        BaseActivity.PERMISSIONS_REQUEST_ACCESS_LOCATION);
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Annuleer",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            } else
            {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, BaseActivity.PERMISSIONS_REQUEST_ACCESS_LOCATION);
            }
        } else {
            gpsPermission = true;
        }
    }

}
