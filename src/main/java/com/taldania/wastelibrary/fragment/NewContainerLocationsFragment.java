/*
 * Shows a map of waste container locations that the user filters by waste type through a child
 * ContainerPickerFragment. Container data arrives from NewContainerFetcherTask through the
 * registered receiver, or on restore from JSON held by ApplicationModel; divideContainers sorts it
 * into one list per waste type, and showContainers and hideContainers add or remove that type's
 * markers. The picker selection is kept in choiceStates and in SharedPreferences under "cont_"
 * plus the waste code. Location comes from a fused location client once a GoogleApiClient
 * connects, or from geocoding the stored zipcode when location services are off. Results that
 * arrive before the map is ready wait until onMapReady applies them.
 */
package com.taldania.wastelibrary.fragment;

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
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.helper.DimensionHelper;
import com.taldania.wastelibrary.helper.ImageHelper;
import com.taldania.wastelibrary.helper.PermissionListener;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.ContainerLocation;
import com.taldania.wastelibrary.model.Garbage;
import com.taldania.wastelibrary.model.LongLat;
import com.taldania.wastelibrary.model.NewContainerLocation;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.GeocodeTask;
import com.taldania.wastelibrary.task.NewContainerFetcherTask;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.widget.CustomAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class NewContainerLocationsFragment extends AnalyticsPageFragment implements ContainerPickerFragment.Callback, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, PermissionListener, GoogleMap.OnInfoWindowClickListener {

    /**
     * Used as the earth radius in metres by meterToLatitude and meterToLongitude to turn metre
     * offsets into degrees.
     */
    private static final double EARTHRADIUS = 6366198;
    private Marker currentMarker;
    private Address currentAddress;
    private ContainerPickerFragment containerPickerFragment;
    /**
     * Maps each garbage definition code to whether its markers should be on the map; built in
     * onViewStateRestored, and updated by onWasteSelected. refreshMap reads every key.
     */
    private HashMap<String, Boolean> choiceStates;
    private LatLng lastKnownLatLng;
    /**
     * Null until onMapReady runs; the receiver, refreshMap and onSaveInstanceState check it, while
     * other map code assumes it is already set.
     */
    private GoogleMap Gmap;
    private boolean firstFocus = true;
    private LocationManager locationManager;
    private Location lastKnownLocation;
    private Bitmap markerBitmap;
    private ImageView mycurrentlocationbtn;
    private SharedPreferences sharedPreferences;
    /**
     * Filled from a GeocodeTask result; onMapReady shows it if it arrived before the map was
     * ready.
     */
    private LatLng homeAddressLatLng;
    /**
     * Lazily filled icon cache, one descriptor per marker drawable, so each drawable is decoded
     * and scaled at most once per fragment instance.
     */
    private BitmapDescriptor bufferedIconGreen, bufferedIconGlass, bufferedIconPaper, bufferedIconGrey, bufferedIconTextile, bufferedIconPackages,
            bufferedIconKCA, bufferedIconBringPoint, bufferedIconDiapers, bufferedIconMobileTransferpoint, bufferedIconGreenGrey;
    /**
     * Holds "" on the very first opening, because the "isfirst" flag is written only at the end of
     * onViewStateRestored, and "1" on every later opening.
     */
    private String isFirstOpening;
    private boolean gpsPermission;
    /**
     * Static, so the value is shared by all instances; onCreateView only ever sets it to true.
     */
    private static boolean isTablet;
    /**
     * Screen density factor taken once, when the fragment is constructed; getDecodedIcon
     * multiplies target sizes by it.
     */
    private float DP =  DimensionHelper.getDP();
    /**
     * When false the picker is hidden and, on a fresh start, every choice is selected regardless
     * of stored preferences.
     */
    private boolean filteringModeEnabled = true;
    /**
     * Takes effect only if called before onCreateView, which reads the flag to hide the picker,
     * and before onViewStateRestored, which reads it to pick initial selections.
     */
    public void setFilteringEnabled(boolean enabled) {
        this.filteringModeEnabled = enabled;
    }

    @Override
    public int getFragmentTagRes() {
        return R.string.tag_new_container_locations;
    }

    /**
     * One list per waste type holding the markers currently on the map for that type, so
     * hideContainers can remove exactly those.
     */
    private List<Marker> markerListGlass, markerListPapier, markerListRest, markerListTextile,
            markerListPackages, markerListKCA, markerListBringPoint, markerListDiapers, markerListMobileTransferpoint, markerListGFT, markerListGFTRest, markerListPlastics;

    /**
     * The full, unsorted container list from the last fetch or restore; showContainers draws
     * nothing while it is null.
     */
    private List<NewContainerLocation> containers;
    /**
     * Per-type partitions of containers, filled by divideContainers; divideContainers only appends
     * to them.
     */
    private List<NewContainerLocation> containerListPlastics,containerListGlass, containerListPapier, containerListRest, containerListTextile,
            containerListPackages, containerListKCA, containerListBringPoint, containerListDiapers, containerListMobileTransferpoint, containerListGFT, containerListGFTRest;


    /**
     * Sorts each container into its per-type list by comparing its type with the configured waste
     * codes in a fixed order; the first matching code wins. Types matching no configured code are
     * logged and dropped. The lists must already exist, which onActivityCreated ensures.
     */
    private void divideContainers(List<NewContainerLocation> containers) {
        if (containers == null) {
            return;
        }
        for (NewContainerLocation c : containers) {
            if (AbstractConfigurator.getInstance().greenWaste.code.equals( c.type)) {
                this.containerListGFT.add(c);
            } else if (AbstractConfigurator.getInstance().greenGreyWaste.code.equals( c.type)) {
                this.containerListGFTRest.add(c);
            } else if (AbstractConfigurator.getInstance().glassWaste.code.equals( c.type)) {
                this.containerListGlass.add(c);
            } else if (AbstractConfigurator.getInstance().paperWaste.code.equals( c.type)) {
                this.containerListPapier.add(c);
            } else if (AbstractConfigurator.getInstance().greyWaste.code.equals( c.type)) {
                this.containerListRest.add(c);
            } else if (AbstractConfigurator.getInstance().textileWaste.code.equals( c.type)) {
                this.containerListTextile.add(c);
            } else if (AbstractConfigurator.getInstance().plasticWaste.code.equals(c.type)) {
                this.containerListPlastics.add(c);
            } else if (AbstractConfigurator.getInstance().packagesWaste.code.equals( c.type)) {
                this.containerListPackages.add(c);
            } else if (AbstractConfigurator.getInstance().kcaWaste.code.equals( c.type)) {
                this.containerListKCA.add(c);
            } else if (AbstractConfigurator.getInstance().transferPointWaste.code.equals( c.type)) {
                this.containerListBringPoint.add(c);
            } else if (AbstractConfigurator.getInstance().diapersWaste.code.equals( c.type)) {
                this.containerListDiapers.add(c);
            } else if (AbstractConfigurator.getInstance().mobileTransferpointWaste.code.equals( c.type)) {
                this.containerListMobileTransferpoint.add(c);
            } else {
                Log.e("NewContainerLocations", "Undefined container type: " + c.type);
            }
        }
    }

     /**
      * Single listener for both registered tasks: a GeocodeTask result sets the home position, and
      * any other non-null result is taken as the fetched container list. Null data is ignored.
      */
     private Receiver receiver = new Receiver() {
        @Override
        public void onResponseReceive(Object data, Class<? extends AbstractTask> clsz) {
            if (data != null) {
                if (clsz == GeocodeTask.class) {
                    LongLat latLong = (LongLat) data;

                    // Coordinates arrive as strings, so a malformed value makes parseDouble throw
                    // a NumberFormatException here.
                    double latitude = Double.parseDouble(latLong.lat);
                    double longitude = Double.parseDouble(latLong.lng);

                    homeAddressLatLng = new LatLng(latitude, longitude);

                    // Before the map is ready, onMapReady places the home marker.
                    if (Gmap != null) {
                        showHomeMarker();
                    }
                }
                else {
                    Log.v("COMM", "Reciever");
                    // Unchecked cast: the data is assumed to be a List of NewContainerLocation
                    // whenever the sender is not GeocodeTask.
                    containers = (List<NewContainerLocation>) data;
                    // choiceStates must be filled before refreshMap runs. Without Gmap, onMapReady
                    // applies the choices.
                    divideContainers(containers);
                    refreshMap();
                }
            }
        }
    };

    /**
     * Adds the home icon at homeAddressLatLng and centres the camera on it; both homeAddressLatLng
     * and Gmap must be non-null.
     */
    private void showHomeMarker() {
        MarkerOptions iconOptions;
        iconOptions = new MarkerOptions();
        iconOptions.position(homeAddressLatLng);
        iconOptions.title(getContext().getResources().getString(R.string.mycurrentloc));
        iconOptions.icon(getDecodedIcon(getContext(), R.drawable.icon_home_marker));
        Gmap.addMarker(iconOptions);
        // Zoom 18 is a street-level view; the location callback and the zipcode path use the same
        // zoom when they move the camera.
        Gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(homeAddressLatLng, 18));
    }

    private SharedPreferences.Editor editor;

    /**
     * Opens the "sp_cont_locations" preferences used for per-type choices, then subscribes the
     * receiver; the GeocodeTask subscription exists only when the home address is configured to be
     * shown.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The preferences are opened only when the context is an Activity; otherwise
        // sharedPreferences stays as it was.
        if (context != null && context instanceof Activity) {
            sharedPreferences = context.getSharedPreferences("sp_cont_locations", Context.MODE_PRIVATE);
        }

        TaskController.getInstance().register(this.receiver, NewContainerFetcherTask.class);
        if(AbstractConfigurator.getInstance().SHOW_HOME_ADDRESS_ON_MAP) {
            TaskController.getInstance().register(this.receiver, GeocodeTask.class);
        }
    }

    /**
     * Does the same preference and receiver setup for the Activity-based attach callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        sharedPreferences = getActivity().getSharedPreferences("sp_cont_locations", Context.MODE_PRIVATE);

        TaskController.getInstance().register(this.receiver, NewContainerFetcherTask.class);
        if(AbstractConfigurator.getInstance().SHOW_HOME_ADDRESS_ON_MAP) {
            TaskController.getInstance().register(this.receiver, GeocodeTask.class);
        }
    }

    /**
     * Undoes onAttach and stops location work: unregisters the receiver, stops fused updates and
     * disconnects the API client, so no callback touches the map after detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        TaskController.getInstance().unregister(this.receiver);
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Request code that onRequestPermissionsResult matches to recognise the location permission
     * answer.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 53203;

    /**
     * Inflates the layout, asks for location permission on Android M and later, looks up the child
     * picker and map fragments, and starts the optional home geocode. The map callback onMapReady
     * arrives later through getMapAsync.
     */
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {

        android.view.View view = inflator.inflate(R.layout.fragment_page_new_container_locations, container, false);



        initAnalytics(AbstractConfigurator.getInstance().container_location_screen);


        // Runtime permission requests exist only from Android M; on older versions the permission
        // is granted at install time.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            checkGPSPermission();
        }

        if (getResources().getBoolean(R.bool.isTablet)) {
            isTablet = true;
        }

        // The picker is expected to exist in the inflated layout under its tag string; hiding it
        // and onViewStateRestored both use it without a null check.
        containerPickerFragment = (ContainerPickerFragment) getChildFragmentManager().findFragmentByTag(getResources().getString(R.string.tag_container_picker));

        if (!this.filteringModeEnabled) {
            getChildFragmentManager().beginTransaction().hide(containerPickerFragment).commit();
        }

        // Created here so that onConnected and onDetach can use it; updates start only after the
        // GoogleApiClient connects.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        ((SupportMapFragment) getChildFragmentManager().findFragmentByTag("google_map")).getMapAsync(this);

        mycurrentlocationbtn = (ImageView) view.findViewById(R.id.mylocationbtn);
        mycurrentlocationbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Re-running onMapReady repeats the location step, which rebuilds the API client
                // or re-geocodes the zipcode; since Gmap is already set, the pending home marker
                // and choices are not applied again.
                onMapReady(Gmap);
            }
        });


        MapsInitializer.initialize(getContext());

        // Starts the geocode whose result reaches the receiver registered in onAttach.
        if(AbstractConfigurator.getInstance().SHOW_HOME_ADDRESS_ON_MAP) {
            GeocodeTask.run(this.getActivity());
        }

            return view;
    }

    /**
     * Allocates every marker and container list before onViewStateRestored fills them; the
     * fragment lifecycle runs this first, so divideContainers and getMarkerList never see null
     * lists on the normal path.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a view there is no map or picker to serve, so no lists are allocated.
        if (getView() == null) return;

        markerBitmap = ImageHelper.getCurrentMarkerBitmap(getActivity());

        markerListRest = new ArrayList<>();
        markerListGFT = new ArrayList<>();
        markerListTextile = new ArrayList<>();
        markerListPapier = new ArrayList<>();
        markerListPlastics = new ArrayList<>();
        markerListPackages = new ArrayList<>();
        markerListGlass = new ArrayList<>();
        markerListGFTRest = new ArrayList<>();
        markerListKCA = new ArrayList<>();
        markerListBringPoint = new ArrayList<>();
        markerListDiapers = new ArrayList<>();
        markerListMobileTransferpoint = new ArrayList<>();

        containerListRest = new ArrayList<>();
        containerListGFT = new ArrayList<>();
        containerListTextile = new ArrayList<>();
        containerListPapier = new ArrayList<>();
        containerListPlastics = new ArrayList<>();
        containerListPackages = new ArrayList<>();
        containerListGlass = new ArrayList<>();
        containerListGFTRest = new ArrayList<>();
        containerListKCA = new ArrayList<>();
        containerListBringPoint = new ArrayList<>();
        containerListDiapers = new ArrayList<>();
        containerListMobileTransferpoint = new ArrayList<>();

        lastKnownLocation = null;
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    }
    

    /**
     * Records in gpsPermission whether fine location is already granted. If it is not, it either
     * shows an explanation dialog whose OK button asks for it, or asks at once; the answer arrives
     * in onRequestPermissionsResult under MY_PERMISSIONS_REQUEST_LOCATION. Returns quietly when
     * the fragment has no activity.
     */
    private void checkGPSPermission() {
        if (getActivity() == null) {
            return;
        }

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            gpsPermission = false;

            // True after the user has denied the permission once, so the reason is shown before
            // asking again; Cancel only closes the dialog without asking.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("Toestemming");
                alertDialog.setMessage("Voor het tonen van de containerlocatie in uw omgeving is toestemming vereist om de Locatiebepaling in deze app te mogen gebruiken.");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Annuleer",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }


        } else {
            gpsPermission = true;
        }

    }

    /**
     * On a grant for the location request code, builds the API client if none exists yet and turns
     * on the map's own my-location layer; a denial shows a short toast. Other request codes are
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The permission is checked again before enabling the location layer. Gmap is
                    // used without a null check, so this expects the map to be ready.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        if (mGoogleApiClient == null) {
                            buildGoogleApiClient();
                        }
                        Gmap.setMyLocationEnabled(true);
                    }
                } else {

                    Toast.makeText(getActivity(), "permission denied", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }


    }
    

 
    Location mLastLocation;
    Marker mCurrLocationMarker;
    LocationRequest mLocationRequest;
    Marker mSavedLocationMarker;
    GoogleApiClient mGoogleApiClient;
    private FusedLocationProviderClient mFusedLocationClient;
    Location myLastCurrentLocation;
 
    /**
     * Replaces any existing client: the old one is disconnected first, then a new one is built for
     * LocationServices and connected. Location updates start in onConnected once the connection
     * succeeds. The current camera centre is stored in ApplicationModel as the last known
     * position, which requires Gmap to be set.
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
        ApplicationModel.getInstance().setLastKnownLatLang(new LatLng(Gmap.getCameraPosition().target.latitude, Gmap.getCameraPosition().target.longitude));

    }


    /**
     * Returns true when either the GPS or the network provider is enabled. A provider whose check
     * throws counts as disabled, so the result is false only when neither check returns true.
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
     * Runs once the API client is connected. It asks for balanced-power updates delivered on this
     * thread's looper and enables the map location layer. mLocationCallback removes itself after
     * its first batch, so in practice this yields one position fix per connection.
     */
    @Override
    public void onConnected(Bundle bundle) {


        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // The permission check runs again here before the location request is made.
        checkGPSPermission();
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        Gmap.setMyLocationEnabled(true);


    }
 
    /**
     * Stops updates while the connection is suspended; a later onConnected requests them again.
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
     * Places the current-location marker for a batch of fixes, then stops further updates. Each
     * fix in the batch replaces the previous marker, so only the last fix stays on the map.
     */
    LocationCallback mLocationCallback = new LocationCallback() {


        @Override
        public void onLocationResult(LocationResult locationResult) {
            List<Location> locationList = locationResult.getLocations();

            if (locationList.size() > 0) {
                for (Location currlocation : locationList) {
                    // Once detached there is no context for resources or bitmaps, so the rest of
                    // the batch is skipped.
                    if (getActivity() == null) {
                        return;
                    }
                    myLastCurrentLocation = currlocation;
                    Location location = currlocation;
                    mLastLocation = location;
                    // Removing the old marker first keeps a single current-location marker on the
                    // map.
                    if (mCurrLocationMarker != null) {
                        mCurrLocationMarker.remove();
                    }
                    

                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(latLng);
                    markerOptions.title(getContext().getResources().getString(R.string.mycurrentloc));
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity())));
                    mCurrLocationMarker = Gmap.addMarker(markerOptions);


                    // When the home address is shown, the home marker controls the camera, so the
                    // current location only adds its marker and leaves the camera where it is.
                    if(AbstractConfigurator.getInstance().SHOW_HOME_ADDRESS_ON_MAP) {
                        //Do nothing
                    }
                    else {
                        Gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
                    }



                    // Removing updates after the first fix makes this a one-shot lookup; the loop
                    // still finishes the fixes already delivered in this batch.
                    if (mFusedLocationClient != null) {
                        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                    }

                }
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The camera is saved only once the map is ready and Gmap is set.
        if (Gmap != null) {
            // Stores the camera zoom and centre under the keys "zoom", "cameraLat" and
            // "cameraLng".
            outState.putFloat("zoom", Gmap.getCameraPosition().zoom);
            outState.putDouble("cameraLat", Gmap.getCameraPosition().target.latitude);
            outState.putDouble("cameraLng", Gmap.getCameraPosition().target.longitude);
        }
    }

    /**
     * Fills the picker, snapshots its selection into choiceStates and loads containers. On a fresh
     * start it sets the initial selections and fetches containers when online, else shows a
     * connection dialog. On a restore it parses the container JSON cached in ApplicationModel and
     * redraws. Finally it marks the app as opened once.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Only definitions with showOnMap set get a picker entry, in the order sortForLocations
        // gives.
        for (AbstractConfigurator.GarbageDefinition definition : AbstractConfigurator.getInstance().garbages.sortForLocations()) {
            if (!definition.showOnMap) {
                continue;
            }

            containerPickerFragment.showWaste(definition);
        }

        // Every garbage definition gets a key, including ones hidden from the picker, with
        // whatever the picker reports for that code at this point.
        choiceStates = new HashMap<String, Boolean>();
        for (AbstractConfigurator.GarbageDefinition definition : AbstractConfigurator.getInstance().garbages) {
            choiceStates.put(definition.code, containerPickerFragment.isSelected(definition.code));
        }

        containerPickerFragment.setMultiSelectMode(true);
        containerPickerFragment.setOnWasteSelectListener(this);
        SharedPreferences preferences = getActivity().getSharedPreferences("first_opening", Context.MODE_PRIVATE);
        editor = preferences.edit();
        // Read before the flag is written at the end of this method, so the first run sees the
        // default "".
        isFirstOpening = preferences.getString("isfirst", "");
        editor.commit();

        // A null bundle means a fresh start rather than a recreation after a configuration change.
        if (savedInstanceState == null) {


            ((ContainerPickerFragment.Choice) containerPickerFragment.getChoices().get(AbstractConfigurator.getInstance().ID_OF_THE_DEFAULT_SELECTED_CONTAINER_IN_CONTAINER_LOCATION)).setSelected(true);

            // Works out each choice's selection: with filtering off every choice is selected. With
            // filtering on, stored per-type choices (default false) are used when the
            // configuration does not activate all icons; when it does, stored choices are used
            // only from the second opening on. For example, with all icons activated and
            // isFirstOpening "", every choice starts selected.
            for (int i = 0; i < containerPickerFragment.getChoices().size(); i++) {

                boolean isSelected = true;
                if (this.filteringModeEnabled) {
                    if (!AbstractConfigurator.getInstance().ACTIVATE_ALL_ICONS_IN_CONTAINER_LOCATION_AT_FIRST_LAUNCH) {
                        isSelected = sharedPreferences.getBoolean(("cont_" + ((ContainerPickerFragment.Choice) containerPickerFragment.getChoices().get(i)).definition.code), false);
                    } else if (isFirstOpening.equalsIgnoreCase("1")) {
                        isSelected = sharedPreferences.getBoolean(("cont_" + ((ContainerPickerFragment.Choice) containerPickerFragment.getChoices().get(i)).definition.code), false);
                    }
                }
                ((ContainerPickerFragment.Choice) containerPickerFragment.getChoices().get(i)).setSelected(isSelected);
            }

            Criteria locationCriteria = new Criteria();
            locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
            locationCriteria.setAltitudeRequired(false);
            locationCriteria.setBearingRequired(false);
            locationManager.getBestProvider(locationCriteria, true);

            // Containers are fetched only when the device is online; the fetch result reaches the
            // receiver, which sorts and draws it.
            if (DeviceHelper.isOnline(getContext())) {

                NewContainerFetcherTask.run(this.getActivity());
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
        } else {


            // The custom deserializer turns each cached JSON entry into a NewContainerLocation; a
            // missing cache yields null, replaced below by an empty list so later code can iterate
            // it.
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(NewContainerLocation.class, new NewContainerLocation().new ContainerLocationDeserializer());
            Gson gson = gsonBuilder.create();

            containers = gson.fromJson(ApplicationModel.getInstance().getContainerLocations(), new TypeToken<List<NewContainerLocation>>() {
            }.getType());
            if(containers == null) {
                containers =  new ArrayList<>();
            }

            divideContainers(containers);
            refreshMap();
        }

        // Marks that the screen has been opened once, so later openings take the stored
        // selections.
        SharedPreferences preferences1 = getActivity().getSharedPreferences("first_opening", Context.MODE_PRIVATE);
        editor = preferences1.edit();
        editor.putString("isfirst", "1");
        editor.commit();
    }

    /**
     * Stores the new choice under "cont_" plus the waste code, the key read when the screen opens,
     * updates choiceStates, then adds or removes that type's markers.
     */
    @Override
    public void onWasteSelected(AbstractConfigurator.GarbageDefinition waste, boolean isSelect) {
        sharedPreferences.edit().putBoolean(("cont_" + waste.code), isSelect).commit();
        choiceStates.put(waste.code, isSelect);

        if (isSelect) {
            showContainers(waste.code);
        } else {
            hideContainers(waste.code);
        }
    }

    /**
     * Redraws every type from choiceStates; does nothing until the map exists, in which case
     * onMapReady calls it again. choiceStates must already be built, since its keys are read
     * unguarded.
     */
    private void refreshMap() {
        if (Gmap == null) {
            return;
        }
        for (String wasteCode : choiceStates.keySet()) {
            // Each value is unboxed, so every key must map to a non-null Boolean, which the
            // picker's isSelected supplies when choiceStates is built.
            if (choiceStates.get(wasteCode)) {
                showContainers(wasteCode);
            } else {
                hideContainers(wasteCode);
            }
        }
    }

    /**
     * Adds one marker per container of the given type, using the type's cached icon and anchor
     * point. Each marker title carries the container's full marker text, which the info window
     * adapter splits apart. Markers added here are removed only by hideContainers for the same
     * code.
     */
    private void showContainers(String wasteCode) {

        // The anchor decides which point of the icon sits on the coordinate, per waste type.
        PointF p = ContainerLocation.getAnchorPointByType(wasteCode);
        BitmapDescriptor bitmap = getBufferedContainerMarkerBitmap(getActivity(), wasteCode);

        if (containers != null) {
            // getOptimizedContainers reads the map projection, so Gmap must be non-null here.
            for (NewContainerLocation location : getOptimizedContainers(wasteCode)) {
                LatLng latLng = new LatLng(location.latitude, location.longitude);

                MarkerOptions iconOptions = new MarkerOptions();
                iconOptions.icon(bitmap);
                iconOptions.position(latLng);
                iconOptions.anchor(p.x, p.y);
                iconOptions.title(location.getFullMarkerText());
                // Markers go into the list chosen by the container's own type, which is the same
                // list hideContainers later clears for that code.
                getMarkerList(location.type).add(Gmap.addMarker(iconOptions));
            }
        }
    }

    /**
     * Removes every marker of the type from the map and empties its list; an unknown code maps to
     * a fresh empty list, so nothing happens.
     */
    private void hideContainers(String wasteCode) {
        List<Marker> markerList = getMarkerList(wasteCode);
        if (markerList.size() > 0) {
            for (int i = 0; i < markerList.size(); i++) {
                markerList.get(i).remove();
            }
            markerList.clear();
        }
    }

    /**
     * Returns the marker list for a waste code, testing the configured codes in the same order as
     * divideContainers. An unknown code returns a new empty list that is not stored, so markers
     * added to it cannot be removed later.
     */
    private List<Marker> getMarkerList(String code) {
        if (AbstractConfigurator.getInstance().greenWaste.code.equals( code)) {
            return markerListGFT;
        } else if (AbstractConfigurator.getInstance().greenGreyWaste.code.equals( code)) {
            return markerListGFTRest;
        } else if (AbstractConfigurator.getInstance().glassWaste.code.equals( code)) {
            return markerListGlass;
        } else if (AbstractConfigurator.getInstance().paperWaste.code.equals( code)) {
            return markerListPapier;
        } else if (AbstractConfigurator.getInstance().greyWaste.code.equals( code)) {
            return markerListRest;
        } else if (AbstractConfigurator.getInstance().textileWaste.code.equals( code)) {
            return markerListTextile;
        } else if (AbstractConfigurator.getInstance().plasticWaste.code.equals(code)) {
            return markerListPlastics;
        } else if (AbstractConfigurator.getInstance().packagesWaste.code.equals( code)) {
            return markerListPackages;
        } else if (AbstractConfigurator.getInstance().kcaWaste.code.equals( code)) {
            return markerListKCA;
        } else if (AbstractConfigurator.getInstance().transferPointWaste.code.equals( code)) {
            return markerListBringPoint;
        } else if (AbstractConfigurator.getInstance().diapersWaste.code.equals( code)) {
            return markerListDiapers;
        } else if (AbstractConfigurator.getInstance().mobileTransferpointWaste.code.equals( code)) {
            return markerListMobileTransferpoint;
        } else {
            // You should not be here!
            return new ArrayList<Marker>();
        }
    }

    /**
     * Same lookup as getMarkerList but for the container partitions; an unknown code yields a new
     * empty list, so nothing is drawn.
     */
    private List<NewContainerLocation> getContainers(String code) {
        if (AbstractConfigurator.getInstance().greenWaste.code.equals( code)) {
            return containerListGFT;
        } else if (AbstractConfigurator.getInstance().greenGreyWaste.code.equals( code)) {
            return containerListGFTRest;
        } else if (AbstractConfigurator.getInstance().glassWaste.code.equals( code)) {
            return containerListGlass;
        } else if (AbstractConfigurator.getInstance().paperWaste.code.equals( code)) {
            return containerListPapier;
        } else if (AbstractConfigurator.getInstance().greyWaste.code.equals( code)) {
            return containerListRest;
        } else if (AbstractConfigurator.getInstance().textileWaste.code.equals( code)) {
            return containerListTextile;
        } else if (AbstractConfigurator.getInstance().plasticWaste.code.equals(code)) {
            return containerListPlastics;
        } else if (AbstractConfigurator.getInstance().packagesWaste.code.equals( code)) {
            return containerListPackages;
        } else if (AbstractConfigurator.getInstance().kcaWaste.code.equals( code)) {
            return containerListKCA;
        } else if (AbstractConfigurator.getInstance().transferPointWaste.code.equals( code)) {
            return containerListBringPoint;
        } else if (AbstractConfigurator.getInstance().diapersWaste.code.equals( code)) {
            return containerListDiapers;
        } else if (AbstractConfigurator.getInstance().mobileTransferpointWaste.code.equals( code)) {
            return containerListMobileTransferpoint;
        } else {
            // You should not be here!
            return new ArrayList<NewContainerLocation>();
        }
    }

    /**
     * Decodes the drawable from the code's garbage definition and scales it to 30 dp high, or 40
     * dp on tablets, keeping the aspect ratio. byCode must find the code, since def is used
     * without a check.
     */
    private Bitmap getContainerMarkerBitmap(Context context, String code) {
        AbstractConfigurator.GarbageDefinition def = AbstractConfigurator.getInstance().garbages.byCode(code);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), def.markerDrawableRes);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float dp = DimensionHelper.getDP();
        if (isTablet) {
            // Width follows the height ratio: a 60x80 bitmap at dp 2 becomes 60 wide and 80 high
            // on tablets (60*40*2/80 = 60).
            int newwidth = (int) (width * 40 * dp / height);
            int newheight = (int) (40 * dp);
            bitmap = Bitmap.createScaledBitmap(bitmap, newwidth, newheight, true);
        } else {
            int newwidth = (int) (width * 30 * dp / height);
            int newheight = (int) (30 * dp);

            bitmap = Bitmap.createScaledBitmap(bitmap, newwidth, newheight, true);
        }
        return bitmap;
    }

    /**
     * Decodes a drawable resource and scales it to 40 dp high, or 50 dp on tablets, with the width
     * scaled by the same ratio, then wraps it for use as a marker icon.
     */
    private BitmapDescriptor getDecodedIcon(Context context, int id) {
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), id);
        int width = icon.getWidth();
        int height = icon.getHeight();


        if (isTablet) {
            // For example, a 60x80 icon with DP 2 becomes 75x100 here, since 60*50*2/80 = 75; on
            // phones it becomes 60x80.
            int newwidth = (int) (width * 50 * DP / height);
            int newheight = (int) (50 * DP);
            Bitmap bitmap = Bitmap.createScaledBitmap(icon, newwidth, newheight, true);
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        } else {
            int newwidth = (int) (width * 40 * DP / height);
            int newheight = (int) (40 * DP);
            Bitmap bitmap = Bitmap.createScaledBitmap(icon, newwidth, newheight, true);
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        }
    }

    /**
     * Returns the marker icon for a waste code, decoding it on first use and caching it in the
     * matching field.
     */
    private BitmapDescriptor getBufferedContainerMarkerBitmap(Context context, String code) {
        if (AbstractConfigurator.getInstance().greenWaste.code.equals( code)) {
            if (bufferedIconGreen == null) {
                bufferedIconGreen = getDecodedIcon(context, R.drawable.icon_marker_waste_green);
            }
            return bufferedIconGreen;
        } else if (AbstractConfigurator.getInstance().greenGreyWaste.code.equals( code)) {
            if (bufferedIconGreenGrey == null) {
                bufferedIconGreenGrey = getDecodedIcon(context, R.drawable.icon_marker_waste_greengrey);
            }
            return bufferedIconGreenGrey;

        } else if (AbstractConfigurator.getInstance().glassWaste.code.equals( code)) {
            if (bufferedIconGlass == null) {
                bufferedIconGlass = getDecodedIcon(context, R.drawable.icon_marker_waste_glass);
            }
            return bufferedIconGlass;
        } else if (AbstractConfigurator.getInstance().paperWaste.code.equals( code)) {
            if (bufferedIconPaper == null) {
                bufferedIconPaper = getDecodedIcon(context, R.drawable.icon_marker_waste_paper);
            }
            return bufferedIconPaper;
        } else if (AbstractConfigurator.getInstance().greyWaste.code.equals( code)) {
            if (bufferedIconGrey == null) {
                bufferedIconGrey = getDecodedIcon(context, R.drawable.icon_marker_waste_grey);
            }
            return bufferedIconGrey;
        } else if (AbstractConfigurator.getInstance().textileWaste.code.equals( code)) {
            if (bufferedIconTextile == null) {
                bufferedIconTextile = getDecodedIcon(context, R.drawable.icon_marker_waste_textile);
            }
            return bufferedIconTextile;
        } else if (AbstractConfigurator.getInstance().plasticWaste.code.equals( code)) {
            // The plastic and packages codes share the packages drawable and the same cached
            // field.
            if (bufferedIconPackages == null) {
                bufferedIconPackages = getDecodedIcon(context, R.drawable.icon_marker_waste_packages);
            }
            return bufferedIconPackages;
        } else if (AbstractConfigurator.getInstance().packagesWaste.code.equals( code)) {
            if (bufferedIconPackages == null) {
                bufferedIconPackages = getDecodedIcon(context, R.drawable.icon_marker_waste_packages);
            }
            return bufferedIconPackages;
        } else if (AbstractConfigurator.getInstance().kcaWaste.code.equals( code)) {
            if (bufferedIconKCA == null) {
                bufferedIconKCA = getDecodedIcon(context, R.drawable.icon_marker_waste_kca);
            }
            return bufferedIconKCA;
        } else if (AbstractConfigurator.getInstance().transferPointWaste.code.equals( code)) {
            if (bufferedIconBringPoint == null) {
                bufferedIconBringPoint = getDecodedIcon(context, R.drawable.icon_marker_waste_transferpoint);
            }
            return bufferedIconBringPoint;
        } else if (AbstractConfigurator.getInstance().diapersWaste.code.equals( code)) {
            if (bufferedIconDiapers == null) {
                bufferedIconDiapers = getDecodedIcon(context, R.drawable.icon_marker_waste_diapers);
            }
            return bufferedIconDiapers;
        } else if (AbstractConfigurator.getInstance().mobileTransferpointWaste.code.equals( code)) {
            if (bufferedIconMobileTransferpoint == null) {
                bufferedIconMobileTransferpoint = getDecodedIcon(context, R.drawable.icon_marker_waste_mobile_transferpoint);
            }
            return bufferedIconMobileTransferpoint;
        }
        else {
            // Any code matching no configured type gets the glass icon.
            if (bufferedIconGlass == null) {
                bufferedIconGlass = getDecodedIcon(context, R.drawable.icon_marker_waste_glass);
            }
            return bufferedIconGlass;
        }
    }

    /**
     * Returns a new list with every container of the given type; the result matches
     * getContainers(code) in content and order. The visible region and a square of 1500 m each way
     * around the view centre are computed from Gmap, so the map must be ready.
     */
    private List<NewContainerLocation> getOptimizedContainers(String code) {
        List<NewContainerLocation> containers = new ArrayList<>();

        List<Marker> markerList = getMarkerList(code);

        double radiusInMeters = calculateVisibleRadius(Gmap.getProjection().getVisibleRegion());
        LatLngBounds viewport = Gmap.getProjection().getVisibleRegion().latLngBounds;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng center = viewport.getCenter();


        LatLng northeast = move(center, 1500, 1500);
        LatLng southwest = move(center, -1500, -1500);
        builder.include(southwest);
        builder.include(northeast);
        LatLngBounds bounds = builder.build();


        List<NewContainerLocation> containerLocationList = getContainers(code);
        for (NewContainerLocation location : containerLocationList) {
            LatLng markerLoc = new LatLng(location.latitude, location.longitude);
            containers.add(location);
        }
        return containers;
    }

    /**
     * Configures the map, installs the custom info window, and where navigation is enabled wires
     * marker and info window clicks. It then finds the user: with location services on and
     * permission granted it builds the API client, otherwise it geocodes the stored zipcode and
     * marks the first match. On the first call only, a home position or container choices that
     * arrived earlier are drawn.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Captured before Gmap is assigned, so later calls, such as from the location button, skip
        // the pending-results step.
        boolean firstReady = Gmap == null;
        Gmap = googleMap;
        Gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        Gmap.getUiSettings().setMapToolbarEnabled(false);
        Gmap.getUiSettings().setMyLocationButtonEnabled(false);


        CustomMarkerWindow adapter = new CustomMarkerWindow();
        Gmap.setInfoWindowAdapter(adapter);
        firstFocus = false;
        if (AbstractConfigurator.getInstance().ENABLE_NAVIGATE_TO_CONTAINERS) {
            Gmap.setOnInfoWindowClickListener(this);

            // Returning true consumes the click, so the map's default marker handling does not run
            // and the info window is opened here instead.
            Gmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {

                    marker.showInfoWindow();
                    return true;
                }

            });
        }

        // With location services enabled but no permission granted, neither branch places a
        // position marker.
        if (locationServicesEnabled(getContext())) {

            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                buildGoogleApiClient();
            }
        } else {
            Geocoder geoCoder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());
            List<Address> addresses = null;
            try {
                // Looks up only the best match for the stored zipcode; a lookup failure with an
                // IOException is logged and leaves the map without a position marker.
                addresses = geoCoder.getFromLocationName(ApplicationModel.getInstance().getZipcode().toString(), 1); 
                if (addresses.size() > 0) {
                    double lat = addresses.get(0).getLatitude();
                    double lng = addresses.get(0).getLongitude();
                    LatLng latLng1 = new LatLng(lat, lng);
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(latLng1);
                    markerOptions.title(getResources().getString(R.string.mycurrentloc));
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity())));
                    mSavedLocationMarker = Gmap.addMarker(markerOptions);

                    // As in the location callback, the camera stays put when the home marker is
                    // shown.
                    if(AbstractConfigurator.getInstance().SHOW_HOME_ADDRESS_ON_MAP) {
                        //Do nothing
                    }
                    else {
                        Gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng1, 18));
                    }
                }

            } catch (IOException e) {
                Log.i("DetermineAddress", "No geocoder");
            }
        }

        // Results that arrived before the map was ready are applied now.
        if (firstReady) {
            if (homeAddressLatLng != null) {
                showHomeMarker();
            }
            if (choiceStates != null) {
                refreshMap();
            }
        }
    }

    /**
     * Reached only when ENABLE_NAVIGATE_TO_CONTAINERS registered this fragment as the listener.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        markerClicked(marker);
    }

    /**
     * Asks whether to navigate to the marker's position and, on confirmation, opens turn-by-turn
     * directions. Returns false in both paths.
     */
    private boolean markerClicked(final Marker marker) {
        // A marker whose id equals currentMarker's is skipped without a dialog.
        if (currentMarker != null && marker.getId().equals(currentMarker.getId())) {
            // already clicked marker
            return false;
        }


        final CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
        dialog.setTitle("Navigeer");
        dialog.setText("Wilt u navigatie starten naar deze container?");
        dialog.setPositiveButton("Navigeer naar", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The destination is passed as daddr=latitude,longitude, for example
                // daddr=52.1,5.3.
                String google_maps_url = "http://maps.google.com/maps?daddr=" + marker.getPosition().latitude + "," + marker.getPosition().longitude;
                Intent intent;


                intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(google_maps_url));
                // The Google Maps activity is tried first by explicit class; if that app is
                // missing, the same URL is offered to any app that can view it, and a toast is
                // shown when none can.
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {


                    Uri gmmIntentUri = Uri.parse(google_maps_url);
                    try {
                        intent = new Intent(android.content.Intent.ACTION_VIEW, gmmIntentUri);
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), "Graag een navigatie-toepassing installeren", Toast.LENGTH_LONG).show();
                    }


                }

            }
        });
        dialog.setNegativeButton("Annuleer", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();


        return false;
    }

    @Override
    public void permissionResultReceived(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Calculates the visible radius at the specified {@link VisibleRegion}.
     */
    private double calculateVisibleRadius(VisibleRegion visibleRegion) {
        // Location.distanceBetween writes its result into the first element of a results array,
        // hence these one-element arrays.
        float[] distanceWidth = new float[1];
        float[] distanceHeight = new float[1];

        LatLng farRight = visibleRegion.farRight;
        LatLng farLeft = visibleRegion.farLeft;
        LatLng nearRight = visibleRegion.nearRight;
        LatLng nearLeft = visibleRegion.nearLeft;

        // calculate the distance width (left <-> right of map on screen)
        double widthMidLeftLat = (farLeft.latitude + nearLeft.latitude) / 2;
        // The width is measured between the vertical midpoints of the left and right edges, using
        // each edge's far longitude.
        double widthMidLeftLng = farLeft.longitude;
        double widthMidRightLat = (farRight.latitude + nearRight.latitude) / 2;
        double widthMidRightLng = farRight.longitude;
        Location.distanceBetween(
                widthMidLeftLat,
                widthMidLeftLng,
                widthMidRightLat,
                widthMidRightLng,
                distanceWidth
        );

        // calculate the distance height (top <-> bottom of map on screen)
        double heightMidTopLat = farRight.latitude;
        // The height is measured between the horizontal midpoints of the top and bottom edges.
        double heightMidTopLng = (farRight.longitude + farLeft.longitude) / 2;
        double heightMidBottomLat = nearRight.latitude;
        double heightMidBottomLng = (nearRight.longitude + nearLeft.longitude) / 2;
        Location.distanceBetween(
                heightMidTopLat,
                heightMidTopLng,
                heightMidBottomLat,
                heightMidBottomLng,
                distanceHeight
        );

        // visible radius is (smallest of distanceWidth and distanceHeight) / 2
        float visibleRadius;
        if (distanceWidth[0] < distanceHeight[0]) {
            visibleRadius = distanceWidth[0];
        } else {
            visibleRadius = distanceHeight[0];
        }

        // For example, a view 800 m wide and 1200 m high gives 800 / 2 = 400 m.
        return visibleRadius / 2;
    }

    /**
     * Builds the whole info window from a marker title of the form code+street+house
     * number+remark+area, split on plus signs. Any missing trailing part stays empty.
     */
    private class CustomMarkerWindow implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker marker) {

            // Inflated with a null parent because the map renders the returned view itself.
            View popup = getActivity().getLayoutInflater().inflate(R.layout.view_marker_layout, null);
            ImageView icon = (ImageView) popup.findViewById(R.id.waste_icon);
            TextView tvWaste = (TextView) popup.findViewById(R.id.tv_waste);
            TextView address = (TextView) popup.findViewById(R.id.address_waste);
            TextView remarklocation = (TextView) popup.findViewById(R.id.remarklocation_waste);
            ImageView imageView = (ImageView) popup.findViewById(R.id.navigation_marker_icon);
            address.setText("Klik om te navigeren");
            remarklocation.setVisibility(View.GONE);
            // Tints the navigation arrow with the configured marker colour.
            imageView.getDrawable().setColorFilter(getResources().getColor(R.color.marker_navigation_arrow_color), PorterDuff.Mode.SRC_ATOP);
            String containerType = "Restafval";
            String streetName = "";
            String houseNumber = "";
            String areaName = "";
            String remark = "";
            // For example, a title "X+Main Street+12+Behind the school+North" gives code X, street
            // Main Street, house number 12, remark Behind the school and area North. A title
            // without plus signs, such as the current-location marker's, becomes the code as a
            // whole.
            String arr[] = marker.getTitle().split("\\+");


            String code = arr[0];
            // The default container type text is always replaced by the text
            // Garbage.dutchContainerCode returns for the code.
            containerType = Garbage.dutchContainerCode(code);
            if (arr.length > 1) {
                streetName = arr[1];
            }
            if (arr.length > 2) {
                houseNumber = arr[2];
            }
            if (arr.length > 3) {
                remark = arr[3];
            }
            if (arr.length > 4) {
                areaName = arr[4];
            }

            icon.setImageResource(Garbage.getGarbageDrawableForMapPicker(code));
            tvWaste.setText(containerType);

            String addressInfo = "";

            // The address reads "(area)" then the street on a new line, and "(North)\nMain Street
            // 12" in the example above. When both are empty the preset "Klik om te navigeren" text
            // stays.
            if (!areaName.equals("")) { 
                addressInfo += "(" + areaName + ")";
            }
            if (!streetName.equals("")) {
                addressInfo += "\n" + streetName;
                // The house number is added only after a street and only when the configuration
                // allows it.
                if (AbstractConfigurator.getInstance().DISPLAY_HOUSENUMBER_IN_MARKER_CONTAINERLOCATION) {
                    if (!houseNumber.equals("")) {
                        addressInfo += " " + houseNumber;
                    }
                }
            }
            // trim removes the leading newline when there is a street but no area.
            if(!addressInfo.equals("")) {
                address.setText(addressInfo.trim());
            }

            if (!remark.equals("")) { 
                remarklocation.setText(remark);
                remarklocation.setVisibility(View.VISIBLE);
            }

            return popup;
        }

        /**
         * Only consulted when getInfoWindow returns null, which it never does here.
         */
        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

    }

    /**
     * Shifts a position by metre offsets to the north and east; negative values move south or
     * west. With EARTHRADIUS, 1500 m north is 1500 / 6366198 rad, about 0.0135 degrees of
     * latitude.
     */
    private static LatLng move(LatLng toMove, double toNorth, double toEast) {
        double lonDiff = meterToLongitude(toEast, toMove.latitude);
        double latDiff = meterToLatitude(toNorth);
        return new LatLng(toMove.latitude + latDiff, toMove.longitude + lonDiff);
    }

    /**
     * A degree of longitude shrinks with cos(latitude), so the radius is scaled first; at latitude
     * 60 the cosine is 0.5 and 1500 m east becomes about 0.027 degrees. Near the poles the cosine
     * nears zero and the result grows without bound.
     */
    private static double meterToLongitude(double meterToEast, double latitude) {
        double latArc = Math.toRadians(latitude);
        double radius = Math.cos(latArc) * EARTHRADIUS;
        double rad = meterToEast / radius;
        return Math.toDegrees(rad);
    }

    /**
     * Metres north convert to degrees with the full radius, independent of where on earth the
     * point lies.
     */
    private static double meterToLatitude(double meterToNorth) {
        double rad = meterToNorth / EARTHRADIUS;
        return Math.toDegrees(rad);
    }

}
