/*
 * Shows waste-container locations on a Google map, with one toggle button per waste type that adds
 * or removes that type's markers. Container data comes either from ContainerFetcherTask, delivered
 * to the registered Receiver, or from the JSON cached in ApplicationModel when a saved state is
 * restored. Either way, divideContainers sorts it into per-type lists, and refreshMap redraws
 * markers for the selected types. Redraws happen again whenever the camera zooms or moves far
 * enough, because only containers inside the visible region get markers. Device location from
 * LocationManager moves an own-position marker and is stored in ApplicationModel, and tapping a
 * container's info window can start navigation to it.
 */
package com.taldania.wastelibrary.fragment;

import static com.taldania.wastelibrary.AbstractConfigurator.getInstance;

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
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.DimensionHelper;
import com.taldania.wastelibrary.helper.ImageHelper;
import com.taldania.wastelibrary.helper.PermissionListener;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.ContainerLocation;
import com.taldania.wastelibrary.model.Garbage;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.ContainerFetcherTask;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.view.BaseActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The host activity must be a BaseActivity, because onAttach and onDetach cast to it to add and
 * remove this fragment as a PermissionListener.
 */
public class ContainerLocationsFragment extends AnalyticsPageFragment implements GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback, PermissionListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private SharedPreferences sharedPreferences;
    private GoogleMap map;
    private View layout;
    /**
     * Camera zoom and centre at the last camera-triggered refresh, all starting at zero; the
     * camera listener compares new positions against them to decide whether to redraw.
     */
    private float zoomLevel;
    private double minLat;
    private double minLong;

    /**
     * Own-position marker; markerClicked compares marker ids against it so that tapping it never
     * opens the navigation dialog.
     */
    private Marker currentMarker;
    private LocationManager locationManager;
    private MyLocationListener locationListener;
    private Location lastKnownLocation;
    private LatLng lastKnownLatLng;
    private Address currentAddress;
    /**
     * Set by checkGPSPermission and by either permission-result callback; location updates are
     * requested only in the paths that check this flag.
     */
    private boolean gpsPermission;
    /**
     * True until onMapReady runs; refreshCurrentMarker and onViewStateRestored touch the map only
     * once it is false.
     */
    private boolean firstFocus = true;

    /**
     * Markers currently on the map, one list per waste type; getMarkerList picks the list for a
     * type code, and hideContainers empties it.
     */
    private List<Marker> markerListRest;
    private List<Marker> markerListGFT;
    private List<Marker> markerListTextile;
    private List<Marker> markerListPapier;
    private List<Marker> markerListPlastics;
    private List<Marker> markerListGlass;
    private List<Marker> markerListMobileTransferpoint;

    /**
     * Containers for each waste type, filled by divideContainers and read through getContainers;
     * these lists are created in onActivityCreated and must exist before divideContainers runs.
     */
    private List<ContainerLocation> containerListGrey;
    private List<ContainerLocation> containerListGreen;
    private List<ContainerLocation> containerListTextile;
    private List<ContainerLocation> containerListPaper;
    private List<ContainerLocation> containerListPackages;
    private List<ContainerLocation> containerListGlass;
    private List<ContainerLocation> containerListMobileTransferpoint;

    /**
     * Icon for the own-position marker, loaded once in onActivityCreated.
     */
    private Bitmap markerBitmap;

    /**
     * Which waste types are shown; all start false, so the map shows no containers until the user
     * toggles a type on.
     */
    private boolean selectedGrey;
    private boolean selectedGreen;
    private boolean selectedTextile;
    private boolean selectedPaper;
    private boolean selectedPackages;
    private boolean selectedGlass;
    private boolean selectedMobileTransferpoint;

    /**
     * State for the fused-location path used by onConnected and the GoogleMap-independent
     * onLocationChanged; it is separate from the LocationManager path driven by
     * MyLocationListener.
     */
    GoogleApiClient mGoogleApiClient;
    Location mLastLocation;
    Marker mCurrLocationMarker;
    LocationRequest mLocationRequest;
    /**
     * Full unsorted container list from the last fetch or restore; showContainers draws nothing
     * while it is null.
     */
    private List<ContainerLocation> containers;

    /**
     * Appends each container to the per-type list whose configured code equals its type, testing
     * codes in a fixed order and taking the first match. Containers matching no code are dropped.
     * Existing list contents are kept, not cleared.
     */
    private void divideContainers(List<ContainerLocation> containers) {
        if (containers == null) {
            return;
        }
        for (ContainerLocation container : containers) {
            if (getInstance().greenWaste.code.equals(container.type)) {
                containerListGreen.add(container);
            } else if (getInstance().glassWaste.code.equals(container.type)) {
                containerListGlass.add(container);
            } else if (getInstance().paperWaste.code.equals(container.type)) {
                containerListPaper.add(container);
            } else if (getInstance().greyWaste.code.equals(container.type)) {
                containerListGrey.add(container);
            } else if (getInstance().textileWaste.code.equals(container.type)) {
                containerListTextile.add(container);
            } else if (getInstance().packagesWaste.code.equals(container.type)) {
                containerListPackages.add(container);
            } else if (getInstance().mobileTransferpointWaste.code.equals(container.type)) {
                containerListMobileTransferpoint.add(container);
            }
        }
    }

    @Override
    public int getFragmentTagRes() {
        return R.string.tag_container_locations;
    }

    /**
     * Receives the result of ContainerFetcherTask after onAttach registers it. A null response is
     * ignored; otherwise the list replaces containers, is sorted by type and drawn.
     */
    private Receiver receiver = new Receiver() {
        @Override
        public void onResponseReceive(Object responseData, Class<? extends AbstractTask> aClass) {
            if (responseData != null) {
                // Unchecked cast: the task is expected to deliver a List of ContainerLocation.
                containers = (List<ContainerLocation>) responseData;
                divideContainers(containers);
                refreshMap();
            }

        }

    };

    /**
     * Maps a zoom level to how many metres the camera centre must move before the map redraws, so
     * closer zooms redraw after smaller moves. Each bound is strict: zoom 16.5 falls into the
     * over-16 branch and gives 70 m, while exactly 16 falls through to give 100 m.
     */
    private float getMoveDiff(float zoom) {
        if (zoom > 21f) {
            return 10f;
        } else if (zoom > 19f) {
            return 20f;
        } else if (zoom > 18f) {
            return 30f;
        } else if (zoom > 17f) {
            return 40f;
        } else if (zoom > 16f) {
            return 70f;
        } else if (zoom > 15f) {
            return 100f;
        } else if (zoom > 14f) {
            return 200f;
        } else if (zoom > 13f) {
            return 300f;
        } else if (zoom > 12f) {
            return 400f;
        } else if (zoom > 11f) {
            return 500f;
        } else if (zoom > 10f) {
            return 1000f;
        } else if (zoom > 9f) {
            return 5000f;
        } else {
            return 10000f;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Private preferences file that stores one boolean per waste type under "cont_" plus the
        // type code, written by onContainerSelected.
        sharedPreferences = getActivity().getSharedPreferences("sp_cont_locations", Context.MODE_PRIVATE);
        // Registered here and unregistered in onDetach, so fetch results reach this fragment only
        // while it is attached.
        TaskController.getInstance().register(receiver, ContainerFetcherTask.class);

        ((BaseActivity) getActivity()).addPermissionListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach so a detached fragment no longer gets fetch
        // results or permission callbacks.
        TaskController.getInstance().unregister(receiver);

        ((BaseActivity) getActivity()).removePermissionListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        layout = inflater.inflate(R.layout.fragment_page_container_locations, container, false);

        //Ask for location permission before showing the map
        checkGPSPermission();

        //Disable or enable marker types
        layout.findViewById(R.id.iv_glass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the type's flag, stores it and adds or removes its markers; the matching
                // overlay image is shown while the type is off. The six other buttons below repeat
                // this pattern for their own type.
                selectedGlass = !selectedGlass;
                onContainerSelected(getInstance().glassWaste.code, selectedGlass);
                layout.findViewById(R.id.iv_glass_unselect).setVisibility(selectedGlass ? View.INVISIBLE : View.VISIBLE);
            }
        });

        layout.findViewById(R.id.iv_grey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedGrey = !selectedGrey;
                onContainerSelected(getInstance().greyWaste.code, selectedGrey);
                layout.findViewById(R.id.iv_grey_unselect).setVisibility(selectedGrey ? View.INVISIBLE : View.VISIBLE);
            }
        });


        layout.findViewById(R.id.iv_paper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPaper = !selectedPaper;
                onContainerSelected(getInstance().paperWaste.code, selectedPaper);
                layout.findViewById(R.id.iv_paper_unselect).setVisibility(selectedPaper ? View.INVISIBLE : View.VISIBLE);
            }
        });


        layout.findViewById(R.id.iv_packages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPackages = !selectedPackages;
                onContainerSelected(getInstance().packagesWaste.code, selectedPackages);
                layout.findViewById(R.id.iv_packages_unselect).setVisibility(selectedPackages ? View.INVISIBLE : View.VISIBLE);
            }
        });

        layout.findViewById(R.id.iv_green).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedGreen = !selectedGreen;
                onContainerSelected(getInstance().greenWaste.code, selectedGreen);
                layout.findViewById(R.id.iv_green_unselect).setVisibility(selectedGreen ? View.INVISIBLE : View.VISIBLE);
            }
        });

        layout.findViewById(R.id.iv_textile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTextile = !selectedTextile;
                onContainerSelected(getInstance().textileWaste.code, selectedTextile);
                layout.findViewById(R.id.iv_textile_unselect).setVisibility(selectedTextile ? View.INVISIBLE : View.VISIBLE);
            }
        });

        layout.findViewById(R.id.iv_mobile_transferpoint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedMobileTransferpoint = !selectedMobileTransferpoint;
                onContainerSelected(getInstance().mobileTransferpointWaste.code, selectedMobileTransferpoint);
                layout.findViewById(R.id.iv_mobile_transferpoint_unselect).setVisibility(selectedMobileTransferpoint ? View.INVISIBLE : View.VISIBLE);
            }
        });

        // Grey starts deselected, with its overlay visible to match.
        selectedGrey = false;
        layout.findViewById(R.id.iv_grey_unselect).setVisibility(View.VISIBLE);

        // The map fragment must sit in this fragment's child manager under the tag "google_map";
        // getMapAsync then calls onMapReady once the map exists.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("google_map");
        mapFragment.getMapAsync(this);

        // Starts the container fetch; its result arrives later through receiver.
        ContainerFetcherTask.run(getActivity());
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a view there is nothing to set up, and the lists, bitmap and LocationManager
        // stay null.
        if (getView() == null) {
            return;
        }

        // These lists and the LocationManager are created after onCreateView has already started
        // the fetch and requested the map, so the callbacks that use them rely on running after
        // this point.
        markerBitmap = ImageHelper.getCurrentMarkerBitmap(getActivity());

        markerListRest = new ArrayList<>();
        markerListGFT = new ArrayList<>();
        markerListTextile = new ArrayList<>();
        markerListPapier = new ArrayList<>();
        markerListPlastics = new ArrayList<>();
        markerListGlass = new ArrayList<>();
        markerListMobileTransferpoint = new ArrayList<>();

        containerListGrey = new ArrayList<>();
        containerListGreen = new ArrayList<>();
        containerListTextile = new ArrayList<>();
        containerListPaper = new ArrayList<>();
        containerListPackages = new ArrayList<>();
        containerListGlass = new ArrayList<>();
        containerListMobileTransferpoint = new ArrayList<>();

        // A null lastKnownLocation marks that no fix has arrived yet; MyLocationListener uses this
        // to switch providers on the first fix.
        lastKnownLocation = null;
        locationListener = new MyLocationListener();
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);


    }

    /**
     * Opens a dialog offering navigation to a container marker; the own-position marker is
     * skipped. Both paths return false, and onInfoWindowClick ignores the result.
     */
    private boolean markerClicked(final Marker marker) {

        if (currentMarker != null) {
            if (marker.getId().equals(currentMarker.getId())) {
                return false;
            }
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setTitle("Navigeer");
        dialog.setMessage("Wilt u navigatie starten naar deze container?");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Navigeer naar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Builds a maps URL with the marker's position as the destination address, for
                // example "daddr=52.1,5.3".
                String uriStr = "http://maps.google.com/maps?daddr=" + marker.getPosition().latitude + "," + marker.getPosition().longitude;
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(uriStr));

                // First tries the Google Maps app by explicit class; if that activity is not
                // found, the same URL is sent to any ACTION_VIEW handler, and a toast asks for a
                // navigation app if that also fails.
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {

                    try {
                        Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse(uriStr));
                        startActivity(unrestrictedIntent);
                    } catch (ActivityNotFoundException innerEx) {
                        Toast.makeText(getActivity(), "Graag een navigatie-toepassing installeren", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Annuleer", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return false;
    }

    /**
     * Sets gpsPermission from the current fine-location grant. If permission is missing, it asks
     * for it, first with an explanation dialog when Android says a rationale should be shown. The
     * grant result arrives asynchronously in onRequestPermissionsResult or
     * permissionResultReceived, which then start location updates.
     */
    private void checkGPSPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            gpsPermission = false;

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.setTitle("Toestemming");
                dialog.setMessage("Voor het tonen van de containerlocatie in uw omgeving is toestemming vereist om de Locatiebepaling in deze app te mogen gebruiken.");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The request code must match the cases in
                        // onRequestPermissionsResult and permissionResultReceived.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, BaseActivity.PERMISSIONS_REQUEST_ACCESS_LOCATION);
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Annuleer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, BaseActivity.PERMISSIONS_REQUEST_ACCESS_LOCATION);
            }

        } else {
            gpsPermission = true;
        }
    }

    /**
     * Handles the location request code: when the first result is a grant, the flag is set and GPS
     * updates start. Other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case BaseActivity.PERMISSIONS_REQUEST_ACCESS_LOCATION:
                // Only one permission is requested, so only the first result is checked; an empty
                // array, as on a cancelled request, counts as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    gpsPermission = true;
                    startLocationListening();
                }
                break;
        }
    }

    /**
     * Configures the map once it exists: custom info windows, optional navigation on info-window
     * and marker taps, and the camera listener that drives redraws. It then places the
     * own-position marker at the last known or default position and animates there.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setMapToolbarEnabled(false);
        map.setInfoWindowAdapter(new CustomMarkerWindow());
        // Navigation is wired up only when the configuration enables it; otherwise tapping an info
        // window does nothing.
        if (AbstractConfigurator.getInstance().ENABLE_NAVIGATE_TO_CONTAINERS) {
            map.setOnInfoWindowClickListener(this);
        }
        // Redraws on each zoom change, or when the centre moves more than getMoveDiff metres from
        // the centre stored at the last redraw.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition camera) {
                Location locationA = new Location("point A");

                locationA.setLatitude(camera.target.latitude);
                locationA.setLongitude(camera.target.longitude);

                Location locationB = new Location("point B");

                locationB.setLatitude(minLat);
                locationB.setLongitude(minLong);

                // Location.distanceTo returns metres, matching getMoveDiff's thresholds; the first
                // call measures from latitude 0, longitude 0, so it always triggers a redraw.
                float distance = locationA.distanceTo(locationB);
                if (zoomLevel != camera.zoom || distance > getMoveDiff(camera.zoom)) {
                    refreshMap();
                    // The reference centre and zoom are updated only after a redraw, so small
                    // moves add up until together they pass the threshold.
                    minLat = (camera.target.latitude);
                    minLong = (camera.target.longitude);
                    zoomLevel = camera.zoom;
                }
            }
        });

        if (AbstractConfigurator.getInstance().ENABLE_NAVIGATE_TO_CONTAINERS) {
            // Returning true consumes the tap, so the map skips its default handling, and the info
            // window is shown directly.
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    marker.showInfoWindow();
                    return true;
                }
            });
        }

        // From here on, refreshCurrentMarker and onViewStateRestored may use the map.
        firstFocus = false;

        // Falls back to the configured default when no location has been stored yet.
        lastKnownLatLng = (ApplicationModel.getInstance().getLastKnownLatLang());
        if (lastKnownLatLng == null) {
            // The default is kept in millionths of a degree, so a stored 52100000 gives a latitude
            // of about 52.1.
            lastKnownLatLng = new LatLng((float) AbstractConfigurator.getInstance().DEFAULT_LAT_1E6 / (float) 1000000, (float) AbstractConfigurator.getInstance().DEFAULT_LONG_1E6 / (float) 1000000);
        }

        currentMarker = map.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                .position(lastKnownLatLng));

        // First animates to zoom 13, then right away starts a second animation to zoom 16 with an
        // east bearing and 40 degree tilt.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastKnownLatLng.latitude, lastKnownLatLng.longitude), 13));

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(lastKnownLatLng.latitude, lastKnownLatLng.longitude))      // Sets the center of the map to location user
                .zoom(16)                   // Sets the zoom
                .bearing(90)                // Sets the orientation of the camera to east
                .tilt(40)                   // Sets the tilt of the camera to 40 degrees
                .build();                   // Creates a CameraPosition from the builder

        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Once the map is ready, saves the camera zoom and centre under the keys read back in
        // onViewStateRestored.
        if (map != null) {
            outState.putFloat("zoom", map.getCameraPosition().zoom);
            outState.putDouble("cameraLat", map.getCameraPosition().target.latitude);
            outState.putDouble("cameraLng", map.getCameraPosition().target.longitude);
        }

    }

    /**
     * Runs after the view is created, both on first show and on recreation. On first show it moves
     * the camera and starts coarse-provider updates if the map already exists. On recreation it
     * restores the saved camera, restarts fine-provider updates if permitted and redraws
     * containers from the JSON cached in ApplicationModel.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        lastKnownLatLng = (ApplicationModel.getInstance().getLastKnownLatLang());

        if (lastKnownLatLng == null) {
            lastKnownLatLng = new LatLng((float) AbstractConfigurator.getInstance().DEFAULT_LAT_1E6 / (float) 1000000, (float) AbstractConfigurator.getInstance().DEFAULT_LONG_1E6 / (float) 1000000);
        }

        Bitmap markerBMP = ImageHelper.getCurrentMarkerBitmap(getActivity());

        // Only when onMapReady has already run, since map is assigned there.
        if (!firstFocus) {
            currentMarker = map.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(markerBMP))
                    .position(lastKnownLatLng));

            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastKnownLatLng.latitude, lastKnownLatLng.longitude), 13));

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(lastKnownLatLng.latitude, lastKnownLatLng.longitude))      // Sets the center of the map to location user
                    .zoom(16)                   // Sets the zoom
                    .bearing(90)                // Sets the orientation of the camera to east
                    .tilt(40)                   // Sets the tilt of the camera to 40 degrees
                    .build();                   // Creates a CameraPosition from the builder

            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        // Makes visible only the type buttons whose showOnMap flag is set; the others keep the
        // visibility given in the layout.
        if (getInstance().greyWaste.showOnMap) {
            layout.findViewById(R.id.iv_grey).setVisibility(View.VISIBLE);
        }

        if (getInstance().glassWaste.showOnMap) {
            layout.findViewById(R.id.iv_glass).setVisibility(View.VISIBLE);
        }

        if (getInstance().paperWaste.showOnMap) {
            layout.findViewById(R.id.iv_paper).setVisibility(View.VISIBLE);
        }

        if (getInstance().packagesWaste.showOnMap) {
            layout.findViewById(R.id.iv_packages).setVisibility(View.VISIBLE);
        }

        if (getInstance().greenWaste.showOnMap) {
            layout.findViewById(R.id.iv_green).setVisibility(View.VISIBLE);
        }

        if (getInstance().textileWaste.showOnMap) {
            layout.findViewById(R.id.iv_textile).setVisibility(View.VISIBLE);
        }

        if (getInstance().mobileTransferpointWaste.showOnMap) {
            layout.findViewById(R.id.iv_mobile_transferpoint).setVisibility(View.VISIBLE);
        }

        // On first show the map is usually not ready yet, in which case this block is skipped and
        // onMapReady positions the camera instead.
        if (savedInstanceState == null) { // only first time
            if (map != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastKnownLatLng, 16));

                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                // getBestProvider with true considers only enabled providers, choosing one that
                // fits the coarse-accuracy criteria.
                String providerName = locationManager.getBestProvider(criteria, true);
                locationManager.requestLocationUpdates(providerName, 1, 1, locationListener);
            }
        } else {
            // Reads back the keys written in onSaveInstanceState; if they are absent, getDouble
            // and getFloat return 0.
            LatLng cameraPosition = new LatLng(savedInstanceState.getDouble("cameraLat"), savedInstanceState.getDouble("cameraLng"));
            if (map != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition, savedInstanceState.getFloat("zoom")));
            }

            // Removes any earlier registration of the same listener before requesting updates
            // again.
            locationManager.removeUpdates(locationListener);

            Criteria crta = new Criteria();
            crta.setAccuracy(Criteria.ACCURACY_FINE);
            crta.setAltitudeRequired(false);
            crta.setBearingRequired(false);
            String providerName = locationManager.getBestProvider(crta, true);
            if (gpsPermission) {
                locationManager.requestLocationUpdates(providerName, 1, 1, locationListener);
            }

            // Parses the cached container JSON with the model's own deserializer; a null result
            // becomes an empty list so the steps below can still run.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(ContainerLocation.class, new ContainerLocation().new ContainerLocationDeserializer())
                    .create();

            containers = gson.fromJson(ApplicationModel.getInstance().getContainerLocations(), new TypeToken<List<ContainerLocation>>() {
            }.getType());
            if (containers == null) {
                containers = new ArrayList<>();
            }
            divideContainers(containers);
            refreshMap();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Updates run only while resumed, from onResume to onPause; here they use the GPS provider and
     * only when permission is known to be granted.
     */
    @Override
    public void onResume() {
        super.onResume();
        startLocationListening();
    }

    @Override
    public void onPause() {
        super.onPause();
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Shared by onResume and both permission-result callbacks; without permission it does nothing.
     */
    private void startLocationListening() {
        if (gpsPermission) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, locationListener);
        }
    }

    /**
     * Stores the choice under "cont_" plus the type code with a synchronous commit, then adds or
     * removes that type's markers.
     */
    public void onContainerSelected(String type, boolean selected) {
        sharedPreferences.edit().putBoolean("cont_" + type, selected).commit();
        if (selected) {
            showContainers(type);
        } else {
            hideContainers(type);
        }
    }

    /**
     * Removes every type's markers first, then re-adds only the selected types, so each redraw
     * reflects the current visible region and selection.
     */
    public void refreshMap() {
        hideContainers(getInstance().greyWaste.code);
        hideContainers(getInstance().glassWaste.code);
        hideContainers(getInstance().packagesWaste.code);
        hideContainers(getInstance().paperWaste.code);
        hideContainers(getInstance().greenWaste.code);
        hideContainers(getInstance().textileWaste.code);
        hideContainers(getInstance().mobileTransferpointWaste.code);

        if (selectedGrey) {
            showContainers(getInstance().greyWaste.code);
        }

        if (selectedGlass) {
            showContainers(getInstance().glassWaste.code);
        }

        if (selectedPaper) {
            showContainers(getInstance().paperWaste.code);
        }

        if (selectedPackages) {
            showContainers(getInstance().packagesWaste.code);
        }

        if (selectedGreen) {
            showContainers(getInstance().greenWaste.code);
        }

        if (selectedTextile) {
            showContainers(getInstance().textileWaste.code);
        }

        if (selectedMobileTransferpoint) {
            showContainers(getInstance().mobileTransferpointWaste.code);
        }

    }

    /**
     * Adds one marker for each container of the type that getOptimizedContainers keeps, recording
     * it in the type's marker list so hideContainers can remove it later.
     */
    private void showContainers(String type) {
        // Each type has its own anchor point, the spot on the icon that sits on the container's
        // coordinates.
        PointF anchor = ContainerLocation.getAnchorPointByType(type);

        if (containers != null) {
            List<ContainerLocation> locations = getOptimizedContainers(type);

            for (ContainerLocation loc : locations) {
                LatLng ll = new LatLng(loc.latitude, loc.longitude);
                // The title is the container's '+'-separated text, which CustomMarkerWindow splits
                // back into fields, so both must agree on the format. The icon bitmap is decoded
                // and scaled again for every marker.
                MarkerOptions options = new MarkerOptions().
                        icon(BitmapDescriptorFactory.fromBitmap(ContainerLocationsFragment.getContainerMarkerBitmap(getActivity(), type))).
                        position(ll).
                        anchor(anchor.x, anchor.y).
                        title(loc.getFullMarkerText());

                // For an unknown type code, getMarkerList returns a new list that is not kept, so
                // such markers are not tracked.
                getMarkerList(type).add(map.addMarker(options));

            }
        }
    }

    /**
     * Removes each tracked marker from the map and then empties the list, so a later show starts
     * from nothing.
     */
    private void hideContainers(String type) {
        List<Marker> markers = getMarkerList(type);

        if (markers.size() > 0) {
            for (int i = 0; i < markers.size(); i++) {
                markers.get(i).remove();
            }

            markers.clear();
        }
    }

    /**
     * Translates a type code into its marker list, using the same code order as divideContainers.
     */
    public List<Marker> getMarkerList(String type) {
        if (getInstance().greenWaste.code.equals(type)) {
            return markerListGFT;
        } else if (getInstance().glassWaste.code.equals(type)) {
            return markerListGlass;
        } else if (getInstance().paperWaste.code.equals(type)) {
            return markerListPapier;
        } else if (getInstance().greyWaste.code.equals(type)) {
            return markerListRest;
        } else if (getInstance().packagesWaste.code.equals(type)) {
            return markerListPlastics;
        } else if (getInstance().textileWaste.code.equals(type)) {
            return markerListTextile;
        } else if (getInstance().mobileTransferpointWaste.code.equals(type)) {
            return markerListMobileTransferpoint;
        }

        // Unknown codes get a fresh empty list, so callers never receive null.
        return new ArrayList<Marker>();
    }

    /**
     * Translates a type code into its container list; an unknown code gives a fresh empty list.
     */
    public List<ContainerLocation> getContainers(String type) {
        if (getInstance().greenWaste.code.equals(type)) {
            return containerListGreen;
        } else if (getInstance().glassWaste.code.equals(type)) {
            return containerListGlass;
        } else if (getInstance().paperWaste.code.equals(type)) {
            return containerListPaper;
        } else if (getInstance().greyWaste.code.equals(type)) {
            return containerListGrey;
        } else if (getInstance().packagesWaste.code.equals(type)) {
            return containerListPackages;
        } else if (getInstance().textileWaste.code.equals(type)) {
            return containerListTextile;
        } else if (getInstance().mobileTransferpointWaste.code.equals(type)) {
            return containerListMobileTransferpoint;
        }

        return new ArrayList<ContainerLocation>();
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {

    }

    @Override
    public void onConnectionSuspended(int arg0) {

    }

    /**
     * Once the API client connects, asks the fused provider for updates about every second at
     * balanced accuracy, but only with fine-location permission.
     */
    @Override
    public void onConnected(Bundle arg0) {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }

    }

    /**
     * Fused-location callback: replaces the previous position marker with a titled one and
     * animates the camera to the fix. It then stops fused updates, so each request yields a single
     * move.
     */
    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        // Removing the old marker first keeps only one fused-position marker on the map.
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker.remove();
        }
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.title(getResources().getString(R.string.mycurrentloc));
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
        mCurrLocationMarker = map.addMarker(markerOptions);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latLng.latitude, latLng.longitude), 13));
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(latLng.latitude, latLng.longitude))
                .zoom(16)
                .bearing(90)
                .tilt(40)
                .build();

        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates((GoogleApiClient) mGoogleApiClient, (LocationListener) this);

        }


    }

    /**
     * Reverse-geocodes lastKnownLocation into currentAddress, keeping at most one result.
     * lastKnownLocation must be set first, which MyLocationListener does before calling this.
     */
    public void determineCurrentAddress() {
        try {
            Geocoder geocoder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());

            List<Address> addresses = geocoder.getFromLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), 1); // 1 : Max number of addresses to return
            if (addresses.size() > 0) {
                currentAddress = addresses.get(0);

                currentAddress.getAddressLine(0);

                // When the geocoder gives no feature name, the last space-separated word of the
                // first address line is used; for example, "Street 12" gives "12".
                if (currentAddress.getAddressLine(0) != null && (currentAddress.getFeatureName() == null || "".equals(currentAddress.getFeatureName()))) {
                    int index = currentAddress.getAddressLine(0).lastIndexOf(" ");

                    // Requires a space after the first character: -1, no space, and 0, a leading
                    // space only, are both skipped.
                    if (index > 0) {
                        currentAddress.setFeatureName(currentAddress.getAddressLine(0).substring(index + 1));
                    }
                }
            }
        } catch (IOException e) {
            // An IOException, for example when no geocoder backend is available, is only logged;
            // currentAddress keeps its previous value.
            Log.i("DetermineAddress", "No geocoder");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * LocationManager listener that switches to a fine-accuracy provider on the first fix, then
     * for every fix stores the position, moves the own-position marker and looks up the address.
     */
    private class MyLocationListener implements android.location.LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // lastKnownLocation is still null only for the first fix, so the switch to the best
            // fine-accuracy provider happens once.
            if (lastKnownLocation == null) {
                // First location received
                locationManager.removeUpdates(locationListener);

                Criteria crta = new Criteria();
                crta.setAccuracy(Criteria.ACCURACY_FINE);
                crta.setAltitudeRequired(false);
                crta.setBearingRequired(false);
                String providerName = locationManager.getBestProvider(crta, true);
                locationManager.requestLocationUpdates(providerName, 1, 1, locationListener);
            }

            if (firstFocus && lastKnownLocation != null && map != null) {
                firstFocus = false;

                currentMarker = map.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                        .position(lastKnownLatLng));

                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastKnownLatLng.latitude, lastKnownLatLng.longitude), 13));

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(lastKnownLatLng.latitude, lastKnownLatLng.longitude))      // Sets the center of the map to location user
                        .zoom(16)                   // Sets the zoom
                        .bearing(90)                // Sets the orientation of the camera to east
                        .tilt(40)                   // Sets the tilt of the camera to 40 degrees
                        .build();                   // Creates a CameraPosition from the builder

                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }

            // Stored before the marker update and geocoding, which both read it.
            lastKnownLocation = location;
            // Shared through ApplicationModel, where onMapReady and onViewStateRestored read it as
            // the starting position.
            ApplicationModel.getInstance().setLastKnownLatLang(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));

            refreshCurrentMarker(location);
            determineCurrentAddress();
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

    }

    /**
     * Moves the own-position marker to a new fix, or creates it and animates the camera if it is
     * missing; before the map is ready, fixes are only stored.
     */
    private void refreshCurrentMarker(Location newLocation) {
        if (!firstFocus) {
            LatLng newLatLng = new LatLng(newLocation.getLatitude(), newLocation.getLongitude());

            if (currentMarker == null) {
                currentMarker = map.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                        .position(newLatLng));

                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(newLatLng.latitude, newLatLng.longitude), 13));

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(newLatLng.latitude, newLatLng.longitude))      // Sets the center of the map to location user
                        .zoom(16)                   // Sets the zoom
                        .bearing(90)                // Sets the orientation of the camera to east
                        .tilt(40)                   // Sets the tilt of the camera to 40 degrees
                        .build();                   // Creates a CameraPosition from the builder

                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            } else {
                currentMarker.setPosition(newLatLng);
            }
        }
    }

    /**
     * Decodes the marker drawable configured for the type and scales it to 30 dp tall, keeping its
     * aspect ratio. For example, a 60 by 120 pixel image at 2 pixels per dp becomes 60 pixels tall
     * and 60 * 30 * 2 / 120 = 30 pixels wide.
     */
    public static Bitmap getContainerMarkerBitmap(Context context, String type) {
        int markerDrawable = AbstractConfigurator.getInstance().garbages.byCode(type).markerDrawableRes;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), markerDrawable);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float dpInPx = DimensionHelper.getDP();

        float newHeight = 30 * dpInPx;
        float newWidth = width * 30 * dpInPx / height;

        return Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, true);
    }

    /**
     * Keeps only the type's containers inside the current visible map bounds, and when more than
     * 80 remain, thins them to roughly a twentieth to limit marker count.
     */
    private List<ContainerLocation> getOptimizedContainers(String type) {
        List<ContainerLocation> containers = new ArrayList<ContainerLocation>();
        List<Marker> markerList = getMarkerList(type);

        for (ContainerLocation loc : getContainers(type)) {
            LatLng ll = new LatLng(loc.latitude, loc.longitude);

            // The bounds come from the map's current projection, so the result changes as the
            // camera moves; this is why the camera listener calls refreshMap.
            if (map.getProjection().getVisibleRegion().latLngBounds.contains(ll)) {
                containers.add(loc);
            }
        }


        int size = containers.size();

        // Thin out the visible containers when there are too many to show
        if (size > 80) {
            // The counter starts at modulo and keeps an element each time it reaches zero, so
            // every (modulo + 1)th element is kept starting at index modulo. With 100 visible
            // containers, modulo is 5, and indices 5, 11, 17, and so on up to 95 are kept, which
            // is 16 markers.
            int modulo = size / 20;

            List<ContainerLocation> optimizedContainers = new ArrayList<ContainerLocation>();
            int i = modulo;

            for (int count = 0; count < containers.size(); count++) {
                if (i == 0) {
                    optimizedContainers.add(containers.get(count));
                    i = modulo;
                } else {
                    i--;
                }
            }

            return optimizedContainers;
        }

        return containers;
    }

    /**
     * Builds the whole info window for container markers from the fields packed into the marker
     * title.
     */
    private class CustomMarkerWindow implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker marker) {
            // The own position marker has no title, and so no window.
            if (marker.getTitle() == null) {
                return null;
            }

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View myContentView = inflater.inflate(R.layout.view_marker_layout, null);

            ImageView icon = (ImageView) myContentView.findViewById(R.id.waste_icon);
            TextView tvName = (TextView) myContentView.findViewById(R.id.tv_waste);
            TextView tvAddress = (TextView) myContentView.findViewById(R.id.address_waste);
            TextView remarklocationTV = (TextView) myContentView.findViewById(R.id.remarklocation_waste);
            ImageView navigationArrowIcon = (ImageView) myContentView.findViewById(R.id.navigation_marker_icon);

            String extra = "Klik om te navigeren";
            tvAddress.setText(extra);
            remarklocationTV.setVisibility(View.GONE);

            navigationArrowIcon.getDrawable().setColorFilter(getResources().getColor(R.color.marker_navigation_arrow_color), PorterDuff.Mode.SRC_ATOP);

            // Marker title holds type, street, house number, remark and extra info separated by '+'
            String[] result = marker.getTitle().split("\\+");

            // The first field is always present and is the type code; missing later fields default
            // to empty strings. For example, "X+Stationsweg+5" gives a street and house number,
            // with no remark or extra info.
            String type = result[0];
            String name = Garbage.dutchContainerCode(type);
            String street = (result.length > 1) ? result[1] : "";
            String houseNumber = (result.length > 2) ? result[2] : "";
            String remarkLocation = (result.length > 3) ? result[3] : "";
            String extraInfo = (result.length > 4) ? result[4] : "";

            icon.setImageResource(Garbage.getGarbageDrawableForMapPicker(type));
            tvName.setText(name);

            String address = "";

            // Extra info comes first in parentheses, then the street on a new line, with the house
            // number only when the configuration asks for it; an address with no street still
            // starts with the extra info alone.
            if (!extraInfo.equals("")) {
                address = "(" + extraInfo + ")";
            }

            if (!street.equals("")) {
                address += "\n" + street;

                if (AbstractConfigurator.getInstance().DISPLAY_HOUSENUMBER_IN_MARKER_CONTAINERLOCATION) {
                    if (!houseNumber.equals("")) {
                        address += " " + houseNumber;
                    }
                }
            }

            // If no address parts exist, the click-to-navigate prompt set above stays in place.
            if (!address.equals("")) {
                tvAddress.setText(address);
            }

            if (!remarkLocation.equals("")) {
                remarklocationTV.setText(remarkLocation);
                remarklocationTV.setVisibility(View.VISIBLE);
            }

            return myContentView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Never used for content: getInfoWindow returns a complete view for every container
            // marker, which the map then uses for the whole window.
            return null;
        }
    }

    /**
     * Only registered when navigation is enabled in onMapReady; the tap is handed to
     * markerClicked.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        markerClicked(marker);
    }

    /**
     * Same handling as onRequestPermissionsResult, for results that BaseActivity passes to its
     * registered listeners.
     */
    @Override
    public void permissionResultReceived(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case BaseActivity.PERMISSIONS_REQUEST_ACCESS_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    gpsPermission = true;
                    startLocationListening();
                }
                break;
        }
    }
}
