/*
 * Lets the user pick a location on a map, either from GPS fixes (auto mode) or by dragging the map
 * under a marker that stays at the centre (manual mode). A lock freezes the chosen point and
 * address. onCreateView wraps the layout in a TouchableWrapper. In manual, unlocked mode that
 * wrapper raises the marker on touch-down, keeps it on the camera target while moving, and lowers
 * it on release. After release a timer re-centres the marker a while longer, then reverse-geocodes
 * the point. onMapReady sets up map taps, centres on the geocoded zipcode, applies saved camera
 * state and registers the GPS listener. getSelectedLatLng and getSelectedAddress return the
 * locked, auto or manual values depending on the locked and autoLocation flags.
 */
package com.taldania.wastelibrary.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nineoldandroids.animation.ValueAnimator;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.ImageHelper;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.service.ReverseGeocode;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TouchableMapFragment extends AnalyticsFragment implements GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {

    public View mOriginalContentView;
    /**
     * Root view returned by onCreateView; its timer is cancelled in onDestroyView.
     */
    public TouchableWrapper mTouchView;

    private LocationManager locationManager;
    private MyLocationListener locationListener = new MyLocationListener();
    private Context context;
    private View gpsLayout;
    private GoogleMap map;
    /**
     * Starts in auto mode, so GPS fixes move the marker until setManualLocation is called.
     */
    private boolean autoLocation = true;
    /**
     * One point per source. getSelectedLatLng chooses among them by the locked and autoLocation
     * flags.
     */
    private LatLng autoLatLng, manualLatLng, lockedLatLng;
    private Address autoAddress, manualAddress, lockedAddress;
    private ImageView btnLocationAuto;

    /**
     * While true, the locked values are returned and the wrapper ignores touches for marker
     * handling.
     */
    private boolean locked = false;

    /**
     * Top of the marker lift animation. Rising from 0 takes 25 * 6 = 150 ms.
     */
    private int maxAltitude = 25;
    private int markerAltitude;
    private ValueAnimator markerAnimator;

    private Location lastKnownLocation;

    private Marker currentMarker;
    Marker mSavedLocationMarker;

    /**
     * Only the first GPS fix stops updates and jumps the camera. Because the flag is never reset,
     * updates requested again through the auto button keep arriving.
     */
    private boolean firstLocation = true;

    /**
     * Holds the bundle from onViewStateRestored until onMapReady hands it to initMap. It is then
     * nulled, so later onMapReady runs do not reapply an old camera.
     */
    Bundle restoredState = new Bundle();


    public TouchableMapFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mOriginalContentView = inflater.inflate(R.layout.fragment_touchable_map, container, false);

        mTouchView = new TouchableWrapper(getActivity());
        mTouchView.addView(mOriginalContentView);

        final SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.report_map_fragment);
        mapFragment.getMapAsync(this);

        markerAnimator = new ValueAnimator();

        gpsLayout = mOriginalContentView.findViewById(R.id.gps_layout);
        gpsLayout.setVisibility(View.INVISIBLE);
        btnLocationAuto = (ImageView) mOriginalContentView.findViewById(R.id.btn_location_auto);
        btnLocationAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reruns onMapReady with the current map, which reinstalls the tap listener,
                // recentres on the zipcode and asks for GPS fixes again. It therefore needs the map
                // to have arrived already.
                if (map != null) {
                    onMapReady(map);
                }
            }
        });

        return mTouchView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Timer threads outlive the view unless cancelled. A new wrapper with a fresh Timer is
        // built on the next onCreateView.
        mTouchView.timer.cancel();
        if (locationManager != null) {
            // Without this the listener would keep moving a map whose view is gone.
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each point is stored as a ready flag plus two doubles. Addresses are not saved, so they
        // are not carried across a restore.
        super.onSaveInstanceState(outState);
        if (autoLatLng == null){
            outState.putBoolean("autoLocationReady", false);
        } else {
            outState.putBoolean("autoLocationReady", true);
            outState.putDouble("autoLat", autoLatLng.latitude);
            outState.putDouble("autoLng", autoLatLng.longitude);
        }
        if (manualLatLng == null){
            outState.putBoolean("manualLocationReady", false);
        } else {
            outState.putBoolean("manualLocationReady", true);
            outState.putDouble("manualLat", manualLatLng.latitude);
            outState.putDouble("manualLng", manualLatLng.longitude);
        }
        if (lockedLatLng == null){
            outState.putBoolean("lockedLocationReady", false);
        } else {
            outState.putBoolean("lockedLocationReady", true);
            outState.putDouble("lockedLat", lockedLatLng.latitude);
            outState.putDouble("lockedLng", lockedLatLng.longitude);
        }

        // The camera is written only once the map exists. initMap keys on "zoom" to decide whether
        // to restore it.
        if (map != null) {
            outState.putFloat("zoom", map.getCameraPosition().zoom);
            outState.putDouble("cameraLng", map.getCameraPosition().target.longitude);
            outState.putDouble("cameraLat", map.getCameraPosition().target.latitude);
        }

        outState.putBoolean("autoLocation", autoLocation);
        outState.putBoolean("locked", locked);


    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            autoLocation = savedInstanceState.getBoolean("autoLocation");
            locked = savedInstanceState.getBoolean("locked");
            if (savedInstanceState.getBoolean("autoLocationReady")) {
                autoLatLng = new LatLng(savedInstanceState.getDouble("autoLat"), savedInstanceState.getDouble("autoLng"));
            }
            if (savedInstanceState.getBoolean("manualLocationReady")) {
                manualLatLng = new LatLng(savedInstanceState.getDouble("manualLat"), savedInstanceState.getDouble("manualLng"));
            }
            if (savedInstanceState.getBoolean("lockedLocationReady")) {
                lockedLatLng = new LatLng(savedInstanceState.getDouble("lockedLat"), savedInstanceState.getDouble("lockedLng"));
            }
            // Matches setLock(true), which hides the auto button while locked.
            if (locked) {
                btnLocationAuto.setVisibility(View.GONE);
            }
        }
        // Can be null when there is nothing to restore; initMap treats null as no saved camera.
        restoredState = savedInstanceState;
    }



    @Override
    public void onMapReady(final GoogleMap gMap) {
        map = gMap;
        map.setOnInfoWindowClickListener(this);

        // A tap places a new marker and sets the manual point without switching to manual mode or
        // looking up an address.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // The 0.95 vertical anchor puts the pin's tip, not its centre, on the tapped
                // point.
                MarkerOptions options = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity(), 0)))
                    .position(latLng).anchor(.5f, .95f);

                map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                if (currentMarker != null) {
                    currentMarker.remove();
                }
                currentMarker = map.addMarker(options);
                manualLatLng = latLng;
            }
        });

        // Runs before the GPS request, so a first fix can still override the zipcode view.
        initMap(restoredState);
        restoredState = null;

        // Auto mode follows the device's GPS fixes. The listener moves the camera, so it is
        // registered once the map is here.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without fine-location permission no updates are requested, and autoLatLng keeps its
        // restored value or stays null.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }
    }



    @Override
    public void onInfoWindowClick(Marker marker) {
        markerClicked(marker);

    }

    private boolean markerClicked(final Marker marker){
        // Taps on the user's own marker are ignored; any other marker offers navigation to its
        // position.
        if (currentMarker != null && marker.getId().equals(currentMarker.getId())) return false;

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle("Navigeer");
        alertDialog.setMessage("Wilt u navigatie starten naar deze container?");

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                "Navigeer naar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The destination is passed as "lat,lng" in the daddr query parameter.
                        String address1 = "http://maps.google.com/maps?daddr=" + marker.getPosition().latitude +
                                "," + marker.getPosition().longitude;
                        Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(address1));
                        // The navigation app is tried first by explicit class. If that app is
                        // missing, any ACTION_VIEW handler is tried, and a toast is shown when
                        // neither exists.
                        intent1.setClassName("com.google.android.apps.maps",
                                "com.google.android.maps.MapsActivity");
                        try {
                            startActivity(intent1);
                        } catch(ActivityNotFoundException ex) {
                            try {
                                Intent intent2 = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(address1));
                                startActivity(intent2);
                            } catch(ActivityNotFoundException innerEx) {
                                Toast.makeText(getActivity(), "Graag een navigatie-toepassing installeren", Toast.LENGTH_LONG).show();
                            }
                        }

                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                "Annuleer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                });

        alertDialog.show();
        return false;
    }


    /**
     * Needs the fragment's view to exist, since it looks up the overlay through getView().
     */
    public void setWrapperScrollView(final ScrollView sv){
        View inner = getView().findViewById(R.id.map_over_view);
        inner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On down and move the parent ScrollView is told not to steal the gesture, and
                // false lets the event reach the map. Up releases the scroll view again.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sv.requestDisallowInterceptTouchEvent(true);
                        return false;
                    case MotionEvent.ACTION_UP:
                        sv.requestDisallowInterceptTouchEvent(false);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        sv.requestDisallowInterceptTouchEvent(true);
                        return false;
                    default:
                        return true;
                }
            }
        });
    }

    public void setLock(boolean lock) {
        if (lock) {
            // The selection is captured before locked becomes true. Once it is set,
            // getSelectedLatLng would return the old lockedLatLng instead.
            lockedLatLng = getSelectedLatLng();
            lockedAddress = getSelectedAddress();
            btnLocationAuto.setVisibility(View.GONE);
        } else {
            btnLocationAuto.setVisibility(View.VISIBLE);
            // Unlocking reapplies the current mode. In manual mode this snaps the manual point to
            // the camera centre.
            if (autoLocation) {
                setAutoLocation();
            } else {
                setManualLocation();
            }
        }
        locked = lock;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden && locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }

    }

    public void initMap( final Bundle savedInstanceState){

        LatLng siles;
        try {
            // Forward-geocodes the stored zipcode and takes the first match as the starting view
            // at zoom 17. On IOException the camera is left as it was.
            List<Address> results = (new Geocoder(getActivity().getApplicationContext(), Locale.getDefault())).getFromLocationName(ApplicationModel.getInstance().getZipcode().toString(), 1);

            if (results.size() > 0) {
                siles = new LatLng(results.get(0).getLatitude(), results.get(0).getLongitude());

                MarkerOptions options = new MarkerOptions();
                options.position(siles);
                options.icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity())));
                if(currentMarker!=null){
                    currentMarker.remove();
                }
                currentMarker = map.addMarker(options);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(siles, 17));
            }
        } catch (IOException e) {
            Log.i("DetermineAddress", "No geocoder");
        }

        // A saved camera overrides the zipcode view. The marker is then placed on the restored
        // selection without moving the camera again.
        if (savedInstanceState != null && savedInstanceState.containsKey("zoom")) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(savedInstanceState.getDouble("cameraLat"), savedInstanceState.getDouble("cameraLng")), savedInstanceState.getFloat("zoom")));
            LatLng selected = getSelectedLatLng();
            if (selected != null) {
                refreshCurrentMarker(selected, false);
            }
        }
    }

    /**
     * Needs autoLatLng to be set; it is called from onLocationChanged right after that field is
     * assigned.
     */
    public void determineAutoAddress(){
        final double latitude = autoLatLng.latitude;
        final double longitude = autoLatLng.longitude;
        Geocoder decoder = new Geocoder(context, Locale.getDefault());

        try {
            List<Address> addresses = decoder.getFromLocation(latitude, longitude, 1);
            if (addresses.size() > 0){
                autoAddress = addresses.get(0);
                autoAddress.getAddressLine(0);
                if (autoAddress.getAddressLine(0) != null && (autoAddress.getFeatureName() == null || "".equals(autoAddress.getFeatureName()))){
                    // Address feature is empty. Try to extract it from the address itself
                    int pos = autoAddress.getAddressLine(0).lastIndexOf(" ");
                    if (pos > 0) {
                        autoAddress.setFeatureName(autoAddress.getAddressLine(0).substring(pos + 1));
                    }
                }
            }
        } catch (IOException e) {
            Log.i("DetermineAddress", "No geocoder");
            // An address of an earlier fix doesn't belong to this one.
            autoAddress = null;
            // The fallback assigns autoAddress later, from a background thread, so a read right
            // after this returns sees none. A null list is no result. The fallback path doesn't
            // fill in the feature name.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Address> addresses = ReverseGeocode.addresses(latitude, longitude, 1);
                    if (addresses != null && addresses.size() > 0){
                        autoAddress = addresses.get(0);
                        Log.i("DetermineAddress", "Got address anyway: " + String.valueOf(autoAddress));
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Needs manualLatLng to be set. When called from the touch timer it runs on the Timer's
     * thread, not the main thread.
     */
    public void determineManualAddress() {
        final double latitude = manualLatLng.latitude;
        final double longitude = manualLatLng.longitude;

        Geocoder decoder = new Geocoder(context, Locale.getDefault());

        try {
            List<Address> addresses = decoder.getFromLocation(latitude, longitude, 1);
            if (addresses.size() > 0) {
                manualAddress = (addresses.get(0));
                manualAddress.getAddressLine(0);
                if (manualAddress.getAddressLine(0) != null && (manualAddress.getFeatureName() == null || "".equals(manualAddress.getFeatureName()))) {
                    // Address feature is empty. Try to extract it from the address itself
                    int pos = manualAddress.getAddressLine(0).lastIndexOf(" ");
                    if (pos > 0) {
                        manualAddress.setFeatureName(manualAddress.getAddressLine(0).substring(pos + 1));
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("DetermineAddress", "No geocoder");
            // As in the auto case, manualAddress is cleared and set later from a background thread.
            manualAddress = null;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Address> addresses = ReverseGeocode.addresses(latitude, longitude, 1);
                    if (addresses != null && addresses.size() > 0) {
                        manualAddress = addresses.get(0);
                        Log.i("DetermineAddress", "Got address anyway: " + String.valueOf(manualAddress));
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Reuses the existing marker when there is one. moveMap animates to the point at the current
     * zoom.
     */
    private void refreshCurrentMarker(LatLng position, boolean moveMap) {
        if (currentMarker == null){
            currentMarker = map.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(context, 0)))
                    .position(position).anchor(.5f, .95f));
        } else {
            currentMarker.setPosition(position);
        }
        if (moveMap) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, map.getCameraPosition().zoom));
        }
    }

    /**
     * The marker snaps to the camera target, which becomes the manual point; no address lookup
     * happens here.
     */
    public void setManualLocation(){
        autoLocation = false;
        btnLocationAuto.setImageResource(R.mipmap.target_icon);
        moveMarkerToCenter();
    }

    public void setAutoLocation(){
        autoLocation = true;
        // Falls back first to the app-wide last fix, then to the configured default. That default
        // is stored in millionths of a degree, so 52100000 / 1E6F gives 52.1.
        LatLng position = autoLatLng;
        if (position == null) {
            position = ApplicationModel.getInstance().getLastKnownLatLang();
            if (position == null) position = new LatLng(AbstractConfigurator.getInstance().DEFAULT_LAT_1E6 / 1E6F, AbstractConfigurator.getInstance().DEFAULT_LONG_1E6 / 1E6F);
        }

        refreshCurrentMarker(position, true);
        btnLocationAuto.setImageResource(R.mipmap.man_icon);
    }

    public void riseMarker(){
        // Old listeners are removed first so that only one updates the icon. The icon is redrawn
        // at each altitude value.
        markerAnimator.removeAllUpdateListeners();
        markerAnimator.setIntValues(markerAltitude, maxAltitude);
        // Duration is 6 ms per altitude unit left to climb. From 10 it runs (25 - 10) * 6 = 90 ms.
        markerAnimator.setDuration((maxAltitude - markerAltitude) * 6);
        markerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                markerAltitude = (Integer) animation.getAnimatedValue();
                // Needs currentMarker to exist while the animation runs.
                currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(context, markerAltitude)));
            }
        });
        markerAnimator.start();
    }

    public void lowerMarker(){
        markerAnimator.removeAllUpdateListeners();
        markerAnimator.setIntValues(markerAltitude, 0);
        // Drops from the current altitude to 0 at the same 6 ms per unit, so from 25 it takes 150
        // ms.
        markerAnimator.setDuration(markerAltitude * 6);
        markerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                markerAltitude = (Integer) animation.getAnimatedValue();
                currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(context, markerAltitude)));
            }
        });
        markerAnimator.start();
    }

    public void moveMarkerToCenter(){
        // The manual point always follows the camera centre rather than the touch position.
        manualLatLng = map.getCameraPosition().target;
        if (currentMarker == null){
            currentMarker = map.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(context, 0)))
                .position(manualLatLng).anchor(.5f, .95f));
        } else {
            currentMarker.setPosition(manualLatLng);
        }
    }

    public LatLng getSelectedLatLng() {
        if (locked) {
            return lockedLatLng;
        }
        if (autoLocation) {
            return autoLatLng;
        } else {
            return manualLatLng;
        }
    }

    /**
     * Returns the manual point whatever the mode or lock.
     */
    public LatLng getLastLocation() {
        return manualLatLng;
    }

    public Address getLastAddress() {
        return manualAddress;
    }

    public Address getSelectedAddress() {
        if (locked) {
            return lockedAddress;
        }
        if (autoLocation) {
            return autoAddress;
        } else {
            return manualAddress;
        }
    }

    /**
     * Returns -1 before any GPS fix, otherwise the fix time from Location.getTime().
     */
    public long getLastLocationTime() {
        if (lastKnownLocation == null){
            return -1;
        } else {
            return lastKnownLocation.getTime();
        }
    }

    public boolean isAutoLocation(){
        return autoLocation;
    }

    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            if (firstLocation) {
                // After the first fix updates stop, and the camera jumps to it at zoom 16.
                locationManager.removeUpdates(locationListener);
                firstLocation = false;
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16));
            }
            lastKnownLocation = location;
            autoLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            // The fix is shared through ApplicationModel, where setAutoLocation can fall back to
            // it on a later screen.
            ApplicationModel.getInstance().setLastKnownLatLang(autoLatLng);
            determineAutoAddress();
            // The address is still refreshed on every fix, but the marker follows only in unlocked
            // auto mode.
            if (autoLocation && !locked) {
                refreshCurrentMarker(autoLatLng, true);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if ("gps".equals(provider)) {
                boolean wasAutoLocation = autoLocation;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            "gps".equals(provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    public class TouchableWrapper extends FrameLayout {

        /**
         * Created on the thread that builds the wrapper, so the posted re-centring runs on the UI
         * thread where the map may be touched.
         */
        final Handler handler = new Handler();
        final Timer timer = new Timer();
        private TimerTask timerTask;

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Touches only drive the marker in manual, unlocked mode. Events are passed on either
            // way, so the map still pans.
            if (!autoLocation && !locked) {
                switch (ev.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        riseMarker();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        moveMarkerToCenter();
                        break;

                    case MotionEvent.ACTION_UP:
                        lowerMarker();

                        // Keep the marker centred while the map settles, then resolve the address
                        if (timerTask != null) {
                            timerTask.cancel();
                        }

                        timerTask = new TimerTask() {

                            int count;

                            @Override
                            public void run() {
                                // Counts 0 to 100 re-centre the marker (101 runs). The next run,
                                // about 5 + 101 * 20 = 2025 ms after release, or any run after
                                // switching to auto, resolves the address and stops.
                                if ((count++ > 100) || autoLocation) {
                                    determineManualAddress();
                                    cancel();
                                    timer.purge();
                                } else {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (!autoLocation) {
                                                moveMarkerToCenter();
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        // Removes cancelled tasks from the timer's queue before the new one is
                        // added.
                        timer.purge();
                        // Runs first after 5 ms and then every 20 ms.
                        timer.schedule(timerTask, 5, 20);
                        break;

                }
            }
            return super.dispatchTouchEvent(ev);
        }
    }
}
