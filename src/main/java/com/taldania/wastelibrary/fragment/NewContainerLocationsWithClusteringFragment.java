/*
 * Shows waste-container locations on a Google map as clustered markers, filtered by the waste
 * types picked in a child ContainerPickerFragment. Container data arrives either from
 * NewContainerFetcherTask through the registered receiver or, after a state restore, from a JSON
 * string held by ApplicationModel. divideContainers sorts it into per-type lists, and refreshMap
 * turns the selected types into items on the ClusterManager built in onMapReady. The selection
 * lives in choiceStates and selectedContianerTypes and is also saved per type in
 * SharedPreferences. Because the map arrives asynchronously, refreshMap returns early until Gmap
 * is set, and the first onMapReady replays any containers that came first.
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
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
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
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.helper.DimensionHelper;
import com.taldania.wastelibrary.helper.ImageHelper;
import com.taldania.wastelibrary.helper.PermissionListener;
import com.taldania.wastelibrary.model.AppClusterItem;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.ContainerLocation;
import com.taldania.wastelibrary.model.ContainerMarkerRender;
import com.taldania.wastelibrary.model.Garbage;
import com.taldania.wastelibrary.model.NewContainerLocation;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.NewContainerFetcherTask;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.widget.CustomAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The fragment passes itself as the callback to the picker, the map, the location client, the
 * fused location API and the cluster manager, so most of its entry points are these callbacks
 * rather than direct calls.
 */
public class NewContainerLocationsWithClusteringFragment extends AnalyticsPageFragment implements ContainerPickerFragment.Callback, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, PermissionListener, GoogleMap.OnInfoWindowClickListener, ClusterManager.OnClusterClickListener<AppClusterItem>, ClusterManager.OnClusterInfoWindowClickListener<AppClusterItem>, ClusterManager.OnClusterItemClickListener<AppClusterItem>, ClusterManager.OnClusterItemInfoWindowClickListener<AppClusterItem> {

    /**
     * Static, so every instance of this fragment shares it. It is only ever set to true, in
     * onCreateView, and it picks the larger icon heights: 50 dp instead of 40 in getDecodedIcon,
     * and 40 instead of 30 in getContainerMarkerBitmap.
     */
    private static boolean isTablet = false;
    private Address currentAddress;
    /**
     * Built by buildGoogleApiClient, which disconnects any earlier client first, and disconnected
     * in onDetach.
     */
    GoogleApiClient mGoogleApiClient;
    /**
     * Holds the latest fix from onLocationChanged, as does myLastCurrentLocation.
     */
    Location mLastLocation;
    /**
     * Recreated on every onConnected, so settings made on an earlier request do not carry over.
     */
    LocationRequest mLocationRequest;

    /**
     * markerClicked skips its dialog when the tapped marker has the same id as this one.
     */
    private Marker currentMarker;

    /**
     * The user's own position marker; onLocationChanged removes the old one before adding a new
     * one, so at most one is on the map.
     */
    Marker mCurrLocationMarker;
    /**
     * Marker at the geocoded zipcode, added by onMapReady when no location provider is enabled.
     */
    Marker mSavedLocationMarker;
    Location myLastCurrentLocation;

    private Bitmap markerBitmap;
    /**
     * Set by checkGPSPermission: true when fine location is already granted, false while a request
     * is pending or was refused.
     */
    private boolean gpsPermission;

    private Location lastKnownLocation;
    private LocationManager locationManager;
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to recognise this
     * request's answer.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 53203;
    /**
     * Sphere radius in metres used by meterToLatitude and meterToLongitude; with it one degree of
     * latitude is 6366198 × π / 180 ≈ 111,111 m.
     */
    private static final double EARTHRADIUS = 6366198;
    /**
     * Null until the first onMapReady; refreshMap returns early while it is null, and the other
     * map calls in this class assume it is set.
     */
    private GoogleMap Gmap;
    private ImageView mycurrentlocationbtn;
    private LatLng lastKnownLatLng;
    private boolean firstFocus = true;
    /**
     * Looked up by tag in onActivityCreated. It supplies the waste choices and reports toggles
     * back through onWasteSelected.
     */
    private ContainerPickerFragment containerPickerFragment;
    /**
     * Full container list from the last fetch or restore; null until one of them arrives.
     */
    private List<NewContainerLocation> containers;
    /**
     * Plain map markers per waste type, filled by showContainers and emptied by hideContainers and
     * removeClusterMarkers.
     */
    private List<Marker> markerListRest, markerListGFT, markerListTextile, markerListPapier, markerListPlastics,
            markerListGlass, markerListGFTRest, markerListKCA;
    /**
     * Containers per waste type. They are created empty in onActivityCreated, which must run
     * before divideContainers, and divideContainers only appends to them.
     */
    private List<NewContainerLocation> containerListRest, containerListGFT, containerListTextile, containerListPapier,
            containerListPlastics, containerListGlass, containerListGFTRest, containerListKCA;
    /**
     * Screen density factor, read once when the fragment is constructed; getDecodedIcon multiplies
     * dp heights by it.
     */
    private float DP = DimensionHelper.getDP();
    /**
     * Waste code to selected flag. It is built in onViewStateRestored, updated by onWasteSelected
     * and replayed by refreshMap, so it is null before onViewStateRestored runs.
     */
    private HashMap<String, Boolean> choiceStates;
    /**
     * Store "sp_cont_locations"; it holds one boolean per waste type under the key "cont_" plus
     * the type code.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Read from the "first_opening" store: empty on the very first opening, "1" once
     * onViewStateRestored has finished at least once.
     */
    private String isFirstOpening;

    /**
     * Last cluster item tapped, stored by onClusterItemClick.
     */
    private AppClusterItem clickedMarker;

    /**
     * Created in onMapReady; removeClusterMarkers installs it on the manager after resetting it.
     */
    ContainerMarkerRender clusterRenderer;

    /**
     * Icons decoded lazily by getBufferedContainerMarkerBitmap, so each type's bitmap is decoded
     * and scaled at most once per fragment instance.
     */
    private BitmapDescriptor bufferedIconGreen, bufferedIconGreenGrey, bufferedIconGlass, bufferedIconPaper, bufferedIconGrey,
            bufferedIconTextile, bufferedIconPackages, bufferedIconKCA;

    /**
     * Replaced by a fresh, empty manager on every onMapReady call; null before the first one.
     */
    ClusterManager<AppClusterItem> mClusterManager;


    /**
     * Codes whose containers are currently added as cluster items, without duplicates, in the
     * order they were first selected.
     */
    private List<String> selectedContianerTypes = new ArrayList<>();


    @Override
    public int getFragmentTagRes() {
        return R.string.tag_new_container_locations_with_clustering;
    }


    /**
     * Registered for NewContainerFetcherTask in onAttach and removed in onDetach. A null payload
     * is ignored; any other payload is cast to a list of NewContainerLocation.
     */
    private Receiver receiver = new Receiver() {
        @Override
        public void onResponseReceive(Object data, Class<? extends AbstractTask> task) {
            if (data != null) {
                Log.v("COMM", "Reciever");
                // Replaces the previous list; the per-type lists are filled from it next, and
                // refreshMap draws it once the map exists.
                containers = (List<NewContainerLocation>) data;
                divideContainers(containers);
                refreshMap();
            }
        }
    };

    /**
     * Each location is compared against the eight configured type codes in a fixed order, and the
     * first match decides its list: a location whose type equals glassWaste.code goes to
     * containerListGlass. A location matching none of the codes is dropped, and a null list is
     * ignored.
     */
    private void divideContainers(List<NewContainerLocation> containers) {
        if (containers == null) {
            return;
        }
        for (NewContainerLocation loc : containers) {
            if (AbstractConfigurator.getInstance().greenWaste.code.equals(loc.type)) {
                this.containerListGFT.add(loc);
            } else if (AbstractConfigurator.getInstance().greenGreyWaste.code.equals(loc.type)) {
                containerListGFTRest.add(loc);
            } else if (AbstractConfigurator.getInstance().glassWaste.code.equals(loc.type)) {
                containerListGlass.add(loc);
            } else if (AbstractConfigurator.getInstance().paperWaste.code.equals(loc.type)) {
                containerListPapier.add(loc);
            } else if (AbstractConfigurator.getInstance().greyWaste.code.equals(loc.type)) {
                containerListRest.add(loc);
            } else if (AbstractConfigurator.getInstance().textileWaste.code.equals(loc.type)) {
                containerListTextile.add(loc);
            } else if (AbstractConfigurator.getInstance().plasticWaste.code.equals(loc.type)) {
                containerListPlastics.add(loc);
            } else if (AbstractConfigurator.getInstance().kcaWaste.code.equals(loc.type)) {
                containerListKCA.add(loc);
            }
        }
    }



    /**
     * The preference store is opened only when the context is an Activity; the receiver is
     * registered in both cases.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null && context instanceof Activity) {
            sharedPreferences = context.getSharedPreferences("sp_cont_locations", Context.MODE_PRIVATE);
        }
        TaskController.getInstance().register(receiver, NewContainerFetcherTask.class);
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Opens the same store as the Context variant, taken from the hosting activity.
        sharedPreferences = getActivity().getSharedPreferences("sp_cont_locations", Context.MODE_PRIVATE);
        TaskController.getInstance().register(receiver, NewContainerFetcherTask.class);
    }


    /**
     * Unregistering stops fetch results from reaching a detached fragment; disconnecting the
     * client also ends its location callbacks.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        TaskController.getInstance().unregister(receiver);
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }


    /**
     * Inflates the layout, starts analytics for the container screen, checks the location
     * permission, notes whether the device is a tablet and asks the embedded map fragment, looked
     * up by the tag "google_map", for its map.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_page_new_container_locations, container, false);
        initAnalytics(AbstractConfigurator.getInstance().container_location_screen);

        // Runtime permissions exist only from API 23; on older versions the permission is granted
        // at install time.
        if (Build.VERSION.SDK_INT >= 23) {
            checkGPSPermission();
        }

        if (getResources().getBoolean(R.bool.isTablet)) {
            isTablet = true;
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentByTag("google_map");
        // The map is delivered later to onMapReady on the main thread, so Gmap is still null when
        // this method returns.
        mapFragment.getMapAsync(this);

        mycurrentlocationbtn = (ImageView) view.findViewById(R.id.mylocationbtn);

        mycurrentlocationbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs onMapReady again on the current map: the listeners and cluster manager are
                // rebuilt and the location lookup starts again, which moves the camera to the new
                // fix. Because Gmap is already set, that call does not replay refreshMap.
                onMapReady(Gmap);
            }
        });

        return view;
    }

    /**
     * Runs before onViewStateRestored, which relies on the picker fragment, the per-type lists and
     * the location manager set up here; without a view nothing is initialised.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() == null) {
            return;
        }


        // Bitmap for the current-location marker, built by ImageHelper.
        markerBitmap = ImageHelper.getCurrentMarkerBitmap(getActivity());


        // The picker is a child fragment found by its string tag; onViewStateRestored uses it
        // without a null check.
        containerPickerFragment = (ContainerPickerFragment) getChildFragmentManager().findFragmentByTag(getResources().getString(R.string.tag_container_picker));
        markerListRest = new ArrayList<>();
        markerListGFT = new ArrayList<>();
        markerListTextile = new ArrayList<>();
        markerListPapier = new ArrayList<>();
        markerListPlastics = new ArrayList<>();
        markerListGlass = new ArrayList<>();
        markerListGFTRest = new ArrayList<>();
        markerListKCA = new ArrayList<>();

        containerListRest = new ArrayList<>();
        containerListGFT = new ArrayList<>();
        containerListTextile = new ArrayList<>();
        containerListPapier = new ArrayList<>();
        containerListPlastics = new ArrayList<>();
        containerListGlass = new ArrayList<>();
        containerListGFTRest = new ArrayList<>();
        containerListKCA = new ArrayList<>();

        lastKnownLocation = null;
        // Used in onViewStateRestored to pick the best enabled provider.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * With the permission granted, only the flag is set. Otherwise, if the platform says a
     * rationale should be shown, a dialog explains the need first and only its positive button
     * issues the request; if not, the request goes out at once.
     */
    private void checkGPSPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            gpsPermission = false;
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The negative button only closes the dialog, so no request is made in that case.
                AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
                builder.setTitle("Toestemming");
                builder.setMessage("Voor het tonen van de containerlocatie in uw omgeving is toestemming vereist om de Locatiebepaling in deze app te mogen gebruiken.");
                builder.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                MY_PERMISSIONS_REQUEST_LOCATION);
                    }
                });
                builder.setButton(DialogInterface.BUTTON_NEGATIVE, "Annuleer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();

                // No explanation needed, we can request the permission.
            } else {

                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
        } else {
            // Permission has already been granted
            gpsPermission = true;
        }
    }

    /**
     * An empty grantResults array means the request was cancelled, which falls into the toast
     * branch. On a grant the client is built only if none exists, and the my-location layer is
     * enabled, which needs Gmap to be set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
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
     * Disconnecting first keeps a single connected client. connect is asynchronous and ends in
     * onConnected or onConnectionFailed. The camera target is saved in ApplicationModel at call
     * time, so Gmap must already be set.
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
     * Returns true when either the GPS or the network provider is enabled; an exception from
     * either check counts as disabled for that provider. With GPS off and network on, for example,
     * the result is true.
     */
    public static boolean locationServicesEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false, network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            Log.e("GPS","Exception gps_enabled");
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            Log.e("GPS","Exception network_enabled");
        }

        if (!(gps_enabled || network_enabled))
            return false;
        else
            return true;
    }

    /**
     * Asks for balanced-power updates. The permission is checked again because it can be revoked
     * between connecting and this callback; updates are delivered to onLocationChanged.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

        }

    }

    /**
     * Each fix replaces the own-position marker and zooms the camera to it; the updates are then
     * removed, so only the first fix after a connect moves the camera.
     */
    @Override
    public void onLocationChanged(Location location) {
        myLastCurrentLocation = location;
        mLastLocation = location;
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker.remove();
        }

        //Place current location marker
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions();

        markerOptions.position(latLng);
        markerOptions.title(getResources().getString(R.string.mycurrentloc));
        Bitmap markerBitmap = ImageHelper.getCurrentMarkerBitmap(getActivity());
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity())));
        mCurrLocationMarker = Gmap.addMarker(markerOptions);
        // Zoom 18 is close to street level, so the nearest containers are visible around the user.
        Gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));

        //stop location updates
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * The camera is saved only once the map is ready and Gmap is set. The keys are "zoom",
     * "cameraLat" and "cameraLng".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (Gmap != null) {
            outState.putFloat("zoom", Gmap.getCameraPosition().zoom);
            outState.putDouble("cameraLat", Gmap.getCameraPosition().target.latitude);
            outState.putDouble("cameraLng", Gmap.getCameraPosition().target.longitude);
        }

    }

    /**
     * Runs on each view restore. It shows the map-enabled waste types in the picker, snapshots the
     * picker state, turns on multi-select, then either sets the initial selection and starts a
     * fetch (fresh start) or rebuilds the containers from JSON (restore), and finally marks the
     * first opening as done.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Only definitions flagged showOnMap become choices in the picker, in the order
        // sortForLocations gives.
        for (AbstractConfigurator.GarbageDefinition definition : AbstractConfigurator.getInstance().garbages.sortForLocations()) {
            if (definition.showOnMap) {
                containerPickerFragment.showWaste(definition);
            }
        }

        choiceStates = new HashMap<>();
        // Captured before the selections below are applied; afterwards onWasteSelected keeps it
        // current.
        for (AbstractConfigurator.GarbageDefinition definition : AbstractConfigurator.getInstance().garbages) {
            choiceStates.put(definition.code, containerPickerFragment.isSelected(definition.code));
        }

        containerPickerFragment.setMultiSelectMode(true);
        containerPickerFragment.setOnWasteSelectListener(this);


        // Reads the first-opening flag; the commit here writes nothing, since no change was made
        // to this editor.
        SharedPreferences preferences = getActivity().getSharedPreferences("first_opening", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        isFirstOpening = preferences.getString("isfirst", "");
        editor.commit();


        // A null bundle means a fresh creation, as opposed to a restore after a configuration
        // change or process recreation.
        if (savedInstanceState == null) {

            //NEW SELECTED CONTAINER

            containerPickerFragment.getChoices().get(AbstractConfigurator.getInstance().ID_OF_THE_DEFAULT_SELECTED_CONTAINER_IN_CONTAINER_LOCATION).setSelected(true);


            // With ACTIVATE_ALL_ICONS_IN_CONTAINER_LOCATION_AT_FIRST_LAUNCH on and the first
            // opening (isFirstOpening is not "1"), every choice is selected. With the flag on at a
            // later opening, or with the flag off, each choice takes its saved "cont_" plus code
            // value, and false when none is saved.
            for (int i = 0; i < containerPickerFragment.getChoices().size(); i++) {
                boolean isActiveContainer = AbstractConfigurator.getInstance().ACTIVATE_ALL_ICONS_IN_CONTAINER_LOCATION_AT_FIRST_LAUNCH ?
                        !isFirstOpening.equalsIgnoreCase("1") ? AbstractConfigurator.getInstance().ACTIVATE_ALL_ICONS_IN_CONTAINER_LOCATION_AT_FIRST_LAUNCH :
                                sharedPreferences.getBoolean("cont_" + containerPickerFragment.getChoices().get(i).definition.code, false) : sharedPreferences.getBoolean("cont_" + containerPickerFragment.getChoices().get(i).definition.code, false);


                containerPickerFragment.getChoices().get(i).setSelected(isActiveContainer);
            }


            // Asks for the best enabled provider at coarse accuracy, without altitude or bearing.
            Criteria crit = new Criteria();
            crit.setAccuracy(Criteria.ACCURACY_COARSE);
            crit.setAltitudeRequired(false);
            crit.setBearingRequired(false);
            String best = locationManager.getBestProvider(crit, true);


            // When online, the fetch result arrives later through receiver. When offline, only a
            // dialog is shown and no containers are loaded on this path.
            if (DeviceHelper.isOnline(getContext())) {
                NewContainerFetcherTask.run(getActivity());
            } else {
                final CustomAlertDialog customAlertDialog = new CustomAlertDialog(getContext());
                customAlertDialog.setText(getResources().getString(R.string.checkyourinternetconnection));
                customAlertDialog.setPositiveButton("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        customAlertDialog.dismiss();
                    }
                });
                customAlertDialog.show();
            }

        } else {
            // The custom deserializer is an inner class of NewContainerLocation, so it needs an
            // instance to be created. A null stored string gives null, which the next line turns
            // into an empty list.
            Gson gsonForContainerLocation = new GsonBuilder()
                    .registerTypeAdapter(NewContainerLocation.class,
                            new NewContainerLocation().new ContainerLocationDeserializer()).create();
            containers = ApplicationModel.getInstance().getContainerLocations() == null ? null : gsonForContainerLocation.fromJson(ApplicationModel.getInstance().getContainerLocations(),
                    new TypeToken<List<NewContainerLocation>>() {
                    }.getType());
            containers = containers == null ? new ArrayList<NewContainerLocation>() : containers;
            divideContainers(containers);
            // If the map is not ready yet, this returns at once, and the first onMapReady draws
            // the containers instead.
            refreshMap();
        }

        // Written last, so the opening that sets it still counts as the first; every later
        // creation reads "1".
        SharedPreferences preferences1 = getActivity().getSharedPreferences("first_opening", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = preferences1.edit();
        editor1.putString("isfirst", "1");
        editor1.commit();
    }

    /**
     * Saves the toggle under "cont_" plus the type code, which the next fresh start reads back,
     * then updates choiceStates and adds or removes that type's cluster items.
     */
    @Override
    public void onWasteSelected(AbstractConfigurator.GarbageDefinition definition, boolean isSelected) {

        // commit writes synchronously, so the saved value is on disk before the map is updated.
        sharedPreferences.edit().putBoolean("cont_" + definition.code, isSelected).commit();

        choiceStates.put(definition.code, isSelected);

        if (isSelected) {
            addClusterMarkers(mClusterManager, definition.code);
        } else {
            removeClusterMarkers(mClusterManager, definition.code);
        }
        // Before the map is ready, refreshMap draws the choice once the containers arrive.
        if (mClusterManager != null) {
            mClusterManager.cluster();
        }
    }

    /**
     * Replays every entry of choiceStates: selected codes get their cluster items added, the
     * others removed. It needs choiceStates, which onViewStateRestored builds, and the cluster
     * manager from onMapReady.
     */
    private void refreshMap() {
        if (Gmap == null) {
            return;
        }
        for (String code : choiceStates.keySet()) {
            if (choiceStates.get(code)) {
                addClusterMarkers(mClusterManager, code);
            } else {
                removeClusterMarkers(mClusterManager, code);
            }

        }
        // Reinstalling the cluster manager as marker-click listener replaces the
        // ENABLE_NAVIGATE_TO_CONTAINERS listener set in onMapReady. The camera-change hook lets
        // the manager recluster on zoom. Both casts need Gmap and mClusterManager, so before
        // onMapReady this returns early and onMapReady applies the choices.
        Gmap.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) mClusterManager);
        Gmap.setOnCameraChangeListener((GoogleMap.OnCameraChangeListener) mClusterManager);
        mClusterManager.cluster();
    }

    /**
     * Adds plain map markers, not cluster items, for every container of code, with the shared icon
     * and the anchor that ContainerLocation gives for the type. Each marker goes into the marker
     * list of the location's own type, which is what hideContainers and removeClusterMarkers later
     * clear.
     */
    private void showContainers(String code) {
        PointF anchor = ContainerLocation.getAnchorPointByType(code);
        final BitmapDescriptor bitmapMarker;

        bitmapMarker = getBufferedContainerMarkerBitmap(getActivity(), code);

        if (containers != null) {
            for (NewContainerLocation location : getOptimizedContainers(code)) {
                LatLng pos = new LatLng(location.latitude, location.longitude);
                getMarkerList(location.type).add(Gmap.addMarker(new MarkerOptions().icon(bitmapMarker).position(pos).anchor(anchor.x, anchor.y).title(location.getFullMarkerText())));
            }
        }
    }


    /**
     * Removes each marker of the type from the map and empties the list, so a later show starts
     * from nothing.
     */
    private void hideContainers(String code) {
        List<Marker> list = getMarkerList(code);
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).remove();
            }
            list.clear();
        }
    }

    /**
     * Uses the same eight-way code mapping as divideContainers. An unknown code gets a new empty
     * list, so markers added to it are not tracked and removals find nothing.
     */
    private List<Marker> getMarkerList(String code) {
        if (AbstractConfigurator.getInstance().greenWaste.code.equals(code)) {
            return this.markerListGFT;
        } else if (AbstractConfigurator.getInstance().greenGreyWaste.code.equals(code)) {
            return this.markerListGFTRest;
        } else if (AbstractConfigurator.getInstance().glassWaste.code.equals(code)) {
            return this.markerListGlass;
        } else if (AbstractConfigurator.getInstance().paperWaste.code.equals(code)) {
            return this.markerListPapier;
        } else if (AbstractConfigurator.getInstance().greyWaste.code.equals(code)) {
            return this.markerListRest;
        } else if (AbstractConfigurator.getInstance().textileWaste.code.equals(code)) {
            return this.markerListTextile;
        } else if (AbstractConfigurator.getInstance().plasticWaste.code.equals(code)) {
            return this.markerListPlastics;
        } else if (AbstractConfigurator.getInstance().kcaWaste.code.equals(code)) {
            return this.markerListKCA;
        }
        return new ArrayList<>();
    }

    /**
     * Same mapping for the container lists; an unknown code yields a new empty list.
     */
    private List<NewContainerLocation> getContainers(String code) {
        if (AbstractConfigurator.getInstance().greenWaste.code.equals(code)) {
            return this.containerListGFT;
        } else if (AbstractConfigurator.getInstance().greenGreyWaste.code.equals(code)) {
            return this.containerListGFTRest;
        } else if (AbstractConfigurator.getInstance().glassWaste.code.equals(code)) {
            return this.containerListGlass;
        } else if (AbstractConfigurator.getInstance().paperWaste.code.equals(code)) {
            return this.containerListPapier;
        } else if (AbstractConfigurator.getInstance().greyWaste.code.equals(code)) {
            return this.containerListRest;
        } else if (AbstractConfigurator.getInstance().textileWaste.code.equals(code)) {
            return this.containerListTextile;
        } else if (AbstractConfigurator.getInstance().plasticWaste.code.equals(code)) {
            return this.containerListPlastics;
        } else if (AbstractConfigurator.getInstance().kcaWaste.code.equals(code)) {
            return this.containerListKCA;
        }
        return new ArrayList<>();
    }

    /**
     * Scales the type's drawable to a fixed height while keeping its aspect ratio: a 60×80 px
     * bitmap with scale 2 on a phone becomes 30 × 2 = 60 px high and 60 × 30 × 2 / 80 = 45 px
     * wide.
     */
    private Bitmap getContainerMarkerBitmap(Context context, String code) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), AbstractConfigurator.getInstance().garbages.byCode(code).markerDrawableRes);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = DimensionHelper.getDP();
        if (isTablet) {
            return Bitmap.createScaledBitmap(bitmap, (int) (width * 40 * scale / height), (int) (40 * scale), true);
        } else {
            return Bitmap.createScaledBitmap(bitmap, (int) (width * 30 * scale / height), (int) (30 * scale), true);
        }
    }

    /**
     * Same aspect-preserving scaling with heights of 40 dp, or 50 dp on tablets: a 100×120 px
     * bitmap with DP 3 becomes 100×120 px on a phone and 125×150 px on a tablet.
     */
    private BitmapDescriptor getDecodedIcon(Context context, int res) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), res);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (isTablet) {
            return BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, (int) (width * 50 * DP / height), (int) (50 * DP), true));
        } else {
            return BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, (int) (width * 40 * DP / height), (int) (40 * DP), true));
        }


    }


    /**
     * Returns the cached icon for the type and decodes it on first use, so context is used only
     * for that first decode. An unknown code gets the glass icon and shares its cache slot.
     */
    private BitmapDescriptor getBufferedContainerMarkerBitmap(Context context, String code) {
        if (AbstractConfigurator.getInstance().greenWaste.code.equals(code)) {
            if (bufferedIconGreen == null) {
                bufferedIconGreen = getDecodedIcon(context, R.drawable.icon_marker_waste_green);
            }
            return bufferedIconGreen;
        } else if (AbstractConfigurator.getInstance().greenGreyWaste.code.equals(code)) {
            if (bufferedIconGreenGrey == null) {
                bufferedIconGreenGrey = getDecodedIcon(context, R.drawable.icon_marker_waste_greengrey);
            }
            return bufferedIconGreenGrey;
        } else if (AbstractConfigurator.getInstance().glassWaste.code.equals(code)) {
            if (bufferedIconGlass == null) {
                bufferedIconGlass = getDecodedIcon(context, R.drawable.icon_marker_waste_glass);
            }
            return bufferedIconGlass;
        } else if (AbstractConfigurator.getInstance().paperWaste.code.equals(code)) {
            if (bufferedIconPaper == null) {
                bufferedIconPaper = getDecodedIcon(context, R.drawable.icon_marker_waste_paper);
            }
            return bufferedIconPaper;
        } else if (AbstractConfigurator.getInstance().greyWaste.code.equals(code)) {
            if (bufferedIconGrey == null) {
                bufferedIconGrey = getDecodedIcon(context, R.drawable.icon_marker_waste_grey);
            }
            return bufferedIconGrey;
        } else if (AbstractConfigurator.getInstance().textileWaste.code.equals(code)) {
            if (bufferedIconTextile == null) {
                bufferedIconTextile = getDecodedIcon(context, R.drawable.icon_marker_waste_textile);
            }
            return bufferedIconTextile;
        } else if (AbstractConfigurator.getInstance().plasticWaste.code.equals(code)) {
            if (bufferedIconPackages == null) {
                bufferedIconPackages = getDecodedIcon(context, R.drawable.icon_marker_waste_packages);
            }
            return bufferedIconPackages;
        } else if (AbstractConfigurator.getInstance().kcaWaste.code.equals(code)) {
            if (bufferedIconKCA == null) {
                bufferedIconKCA = getDecodedIcon(context, R.drawable.icon_marker_waste_kca);
            }
            return bufferedIconKCA;
        }
        if (bufferedIconGlass == null) {
            bufferedIconGlass = getDecodedIcon(context, R.drawable.icon_marker_waste_glass);
        }
        return bufferedIconGlass;
    }

    /**
     * Returns a new list holding every container of the type, in stored order. It reads the map's
     * projection, so Gmap must be set.
     */
    private List<NewContainerLocation> getOptimizedContainers(String type) {
        List<NewContainerLocation> result = new ArrayList<>();
        List<Marker> markers = getMarkerList(type);
        double visRadius = calculateVisibleRadius(Gmap.getProjection().getVisibleRegion());
        LatLngBounds visibleBounds = Gmap.getProjection().getVisibleRegion().latLngBounds;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLng center = visibleBounds.getCenter();
        // These two corners lie 1500 m north-east and 1500 m south-west of the visible centre,
        // giving a box about 3 km on each side.
        LatLng lt = move(center, 1500.0, 1500.0);
        LatLng ln = move(center, -1500.0, -1500.0);
        builder.include(ln);
        builder.include(lt);
        LatLngBounds bigBounds = builder.build();
        for (NewContainerLocation container : getContainers(type)) {
            LatLng containerLatLng = new LatLng(container.latitude, container.longitude);
            result.add(container);
        }

        return result;
    }


    /**
     * Records whether this is the first map delivery, configures the map, builds a new cluster
     * manager with its renderer and listeners, and then starts locating the user: through the
     * location client when a provider is enabled and permission is granted, otherwise by geocoding
     * the stored zipcode.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        boolean firstReady = Gmap == null;
        this.Gmap = map;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setMapToolbarEnabled(false);
        firstFocus = false;



        // A new manager starts empty; items added to an earlier manager are not carried over.
        mClusterManager = new ClusterManager<>(getActivity(), Gmap);


        clusterRenderer = new ContainerMarkerRender(getActivity(), Gmap, mClusterManager);


        // The manager must receive marker clicks to route them to the cluster and item callbacks.
        // Its MarkerManager is the info-window adapter, so the item collection's own adapter,
        // CustomMarkerWindow, is used for item markers.
        Gmap.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) mClusterManager);
        Gmap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
        if (AbstractConfigurator.getInstance().ENABLE_NAVIGATE_TO_CONTAINERS) {
            Gmap.setOnInfoWindowClickListener(this);
        }
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);
        mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new CustomMarkerWindow());


        // With navigation enabled, a marker tap only opens its info window; returning true
        // consumes the event, so the map does not move the camera. Cluster taps then do not reach
        // the manager until refreshMap sets it as the click listener again.
        if(AbstractConfigurator.getInstance().ENABLE_NAVIGATE_TO_CONTAINERS){
            Gmap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {

                    marker.showInfoWindow();

                    return true;
                }
            });
        }

        // When a provider is enabled but permission is missing, neither branch places a marker and
        // the camera stays where it is.
        if (locationServicesEnabled(getContext())) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();

            }
        } else {
            try {
                // The geocoder takes the zipcode as a place name and returns at most one match;
                // with no match no marker is added.
                Geocoder geoCoder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());
                List<Address> addresses = geoCoder.getFromLocationName(
                        ApplicationModel.getInstance().getZipcode().toString(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    LatLng latLng = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
                    MarkerOptions markerOptions1 = new MarkerOptions();
                    markerOptions1.position(latLng);
                    markerOptions1.title(getResources().getString(R.string.mycurrentloc));
                    markerOptions1.icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity())));
                    mSavedLocationMarker = Gmap.addMarker(markerOptions1);
                    Gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
                }
            } catch (IOException ex) {
                Log.i("DetermineAddress", "No geocoder");
            }
        }

        // Results that arrived before the map was ready are applied now.
        if (firstReady && containers != null) {
            refreshMap();
        }
    }

    /**
     * Installed only when ENABLE_NAVIGATE_TO_CONTAINERS is on; it hands the tapped marker to
     * markerClicked.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        markerClicked(marker);
    }

    /**
     * Shows a dialog offering navigation and always returns false. The positive button builds a
     * directions URL whose daddr parameter is the marker's "latitude,longitude". It first targets
     * the Maps app activity by class name, then falls back to any app that handles the URL, and
     * shows a toast if neither exists.
     */
    private boolean markerClicked(Marker marker) {
        if (currentMarker != null && marker.getId().equals(currentMarker.getId())) {
            return false;
        }

        AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
        builder.setTitle("Navigeer");
        builder.setMessage("Wilt u navigatie starten naar deze container?");
        builder.setButton(DialogInterface.BUTTON_POSITIVE, "Navigeer naar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                String uri = "http://maps.google.com/maps?daddr=" + marker.getPosition().latitude
                        + "," + marker.getPosition().longitude;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    try {
                        Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        startActivity(mapsIntent);
                    } catch (ActivityNotFoundException innerEx) {
                        Toast.makeText(getActivity(), "Graag een navigatie-toepassing installeren",
                                Toast.LENGTH_LONG).show();
                    }
                }


            }
        });
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, "Annuleer", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
        return false;
    }

    /**
     * Measures the distance between the midpoints of the left and right edges of the visible
     * region and between the midpoints of its far and near edges, then returns half of the shorter
     * one. A view 800 m wide and 1400 m tall gives 400 m.
     */
    private double calculateVisibleRadius(VisibleRegion vr) {
        float distVertical[] = new float[1];
        float distHorizontal[] = new float[1];

        LatLng farRight = vr.farRight;
        LatLng farLeft = vr.farLeft;
        LatLng nearRight = vr.nearRight;
        LatLng nearLeft = vr.nearLeft;

        Location.distanceBetween((farLeft.latitude + nearLeft.latitude) / 2,
                farLeft.longitude,
                (farRight.latitude + nearRight.latitude) / 2,
                farRight.longitude,
                distVertical);
        Location.distanceBetween(farRight.latitude,
                (farRight.longitude + farLeft.longitude) / 2,
                nearRight.latitude,
                (nearRight.longitude + nearLeft.longitude) / 2,
                distHorizontal);

        // half of the shorter side of the visible region
        if (distVertical[0] < distHorizontal[0]) {
            return distVertical[0] / 2;
        } else {
            return distHorizontal[0] / 2;
        }
    }


    /**
     * Shifts a point by metre offsets using the spherical conversions below, which suit short
     * distances: moving 1500 m north adds about 0.0135° of latitude.
     */
    private static LatLng move(LatLng from, double toNorth, double toEast) {
        double lng = meterToLongitude(toEast, from.latitude);
        double lat = meterToLatitude(toNorth);
        return new LatLng(from.latitude + lat, from.longitude + lng);
    }

    /**
     * Divides by the radius of the circle of latitude, cos(latitude) × EARTHRADIUS. At latitude 52
     * this radius is about 3,919,555 m, so 1500 m east is about 0.0219°; towards ±90° the cosine
     * nears zero and the result grows very large.
     */
    private static double meterToLongitude(double meterToEast, double latitude) {
        double latArc = Math.toRadians(latitude);
        double radius = Math.cos(latArc) * EARTHRADIUS;
        double rad = meterToEast / radius;
        return Math.toDegrees(rad);
    }

    /**
     * 1500 m gives 1500 / 6366198 ≈ 0.000236 rad ≈ 0.0135°.
     */
    private static double meterToLatitude(double meterToNorth) {
        double rad = meterToNorth / EARTHRADIUS;
        return Math.toDegrees(rad);
    }

    /**
     * Does nothing, so after a suspension no new location request is made here.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Does nothing; after a failed connect the camera stays where onMapReady left it.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Does nothing; permission answers are handled in onRequestPermissionsResult.
     */
    @Override
    public void permissionResultReceived(int requestCode, String[] permissions, int[] grantResults) {

    }


    //THIS INFO PRODUCES A CUSTOM WINDOW

    private class CustomMarkerWindow implements GoogleMap.InfoWindowAdapter {


        /**
         * Builds the whole window from the marker title, which is split on "+" into type, address,
         * house number, remark and remark address. Missing parts become empty strings, so a title
         * "a+b" gives type a, address b, and an empty house number, remark and remark address.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            View myContentView = getActivity().getLayoutInflater().inflate(
                    R.layout.view_marker_layout, null);


            final ImageView wasteIcon = (ImageView) myContentView.findViewById(R.id.waste_icon);
            final TextView wasteText = (TextView) myContentView.findViewById(R.id.tv_waste);
            final TextView wasteAddress = (TextView) myContentView.findViewById(R.id.address_waste);
            final TextView wasteRemarkaddress = (TextView) myContentView.findViewById(R.id.remarklocation_waste);

            final ImageView navigationMrkerIcon = (ImageView) myContentView.findViewById(R.id.navigation_marker_icon);


            //DEFAULT TEXT HARD CODED
            wasteAddress.setText("Klik om te navigeren");
            wasteRemarkaddress.setVisibility(View.GONE);
            // Tints the arrow icon with the configured navigation colour.
            navigationMrkerIcon.getDrawable().setColorFilter(getResources().getColor(R.color.marker_navigation_arrow_color), PorterDuff.Mode.SRC_ATOP);



            // title format: type+address+housenumber+remark+remarkAddress
            String[] locationList = marker.getTitle().split("\\+");
            String wasteString = locationList[0];
            // The type code keeps its raw form for the icon lookup and becomes display text
            // through Garbage.dutchContainerCode.
            String wasteFinalString = Garbage.dutchContainerCode(wasteString);

            String addressString = locationList.length > 1 ? locationList[1] : "";
            String housenumberString = locationList.length > 2 ? locationList[2] : "";
            String remarkString = locationList.length > 3 ? locationList[3] : "";
            String remarkAddressString = locationList.length > 4 ? locationList[4] : "";


            wasteIcon.setImageResource(Garbage.getGarbageDrawableForMapPicker(wasteString));
            wasteText.setText(wasteFinalString);


            // The remark address is wrapped in parentheses and put before the street. With an
            // empty remark address the text starts with a line break, which trim removes below.
            String streetNameWithRemarkAddres = remarkAddressString.equals("") ? "" : "(" + remarkAddressString + ")";

            String streetNameWithAddressDetailes = addressString.equals("") ? streetNameWithRemarkAddres : streetNameWithRemarkAddres + "\n" + addressString;

            // The house number is appended after the address only when this flag is on and both
            // address and house number are non-empty.
            if (AbstractConfigurator.getInstance().DISPLAY_HOUSENUMBER_IN_MARKER_CONTAINERLOCATION) {
                streetNameWithAddressDetailes = addressString.equals("") ? streetNameWithRemarkAddres : streetNameWithRemarkAddres + "\n" + addressString + (housenumberString.equals("") ? "" : " " + housenumberString);
            }


            // When both address parts are empty, the default text set above stays.
            if (!streetNameWithAddressDetailes.equals("")) {
                wasteAddress.setText(streetNameWithAddressDetailes.trim());
            }

            // The remark line is hidden unless the title carries a remark.
            if (!remarkString.equals("")) {
                wasteRemarkaddress.setText(remarkString);
                wasteRemarkaddress.setVisibility(View.VISIBLE);
            }
            return myContentView;
        }


        /**
         * The map calls this only when getInfoWindow returns null, which does not happen here.
         */
        @Override
        public View getInfoContents(Marker marker) {
            // we just need one window so skip the content
            return null;
        }
    }


    /**
     * Records code once in selectedContianerTypes, then adds the cluster items of code; the items
     * of types selected before are on the manager already.
     */
    private void addClusterMarkers(ClusterManager<AppClusterItem> manager, String code) {
        int lat = AbstractConfigurator.getInstance().DEFAULT_LAT_1E6;
        int lng = AbstractConfigurator.getInstance().DEFAULT_LONG_1E6;
        Log.e("ResID is", "" + code);


        // Codes are added only once, so repeated selections of the same type do not duplicate the
        // entry.
        if (selectedContianerTypes.size() == 0) {
            selectedContianerTypes.add(code);
            Log.e("Array ResID is", "" + code);

        } else if (selectedContianerTypes.size() > 0) {
            if (!selectedContianerTypes.contains(code)) {
                selectedContianerTypes.add(code);
                Log.e("Array ResID is", "" + code);
            }
        }

        Log.e("Size of selected", "" + selectedContianerTypes.size());

        // Only the entry equal to code is processed; the other selected types already have their
        // items on the manager.
        for (int i = 0; i < selectedContianerTypes.size(); i++) {
            if (!selectedContianerTypes.get(i).equals(code)) {
                continue;
            }

            final BitmapDescriptor icon = getBufferedContainerMarkerBitmap(getActivity(), selectedContianerTypes.get(i));


            if (containers != null) {
                for (final NewContainerLocation location : getOptimizedContainers(selectedContianerTypes.get(i))) {
                    LatLng pos = new LatLng(location.latitude, location.longitude);

                    // Anchor (0.5, 1.0) puts the bottom centre of the icon on the container's
                    // position.
                    MarkerOptions app = new MarkerOptions().position(pos).title(location.getFullMarkerText()).anchor(0.5f, 1.0f).icon(icon);
                    // The item carries the title, position, icon and anchor, which the renderer
                    // and CustomMarkerWindow use for the marker they draw.
                    AppClusterItem item = new AppClusterItem(app.getTitle(), app.getPosition(), app.getIcon(), app.getAnchorU(), app.getAnchorV());
                    manager.addItem(item);

                }
            }


        }


    }

    /**
     * Drops the first matching code from selectedContianerTypes, asks the manager to remove an
     * item built from each container's position, and then resets the map if plain markers of this
     * type exist.
     */
    private void removeClusterMarkers(ClusterManager<AppClusterItem> manager, String code) {
        if (selectedContianerTypes.size() > 0) {
            for (int i = 0; i < selectedContianerTypes.size(); i++) {
                if (selectedContianerTypes.get(i).equals(code)) {
                    selectedContianerTypes.remove(i);
                    break;
                }

            }
        }
        for (NewContainerLocation location : getContainers(code)) {
            manager.removeItem(new AppClusterItem(new LatLng(location.latitude, location.longitude)));
        }

        Log.e("Size of selected", "" + selectedContianerTypes.size());

        // The map and cluster reset below runs only when showContainers has filled the marker list
        // for code.
        List<Marker> list = getMarkerList(code);

        // Gmap.clear removes every marker on the map, including the own-position and zipcode
        // markers. The manager is then emptied, given the renderer again, and refreshMap re-adds
        // the items of every code still true in choiceStates.
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {

                LatLng itemlatlang = new LatLng(list.get(i).getPosition().latitude, list.get(i).getPosition().longitude);

                AppClusterItem item = new AppClusterItem(itemlatlang);
                manager.removeItem(item);


                list.get(i).remove();
                manager.getMarkerCollection().remove(list.get(i));
                manager.getClusterMarkerCollection().remove(list.get(i));

            }
            Gmap.clear();
            list.clear();

            manager.clearItems();
            manager.getMarkerCollection().clear();
            manager.getClusterMarkerCollection().clear();
            manager.cluster();

            manager.setRenderer(clusterRenderer);



            refreshMap();


        }
    }




    /**
     * The 100 px padding keeps the outer items inside the view. newLatLngBounds can throw before
     * the map has been laid out, which is why the call is caught. Returning true consumes the
     * click, so the default cluster behaviour does not run.
     */
    @Override
    public boolean onClusterClick(Cluster<AppClusterItem> cluster) {
        // Zoom in the cluster. Need to create LatLngBounds and including all the cluster items
        // inside of bounds, then animate to center of the bounds.

        // Create the builder to collect all essential cluster items for the bounds.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (ClusterItem item : cluster.getItems()) {
            builder.include(item.getPosition());
        }
        // Get the LatLngBounds
        final LatLngBounds bounds = builder.build();
        // Animate camera to the bounds
        try {
            Gmap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean onClusterItemClick(AppClusterItem appClusterItem) {
        // Returning false lets the default item behaviour run, which opens the info window.
        this.clickedMarker = appClusterItem;

        return false;
    }

    /**
     * The map's info-window clicks go to onInfoWindowClick on this fragment, as set in onMapReady
     * when ENABLE_NAVIGATE_TO_CONTAINERS is on.
     */
    @Override
    public void onClusterItemInfoWindowClick(AppClusterItem appClusterItem) {
        // Setting the listener again keeps info-window clicks routed to onInfoWindowClick.
        Gmap.setOnInfoWindowClickListener(this);
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<AppClusterItem> cluster) {
    }

}
