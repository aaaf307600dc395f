/*
 * Map-based screen for reporting a full or malfunctioning waste container. Container locations are
 * fetched once the view state is restored, split into per-type marker groups, and shown for the
 * type chosen in a single-select picker. Tapping a container's info window fixes the report
 * location and fetches the nearby locations, whose streets and container spots then fill two
 * spinners. The report location is selectedLatLng (set by a tapped container or by the centre
 * marker), or else the GPS fix or the geocoded stored zip code. Responses from the three tasks
 * arrive through one Receiver that is registered on attach and unregistered on detach. Sending
 * needs a chosen container spot, and also a photo when the configuration demands one; the photo is
 * scaled so its longer side is at most 640 pixels before it is kept.
 */
package com.taldania.wastelibrary.fragment.report2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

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
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nineoldandroids.animation.ValueAnimator;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.fragment.ContainerPickerFragment;
import com.taldania.wastelibrary.fragment.TouchableMapFragment;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.helper.DimensionHelper;
import com.taldania.wastelibrary.helper.ImageHelper;
import com.taldania.wastelibrary.helper.PermissionListener;
import com.taldania.wastelibrary.helper.StringHelper;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.Container;
import com.taldania.wastelibrary.model.ContainerLocation;
import com.taldania.wastelibrary.model.ContainerSpot;
import com.taldania.wastelibrary.model.ControlSettingsInterface;
import com.taldania.wastelibrary.model.Garbage;
import com.taldania.wastelibrary.model.Location;
import com.taldania.wastelibrary.model.NewContainerLocation;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.GetLocationListTask;
import com.taldania.wastelibrary.task.NewContainerFetcherTask;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.SendFullContainerReportTask;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.view.BaseActivity;
import com.taldania.wastelibrary.widget.CustomAlertDialog;
import com.taldania.wastelibrary.widget.CustomProgressDialog;
import com.taldania.wastelibrary.widget.CustomSelectDialog;
import com.taldania.wastelibrary.widget.CustomSpinner;
import com.taldania.wastelibrary.widget.CustomToggleButton;
import com.taldania.wastelibrary.widget.ImageViewerDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides the fragment lifecycle, it receives the map-ready callback, the GoogleApiClient
 * connection callbacks and info-window clicks, so control enters through several asynchronous
 * paths that all share the fields below.
 */
public class ReportFullContainerOnMapFragment2 extends BaseReportFragment implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, PermissionListener, GoogleMap.OnInfoWindowClickListener {

    ImageView myCurrentLocationbtn;

    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera capture; they
     * only need to differ from each other.
     */
    private static final int REQUEST_SELECT_PHOTO      = 100;
    private static final int REQUEST_IMAGE_CAPTURE     = 1;
    /**
     * Target length in pixels for the longer side of a report photo: decodeUri subsamples towards
     * it and setReportPhoto scales down to it.
     */
    private static final float DESIRED_IMAGE_SIZE      = 640;
    /**
     * Static and set from a resource in onCreateView; getDecodedIcon reads it, so marker icon size
     * follows the value set by the most recent view creation.
     */
    private static boolean isTablet;
    private String  newPhotoPath;
    private boolean isWasteSelected;
    private boolean gpsPermission;
    /**
     * Encoded bytes of the scaled photo. Null means no photo, which hides the preview and, when
     * photos are mandatory, keeps the send button disabled; the bytes are also saved in and
     * restored from the instance state.
     */
    private byte[] reportPhotoBytes;


    GoogleApiClient mGoogleApiClient;
    private FusedLocationProviderClient mFusedLocationClient;
    android.location.Location mLastLocation;
    android.location.Location myLastCurrentLocation;
    Marker mCurrLocationMarker;
    Marker mSavedLocationMarker;
    String selectedContainerNumber;
    LocationRequest mLocationRequest;
    /**
     * Fallback report location: the camera target when the API client is built, then the first GPS
     * fix, or the geocoded stored zip code when location is unavailable.
     */
    private LatLng fetchedLatLngFromGPSOrZipCode;
    /**
     * Report location chosen by the user, either a tapped container or the map centre under the
     * moving marker; whenever it is non-null it takes priority over fetchedLatLngFromGPSOrZipCode.
     */
    private LatLng selectedLatLng;

    public ReportLitterFragment2.TouchableWrapper mTouchView;

    private GoogleMap Gmap;
    /**
     * Current lift of the centre marker in the range 0 to maxAltitude; the rise and lower
     * animations start from it, so an interrupted animation continues from where it stopped.
     */
    private int markerAltitude;
    private int maxAltitude = 25;
    private ValueAnimator markerAnimator;
    private Marker currentMarker;
    private Bitmap markerBitmap;
    private float DP = DimensionHelper.getDP();


    private ContainerSpot selectedContainerSpot;
    private List<Location>        locationList;
    private CustomSpinner         spStreet;
    private CustomSpinner spWaste;
    private CustomToggleButton tbFull;
    private CustomToggleButton tbMalfunctioning;
    private Button                btnFullContainer;
    private Button                btnForgottenContainer;
    private Button                btnLitterContainer;
    private Button                btnSend;
    private EditText              emailtxt;
    private EditText              phonetxt;
    private EditText              nametxt;
    private View photoContainer;

    /**
     * One group per container type code, created on demand by getContainerGroupByType and never
     * removed, so each type's markers stay tracked across fetches.
     */
    private List<ContainerGroup> containerGroups = new ArrayList<>();
    private ImageViewerDialog    imageViewerDialog;
    private TouchableMapFragment touchableMapFragment;
    private ControlSettingsInterface controlSettingsInstance;
    private LinearLayout personalinfolayout;
    private Address selectedCoordinatesAddress;
    private ContainerPickerFragment containerPickerFragment;
    private LatLng sentLatLng;



    /**
     * Holds the fetched locations and the markers currently on the map for one container type,
     * plus whether the picker has that type selected.
     */
    private class ContainerGroup {
        private String type;
        public  boolean                 selected;
        public  List<NewContainerLocation> containers = new ArrayList<>();
        public  List<Marker>            markerList = new ArrayList<>();
        public BitmapDescriptor markerBitmap;



        /**
         * The marker icon is resolved once, here. It stays null when the fragment has no context
         * or when the configured garbages have no definition for the code.
         */
        public ContainerGroup(String type) {
            this.type = type;
            if (getContext() == null) return;
            AbstractConfigurator.GarbageDefinition garbageDefinition = AbstractConfigurator.getInstance().garbages.byCode(type);
            markerBitmap = garbageDefinition == null ? null : getDecodedIcon(getContext(), garbageDefinition.markerDrawableRes);
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Single receiver for the three tasks; the task class decides the branch, so a new task
     * registered in onAttach also needs a branch here.
     */
    private Receiver receiver = new Receiver() {
        @Override
        public void onResponseReceive(Object responseObject, Class<? extends AbstractTask> taskClass) {
            // Every fetch response replaces the groups' locations. The first type in sorted order
            // is then shown and marked as selected in the picker.
            if (taskClass == NewContainerFetcherTask.class) { //Da data bij de fetch kwam terug
                // The groups must be refilled before refreshMap, because refreshMap draws markers
                // from the groups' container lists.
                divideContainers((List<NewContainerLocation>)responseObject);
                refreshMap();

                AbstractConfigurator.Garbages sortedGarbages = AbstractConfigurator.getInstance().garbages.sortForLocations();

                // With no configured garbage types nothing is preselected, and markers appear only
                // for types whose group was already marked selected.
                if(sortedGarbages.size() > 0 ) {
                    String defaultSelectedContainerType = sortedGarbages.get(0).code;
                    showContainers(defaultSelectedContainerType);
                    containerPickerFragment.setChoiceSelected(defaultSelectedContainerType, true);
                }
            }


            else if(taskClass==GetLocationListTask.class){
                // A null or empty list resets the spinners and disables them through
                // setLocationReadyState(false) before showing the fixed notice.
                locationList=(List<Location>)responseObject;
                spStreet.clear();

                if(locationList==null||locationList.size()==0) {
                    setLocationReadyState(false);
                    final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                    alertDialog.setText("Geen containers in de buurt gevonden.");
                    alertDialog.setPositiveButton("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }else {
                    // Several locations can share a street, so the street spinner gets each street
                    // once; the street listener later gathers the spots of every location on that
                    // street.
                    for (Location location : locationList) {

                        if (!spStreet.contains(location.street)) {
                            spStreet.addItem(location.street, location);
                        }
                    }
                    spStreet.setSelected(0);
                }
            }
            else if(taskClass==SendFullContainerReportTask.class){

                // The send button was disabled on click; it comes back 3000 ms after any response,
                // on the main looper, whether or not the report succeeded.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnSend.setEnabled(true);
                    }
                }, 3000);




                // A null response shows no dialog. Otherwise the text is read as an integer: for
                // example "-2" fails with code -2 (the location message), "15" succeeds, and text
                // that is not a number fails with -1.
                if(responseObject!=null){
                    try{
                          //Check if retrieved value is negative
                        if(Integer.parseInt(responseObject.toString())<0){
                            onReportSent(false,Integer.parseInt(responseObject.toString())); //Report incorrectly sent
                        }else{
                            onReportSent(true,Integer.parseInt(responseObject.toString())); //Report correctly sent
                        }
                    }catch(Exception e){
                        onReportSent(false,-1);  //Report incorrectly sent
                    }

                }
            }
        }

        @Override
        public void onCancel(Class<? extends AbstractTask> taskClass) {
        }
    };


    /**
     * Takes a single fix: after placing the current-location marker it removes its own updates, so
     * each onConnected request yields one camera move.
     */
    LocationCallback mLocationCallback = new LocationCallback() {

        @Override

        public void onLocationResult(LocationResult locationResult) {

            for (android.location.Location location : locationResult.getLocations()) {

                // Location results can still arrive after the fragment has left its activity, and
                // the resource and bitmap calls below need it attached.
                if(getActivity()==null)return;

                myLastCurrentLocation = location;
                mLastLocation = location;
                // Only one current-location marker is kept; the previous one is removed before a
                // new one is added.
                if (mCurrLocationMarker != null) {
                    mCurrLocationMarker.remove();
                }

                // Place current location marker on our Device
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                // This fix replaces the camera-target value set in buildGoogleApiClient and
                // becomes the fallback report location.
                fetchedLatLngFromGPSOrZipCode=latLng;
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.title(getResources().getString(R.string.mycurrentloc));
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity())));
                mCurrLocationMarker = Gmap.addMarker(markerOptions);
                Gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,17));
                if(mFusedLocationClient!=null) {
                    mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                }
            }
        }
    };




    /**
     * Set by CustomMarkerWindow.getInfoWindow each time an info window is drawn, and read by the
     * info-window click, the waste spinner label and the send handler for the zip code;
     * selectedLoc is null when no fetched location matches the marker.
     */
    NewContainerLocation selectedLoc =null;
    String selectedContainerType = null;


    /**
     * Each call adds a new marker per location, after removing the type's markers already shown,
     * so showing a type again does not double its markers.
     */
    private void showContainers(String type) {
        // Removing first means showing a type a second time, for example from refreshMap and then
        // from the fetch receiver, leaves one marker per location.
        hideContainers(type);

        // Both the anchor point and the group depend only on the type code;
        // getContainerGroupByType creates an empty group for an unseen code, so an unknown type
        // draws nothing.
        PointF anchorPoint = ContainerLocation.getAnchorPointByType(type);
        ContainerGroup containerGroup = getContainerGroupByType(type);


        for ( NewContainerLocation containerLocation : containerGroup.containers) {

            LatLng latLng = new LatLng(containerLocation.latitude, containerLocation.longitude);
            Marker marker = Gmap.addMarker(new MarkerOptions()
                   .icon(containerGroup.markerBitmap)
                    .position(latLng)
                    .anchor(anchorPoint.x, anchorPoint.y)
                    .title(containerLocation.getFullMarkerText())
            );
            containerGroup.markerList.add(marker);
        }
    }

    /**
     * Removes the type's markers from the map and empties its list; its container data stays, so
     * showContainers can redraw without a new fetch.
     */
    private void hideContainers(String type) {
        ContainerGroup containerGroup = getContainerGroupByType(type);

        if (containerGroup.markerList.size() > 0) {
            for (int i = 0; i < containerGroup.markerList.size(); i++) {
                containerGroup.markerList.get(i).remove();
            }

            containerGroup.markerList.clear();
        }
    }


    /**
     * Makes the map agree with each group's selected flag after new data arrives.
     */
    private void refreshMap() {
        for ( ContainerGroup containerGroup : containerGroups) {
            if (containerGroup.selected) {
                showContainers(containerGroup.type);
            } else {
                hideContainers(containerGroup.type);
            }
        }
    }
    /**
     * Linear search by code; on a miss a new group is appended and returned, so every call yields
     * a usable group and lookups such as hideContainers on an unknown code also create one.
     */
    public ContainerGroup getContainerGroupByType(String code) {

        for (int i = 0; i < containerGroups.size();i++) {
            if (containerGroups.get(i).getType().equals(code)) return containerGroups.get(i);
        }

        final ContainerGroup containerGroup = new ContainerGroup(code);
        containerGroups.add(containerGroup);
        return containerGroup;
    }

    /**
     * A null response is ignored. Otherwise the locations replace those of the earlier fetch.
     */
    private void divideContainers(List<NewContainerLocation> containers) {
        if (containers == null) return;

        // Existing groups are emptied instead of being recreated, so their marker lists and
        // selected flags survive a refetch.
        for (ContainerGroup containerGroup : containerGroups) {
            containerGroup.containers.clear();
        }

        // A location whose type has no group yet gets a new one through getContainerGroupByType.
        for ( NewContainerLocation containerLocation : containers) {
            getContainerGroupByType(containerLocation.type).containers.add(containerLocation);
        }
    }


    /**
     * Shows the outcome of a send. Only the success dialog's OK button leaves the screen through
     * returnToPicker; on failure the user stays and can retry.
     */
    private void onReportSent(boolean reportSent, int errorcode) {

        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
        if(reportSent) {
            alertDialog.setText(getResources().getString(R.string.sent_full_report_successfully));

            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    returnToPicker();
                    alertDialog.dismiss();
                }
            });

        } else {
            // Codes -2 and -3 get the location-specific failure text; any other failure code,
            // including -1 for an unreadable response, gets the generic text.
            if(errorcode==-2||errorcode==-3){
                alertDialog.setText(getResources().getString(R.string.failed_send_report_because_of_location));
            }else {
                alertDialog.setText(getResources().getString(R.string.failed_send_report));
            }
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
        }

        alertDialog.show();
    }




    /**
     * Both onAttach overloads register the receiver for the same three task classes; this one
     * keeps controlSettingsInstance null when the context is not a ControlSettingsInterface
     * instead of failing.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        TaskController.getInstance().register(receiver, NewContainerFetcherTask.class);
        TaskController.getInstance().register(receiver, GetLocationListTask.class);
        TaskController.getInstance().register(receiver, SendFullContainerReportTask.class);
        // The focus listeners in onCreateView call controlSettingsInstance without a null check,
        // so they need it to have been set here.
        try{
            controlSettingsInstance=(ControlSettingsInterface)context;
        }catch (ClassCastException classCastException){

        }
    }

    /**
     * Unlike the Context overload, this one casts unconditionally, so a host activity that is not
     * a ControlSettingsInterface throws a ClassCastException here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        controlSettingsInstance=(ControlSettingsInterface)activity;
        TaskController.getInstance().register(receiver, NewContainerFetcherTask.class);
        TaskController.getInstance().register(receiver, GetLocationListTask.class);
        TaskController.getInstance().register(receiver, SendFullContainerReportTask.class);

    }

    /**
     * Undoes onAttach and stops location work, so no task response or location fix reaches this
     * fragment after it is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        controlSettingsInstance=null;
        TaskController.getInstance().unregister(receiver);
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    /**
     * Builds the form, the map and the picker. The spinners start disabled and are enabled only by
     * setLocationReadyState(true) after a container is chosen on the map.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        final View rootView = inflater.inflate(R.layout.fragment_report_full_container_on_map2, container, false);
        isTablet = getResources().getBoolean(R.bool.isTablet);


        // The same configuration flag sets the two layouts to opposite orientations: a horizontal
        // form puts its buttons in a vertical column, and a vertical form lays them out in a row.
        LinearLayout parentLayout = rootView.findViewById(R.id.addreportlayout);
        if (parentLayout != null) {
            parentLayout.setOrientation(AbstractConfigurator.getInstance().USE_HORIZONTAL_LAYOUT_IN_MELDING ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        }

        LinearLayout buttons = rootView.findViewById(R.id.ll_buttons_container);
        if (buttons != null) {
            buttons.setOrientation(AbstractConfigurator.getInstance().USE_HORIZONTAL_LAYOUT_IN_MELDING ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        }

        initializeBackButton(rootView, R.id.backbtn);


        // The map is found by tag among the child fragments, so the layout must declare a
        // SupportMapFragment tagged "google_map"; onMapReady runs once it is ready.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("google_map");
        mapFragment.getMapAsync(this);


        //on click of the current location btn make the map show the current location
        myCurrentLocationbtn = (ImageView) rootView.findViewById(R.id.mylocationbtn);
        // Re-runs the map setup, which rebuilds the API client when location is allowed or
        // geocodes the stored zip code again.
        myCurrentLocationbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMapReady(Gmap);
            }
        });





        personalinfolayout=(LinearLayout) rootView.findViewById(R.id.personelinfolayout);
        emailtxt = (EditText) rootView.findViewById(R.id.et_email);
        phonetxt = (EditText) rootView.findViewById(R.id.et_phone_number);
        nametxt = (EditText) rootView.findViewById(R.id.et_name);
        if(AbstractConfigurator.getInstance().USE_NAME_IN_MELDING){
            nametxt.setVisibility(View.VISIBLE);
        }else{
            nametxt.setVisibility(View.GONE);
        }
        String email=ApplicationModel.getInstance().getEmail();
        String phone=ApplicationModel.getInstance().getPhonenumber();
        String name=ApplicationModel.getInstance().getName();
        emailtxt.setText(email);
        phonetxt.setText(phone);
        nametxt.setText(name);
        // The personal-info fields are hidden only when both the stored email and the stored phone
        // number are non-empty; if either is missing, the section is shown.
        if(!(email==null||email.equals(""))&&!(phone==null||phone.equals(""))){
            personalinfolayout.setVisibility(View.GONE);
        }else {
            personalinfolayout.setVisibility(View.VISIBLE);
        }

        spStreet = (CustomSpinner) rootView.findViewById(R.id.sp_street_list);
        spStreet.setPlaceholderText("Kies straat");
        // Picking a street invalidates any earlier waste choice, so the send button is disabled
        // before the waste spinner is refilled.
        spStreet.setOnItemSelectedListener(new CustomSelectDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String key, Object value) {
                isWasteSelected = false;
                updateSendButtonState();

                spWaste.clear();
                int wastenum=0;
                // Adds the spots of every location on the chosen street, not just the first match;
                // a spot with no description gets an empty label.
                for (Location location : locationList) {
                    if (location.street.equals(key)){
                        for (ContainerSpot spot : location.containerSpotList) {
                            if(spot.description!=null){
                            spWaste.addItem(spot.description, spot);
                            }else{
                            spWaste.addItem(spot.description==null?"":spot.description, spot);}
                            wastenum++;
                        }
                        TextView tv_select_street = rootView.findViewById(R.id.tv_street_text);
                        tv_select_street.setText(key);
                    }
                }
                if(wastenum>0)
                spWaste.setSelected(0);
            }
        });
        spWaste = (CustomSpinner) rootView.findViewById(R.id.sp_waste_list);
        spWaste.setPlaceholderText("Kies afvalsoort");
        // Stores the chosen spot for the category lookup on send and enables sending, subject to
        // the photo rule in updateSendButtonState.
        spWaste.setOnItemSelectedListener(new CustomSelectDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String key, Object value) {
                selectedContainerSpot=(ContainerSpot)value;


                isWasteSelected = true;

                // The label takes its type and number from the last drawn info window rather than
                // from the spot, so getInfoWindow must have run first to set
                // selectedContainerNumber.
                String selectedWaste = Garbage.dutchContainerCode(selectedContainerType);
                String containerNumber=!selectedContainerNumber.equals("")?" ("+selectedContainerNumber+")":"";

                TextView tv_select_waste = rootView.findViewById(R.id.tv_container_text);
                tv_select_waste.setText(selectedWaste + containerNumber);

                updateSendButtonState();
            }
        });
        // Disabled until a container is tapped on the map, because the street list depends on the
        // report location.
        spStreet.setEnabled(false);
        spStreet.setClickable(false);
        spWaste.setEnabled(false);
        spWaste.setClickable(false);
        new CustomAlertDialog(getActivity());

        // A non-empty email that fails StringHelper.isValidEmail is stored as empty; an empty
        // field is stored as it is.
        emailtxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    String email=((EditText)view).getText().toString();
                    if(!"".equals(email)&&!StringHelper.isValidEmail(email)){
                        controlSettingsInstance.setEmail("");
                    }else {
                        controlSettingsInstance.setEmail(email);
                    }
                }
            }
        });


        phonetxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    String phone=((EditText)view).getText().toString();
                    // A non-empty phone number shorter than 10 characters is stored as empty; for
                    // example "06123" is dropped, while a 10-character entry is kept.
                    if(!"".equals(phone)&&phone.length()<10){
                        controlSettingsInstance.setPhoneNumber("");
                    }else {
                        controlSettingsInstance.setPhoneNumber(phone);
                    }
                }
            }
        });
        nametxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus){
                    String name=((EditText)view).getText().toString();
                    controlSettingsInstance.setName(name);
                }
            }
        });
        tbFull = (CustomToggleButton) rootView.findViewById(R.id.tb_full);
        tbMalfunctioning = (CustomToggleButton) rootView.findViewById(R.id.tb_malfunctioning);

        // The two toggles act as a pair: checking one unchecks the other. The echo stops after one
        // step because the second setChecked finds the first toggle already in the requested
        // state.
        tbFull.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                tbMalfunctioning.setChecked(!b);
            }
        });

        tbMalfunctioning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                tbFull.setChecked(!b);
            }
        });


        imageViewerDialog = new ImageViewerDialog(getContext());
        // A photo changed in the viewer goes through setReportPhoto, so it is rescaled and
        // re-encoded like a new capture.
        imageViewerDialog.setOnImageChangeListener(new ImageViewerDialog.OnImageChangeListener() {
            @Override
            public void onImageChanged(Bitmap bitmap) {
                setReportPhoto(bitmap);
            }
        });

        photoContainer = rootView.findViewById(R.id.photo_container);
        rootView.findViewById(R.id.btn_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                alertDialog.setText(getResources().getString(R.string.take_pic_or_pick));
                alertDialog.setPositiveButton(getResources().getString(R.string.camera), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The returned file path is kept so onActivityResult can read the capture;
                        // it is also saved in the instance state in case the fragment is recreated
                        // meanwhile.
                        newPhotoPath = startTakePhotoIntent(REQUEST_IMAGE_CAPTURE);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setNegativeButton(getResources().getString(R.string.gallery), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSelectPhotoIntent(REQUEST_SELECT_PHOTO);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });

        rootView.findViewById(R.id.iv_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview keeps only a cropped thumbnail, so the full scaled photo is decoded
                // again from the stored bytes for the viewer.
                if(reportPhotoBytes!=null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(reportPhotoBytes, 0, reportPhotoBytes.length);
                    imageViewerDialog.setImageBitmap(bitmap);
                    imageViewerDialog.show();
                }
            }
        });

        rootView.findViewById(R.id.delete_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                alertDialog.setText(getResources().getString(R.string.delete_pic));
                alertDialog.setPositiveButton(getResources().getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unsetReportPhoto();
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setNegativeButton(getResources().getString(R.string.no), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
        btnSend = (Button) rootView.findViewById(R.id.button_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled at once to block a double send; it is re-enabled on a failed check, on
                // a blocked category, or 3000 ms after the task responds.
                btnSend.setEnabled(false);
                storeFocusedField();
                if (checkReportFields()) {

                    Location selectedLocation=(Location)spStreet.getSelected();
                    ContainerSpot containerSpot=(ContainerSpot)spWaste.getSelected();

                    // Chooses the location to send: selectedLatLng when set, otherwise the GPS or
                    // zip-code fallback. checkReportFields has already rejected the case where
                    // both are null.
                    if(selectedLatLng==null){
                        if(fetchedLatLngFromGPSOrZipCode==null){
                            sentLatLng=fetchedLatLngFromGPSOrZipCode;
                        }
                        else {
                            sentLatLng=fetchedLatLngFromGPSOrZipCode;
                        }
                    }else {
                        sentLatLng=selectedLatLng;
                    }

                    // By default the category comes from the chosen street's location; the flag
                    // below switches to a per-container category instead.
                    String categoryId = selectedLocation.reportCategory;

                    if(AbstractConfigurator.getInstance().USE_NEW_LOGIC_FOR_GETTING_CATEGORY_ID)
                    {
                        categoryId = null;
                        Container container = null;

                        // Only the first container of the chosen spot decides the category. With
                        // no spot or an empty container list the category stays null, and the
                        // report is still sent.
                        if(selectedContainerSpot != null && selectedContainerSpot.containerList.size() > 0)
                        {
                            container = selectedContainerSpot.containerList.get(0);
                        }

                        if(tbFull.isChecked())
                        {
                            if(container != null)
                            {
                                categoryId = container.reportCategoryFull;
                            }

                        }
                        else
                        {
                            if(container != null)
                            {
                                categoryId = container.reportCategoryMalfunction;
                            }
                        }


                        // A category of "-" (surrounding spaces ignored) marks a container that
                        // cannot be reported on, so the send stops with a notice and the button is
                        // enabled again.
                        if(categoryId != null && categoryId.trim().equals("-"))
                        {
                            final CustomAlertDialog customAlertDialog = new CustomAlertDialog(getContext());
                            customAlertDialog.setText("Voor deze container kan geen melding gemaakt worden");
                            customAlertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    customAlertDialog.dismiss();
                                }
                            });

                            customAlertDialog.show();

                            btnSend.setEnabled(true);

                            return;
                        }
                    }




                    // The report type follows the toggle pair: "Vol" when the full toggle is
                    // checked, otherwise "Storing".
                    String typeLeeg="";
                    if(tbFull.isChecked()){
                        typeLeeg="Vol";
                    }else {
                        typeLeeg = "Storing";
                    }

                    // The email is read from ApplicationModel rather than the field; the zip code
                    // comes from the last matched map container and is null if none matched.
                    SendFullContainerReportTask.run(getActivity(),selectedLocation,ApplicationModel.getInstance().getEmail(),reportPhotoBytes
                            ,categoryId, sentLatLng, containerSpot==null?"":containerSpot.code, typeLeeg, null, selectedLoc == null ? null : selectedLoc.zipCode);

                } else {
                    btnSend.setEnabled(true);
                }
            }
        });
        // On tablets the picker column gets a fixed width of 300 dp, for example 600 pixels at a
        // density factor of 2.
        if (isTablet) {
            RelativeLayout containersLayout = (RelativeLayout) rootView.findViewById(R.id.rl_container_picker_fragment_container);
            ViewGroup.LayoutParams params = containersLayout.getLayoutParams();
            params.width = (int)(300 * DimensionHelper.getDP());
            containersLayout.setLayoutParams(params);
        }



        // The picker is added through the parent fragment manager and commit runs asynchronously;
        // onViewStateRestored and the fetch receiver later call into this instance.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        containerPickerFragment = new ContainerPickerFragment();
        containerPickerFragment.disableScroll();
        containerPickerFragment.useBorders(getResources().getColor(R.color.secondaryColor));  //Color borders of picker fragment
        transaction.add(R.id.rl_container_picker_fragment_container, containerPickerFragment, getResources().getString(R.string.tag_container_picker));
        transaction.commit();
        updateSendButtonState();
        DeviceHelper.setupKeyboardHider(getActivity(), rootView);
        return rootView;
    }

    /**
     * true starts a nearby-location fetch for the current report location and enables the
     * spinners; false clears both spinners and disables them. Either way the send button state is
     * recomputed.
     */
    private void setLocationReadyState(boolean flag) {
        //Retrieve from location and the containers and pass them to the spinner
       if(flag){
           LatLng myAddress = null;
           // Same priority as the send handler: a chosen location, then the GPS or zip-code
           // fallback.
           if(selectedLatLng!=null){
               myAddress= selectedLatLng;
           }else if(fetchedLatLngFromGPSOrZipCode!=null){
               myAddress=fetchedLatLngFromGPSOrZipCode;
           }else{
               myAddress=null;
           }
           // With no location at all the user is told, and OK resets the spinners through the
           // false branch.
           if(myAddress==null){
               final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
               alertDialog.setText(getResources().getString(R.string.notfetchedaddress));
               alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                   @Override
                   public void onClick(View view) {
                       setLocationReadyState(false);
                       alertDialog.dismiss();
                   }
               });

               alertDialog.show();
           }else{
               // The street spinner is filled only when the GetLocationListTask response reaches
               // the receiver.
               GetLocationListTask.run(getContext(), myAddress);
           }

       }else {
           // Clearing the waste spinner also clears the waste choice, so sending stays disabled
           // until a new spot is picked.
           isWasteSelected = false;
           spStreet.clear();
           spStreet.setPlaceholderText("Kies straat");
           spWaste.clear();
           spWaste.setPlaceholderText("Kies afvalsoort");
       }
        // The spinners take the flag even while the no-location alert is open; the alert's OK then
        // disables them again.
        spStreet.setEnabled(flag);
        spStreet.setClickable(flag);

        spWaste.setEnabled(flag);
        spWaste.setClickable(flag);

        updateSendButtonState();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

       // The current-location marker bitmap is prepared only when a view exists.
       if (getView() == null) return;
        markerBitmap = ImageHelper.getCurrentMarkerBitmap(getActivity());
    }

    /**
     * Restores the form, fills the picker and starts the container fetch. It runs after
     * onCreateView, so the toggles, the picker and the photo views already exist.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Only the malfunctioning toggle is restored; the paired listener sets the full toggle to
        // the opposite state.
        if (savedInstanceState != null) {
            tbMalfunctioning.setChecked(savedInstanceState.getBoolean("is_malfunctioning"));

            reportPhotoBytes = savedInstanceState.getByteArray("photo");
            newPhotoPath = savedInstanceState.getString("photo_path");
            // The saved bytes go through setReportPhoto again, which rebuilds the thumbnail and
            // re-encodes the scaled photo.
            if (reportPhotoBytes != null) setReportPhoto(BitmapFactory.decodeByteArray(reportPhotoBytes, 0 , reportPhotoBytes.length));
        }

        AbstractConfigurator.Garbages sortedGarbages = AbstractConfigurator.getInstance().garbages.sortForLocations();

        for (AbstractConfigurator.GarbageDefinition garbageDefinition : sortedGarbages) {
            // The picker offers only the types flagged showOnMap, in sortForLocations order, which
            // is the same order the receiver uses for the default selection.
            if(!garbageDefinition.showOnMap) continue;

            containerPickerFragment.showWaste(garbageDefinition);
        }

        // Without a network no fetch is started, so the map shows no containers until the fragment
        // is recreated.
        if(DeviceHelper.isOnline(getContext())){
            NewContainerFetcherTask.run(getActivity()); // fetch the coords of the containers
        } else {
            //network is not available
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
        // Single-select mode: the picker reports one selected type at a time, and the listener
        // shows or hides only that type's markers.
        containerPickerFragment.setMultiSelectMode(false);
        // Records the selection on the group so a later refreshMap after a refetch keeps the same
        // types visible.
        containerPickerFragment.setOnWasteSelectListener(new ContainerPickerFragment.Callback() {
            @Override
            public void onWasteSelected(AbstractConfigurator.GarbageDefinition garbage, boolean selected) {
                getContainerGroupByType(garbage.code).selected = selected;

                if (selected) {
                    showContainers(garbage.code);
                } else {
                    hideContainers(garbage.code);
                }
            }
        });
    }

    /**
     * The "photo", "is_malfunctioning" and "photo_path" keys are the ones onViewStateRestored
     * reads back; the camera values are stored only when the map is ready.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putByteArray("photo", reportPhotoBytes);
        outState.putBoolean("is_malfunctioning", tbMalfunctioning.isChecked());
        outState.putString("photo_path", newPhotoPath);
        if (Gmap != null) {
            outState.putFloat("zoom", Gmap.getCameraPosition().zoom);
            outState.putDouble("cameraLat",Gmap.getCameraPosition().target.latitude);
            outState.putDouble("cameraLng",Gmap.getCameraPosition().target.longitude);
        }
    }





    /**
     * The request uses balanced power accuracy; the callback removes the updates after its first
     * fix, so only one fix is taken per connection.
     */
    @Override
    public void onConnected(Bundle bundle) {


        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // The permission check can show a rationale dialog or a system request, and the updates
        // are requested right after it without waiting for its result.
        checkGPSPermission();

        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                mLocationCallback,
                Looper.myLooper());
        Gmap.setMyLocationEnabled(true);
    }

    /**
     * Location updates stop while the client is suspended; the next onConnected requests them
     * again.
     */
    @Override
    public void onConnectionSuspended(int i) {
        if(mFusedLocationClient!=null){
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }


    /**
     * Also invoked from the current-location button, so every step here must tolerate running more
     * than once on the same map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Gmap = googleMap;
        Gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        Gmap.getUiSettings().setMapToolbarEnabled(false);
        Gmap.getUiSettings().setMyLocationButtonEnabled(false);
        Gmap.setInfoWindowAdapter(new CustomMarkerWindow());
        Gmap.setOnInfoWindowClickListener(this);
        // With location available and fine permission granted, the GPS path is used; otherwise the
        // stored zip code is geocoded and marked as the current location.
        if(locationServicesEnabled(getContext())&&(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)){
            buildGoogleApiClient();
        }else{
            Geocoder selected_place_geocoder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());
            List<Address> selectedCoordinatesAddress;
            selectedCoordinatesAddress=null;
            try {
                // Takes at most one geocoder match; with no match the method returns and leaves
                // the camera and the fallback location as they were.
                selectedCoordinatesAddress = selected_place_geocoder.getFromLocationName(ApplicationModel.getInstance().getZipcode().toString(), 1);
                if (selectedCoordinatesAddress == null || selectedCoordinatesAddress.isEmpty()) return;
                Address myAddress=selectedCoordinatesAddress.get(0);
                LatLng latLng = new LatLng(myAddress.getLatitude(), myAddress.getLongitude());
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.title(getResources().getString(R.string.mycurrentloc));
                Bitmap myBitmap =ImageHelper.getCurrentMarkerBitmap(getActivity());
                fetchedLatLngFromGPSOrZipCode=latLng;
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(myBitmap));
                if (mSavedLocationMarker != null) {
                    mSavedLocationMarker.remove();
                }
                mSavedLocationMarker = Gmap.addMarker(markerOptions);
                Gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,17f));
            } catch (IOException e) {
                Log.i("DetermineAddress","No geocoder");
            }
        }
    }

    /**
     * Runs with the selectedLoc left by the last drawn info window; a tap on a marker that matched
     * no fetched location only shows and dismisses the progress dialog.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {


        final CustomProgressDialog progressDialog = new CustomProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.show();

        // This is called on the UI thread, so the runnable runs at once and the progress dialog is
        // dismissed in the same pass.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (selectedLoc != null) {
                    selectedLatLng = new LatLng(selectedLoc.latitude, selectedLoc.longitude);
                    setLocationReadyState(true);
                }
                progressDialog.dismiss();
            }
        });
    }






    /**
     * Replaces any earlier client, so repeated map setup keeps only one connection open.
     */
    protected synchronized void buildGoogleApiClient() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
        // The camera target at this point becomes the last known and fallback location until the
        // first GPS fix replaces it in the location callback.
        ApplicationModel.getInstance().setLastKnownLatLang(new LatLng(Gmap.getCameraPosition().target.latitude, Gmap.getCameraPosition().target.longitude));
        fetchedLatLngFromGPSOrZipCode=new LatLng(Gmap.getCameraPosition().target.latitude, Gmap.getCameraPosition().target.longitude);

    }


    /**
     * true when either the GPS or the network provider is enabled; a provider whose check throws
     * counts as disabled.
     */
    public static boolean locationServicesEnabled(Context context) {
        LocationManager lm = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        if (gps_enabled || network_enabled)
            return true;
        else
            return false;
    }

    //START MOVING MARKER ANIMATION FUNCTION
    public void riseMarker() {
        // Listeners are cleared first so the rise and lower animations never update the marker at
        // the same time.
        markerAnimator.removeAllUpdateListeners();
        markerAnimator.setIntValues(markerAltitude, maxAltitude);
        // Duration is 6 ms per altitude step still to rise: from 0 up to 25 it takes 150 ms, and
        // from 10 it takes 90 ms.
        markerAnimator.setDuration((maxAltitude - markerAltitude) * 6);
        markerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                markerAltitude = (Integer) animation.getAnimatedValue();
                currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), markerAltitude)));
            }
        });
        markerAnimator.start();
    }

    public void lowerMarker() {
        markerAnimator.removeAllUpdateListeners();
        markerAnimator.setIntValues(markerAltitude, 0);
        // Duration is 6 ms per step down to 0: from 25 it takes 150 ms, and from 0 the duration is
        // zero.
        markerAnimator.setDuration(markerAltitude * 6);
        markerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                markerAltitude = (Integer) animation.getAnimatedValue();
                currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), markerAltitude)));
            }
        });
        markerAnimator.start();
    }

    /**
     * Pins the centre marker to the camera target and makes that target the chosen report
     * location, so panning the map changes where the report is sent.
     */
    public void moveMarkerToCenter() {
        if (Gmap != null) {
            selectedLatLng = Gmap.getCameraPosition().target;

            if (currentMarker == null) {
                // The first call creates the marker at altitude 0; its anchor of 0.5 by 0.95 puts
                // the point just above the icon's bottom edge on the location.
                currentMarker = Gmap.addMarker(
                    new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), 0)))
                    .position(selectedLatLng)
                    .anchor(0.5f, 0.95f)
                );
            } else {
                currentMarker.setPosition(selectedLatLng);
            }
        }
    }
    //END MOVING MARKER ANIMATION FUNCTION

    public class TouchableWrapper extends FrameLayout {
        /**
         * A frame that drives the centre marker from touches on the map: it rises on press,
         * follows the camera while moving, and lowers on release. The handler is created on the
         * constructing thread so the timer's work runs back on that thread.
         */
        final Handler handler = new Handler();
        final Timer timer     = new Timer();
        private TimerTask tt;

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // The event is always passed on to the superclass afterwards, so the map still
            // receives the gesture.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    riseMarker();
                    break;

                case MotionEvent.ACTION_MOVE:
                    moveMarkerToCenter();
                    break;

                case MotionEvent.ACTION_UP:
                    lowerMarker();

                    // Each release replaces the previous repeating task, so only one recentring
                    // task runs at a time.
                    if (tt != null) tt.cancel();

                    tt = new TimerTask() {
                        int counter;

                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                public void run() {
                                    moveMarkerToCenter();
                                }
                            });
                        }};

                    timer.purge();
                    // Starts after 5 ms and repeats every 20 ms, recentring the marker while the
                    // map settles after a fling; the task keeps running until the next release
                    // cancels it.
                    timer.schedule(tt, 5, 20); // countdown to correct marker position
                    break;
            }

            return super.dispatchTouchEvent(event);
        }
    }


    /**
     * Sending is allowed only when a waste spot is chosen and, if photos are mandatory, a photo is
     * present; the button's clickable and enabled flags are always set together.
     */
    private void updateSendButtonState() {
        boolean state = isWasteSelected;

        if (AbstractConfigurator.getInstance().ADD_PICTURE_IS_MANDATORY && reportPhotoBytes == null) {
            state = false;
        }

        btnSend.setClickable(state);
        btnSend.setEnabled(state);
    }

    /**
     * Returns false after showing one alert for the first failed rule: mandatory personal info
     * first, then a missing location. The dialog starts with the generic text, which each rule
     * then replaces.
     */
    private boolean checkReportFields() {
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
        alertDialog.setText(getResources().getString(R.string.complete_all_fields_before_send_message));
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        String emailcheck=ApplicationModel.getInstance().getEmail();
        String phonecheck=ApplicationModel.getInstance().getPhonenumber();
        Boolean personalinfo=false;
        // Personal info counts as complete only when both the stored email and the stored phone
        // number are non-empty.
        if(!(emailcheck==null||emailcheck.equals(""))&&!(phonecheck==null||phonecheck.equals(""))){
                personalinfo=true;
        }
        if (!(emailcheck==null||emailcheck.equals(""))&&!(phonecheck==null||phonecheck.equals(""))) {
            personalinfo=true;
        }

        if (AbstractConfigurator.getInstance().PERSONALINFO_IS_MANDATORY && !personalinfo){
            alertDialog.setText(getResources().getString(R.string.fill_your_all_info));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return false;
        }

        // The check fails only when neither a chosen location nor the GPS or zip-code fallback
        // exists.
        if (selectedLatLng == null) {
            if (fetchedLatLngFromGPSOrZipCode == null) {
                alertDialog.setText(getResources().getString(R.string.un_known_location));
                alertDialog.show();
                return false;
            }
        }

        return true;
    }


    /**
     * Scales the photo so its longer side is at most 640 pixels and never enlarges it, keeps the
     * encoded bytes, and shows a centred square crop as the preview.
     */
    private void setReportPhoto(Bitmap photo) {
        int width  = photo.getWidth();
        int height = photo.getHeight();

        // Example: 1920x1080 gives max(3.0, 1.6875) = 3.0 and becomes 640x360; 500x400 gives 0.78,
        // which is clamped to 1 and stays 500x400.
        float sampleSize = Math.max(width / DESIRED_IMAGE_SIZE, height / DESIRED_IMAGE_SIZE);
        sampleSize = Math.max(sampleSize, 1); // Prevent upscaling

        Bitmap scaledPhoto = Bitmap.createScaledBitmap(photo, (int)(width / sampleSize), (int)(height / sampleSize), false);
        // Only the scaled bitmap is encoded for sending and saved state. The preview below is
        // given a square centre crop of it.
        reportPhotoBytes = ImageHelper.getBitmapBytes(scaledPhoto);

        width  = scaledPhoto.getWidth();
        height = scaledPhoto.getHeight();

        // The crop takes the shorter side from the middle: for 640x360 the size is 360 with an x
        // offset of (640 - 360) / 2 = 140 and a y offset of 0.
        int size = Math.min(width, height);
        int offsetX = width > size  ? (width  - size) / 2 : 0;
        int offsetY = height > size ? (height - size) / 2 : 0;

        Bitmap thumbnail = Bitmap.createBitmap(scaledPhoto, offsetX, offsetY, size, size);
        ((ImageView) (photoContainer.findViewById(R.id.iv_photo))).setImageBitmap(thumbnail);
        /**
         *  Show photo frame.
         */
        photoContainer.setVisibility(View.VISIBLE);
        updateSendButtonState();
    }

    /**
     * Clears the bytes as well as the preview, which disables sending again when a photo is
     * mandatory.
     */
    private void unsetReportPhoto() {
        reportPhotoBytes = null;
        ((ImageView)(photoContainer.findViewById(R.id.iv_photo))).setImageBitmap(null);
        photoContainer.setVisibility(View.GONE);
        updateSendButtonState();
    }

    /**
     * A camera capture is read from the file path kept at launch; a gallery pick is read from the
     * returned data URI. Both pass through decodeUri and then setReportPhoto.
     */
    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (result == Activity.RESULT_OK) {
                // The camera result carries no data of its own here; the image is read back from
                // the file path stored when the capture started.
                Uri selectedImage = Uri.fromFile(new File(newPhotoPath));

                try {
                    setReportPhoto(decodeUri(selectedImage, (int)DESIRED_IMAGE_SIZE));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_SELECT_PHOTO && result == Activity.RESULT_OK) {
            // A gallery decode that yields null is skipped, so an unreadable image leaves any
            // earlier photo in place.
            Uri selectedImage = data.getData();

            try {
                Bitmap bitmap = decodeUri(selectedImage, (int)DESIRED_IMAGE_SIZE);
                if (bitmap != null) setReportPhoto(bitmap);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Passes visibility changes to the embedded map fragment, when one is set, so it can react to
     * being hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (touchableMapFragment != null) {
            touchableMapFragment.onHiddenChanged(hidden);
        }
    }

    /**
     * Reads the image twice: first only its bounds, then the pixels with a power-of-two
     * inSampleSize, so the decoded bitmap is at most about twice maxSize on its shorter halving
     * limit instead of full size.
     */
    private Bitmap decodeUri(Uri selectedImage, int maxSize) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        InputStream inputStream = null;

        /**
         *  Get options information from image to figure out
         *  if we need to scale it.
         */
        inputStream = getContext().getContentResolver().openInputStream(selectedImage);

        BitmapFactory.decodeStream(inputStream, null, options);
        ImageHelper.closeQuietly(inputStream);
        int width  = options.outWidth;
        int height = options.outHeight;
        // Example with maxSize 640 and a 4000x3000 image: halving gives 2000x1500 (scale 2), then
        // 1000x750 (scale 4); the next halves, 500x375, fall below 640, so the loop stops and
        // inSampleSize is 4.
        int sampleScale = 1;

        /**
         *  Determine how much to scale down the image
         */
        while (true) {
            // Halving stops as soon as either side would drop below maxSize, so neither side of
            // the decoded image is smaller than maxSize when the original was larger.
            if (width / 2 < maxSize || height / 2 < maxSize) break;

            width /= 2;
            height /= 2;
            sampleScale *= 2;
        }

        /**
         *  Decode the image with inSampleSize set
         */
        BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
        // The decoder may round inSampleSize down to a power of two; the loop already produces
        // only powers of two.
        decodingOptions.inSampleSize = sampleScale;

        inputStream = getContext().getContentResolver().openInputStream(selectedImage);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, decodingOptions);
        ImageHelper.closeQuietly(inputStream);
        return bitmap;
    }



    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void permissionResultReceived(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Request code BaseActivity.PERMISSIONS_REQUEST_ACCESS_LOCATION is used for the fine location
     * request.
     */
    private void checkGPSPermission() {

        // Records the result in gpsPermission. When the permission is missing, it either explains
        // the need first with a dialog whose OK button asks for it, or asks for it directly.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            gpsPermission = false;

            // Android returns true here when the user has already declined once, which is when the
            // explanation dialog is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {


                AlertDialog alertbuilder = new AlertDialog.Builder(getActivity()).create();
                alertbuilder.setTitle("Toestemming");
                alertbuilder.setMessage("Voor het tonen van de containerlocatie in uw omgeving is toestemming vereist om de Locatiebepaling in deze app te mogen gebruiken.");
                alertbuilder.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {


                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, BaseActivity.PERMISSIONS_REQUEST_ACCESS_LOCATION);
                            }
                        });
                alertbuilder.setButton(DialogInterface.BUTTON_NEGATIVE, "Annuleer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
                alertbuilder.show();
            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, BaseActivity.PERMISSIONS_REQUEST_ACCESS_LOCATION);
            }
        } else {
            gpsPermission = true;
        }
    }

    // Scales the marker drawable to a fixed height (larger on tablets), keeping its aspect ratio.
    private BitmapDescriptor getDecodedIcon(Context context, int drawableRes) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableRes);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (isTablet) {
            // Height is fixed at 50 dp on tablets and 40 dp otherwise, with the width scaled to
            // match: an 80x100 image at a density factor of 2 becomes 64x80 on a phone.
            return BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, (int) (width * 50 * DP / height), (int) (DP * 50f), true));
        }
        return BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, (int) (width * 40 * DP / height), (int) (DP * 40f), true));
    }

    /**
     * Supplies the whole info-window view for every marker. Drawing it also records the tapped
     * container's type, number and fetched location, which the click handler and the waste spinner
     * label read later.
     */
    private class CustomMarkerWindow implements GoogleMap.InfoWindowAdapter {


        @Override
        public View getInfoWindow(Marker marker) {
            // A fresh view is inflated for every info window, with a fixed button label and a
            // default address line that a non-empty container location replaces.
            View view = getActivity().getLayoutInflater().inflate(R.layout.view_marker_layout_for_report, null);
            ImageView markerIcon = (ImageView) view.findViewById(R.id.waste_icon);
            TextView markerText = (TextView) view.findViewById(R.id.tv_waste);
            TextView streetview = (TextView) view.findViewById(R.id.address_waste);
            TextView remark = (TextView) view.findViewById(R.id.location_remark);
            Button button =(Button) view.findViewById(R.id.btn_melden) ;
            button.setText("kies");
            streetview.setText("Klik om te navigeren");

            // The marker title is split on '+' and read by position: type, remark, spot
            // description, location, number, location remark and zip code; missing trailing fields
            // stay empty.
            String[] markerTitle = marker.getTitle().split("\\+");
            //Retrieve current marker data



            String containerType = markerTitle[0];
            String dutchContainerType=Garbage.dutchContainerCode(containerType);
            String containerRemark="";
            String containerSpotDescription="";
            String containerLocation="";
            String containerNumber="";
            String locationRemark="";
            String containerZipcode="";

            // Each later field is read only when the title has that many parts, so a title with
            // only a type gives an empty number and zip code.
            if(markerTitle.length>1)
                containerRemark= markerTitle[1];

            if(markerTitle.length>2)
                containerSpotDescription=markerTitle[2];

            if(markerTitle.length>3)
                containerLocation=markerTitle[3];

            if(markerTitle.length>4)
                containerNumber=markerTitle[4];

            if(markerTitle.length>5)
                locationRemark=markerTitle[5];

            if(markerTitle.length>6)
                containerZipcode=markerTitle[6];


            // Kept in fragment fields, so the values of the last drawn window win; the waste
            // spinner label and the send handler rely on them.
            selectedContainerNumber=containerNumber;
            selectedContainerType=containerType;
            selectedLoc=null;
            // A fetched location matches only when both coordinates are exactly equal to the
            // marker's and its zip code equals the title's zip field; without a match selectedLoc
            // stays null.
            for (NewContainerLocation nLoc : getContainerGroupByType(selectedContainerType).containers) {
                if (nLoc.latitude == marker.getPosition().latitude && nLoc.longitude == marker.getPosition().longitude && containerZipcode.equals(nLoc.zipCode)) {

                        selectedLoc = nLoc;


                }

            }


            // The icon comes from the type code in the title, not from the group's marker bitmap.
            markerIcon.setImageResource(Garbage.getGarbageDrawableForMapPicker(containerType));

            markerText.setText(dutchContainerType+(!selectedContainerNumber.equals("")?" ("+selectedContainerNumber+")":""));
            if(!containerLocation.equals("")) {
                streetview.setText(containerLocation);
                streetview.setVisibility(View.VISIBLE);
            }

            // The location remark read from the title is never displayed; the remark view is
            // always hidden.
            remark.setVisibility(View.GONE);
            return view;
        }


        /**
         * Returning null here is allowed because getInfoWindow always returns a view, so the map
         * uses that view in place of the default frame.
         */
        @Override
        public View getInfoContents(Marker arg0) {
            return null;
        }
    }
}
