/*
 * Shows waste-container locations on a Google map and guides the user through a short question
 * flow that ends in sending a report about one container. onAttach registers a receiver for the
 * container-fetch and report-send tasks, onCreateView wires the form and requests the map, and
 * onViewStateRestored fills the type picker and starts the fetch, whose result is grouped per type
 * into ContainerGroup objects and drawn as markers. onMapReady installs the custom info window and
 * centres the map, either on one fused-location fix obtained through the GoogleApiClient
 * connection or on the geocoded stored zip code. Rendering an info window records the matching
 * container in selectedLoc, and tapping it fetches that container's details on a background thread
 * before opening step 2a/3/4 or step 5a/5b/4. Step 4's confirmation sends the report using the
 * shared fields selectedContainerLoc, selectedContainerType, extraData and sentLatLng, and the
 * task's integer result decides which dialog onReportSent shows.
 */
package com.taldania.wastelibrary.fragment.report2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.AbstractConfigurator.GarbageDefinition;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.fragment.ContainerPickerFragment;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.helper.DimensionHelper;
import com.taldania.wastelibrary.helper.ImageHelper;
import com.taldania.wastelibrary.helper.PermissionListener;
import com.taldania.wastelibrary.helper.StringHelper;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.ContainerLocation;
import com.taldania.wastelibrary.model.ControlSettingsInterface;
import com.taldania.wastelibrary.model.Garbage;
import com.taldania.wastelibrary.model.NewContainerLocation;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.NewContainerFetcherTask;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.SendFullContainerReportTask;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.view.BaseActivity;
import com.taldania.wastelibrary.widget.CustomAlertDialog;
import com.taldania.wastelibrary.widget.CustomToggleButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own callback for map readiness, location-client connection events and
 * info-window taps, so all of these entry points read and write the same fields below.
 */
public class ReportFullContainerOnMapFragment extends BaseReportFragment implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, PermissionListener, GoogleMap.OnInfoWindowClickListener {

    /**
     * Marker for the user's own position; setMyCurrentLocation removes the previous one before
     * adding a new one, so at most one such marker is on the map.
     */
    Marker mCurrLocationMarker;

    /**
     * Created in onCreateView; onConnected requests updates through it, and the location callback,
     * onConnectionSuspended and onDestroy remove those updates again.
     */
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Built in buildGoogleApiClient; its asynchronous connect leads to onConnected, which is what
     * starts the location request.
     */
    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;

    /**
     * Passed to requestPermissions in checkGPSPermission and matched in onRequestPermissionsResult
     * to recognise the answer to this request.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 53203;

    /**
     * Assigned only in onMapReady; marker drawing, camera reads and the my-location layer all
     * dereference it, so they depend on the map having arrived first.
     */
    private GoogleMap Gmap;
    private ContainerPickerFragment containerPickerFragment;
    private ControlSettingsInterface controlSettingsInstance;

    /**
     * One entry per container type code, created on demand by getContainerGroupByType; each entry
     * holds the fetched containers, the markers currently drawn and whether the type is selected.
     */
    private List<ContainerGroup> containerGroups = new ArrayList<>();

    /**
     * Position last placed by setMyCurrentLocation, from either a location fix or the zip-code
     * lookup; it is sent with the report as the reporter's location.
     */
    private LatLng sentLatLng;

    /**
     * Panels of the question flow; hideAllSteps hides all six and each openStep method then makes
     * its own panel visible.
     */
    private ViewGroup vgStep2a;
    private ViewGroup vgStep2b;
    private ViewGroup vgStep3;
    private ViewGroup vgStep4a;
    private ViewGroup vgStep5a;
    private ViewGroup vgStep5b;

    /**
     * Static, so it is shared by every instance of this fragment; it is only ever set to true, in
     * onCreateView, and getDecodedIcon reads it to choose the larger marker height.
     */
    private static boolean isTablet;
    /**
     * Answer detail sent with the report; the step 3 toggles set it to "gedeeltelijk" or
     * "helemaalniet" and the step 5b toggles to "vol" or "kapot", and it stays null if neither
     * step ran.
     */
    String extraData = null;

    private float DP = DimensionHelper.getDP();

    private SharedPreferences sharedPreferences;

    public List<Marker> markerList;

    /**
     * Opens the preferences file, registers the task receiver and takes the host as the settings
     * interface; if the host does not implement ControlSettingsInterface the cast fails quietly
     * and controlSettingsInstance stays null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // instanceof is already false for null, so this single test covers both conditions.
        if (context != null && context instanceof Activity) {
            sharedPreferences = context.getSharedPreferences("sp_cont_locations", Context.MODE_PRIVATE);
        }

        // Registration has to happen before onViewStateRestored starts the fetch, so the fetch
        // result and later the send result reach the receiver; onDetach undoes it.
        TaskController.getInstance().register(receiver, NewContainerFetcherTask.class);
        TaskController.getInstance().register(receiver, SendFullContainerReportTask.class);

        // The host supplies the setters the form's focus listeners use to store email, phone
        // number and name.
        try {
            controlSettingsInstance = (ControlSettingsInterface) context;
        } catch (ClassCastException e) {

        }
    }

    /**
     * Activity-based overload doing the same three steps, taking the preferences from
     * getActivity() instead of the passed context.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sharedPreferences = getActivity().getSharedPreferences("sp_cont_locations", Context.MODE_PRIVATE);
        TaskController.getInstance().register(receiver, NewContainerFetcherTask.class);
        TaskController.getInstance().register(receiver, SendFullContainerReportTask.class);

        try {
            controlSettingsInstance = (ControlSettingsInterface) activity;
        } catch (ClassCastException e) {

        }
    }

    /**
     * Unregistering stops task results that finish after detach from calling into a fragment that
     * no longer has an activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        TaskController.getInstance().unregister(receiver);
    }

    /**
     * Disconnecting the client and removing location updates before the superclass teardown keeps
     * location callbacks from arriving on a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the task class. A fetch result is grouped by type and the map redrawn; a send
     * result is converted to an integer with toString, where a negative value means failure with
     * that code, zero or more means success, and a null result shows nothing.
     */
    private Receiver receiver = new Receiver() {
        @Override
        public void onResponseReceive(Object data, Class<? extends AbstractTask> taskClass) {
            if (taskClass == NewContainerFetcherTask.class) {
                divideContainers((List<NewContainerLocation>) data);
                refreshMap();
            } else if (taskClass == SendFullContainerReportTask.class) {

                if (data == null) {
                    // do nothing

                } else {
                    try {
                        // Examples: a result of "12" gives success, "-2" gives failure with the
                        // location-specific message, and "abc" throws NumberFormatException, which
                        // is caught and reported as failure with code -1.
                        if (Integer.parseInt(data.toString()) < 0) {

                            onReportSent(false, Integer.parseInt(data.toString()));

                        } else {

                            onReportSent(true, Integer.parseInt(data.toString()));
                        }
                    } catch (Exception e) {

                        onReportSent(false, -1);
                    }
                }
            }
        }
    };

    /**
     * Sorts fetched containers into per-type groups, replacing the existing lists' contents. A
     * null list is ignored.
     */
    private void divideContainers(List<NewContainerLocation> containers) {
        if (containers == null) {
            return;
        }

        // Groups are emptied rather than discarded, so each group's selected flag and its list of
        // drawn markers survive a refetch; refreshMap afterwards removes the old markers and
        // redraws from the new lists.
        for (ContainerGroup group : containerGroups) {
            group.containers.clear();
        }

        int length = containers.size();

        for (int i = 0; i < length; i++) {

            NewContainerLocation container = containers.get(i);
            // A type code seen for the first time creates a new, unselected group at this point.
            ContainerGroup containerGroup = getContainerGroupByType(container.type);
            containerGroup.containers.add(container);
        }
    }

    /**
     * Builds and shows the result dialog: on success it is titled and its OK button calls
     * returnToPicker and then dismisses; on failure OK only dismisses, leaving the user on the
     * current step.
     */
    private void onReportSent(boolean isSuccess, int errorCode) {
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());

        if (isSuccess) {
            alertDialog.setTitle("MELDEN");
            alertDialog.setText(getResources().getString(R.string.sent_full_report_successfully));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnToPicker();
                    alertDialog.dismiss();
                }
            });

        } else {
            // Codes -2 and -3 get the location-specific text; every other failure, including the
            // -1 produced when the result could not be parsed, gets the generic text.
            if (errorCode == -2 || errorCode == -3) {
                alertDialog.setText(getResources().getString(R.string.failed_send_report_because_of_location));
            } else {
                alertDialog.setText(getResources().getString(R.string.failed_send_report));
            }

            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        }
        alertDialog.show();
    }

    /**
     * Inflates the layout, starts analytics, asks for location permission, finds the child map and
     * picker fragments, pre-fills the contact form and attaches the listeners that save it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_report_full_container_on_map, container, false);

        initAnalytics(AbstractConfigurator.getInstance().container_location_screen);

        // Runtime permission requests exist only from API 23 (M); on earlier versions the
        // permission is granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkGPSPermission();
        }

        // On tablets the black title bar is hidden and the static flag is set, which later makes
        // marker icons larger.
        if (getResources().getBoolean(R.bool.isTablet)) {
            isTablet = true;
            v.findViewById(R.id.rl_black_title_layout).setVisibility(View.GONE);
        }

        // init gps provider
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // The map fragment is looked up by tag in the child fragment manager, so the layout must
        // declare it under that tag; getMapAsync later delivers the map to onMapReady.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("google_map");
        mapFragment.getMapAsync(this);

        ((ImageView) v.findViewById(R.id.mylocationbtn)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The my-location button re-runs onMapReady on the map already held, which
                // re-applies its settings and either rebuilds the location client for a new fix or
                // geocodes the zip code again.
                onMapReady(Gmap);

            }
        });

        // Picker looked up by its tag string; onViewStateRestored fills it and listens to its
        // selections.
        containerPickerFragment = (ContainerPickerFragment) getChildFragmentManager().findFragmentByTag(getResources().getString(R.string.tag_container_picker));
        initializeBackButton(v, R.id.backbtn);

        vgStep2a = v.findViewById(R.id.ll_step_2a);
        vgStep2b = v.findViewById(R.id.ll_step_2b);
        vgStep3 = v.findViewById(R.id.ll_step_3);
        vgStep4a = v.findViewById(R.id.ll_step_4a);
        vgStep5a = v.findViewById(R.id.ll_step_5a);
        vgStep5b = v.findViewById(R.id.ll_step_5b);

        // One listener is shared by both help icons, so they show the same alert.
        View.OnClickListener helpClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity) getActivity()).showBasicAlert(getString(R.string.full_container_report_alert_text), "WERKT DE PAS?");
            }
        };
        v.findViewById(R.id.iv_melding_help).setOnClickListener(helpClickListener);
        v.findViewById(R.id.iv_melding_help_non_grey).setOnClickListener(helpClickListener);

        final EditText et_email = (EditText) v.findViewById(R.id.et_email);
        final EditText et_phone_number = (EditText) v.findViewById(R.id.et_phone_number);
        final EditText et_name = (EditText) v.findViewById(R.id.et_name);

        // The name field is shown only when the configuration flag is set, but it is pre-filled
        // from the model either way.
        if(AbstractConfigurator.getInstance().USE_NAME_IN_MELDING) {
            et_name.setVisibility(View.VISIBLE);
        } else {
            et_name.setVisibility(View.GONE);
        }

        String email = ApplicationModel.getInstance().getEmail();
        String phoneNumber = ApplicationModel.getInstance().getPhonenumber();
        String name = ApplicationModel.getInstance().getName();

        et_email.setText(email);
        et_phone_number.setText(phoneNumber);
        et_name.setText(name);

        // On focus loss the email is stored when it is empty or valid according to StringHelper;
        // anything else is stored as "", so an invalid address clears the saved value while the
        // text stays in the field.
        et_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String value = ((EditText) v).getText().toString();

                    if ("".equals(value) || StringHelper.isValidEmail(value)) {
                        controlSettingsInstance.setEmail(value);
                    } else {
                        controlSettingsInstance.setEmail("");
                    }
                }
            }
        });

        // On focus loss the phone number is kept when empty or at least 10 characters long:
        // "1234567890" is stored as typed, while "12345" is stored as "".
        et_phone_number.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String value = ((EditText) v).getText().toString();

                    if ("".equals(value) || value.length() >= 10) {
                        controlSettingsInstance.setPhoneNumber(value);
                    } else {
                        controlSettingsInstance.setPhoneNumber("");
                    }
                }
            }
        });

        // The name is stored exactly as typed, without any validation.
        et_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String value = ((EditText) v).getText().toString();
                    controlSettingsInstance.setName(value);
                }
            }
        });

        // Initialising the Maps API lets BitmapDescriptorFactory be used, as ContainerGroup does
        // when decoding icons, even before the map has been delivered.
        MapsInitializer.initialize(getContext());

        return v;
    }

    /**
     * Runs after the view exists: fills the picker, starts the container fetch, wires selection
     * changes to the groups and preselects grey waste.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Only definitions flagged showOnMap get a picker entry, in the order returned by
        // sortForLocations.
        for (GarbageDefinition definition : AbstractConfigurator.getInstance().garbages.sortForLocations()) {
            if (!definition.showOnMap) {
                continue;
            }

            containerPickerFragment.showWaste(definition);
        }

        //Check Internet state for fetching containers
        if (DeviceHelper.isOnline(getContext())) {
            NewContainerFetcherTask.run(getActivity());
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


        // Multi-select lets several types be on the map at once. The callback sets the group's
        // selected flag and adds or removes its markers; refreshMap reads the same flag when
        // fetched data arrives, so a choice made before the fetch completes still applies then.
        containerPickerFragment.setMultiSelectMode(true);
        containerPickerFragment.setOnWasteSelectListener(new ContainerPickerFragment.Callback() {
            @Override
            public void onWasteSelected(GarbageDefinition definition, boolean isSelected) {
                getContainerGroupByType(definition.code).selected = isSelected;
                if (isSelected) {

                    showContainers(definition.code);
                } else {

                    hideContainers(definition.code);
                }
            }
        });

        // Grey waste is preselected when it is shown on the map; if the fetch has not returned yet
        // its group is still empty here, and refreshMap draws its markers once the data arrives.
        GarbageDefinition greyDef = AbstractConfigurator.getInstance().greyWaste;
        if (greyDef.showOnMap) {
            getContainerGroupByType(greyDef.code).selected = true;
            showContainers(greyDef.code);

            List<ContainerPickerFragment.Choice> choiceList = containerPickerFragment.getChoices();

            for (ContainerPickerFragment.Choice choice : choiceList) {
                if (choice.definition.code.equals(greyDef.code)) {
                    choice.setSelected(true);
                }
            }
        }
        // Afterwards every picker choice is marked selected, not only the grey-waste one.
        for (int i = 0; i < containerPickerFragment.getChoices().size(); i++) {
            containerPickerFragment.getChoices().get(i).setSelected(true);
        }
    }

    /**
     * Does nothing when fine location is already granted. Otherwise it shows an explanation first
     * when the platform advises one (OK requests, "Annuleer" only dismisses) or requests directly,
     * using MY_PERMISSIONS_REQUEST_LOCATION as the request code.
     */
    private void checkGPSPermission() {
        // Here, getActivity() is the current activity
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                final AlertDialog alertDialog;
                alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("Toestemming");
                alertDialog.setMessage("Voor het tonen van de containerlocatie in uw omgeving is toestemming vereist om de Locatiebepaling in deze app te mogen gebruiken.");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                MY_PERMISSIONS_REQUEST_LOCATION);

                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Annuleer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);

            }
        }
    }

    @Override
    public void permissionResultReceived(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * A cancelled request delivers empty result arrays, which the length test treats as denial; on
     * a grant the permission is checked again before building the client if none exists and
     * turning on the map's my-location layer, which requires the map to be present.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        if (mGoogleApiClient == null) {
                            buildGoogleApiClient();
                        }

                        Gmap.setMyLocationEnabled(true);

                    }
                } else {
                    Toast.makeText(getActivity(), "permission denied", Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Disconnects any existing client so only one stays connected, then builds one with the
     * LocationServices API and connects it; connect is asynchronous and its success arrives in
     * onConnected.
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

        // Stores the current camera target, not a location fix, as the last known position,
        // because no fix exists yet at this point.
        ApplicationModel.getInstance().setLastKnownLatLang(new LatLng(Gmap.getCameraPosition().target.latitude, Gmap.getCameraPosition().target.longitude));

    }

    /**
     * Returns true when either the GPS or the network provider is enabled; an exception from
     * isProviderEnabled is logged and treated as disabled for that provider, so false from both
     * gives false.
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

    /**
     * Requests balanced-power updates delivered on the current thread's looper, re-checks the
     * permission first and turns on the my-location layer; the callback below stops the updates
     * after the first result.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        //Location Services default settings
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        checkGPSPermission();

        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                mLocationCallback,
                Looper.myLooper());

        Gmap.setMyLocationEnabled(true);
    }

    /**
     * Each location in a result moves the position marker and camera, so the last one in a batch
     * wins; updates are removed after the first, making this a single fix. It stops if the
     * fragment has lost its activity, because setMyCurrentLocation needs a context.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {

                if (getActivity() == null) {
                    return;
                }

                setMyCurrentLocation(new LatLng(location.getLatitude(), location.getLongitude()));

                if (mFusedLocationClient != null) {
                    mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                }

            }
        }
    };

    /**
     * When the connection is suspended the updates are stopped; nothing here requests them again.
     */
    @Override
    public void onConnectionSuspended(int i) {
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Replaces the position marker, records the position for the report and moves the camera to it
     * at zoom level 18 without animation.
     */
    public void setMyCurrentLocation(LatLng latLng) {
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker.remove();
        }

        sentLatLng = latLng;
        //Place current location marker
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.title(getContext().getResources().getString(R.string.mycurrentloc));
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity())));
        mCurrLocationMarker = Gmap.addMarker(markerOptions);
        Gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18.0F));

    }

    /**
     * Saves zoom and camera target under the keys "zoom", "cameraLat" and "cameraLng"; skipped
     * when the map has not arrived.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (Gmap == null) {
            return;
        }
        savedInstanceState.putFloat("zoom", Gmap.getCameraPosition().zoom);
        savedInstanceState.putDouble("cameraLat", Gmap.getCameraPosition().target.latitude);
        savedInstanceState.putDouble("cameraLng", Gmap.getCameraPosition().target.longitude);

    }

    /**
     * Adds one marker per container of the type, using the group's icon, the anchor for that type
     * and the full marker text as title, and records each marker in the group so hideContainers
     * can remove it; calling this twice without hiding in between draws duplicates.
     */
    private void showContainers(String containerType) {
        PointF anchorPoint = ContainerLocation.getAnchorPointByType(containerType);

        ContainerGroup containerGroup = getContainerGroupByType(containerType);

        for (NewContainerLocation containerLocation : containerGroup.containers) {

            // The marker title is the '+'-separated text CustomMarkerWindow splits to rebuild the
            // info window, so the field order of getFullMarkerText and that parser must match.
            LatLng latLng = new LatLng(containerLocation.latitude, containerLocation.longitude);

            MarkerOptions markerOptions = new MarkerOptions()
                    .icon(containerGroup.markerBitmap)
                    .position(latLng)
                    .anchor(anchorPoint.x, anchorPoint.y)
                    .title(containerLocation.getFullMarkerText());

            Marker addedMarker = Gmap.addMarker(markerOptions);

            containerGroup.markerList.add(addedMarker);
        }
    }

    /**
     * Removes the type's markers from the map and empties the list; an empty list makes this a
     * no-op.
     */
    private void hideContainers(String type) {
        List<Marker> markerList = getContainerGroupByType(type).markerList;

        if (markerList.size() > 0) {
            for (int i = 0; i < markerList.size(); i++) {
                Marker marker = markerList.get(i);

                marker.remove();
            }
            markerList.clear();
        }
    }

    /**
     * After a fetch each group's old markers are removed and, for selected groups, redrawn from
     * the new container lists.
     */
    private void refreshMap() {
        for (ContainerGroup containerGroup : containerGroups) {
            hideContainers(containerGroup.type);
            if (containerGroup.selected) {

                showContainers(containerGroup.type);
            } else {

                hideContainers(containerGroup.type);
            }
        }
    }

    /**
     * Configures the delivered map, installs the custom info window and its click listener, then
     * centres the map on a location fix or the stored zip code.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Gmap = googleMap;
        Gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        //Settings for Google Map
        Gmap.getUiSettings().setMapToolbarEnabled(false);
        Gmap.getUiSettings().setMyLocationButtonEnabled(false);

        Gmap.setInfoWindowAdapter(new CustomMarkerWindow());
        Gmap.setOnInfoWindowClickListener(this);

        // With navigation enabled a marker tap only opens its info window; returning true consumes
        // the event, so the map's default tap behaviour does not run.
        if (AbstractConfigurator.getInstance().ENABLE_NAVIGATE_TO_CONTAINERS) {
            Gmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    marker.showInfoWindow();
                    return true;
                }
            });
        }
        // A location fix is used only when a provider is enabled and fine-location permission is
        // granted; otherwise the stored zip code is geocoded instead.
        if (locationServicesEnabled(getContext()) &&
                ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            buildGoogleApiClient();
        } else {
            //Resolve the user's Zip-code to lat long
            Geocoder coder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());
            List<Address> address;

            try {
                // Asks for at most one match; with no match the camera stays where it is, and an
                // IOException from a missing geocoder backend or network is logged and ignored.
                address = coder.getFromLocationName(ApplicationModel.getInstance().getZipcode().toString(), 1);
                if (address.size() > 0) {
                    Address location = address.get(0);
                    setMyCurrentLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                }
            } catch (IOException e) {
                Log.i("DetermineAddress", "No geocoder");
            }

        }
    }

    /**
     * Container whose coordinates and zip code match the marker of the last info window drawn; set
     * by CustomMarkerWindow and read by the info-window click and the steps, or null when nothing
     * matched.
     */
    NewContainerLocation selectedLoc = null;
    /**
     * Details for selectedLoc fetched in onInfoWindowClick; openTypeLayer and the send step read
     * it.
     */
    com.taldania.wastelibrary.model.Location selectedContainerLoc = null;
    /**
     * Type code taken from the last info window's marker title.
     */
    String selectedContainerType = null;

    /**
     * Uses the container chosen while drawing the last info window rather than the marker
     * argument, copying it to a final local so a later info window cannot change it during the
     * fetch; without a match the tap does nothing.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        final NewContainerLocation clickedLoc = selectedLoc;
        if (clickedLoc == null) {
            return;
        }

        // The detail lookup runs off the main thread, and its result is handed back with
        // runOnUiThread, either as an error dialog or by opening the question flow.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Written on this background thread and read on the UI thread in openTypeLayer,
                // which is only posted after this assignment has completed.
                selectedContainerLoc = ApplicationController.getInstance().getContainerDetails(clickedLoc.latitude, clickedLoc.longitude, clickedLoc.id);

                // The fragment may be detached while the lookup runs; without an activity there is
                // nothing to show, so the thread ends.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                if (selectedContainerLoc == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final CustomAlertDialog alertDialog = new CustomAlertDialog(activity);
                            alertDialog.setText("Kan geen verbinding maken, probeer later nog eens.");
                            alertDialog.setPositiveButton("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        }
                    });
                    return;
                }

                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openTypeLayer();
                    }
                });
            }
        }).start();
    }

    /**
     * A null back listener gives the default back action, returning from the questions to the map;
     * a null next listener hides the next button with INVISIBLE, keeping its space. The boolean
     * only picks the next label: true gives "Volgende >", false (step 4) gives "Nu melden"; back
     * visibility is not changed.
     */
    private void setBottomStepButtons(boolean backBtnVisibility, View.OnClickListener backListener, View.OnClickListener nextListener) {
        Button btn_back = getView().findViewById(R.id.btn_bottom_back);
        if (backListener == null) {
            btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    getView().findViewById(R.id.ll_step_1_layout).setVisibility(View.GONE);
                    getView().findViewById(R.id.google_map).setVisibility(View.VISIBLE);
                }
            });
        } else {
            btn_back.setOnClickListener(backListener);
        }

        Button btn_next = getView().findViewById(R.id.btn_bottom_next);
        if (nextListener != null) {
            btn_next.setVisibility(View.VISIBLE);
            btn_next.setText(backBtnVisibility ? "Volgende >" : "Nu melden");
            btn_next.setOnClickListener(nextListener);
        } else {
            btn_next.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Returns a complete custom window from getInfoWindow, so the map does not use
     * getInfoContents. Drawing also sets selectedContainerType and selectedLoc, which the
     * info-window click depends on.
     */
    private class CustomMarkerWindow implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(final Marker marker) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.view_marker_layout_for_report, null);

            ImageView iv = (ImageView) v.findViewById(R.id.waste_icon);
            TextView tv = (TextView) v.findViewById(R.id.tv_waste);
            TextView address = (TextView) v.findViewById(R.id.address_waste);
            TextView location_remark = (TextView) v.findViewById(R.id.location_remark);
            address.setText("Klik om te navigeren");

            String markerTitle = marker.getTitle();
            // Title fields in order: code, street, house number, remark, unique value, address,
            // zip code; absent trailing fields become "". Example: "A+Main+12" gives code "A",
            // street "Main", house number "12" and empty values for the rest.
            String[] markerTitles = markerTitle.split("\\+");
            String container_code = markerTitles[0];
            String container_name = Garbage.dutchContainerCode(container_code);
            String street = markerTitles.length > 1 ? markerTitles[1] : "";
            String houseNumber = markerTitles.length > 2 ? markerTitles[2] : "";
            String remarkValue = markerTitles.length > 3 ? markerTitles[3] : "";
            String unique = markerTitles.length > 4 ? markerTitles[4] : "";
            String addressVal = markerTitles.length > 5 ? markerTitles[5] : "";
            String zipcode = markerTitles.length > 6 ? markerTitles[6] : "";

            selectedContainerType = container_code;
            selectedLoc = null;

            ContainerGroup containersOfSelectedType = getContainerGroupByType(container_code);
            // Matching is by exact equality of both coordinates and the zip code, which works
            // because the marker was built from the same doubles; with several matches the last
            // one wins, and with none selectedLoc stays null.
            for (NewContainerLocation containerLocation : containersOfSelectedType.containers) {
                if (containerLocation.latitude == marker.getPosition().latitude && containerLocation.longitude == marker.getPosition().longitude && zipcode.equals(containerLocation.zipCode)) {
                    selectedLoc = containerLocation;
                }
            }

            iv.setImageResource(Garbage.getGarbageDrawableForMapPicker(container_code));
            tv.setText(container_name + (!unique.equals("") ? " (" + unique + ")" : ""));

            // Address text priority: the default "Klik om te navigeren", replaced by the street
            // (plus house number when the configuration flag is set and a number exists), replaced
            // in turn by the full address field when present.
            String fullAddress = "";
            if (!street.equals("")) {
                fullAddress += street;
                if (AbstractConfigurator.getInstance().DISPLAY_HOUSENUMBER_IN_MARKER_CONTAINERLOCATION && !houseNumber.equals("")) {
                    fullAddress += " " + houseNumber;
                }
            }

            if (!fullAddress.equals("")) {
                address.setText(fullAddress.trim());
            }

            if (!addressVal.equals("")) {
                address.setText(addressVal);
            }

            // The remark view is set and shown only for a non-empty remark; otherwise it keeps the
            // visibility from the layout.
            if (!remarkValue.equals("")) {
                location_remark.setText(remarkValue);
                location_remark.setVisibility(View.VISIBLE);
            }
            return v;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    /**
     * Swaps the map for the question layout and titles it with the container type name plus the
     * unique value; the variable named zipCode holds that suffix, so unique "7" gives " (7)" and
     * an empty unique gives "".
     */
    private void openTypeLayer() {
        getView().findViewById(R.id.google_map).setVisibility(View.GONE);
        getView().findViewById(R.id.ll_step_1_layout).setVisibility(View.VISIBLE);

        String zipCode = !selectedContainerLoc.unique.equals("") ? " (" + selectedContainerLoc.unique + ")" : "";

        String containerTypeText = Garbage.dutchContainerCode(selectedContainerType);
        TextView containerTypeTextView = (TextView) getView().findViewById(R.id.tv_container_description_text);
        containerTypeTextView.setText(containerTypeText + zipCode);

        // Grey waste, or any type when the configuration flag is set, follows the 2a/3/4 route;
        // every other type follows 5a/5b/4.
        if (AbstractConfigurator.getInstance().ALWAYS_USE_FIRST_LOGIC_ON_FULL_REPORT_OVER_MAP
                || selectedContainerType.equals(AbstractConfigurator.getInstance().greyWaste.code)) {
            openStep2a();
        } else {
            openStep5a();
        }
    }

    /**
     * Containers whose access type is "Open" skip this question and go straight to step 3; step
     * 3's back button mirrors this by returning to the map for them.
     */
    private void openStep2a() {
        if (selectedLoc.accessType != null && selectedLoc.accessType.equals("Open")) {
            openStep3();
            return;
        }

        hideAllSteps();
        vgStep2a.setVisibility(View.VISIBLE);

        final CustomToggleButton tb_2a_ja = getView().findViewById(R.id.tb_2a_ja);
        final CustomToggleButton tb_2a_nee = getView().findViewById(R.id.tb_2a_nee);

        // The two toggles stay mutually exclusive: checking one unchecks the other and unchecking
        // one checks the other, so one stays checked. The chain ends because setChecked with an
        // unchanged state notifies no listener.
        tb_2a_ja.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tb_2a_nee.setChecked(false);
                } else {
                    tb_2a_nee.setChecked(true);
                }
            }
        });

        tb_2a_nee.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tb_2a_ja.setChecked(false);
                } else {
                    tb_2a_ja.setChecked(true);
                }
            }
        });

        // The default "ja" is applied only when neither toggle is checked, so coming back to this
        // step keeps the earlier answer.
        if (!tb_2a_ja.isChecked() && !tb_2a_nee.isChecked()) {
            tb_2a_ja.setChecked(true);
        }

        // "nee" leads to step 2b, whose back button returns here; "ja" leads to step 3. Back uses
        // the default return to the map.
        setBottomStepButtons(true, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tb_2a_nee.isChecked()) {
                    openStep2b(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openStep2a();
                        }
                    });
                } else {
                    openStep3();
                }
            }
        });
    }

    /**
     * Final stop with no next button: it offers the contact page in an external viewer and then
     * returns to the picker, while back goes to whichever step opened it.
     */
    private void openStep2b(View.OnClickListener backListener) {
        hideAllSteps();
        vgStep2b.setVisibility(View.VISIBLE);

        getView().findViewById(R.id.btn_open_url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.contact_url)));
                    startActivity(intent);
                    returnToPicker();

                } catch (ActivityNotFoundException exception) {

                    Toast.makeText(getActivity(), "No application can handle this request. Please install a web browser", Toast.LENGTH_LONG).show();
                    exception.printStackTrace();
                }
            }
        });

        setBottomStepButtons(true, backListener, null);
    }

    /**
     * Two mutually exclusive answers that write "gedeeltelijk" or "helemaalniet" into extraData;
     * the default setChecked fires the listener, so the default answer is recorded too.
     */
    private void openStep3() {
        hideAllSteps();
        vgStep3.setVisibility(View.VISIBLE);

        final CustomToggleButton tb_3_gedeeltelijk = getView().findViewById(R.id.tb_3_gedeeltelijk);
        final CustomToggleButton tb_3_helemaan_niet = getView().findViewById(R.id.tb_3_helemaan_niet);

        tb_3_gedeeltelijk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tb_3_helemaan_niet.setChecked(false);
                    extraData = "gedeeltelijk";
                } else {
                    tb_3_helemaan_niet.setChecked(true);
                }
            }
        });

        tb_3_helemaan_niet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tb_3_gedeeltelijk.setChecked(false);
                    extraData = "helemaalniet";
                } else {
                    tb_3_gedeeltelijk.setChecked(true);
                }
            }
        });

        if (!tb_3_gedeeltelijk.isChecked() && !tb_3_helemaan_niet.isChecked()) {
            tb_3_helemaan_niet.setChecked(true);
        }

        // Back goes to the map for "Open" containers, which skipped step 2a, and to step 2a
        // otherwise; next opens step 4 with a back button leading here.
        setBottomStepButtons(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedLoc.accessType != null && selectedLoc.accessType.equals("Open")) {
                    getView().findViewById(R.id.ll_step_1_layout).setVisibility(View.GONE);
                    getView().findViewById(R.id.google_map).setVisibility(View.VISIBLE);
                } else {
                    openStep2a();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStep4(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openStep3();
                    }
                });
            }
        });
    }

    /**
     * Last step before sending: the next button, labelled "Nu melden", asks for confirmation, and
     * only "Ja, melden" proceeds.
     */
    private void openStep4(View.OnClickListener backListener) {
        hideAllSteps();
        vgStep4a.setVisibility(View.VISIBLE);

        setBottomStepButtons(false, backListener, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity());
                alertDialog.setTitle("MELDEN");
                alertDialog.setText("Weet u zeker dat u deze melding wilt maken?");
                alertDialog.setPositiveButton("Ja, melden", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        // Validation reads email and phone from ApplicationModel, which the focus
                        // listeners fill only on focus loss, so storeFocusedField is called before
                        // checking.
                        storeFocusedField();
                        if (checkReportFields()) {
                            // Sends the details, stored email, report category, the recorded
                            // position, type code, the fixed label "Storing", the step answer and
                            // the selected container's zip code; sentLatLng is null if no position
                            // was ever placed. The result arrives in the receiver.
                            SendFullContainerReportTask.run(getActivity(), selectedContainerLoc, ApplicationModel.getInstance().getEmail(), null, selectedContainerLoc.reportCategory, sentLatLng, selectedContainerType, "Storing", extraData, selectedLoc.zipCode);
                        }
                    }
                });
                alertDialog.setNegativeButton("Annuleren", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * Three mutually exclusive answers: checking one disables it, so tapping it again cannot
     * uncheck it, and re-enables and unchecks the other two; the first is checked by default when
     * none is.
     */
    private void openStep5a() {
        hideAllSteps();
        vgStep5a.setVisibility(View.VISIBLE);

        final CustomToggleButton tb_5a_voor_deze = getView().findViewById(R.id.tb_5a_voor_deze);
        final CustomToggleButton tb_5a_ja = getView().findViewById(R.id.tb_5a_ja);
        final CustomToggleButton tb_5a_nee = getView().findViewById(R.id.tb_5a_nee);

        tb_5a_voor_deze.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tb_5a_voor_deze.setEnabled(false);
                    tb_5a_ja.setEnabled(true);
                    tb_5a_nee.setEnabled(true);
                    tb_5a_ja.setChecked(false);
                    tb_5a_nee.setChecked(false);
                }
            }
        });

        tb_5a_ja.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tb_5a_ja.setEnabled(false);
                    tb_5a_voor_deze.setEnabled(true);
                    tb_5a_nee.setEnabled(true);
                    tb_5a_voor_deze.setChecked(false);
                    tb_5a_nee.setChecked(false);
                }
            }
        });

        tb_5a_nee.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tb_5a_nee.setEnabled(false);
                    tb_5a_voor_deze.setEnabled(true);
                    tb_5a_ja.setEnabled(true);
                    tb_5a_voor_deze.setChecked(false);
                    tb_5a_ja.setChecked(false);
                }
            }
        });

        if (!tb_5a_voor_deze.isChecked() && !tb_5a_ja.isChecked() && !tb_5a_nee.isChecked()) {
            tb_5a_voor_deze.setChecked(true);
        }

        // "nee" leads to step 2b with a back button to this step; the other two answers lead to
        // step 5b. Back uses the default return to the map.
        setBottomStepButtons(true, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tb_5a_nee.isChecked()) {
                    openStep2b(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openStep5a();
                        }
                    });
                } else {
                    openStep5b();
                }
            }
        });
    }

    /**
     * Two mutually exclusive answers that write "vol" or "kapot" into extraData, defaulting to
     * "vol"; back returns to step 5a and next opens step 4 with a back button leading here.
     */
    private void openStep5b() {
        hideAllSteps();
        vgStep5b.setVisibility(View.VISIBLE);

        final CustomToggleButton tb_5b_de_container = getView().findViewById(R.id.tb_5b_de_container);
        final CustomToggleButton tb_5b_de_opening = getView().findViewById(R.id.tb_5b_de_opening);

        tb_5b_de_container.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tb_5b_de_opening.setChecked(false);
                    extraData = "vol";
                } else {
                    tb_5b_de_opening.setChecked(true);
                }
            }
        });

        tb_5b_de_opening.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tb_5b_de_container.setChecked(false);
                    extraData = "kapot";
                } else {
                    tb_5b_de_container.setChecked(true);
                }
            }
        });

        if (!tb_5b_de_container.isChecked() && !tb_5b_de_opening.isChecked()) {
            tb_5b_de_container.setChecked(true);
        }

        setBottomStepButtons(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStep5a();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStep4(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openStep5b();
                    }
                });
            }
        });
    }

    /**
     * Called at the start of every openStep method so that only the panel opened afterwards is
     * visible.
     */
    private void hideAllSteps() {
        vgStep2a.setVisibility(View.GONE);
        vgStep2b.setVisibility(View.GONE);
        vgStep3.setVisibility(View.GONE);
        vgStep4a.setVisibility(View.GONE);
        vgStep5a.setVisibility(View.GONE);
        vgStep5b.setVisibility(View.GONE);
    }

    /**
     * Personal info counts as present only when email and phone are both non-null and non-empty.
     * The dialog is shown only when the configuration makes that info mandatory and it is missing,
     * returning false; in every other case it returns true without showing anything.
     */
    private boolean checkReportFields() {
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());

        //Message for Incomplete fields or no fields exist
        alertDialog.setText(getResources().getString(R.string.complete_all_fields_before_send_message));
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        String email = ApplicationModel.getInstance().getEmail();
        String phone = ApplicationModel.getInstance().getPhonenumber();
        Boolean hasPersonalInfo = false;

        if (email != null && !email.equals("") && phone != null && !phone.equals("") &&
                email != null && !email.equals("") &&
                phone != null && !phone.equals("")) {
            hasPersonalInfo = true;
        }

        if (AbstractConfigurator.getInstance().PERSONALINFO_IS_MANDATORY && !hasPersonalInfo) {
            alertDialog.setText(getResources().getString(R.string.fill_your_all_info));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return false;
        }

        //All check complete
        return true;
    }

    /**
     * Linear search by type code; when no group matches, an empty unselected group is created and
     * appended, so it does not return null and any lookup, including one from a marker title, can
     * add a group.
     */
    public ContainerGroup getContainerGroupByType(String type) {
        for (int i = 0; i < containerGroups.size(); i++) {
            if (containerGroups.get(i).type.equals(type)) {
                return containerGroups.get(i);
            }
        }

        ContainerGroup containerGroup = new ContainerGroup(type);
        containerGroups.add(containerGroup);
        return containerGroup;
    }

    /**
     * Scales the resource bitmap to a fixed height of 40 times DP, or 50 times DP on tablets,
     * keeping the aspect ratio, so a 60-by-120 image ends up half as wide as it is tall; the int
     * casts truncate fractional pixels.
     */
    private BitmapDescriptor getDecodedIcon(Context mContext, int resource) {
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resource);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (isTablet) {
            return BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, (int) ((50 * width * DP) / height), (int) (50 * DP), true));
        } else {
            return BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, (int) ((40 * width * DP) / height), (int) (40 * DP), true));
        }
    }

    //Internal container group class for container class
    private class ContainerGroup {
        /**
         * Whether the type is shown; set by the picker callback and the grey-waste preselection,
         * and read by refreshMap.
         */
        public boolean selected;
        /**
         * Fetched containers of this type, emptied and refilled by divideContainers on every
         * fetch.
         */
        public List<NewContainerLocation> containers = new ArrayList<>();
        /**
         * Markers currently on the map for this type; filled by showContainers and emptied by
         * hideContainers.
         */
        public List<Marker> markerList = new ArrayList<>();
        /**
         * Icon decoded once per group; it stays null when the group was created without a context
         * or the type has no garbage definition.
         */
        public BitmapDescriptor markerBitmap;
        private String type;

        /**
         * The icon comes from the definition's markerDrawableRes and is decoded only while the
         * fragment has a context.
         */
        public ContainerGroup(String type) {
            this.type = type;


            if (getContext() != null) {
                GarbageDefinition definition = AbstractConfigurator.getInstance().garbages.byCode(type);
                markerBitmap = definition == null ? null : getDecodedIcon(getContext(), definition.markerDrawableRes);
            }

        }

        public String getType() {
            return type;
        }
    }
}
