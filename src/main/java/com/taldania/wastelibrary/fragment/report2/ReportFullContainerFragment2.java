/*
 * Drives a screen for reporting a waste container as full or malfunctioning, with the report's
 * location taken from a map. The location comes from a single fused location fix, from the stored
 * zip code geocoded when location is off or not granted, or from a point the user taps or centres
 * the marker on. Checking the location toggle starts GetLocationListTask; its answer fills the
 * street spinner, picking a street fills the waste spinner, and picking a waste entry, plus any
 * mandatory photo and location, enables send. Sending runs SendFullContainerReportTask, and the
 * shared receiver turns its answer into a result dialog. The receiver is registered in onAttach
 * and unregistered in onDetach, and updateSendButtonState re-reads the shared selection, photo and
 * toggle state after these inputs change.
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import com.nineoldandroids.animation.ValueAnimator;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.fragment.TouchableMapFragment;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.helper.ImageHelper;
import com.taldania.wastelibrary.helper.PermissionListener;
import com.taldania.wastelibrary.helper.StringHelper;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.Container;
import com.taldania.wastelibrary.model.ContainerSpot;
import com.taldania.wastelibrary.model.ControlSettingsInterface;
import com.taldania.wastelibrary.model.Location;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.GetLocationListTask;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.SendFullContainerReportTask;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.view.BaseActivity;
import com.taldania.wastelibrary.widget.CustomAlertDialog;
import com.taldania.wastelibrary.widget.CustomSelectDialog;
import com.taldania.wastelibrary.widget.CustomSpinner;
import com.taldania.wastelibrary.widget.CustomToggleButton;
import com.taldania.wastelibrary.widget.ImageViewerDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ReportFullContainerFragment2 extends BaseReportFragment implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, PermissionListener, GoogleMap.OnInfoWindowClickListener {
    /**
     * Request codes passed with the camera and gallery intents and matched in onActivityResult to
     * tell the two results apart; the camera result is read from the file at newPhotoPath, the
     * gallery result from the Uri in the returned intent.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 0x01;
    private static final int REQUEST_SELECT_PHOTO = 0x64;
    /**
     * Upper bound in pixels for the longer side of the stored report photo; it is a float so the
     * divisions in setReportPhoto keep fractions, e.g. 1000 / 640 gives 1.5625 rather than 1.
     */
    private static final float DESIRED_IMAGE_SIZE = 640;
    private View photoContainer;
    GoogleApiClient mGoogleApiClient;
    android.location.Location mLastLocation;
    android.location.Location myLastCurrentLocation;
    LocationRequest mLocationRequest;
    Marker mCurrLocationMarker;
    private FusedLocationProviderClient mFusedLocationClient;
    ImageView myCurrentLocationbtn;
    private CustomToggleButton tbMalfunctioning;
    private CustomToggleButton tbFull;
    private CustomSpinner spStreet;
    private CustomSpinner spWaste;
    private CustomToggleButton tbLocationReady;
    private LinearLayout personalinfolayout;
    private EditText emailtxt;
    private EditText phonetxt;
    private EditText nametxt;
    /**
     * Marker that moveMarkerToCenter creates on first use and then moves, and whose icon the rise
     * and lower animations swap frame by frame.
     */
    private Marker currentMarker;
    private TouchableMapFragment touchableMapFragment;
    public ReportLitterFragment2.TouchableWrapper mTouchView;
    Marker mSavedLocationMarker;
    /**
     * Point the user picked by tapping the map or by centring the marker; when set, it is
     * preferred over fetchedLatLngFromGPSOrZipCode both for the nearby-location search and for the
     * coordinates sent.
     */
    private LatLng selectedLatLng;
    private LatLng sentLatLng;
    /**
     * Fallback point, set from the first fused location fix, from the camera centre when the API
     * client is built, or from the geocoded zip code; checkReportFields refuses to send while both
     * this and selectedLatLng are null.
     */
    private LatLng fetchedLatLngFromGPSOrZipCode;
    private Address selectedCoordinatesAddress;
    private Bitmap markerBitmap;
    private GoogleMap Gmap;
    /**
     * Current lift passed to ImageHelper.getPSRMarkerBitmap, 0 when resting and up to maxAltitude
     * when raised; both animations start from this value, so an interrupted rise or drop continues
     * from where it stopped.
     */
    private int markerAltitude;
    private int maxAltitude = 25;
    private ValueAnimator markerAnimator;
    private Button btnSend;
    private Button btnForgottenContainer;
    private Button btnLitterContainer;
    private Button btnFullContainer;
    /**
     * Gate for the send button, set only by the waste spinner and cleared when a street is picked
     * or the location toggle is turned off.
     */
    private boolean isWasteSelected;
    private ControlSettingsInterface controlSettingsInstance;
    /**
     * Handles the answers of both tasks registered in onAttach; the class argument tells which
     * task answered.
     */
    private Receiver receiver = new Receiver() {
        @Override
        public void onResponseReceive(Object results, Class<? extends AbstractTask> className) {
            if (className == GetLocationListTask.class) {
                // Kept in a field because the street listener later walks it to collect the
                // container spots of the chosen street.
                locationList = (List<Location>) results;
                spStreet.clear();
                // A null or empty answer unchecks the location toggle, whose listener then clears
                // and locks both spinners, and a dialog tells the user that no containers were
                // found nearby.
                if (locationList == null || locationList.size() == 0) {
                    tbLocationReady.setChecked(false);
                    final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                    alertDialog.setText("Geen containers in de buurt gevonden.");
                    alertDialog.setPositiveButton("OK", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } else {
                    // Several locations can share a street, so only the first location per street
                    // becomes a spinner item; the rest are still found through locationList when
                    // that street is picked.
                    for(Location location : locationList){
                        if(!spStreet.contains(location.street)){
                            spStreet.addItem(location.street, location);
                        }
                    }
                    // The count is of locations, not of distinct streets: a single location is
                    // selected at once, while two locations on one street still open the picker
                    // showing one entry.
                    if(locationList.size() == 1){
                        spStreet.setSelected(0);
                    }else if(locationList.size() > 1){
                        spStreet.performClick();
                    }
                }
            } else if (className == SendFullContainerReportTask.class) {
                // The send button was disabled on click and is turned back on three seconds after
                // any answer, whether or not a dialog follows, so no second report can be sent
                // during that time.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnSend.setEnabled(true);
                    }
                }, 3000);
                // A null result shows no dialog. Otherwise the text is read as a number: a
                // negative value such as -2 reports failure with that code, zero or more reports
                // success, and text that is not a number such as "error" ends in the catch and is
                // shown as failure code -1.
                if(results != null) {
                    try {
                        int errorcode = Integer.parseInt(results.toString());
                        if (errorcode < 0) {
                            onReportSent(false, Integer.parseInt(results.toString()));
                        } else {
                            onReportSent(true, Integer.parseInt(results.toString()));
                        }
                    }catch (Exception ex){
                        onReportSent(false, -1);
                    }
                }
            }
        }

        // A cancelled location search unchecks the toggle, which resets the spinners in the same
        // way an empty answer does.
        @Override
        public void onCancel(Class<? extends AbstractTask> className) {
            if(className == GetLocationListTask.class){
                tbLocationReady.setChecked(false);
            }
        }
    };
    /**
     * Receives fused fixes requested in onConnected. Each fix in the batch replaces the
     * current-location marker, becomes both last-location fields and the fallback point, and
     * centres the camera on it at zoom 17.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (android.location.Location location : locationResult.getLocations()) {
                // A fix can arrive after the fragment has left its activity; the resources and
                // marker bitmap below need the activity, so the rest of the batch is skipped.
                if (getActivity() == null) {
                    return;
                }
                myLastCurrentLocation = location;
                mLastLocation = location;
                if (mCurrLocationMarker != null) {
                    mCurrLocationMarker.remove();
                }
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                fetchedLatLngFromGPSOrZipCode = latLng;
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.title(getResources().getString(R.string.mycurrentloc));
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity())));
                mCurrLocationMarker = Gmap.addMarker(markerOptions);
                Gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                // a single fix is enough, stop listening
                if (mFusedLocationClient != null) {
                    mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                }
            }
        }
    };
    /**
     * Bytes of the scaled report photo, null when there is none; they are sent with the report,
     * shown in the viewer, kept in saved state and checked when a photo is mandatory.
     */
    private byte[] reportPhotoBytes;
    private ImageViewerDialog imageViewerDialog;
    private String newPhotoPath;
    private List<Location> locationList;
    /**
     * Set by the waste spinner; with the newer category logic its first container supplies the
     * report category.
     */
    private ContainerSpot selectedContainerSpot;
    /**
     * Shows the outcome of a send. On success the OK button also calls returnToPicker before
     * closing the dialog. Failure codes -2 and -3 get the location-specific message; any other
     * code, including the -1 used for unreadable results, gets the general failure message.
     */
    private void onReportSent(boolean  isSuccess, int errorcode) {
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
        if (isSuccess) {
            alertDialog.setText(getResources().getString(R.string.sent_full_report_successfully));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnToPicker();
                    alertDialog.dismiss();
                }
            });
        } else {
            if(errorcode != -2 && errorcode != -3) {
                alertDialog.setText(getResources().getString(R.string.failed_send_report));
            }else{
                alertDialog.setText(getResources().getString(R.string.failed_send_report_because_of_location));
            }
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        }
        alertDialog.show();
    }
    /**
     * Registers the receiver for both task types. The host is kept as ControlSettingsInterface
     * when it implements it; otherwise the cast throws before the assignment and the exception is
     * swallowed, leaving the field unchanged.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        TaskController.getInstance().register(receiver, GetLocationListTask.class);
        TaskController.getInstance().register(receiver, SendFullContainerReportTask.class);
        try {
            controlSettingsInstance = (ControlSettingsInterface) context;

        } catch (ClassCastException ignored) {

        }
    }

    /**
     * Unlike the Context overload, this cast is not guarded, so a host activity that does not
     * implement ControlSettingsInterface makes attach throw ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        controlSettingsInstance = (ControlSettingsInterface) activity;
        TaskController.getInstance().register(receiver, GetLocationListTask.class);
        TaskController.getInstance().register(receiver, SendFullContainerReportTask.class);
    }

    /**
     * Reverses attach: drops the settings host, unregisters the receiver, disconnects the API
     * client and removes the location callback so no fix reaches the fragment after it leaves its
     * activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        controlSettingsInstance = null;
        TaskController.getInstance().unregister(receiver);
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With ADJUST_PAN the window pans instead of resizing when the keyboard opens over the
        // form.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        View rootView = inflater.inflate(R.layout.fragment_report_full_container, container, false);
        // The two layouts are always given opposite orientations: with
        // USE_HORIZONTAL_LAYOUT_IN_MELDING the form runs horizontally and its buttons stack
        // vertically, otherwise the reverse. Either may be absent from the layout, hence the null
        // checks.
        LinearLayout addreportlayout = (LinearLayout) rootView.findViewById(R.id.addreportlayout);
        if(addreportlayout != null)
            addreportlayout.setOrientation(AbstractConfigurator.getInstance().USE_HORIZONTAL_LAYOUT_IN_MELDING ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout ll_buttons_container  = (LinearLayout) rootView.findViewById(R.id.ll_buttons_container);
        if(ll_buttons_container != null)
            ll_buttons_container.setOrientation(AbstractConfigurator.getInstance().USE_HORIZONTAL_LAYOUT_IN_MELDING ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        initializeBackButton(rootView, R.id.backbtn);
        // Created here, before any map or connection callback, because onConnected, the location
        // callback and onDetach all use it.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // The map fragment is looked up by the tag google_map in the child fragment manager, so
        // the layout has to provide it; getMapAsync later calls onMapReady, which sets Gmap.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentByTag("google_map");
        mapFragment.getMapAsync(this);

        myCurrentLocationbtn = (ImageView) rootView.findViewById(R.id.mylocationbtn);
        // Re-runs the whole map setup: with location on and permission granted it rebuilds the API
        // client, which yields a fresh fix, otherwise it geocodes the zip code again; the map
        // click listeners are set again too.
        myCurrentLocationbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view2) {
                onMapReady(Gmap);
            }
        });

        personalinfolayout = (LinearLayout) rootView.findViewById(R.id.personelinfolayout);
        emailtxt = (EditText) rootView.findViewById(R.id.et_email);
        phonetxt = (EditText) rootView.findViewById(R.id.et_phone_number);
        nametxt = (EditText) rootView.findViewById(R.id.et_name);
        if(AbstractConfigurator.getInstance().USE_NAME_IN_MELDING){
            nametxt.setVisibility(View.VISIBLE);
        }else{
            nametxt.setVisibility(View.GONE);
        }
        String email = ApplicationModel.getInstance().getEmail();
        String phone = ApplicationModel.getInstance().getPhonenumber();
        String name = ApplicationModel.getInstance().getName();;
        emailtxt.setText(email);
        phonetxt.setText(phone);
        nametxt.setText(name);
        // The contact fields stay visible while either email or phone is missing, e.g. a stored
        // email with an empty phone still shows them; the name field follows USE_NAME_IN_MELDING
        // on its own.
        if (email == null || email.equals("") || phone == null || phone.equals("")) {
            personalinfolayout.setVisibility(View.VISIBLE);
        } else {
            personalinfolayout.setVisibility(View.GONE);
        }


        spStreet = (CustomSpinner) rootView.findViewById(R.id.sp_street_list);
        spStreet.setPlaceholderText("Kies straat");
        // Picking a street rebuilds the waste list from every location on that street and drops
        // the previous waste choice, so send stays off until a new waste entry is picked.
        spStreet.setOnItemSelectedListener(new CustomSelectDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String text, Object value) {
                isWasteSelected = false;
                updateSendButtonState();
                spWaste.clear();
                int foundcontainercount = 0;
                // Relies on locationList from the location search; street items only exist after
                // that search has answered.
                for(Location location : locationList){
                    if(location.street.equals(text)) {
                        for (ContainerSpot containerSpot : location.containerSpotList) {
                            String containerLabel = containerSpot.description;
                            // A spot with a null description is listed with an empty label; in
                            // both branches the spot itself is the item's value.
                            if (containerLabel != null) {
                                spWaste.addItem(containerLabel, containerSpot);
                            } else {
                                spWaste.addItem((containerSpot.description == null) ? "" : containerSpot.description, containerSpot);
                            }
                            foundcontainercount++;
                        }
                    }
                }
                // One spot is selected at once, which runs the waste listener and can enable send;
                // several open the picker; none leaves the waste list empty.
                if(foundcontainercount == 1){
                    spWaste.setSelected(0);
                }else if(foundcontainercount > 1){
                    spWaste.performClick();
                }
            }
        });

        spWaste = (CustomSpinner) rootView.findViewById(R.id.sp_waste_list);
        spWaste.setPlaceholderText("Kies afvalsoort");
        spWaste.setOnItemSelectedListener(new CustomSelectDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String text, Object value) {
                // The value is the ContainerSpot that the street listener added with this label.
                selectedContainerSpot = (ContainerSpot) value;
                isWasteSelected = true;
                updateSendButtonState();

            }
        });

        // Both spinners stay locked until the location toggle is checked.
        spStreet.setEnabled(false);
        spStreet.setClickable(false);
        spWaste.setEnabled(false);
        spWaste.setClickable(false);

        tbLocationReady = (CustomToggleButton) rootView.findViewById(R.id.tb_location_ready);
        tbLocationReady.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The user's picked point is preferred over the fetched one. With neither, a
                    // dialog explains that no address is known, and its OK unchecks the toggle,
                    // which runs the else branch below.
                    LatLng targetlatlng = selectedLatLng != null ? selectedLatLng : fetchedLatLngFromGPSOrZipCode != null ? fetchedLatLngFromGPSOrZipCode : null;
                    if(targetlatlng != null){
                        GetLocationListTask.run(getContext(), targetlatlng);
                    }else{
                        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                        alertDialog.setText(getResources().getString(R.string.notfetchedaddress));
                        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                tbLocationReady.setChecked(false);
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                } else {
                    // Turning the toggle off forgets both lists and the waste choice, so a new
                    // search is needed before sending.
                    spStreet.clear();
                    spStreet.setPlaceholderText("Kies straat");
                    spWaste.clear();
                    spWaste.setPlaceholderText("Kies afvalsoort");
                    isWasteSelected = false;
                }
                // Runs for both states, so checking unlocks the spinners while the search is still
                // running and even while the no-address dialog is open.
                spStreet.setEnabled(isChecked);
                spStreet.setClickable(isChecked);
                spWaste.setEnabled(isChecked);
                spWaste.setClickable(isChecked);
                updateSendButtonState();
            }
        });

        new CustomAlertDialog(getActivity());
        emailtxt.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String emailInput = ((EditText) view).getText().toString();
                    // Requires controlSettingsInstance from onAttach. An empty email is stored as
                    // is, one that passes StringHelper.isValidEmail is stored, and any other input
                    // is stored as empty.
                    if ("".equals(emailInput) || StringHelper.isValidEmail(emailInput)) {
                        controlSettingsInstance.setEmail(emailInput);
                    } else {
                        controlSettingsInstance.setEmail("");

                    }
                }
            }
        });
        phonetxt.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    String phoneInput = ((EditText) view).getText().toString();
                    // Empty input or input of at least ten characters is stored; shorter input is
                    // stored as empty, e.g. 0612345 with seven characters.
                    if ("".equals(phoneInput) || phoneInput.length() >= 10) {
                        controlSettingsInstance.setPhoneNumber(phoneInput);
                    } else {
                        controlSettingsInstance.setPhoneNumber("");
                    }
                }
            }
        });
        nametxt.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    String nameinput = ((EditText) view).getText().toString();
                    // The name is stored on every focus loss without any check.
                    controlSettingsInstance.setName(nameinput);

                }
            }
        });

        tbFull = (CustomToggleButton) rootView.findViewById(R.id.tb_full);
        tbMalfunctioning = (CustomToggleButton) rootView.findViewById(R.id.tb_malfunctioning);
        // Each toggle sets the other to its opposite, so the two stay opposite after any change;
        // tbFull decides both the category and the status text sent.
        tbFull.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                tbMalfunctioning.setChecked(!checked);
            }
        });
        tbMalfunctioning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                tbFull.setChecked(!checked);
            }
        });

        imageViewerDialog = new ImageViewerDialog(getContext());
        // An image edited in the viewer goes through setReportPhoto again, so it is rescaled and
        // its bytes and preview replaced.
        imageViewerDialog.setOnImageChangeListener(new ImageViewerDialog.OnImageChangeListener() {
            @Override
            public void onImageChanged(Bitmap image) {
                setReportPhoto(image);
            }
        });

        photoContainer = rootView.findViewById(R.id.photo_container);
        rootView.findViewById(R.id.btn_take_photo).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                alertDialog.setText(getResources().getString(R.string.take_pic_or_pick));
                alertDialog.setPositiveButton(getResources().getString(R.string.camera), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The returned path is read in onActivityResult to load the camera photo
                        // and is kept in saved state in case the fragment is recreated meanwhile.
                        newPhotoPath = startTakePhotoIntent(REQUEST_IMAGE_CAPTURE);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setNegativeButton(getResources().getString(R.string.gallery), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSelectPhotoIntent(REQUEST_SELECT_PHOTO);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
        rootView.findViewById(R.id.iv_photo).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The viewer opens only when a photo exists and shows the stored scaled bytes, not
                // the original image.
                if (reportPhotoBytes != null) {
                    imageViewerDialog.setImageBitmap(BitmapFactory.decodeByteArray(reportPhotoBytes, 0, reportPhotoBytes.length));
                    imageViewerDialog.show();
                }
            }
        });
        rootView.findViewById(R.id.delete_photo).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                alertDialog.setText(getResources().getString(R.string.delete_pic));
                alertDialog.setPositiveButton(getResources().getString(R.string.yes), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unsetReportPhoto();
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setNegativeButton(getResources().getString(R.string.no), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });

        btnSend = (Button) rootView.findViewById(R.id.button_send);
        btnSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled first so a second tap cannot start another send; every path that ends
                // without sending turns it back on, and a sent report re-enables it three seconds
                // after the task answers.
                btnSend.setEnabled(false);
                storeFocusedField();
                if (checkReportFields()) {
                    Location selectedLocation = (Location) spStreet.getSelected();
                    ContainerSpot selectedSpot = (ContainerSpot) spWaste.getSelected();
                    // Sends the picked point when there is one, otherwise the fetched point;
                    // checkReportFields has already made sure at least one of them is set.
                    if(selectedLatLng == null) {
                        if (fetchedLatLngFromGPSOrZipCode == null) {
                            sentLatLng = fetchedLatLngFromGPSOrZipCode;
                        } else {
                            sentLatLng = fetchedLatLngFromGPSOrZipCode;
                        }
                    }else{
                        sentLatLng = selectedLatLng;
                    }
                    // The category starts as the location's own. With
                    // USE_NEW_LOGIC_FOR_GETTING_CATEGORY_ID it becomes the full or malfunction
                    // category of the chosen spot's first container, or null when the spot has no
                    // containers, and a category of a single dash blocks the report with a dialog.
                    String containerType = selectedLocation.reportCategory;
                    if(AbstractConfigurator.getInstance().USE_NEW_LOGIC_FOR_GETTING_CATEGORY_ID){
                        Container container = selectedContainerSpot != null && selectedContainerSpot.containerList.size() > 0 ?  selectedContainerSpot.containerList.get(0) : null;
                        containerType = tbFull.isChecked() ? (container != null ?  container.reportCategoryFull : null) : (container != null ? container.reportCategoryMalfunction : null);
                        if(containerType != null && containerType.trim().equals("-")){
                            final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                            alertDialog.setText("Voor deze container kan geen melding gemaakt worden");
                            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                }
                            });
                            alertDialog.show();
                            btnSend.setEnabled(true);
                            return;
                        }
                    }
                    String containerstatus = tbFull.isChecked() ?  "Vol" : "Storing";
                    // The email comes from ApplicationModel, the spot code falls back to an empty
                    // string when no spot is selected, and the photo bytes may be null.
                    SendFullContainerReportTask.run(getActivity(),
                            selectedLocation,
                            ApplicationModel.getInstance().getEmail(), // email is from singleton
                            reportPhotoBytes,
                            containerType,
                            sentLatLng,
                            selectedSpot == null ? "" : selectedSpot.code,
                            containerstatus,
                            null);
                }else{
                    btnSend.setEnabled(true);
                }

            }
        });

        // Runs once at creation, when nothing is picked yet, so send starts disabled.
        updateSendButtonState();

        DeviceHelper.setupKeyboardHider(getActivity(), rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() == null) {
            return;
        }
        // Only loaded when the fragment has a view, since the bitmap is meant for markers on the
        // map shown in it.
        markerBitmap = ImageHelper.getCurrentMarkerBitmap(getActivity());

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Of the toggles, only the malfunctioning state is restored. The full toggle follows
        // through the listener above, the photo is re-applied from the saved scaled bytes, and
        // the pending camera photo path is kept.
        if (savedInstanceState != null) {
            tbMalfunctioning.setChecked(savedInstanceState.getBoolean("is_malfunctioning"));
            reportPhotoBytes = savedInstanceState.getByteArray("photo");
            newPhotoPath = savedInstanceState.getString("new_photo_path");
            if (reportPhotoBytes != null) {
                // setReportPhoto scales again, but the saved bytes already fit 640 per side, so
                // the factor is clamped to 1 and the size is kept.
                setReportPhoto(BitmapFactory.decodeByteArray(reportPhotoBytes, 0, reportPhotoBytes.length));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Photo bytes, malfunction state and the pending camera path are saved so a photo or a
        // camera capture in progress survives recreation.
        savedInstanceState.putByteArray("photo", reportPhotoBytes);
        savedInstanceState.putBoolean("is_malfunctioning", tbMalfunctioning.isChecked());
        savedInstanceState.putString("new_photo_path", newPhotoPath);
        // Only saved once the map is ready, because the camera position is read from Gmap.
        if (Gmap != null) {
            savedInstanceState.putFloat("zoom", Gmap.getCameraPosition().zoom);
            savedInstanceState.putDouble("cameraLat", Gmap.getCameraPosition().target.latitude);
            savedInstanceState.putDouble("cameraLng", Gmap.getCameraPosition().target.longitude);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Asks for fused updates at balanced power accuracy, delivered on the looper of the thread
        // running onConnected; the callback removes itself after its first batch.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        checkGPSPermission();
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        // The map's own location layer is shown while its built-in button is disabled in
        // onMapReady; the ImageView button above is used instead.
        Gmap.setMyLocationEnabled(true);
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (mFusedLocationClient != null)
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onMapReady(final GoogleMap mGoogleMap) {
        // Gmap is set only here, which is why moveMarkerToCenter and onSaveInstanceState check it
        // for null before use.
        Gmap = mGoogleMap;
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        Gmap.getUiSettings().setMapToolbarEnabled(false);
        Gmap.getUiSettings().setMyLocationButtonEnabled(false);

        // The fused path needs both a location provider switched on and fine location granted;
        // otherwise the stored zip code is geocoded to a single best match.
        if (locationServicesEnabled(getContext()) && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            buildGoogleApiClient();
        } else {
            // fall back to the location of the stored zip code
            Geocoder coder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());
            List<Address> address;
            try {
                // A geocoder with no match is handled in the IOException branch.
                address = coder.getFromLocationName(ApplicationModel.getInstance().getZipcode().toString(), 1);
                if (address == null || address.isEmpty()) {
                    throw new IOException("No match for zip code");
                }
                // The first match becomes the fallback point and is drawn with the
                // current-location icon; it shares mSavedLocationMarker with tapped points, so a
                // later tap replaces it.
                LatLng latlng = new LatLng(address.get(0).getLatitude(), address.get(0).getLongitude());
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latlng);
                markerOptions.title(getResources().getString(R.string.mycurrentloc));
                Bitmap currentMarkerBitmap = ImageHelper.getCurrentMarkerBitmap(getActivity());
                fetchedLatLngFromGPSOrZipCode = latlng;
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(currentMarkerBitmap));
                if (mSavedLocationMarker != null) {
                    mSavedLocationMarker.remove();
                }
                mSavedLocationMarker = Gmap.addMarker(markerOptions);
                Gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 17));
            } catch (IOException ex) {
                // On failure nothing moves and fetchedLatLngFromGPSOrZipCode keeps its previous
                // value, which may still be null.
                Log.i("DetermineAddress", "No geocoder");
            }
        }

        // Tap and long tap behave the same: a marker anchored near its bottom edge is placed at
        // the point, the camera pans there, and the point becomes selectedLatLng.
        Gmap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), 0)))
                        .position(latLng)
                        .anchor(0.5F, 0.95F);
                Gmap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                if (mSavedLocationMarker != null) {
                    mSavedLocationMarker.remove();
                }
                mSavedLocationMarker = Gmap.addMarker(markerOptions);
                selectedLatLng = latLng;
            }
        });

        Gmap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), 0)))
                        .position(latLng)
                        .anchor(0.5F, 0.95F);
                Gmap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                if (mSavedLocationMarker != null) {
                    mSavedLocationMarker.remove();
                }
                mSavedLocationMarker = Gmap.addMarker(markerOptions);
                selectedLatLng = latLng;
            }
        });
    }

    /**
     * Disconnects any earlier client so repeated onMapReady runs leave a single connection.
     * Connecting is asynchronous, so until onConnected delivers a fix the camera centre at this
     * moment serves both as the app-wide last-known point and as the fallback point; Gmap must
     * already be set, as onMapReady does before calling this.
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
        fetchedLatLngFromGPSOrZipCode = new LatLng(Gmap.getCameraPosition().target.latitude, Gmap.getCameraPosition().target.longitude);
    }

    /**
     * True when either the GPS or the network provider is on; a check that throws counts as off.
     * Example: GPS off and network on gives true.
     */
    public static boolean locationServicesEnabled(Context context) {
        LocationManager lm;
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            //do nothing...
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            //do nothing...
        }
        return gps_enabled || network_enabled;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

    }

    /**
     * Turns touches into marker motion: down raises the marker, move keeps it at the camera
     * centre, and up lowers it and schedules a task that re-centres it through the handler every
     * 20 ms after a 5 ms delay. Each up cancels the previous task before scheduling a new one, and
     * every event is still passed on to the children.
     */
    public class TouchableWrapper extends FrameLayout {
        final Handler handler = new Handler();
        final Timer timer = new Timer();
        private TimerTask tt;

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    riseMarker();
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveMarkerToCenter();
                    break;
                case MotionEvent.ACTION_UP:
                    lowerMarker();
                    if (tt != null)
                        tt.cancel();
                    tt = new TimerTask() {
                        int counter;

                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                public void run() {
                                    moveMarkerToCenter();
                                }
                            });
                        }
                    };
                    // purge removes cancelled tasks, such as the one just cancelled, from the
                    // timer's queue.
                    timer.purge();
                    timer.schedule(tt, 5, 20);
                    break;
            }

            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Animates the altitude from its current value to maxAltitude at 6 ms per unit, e.g. 0 to 25
     * takes 150 ms, redrawing currentMarker's icon on each frame. Earlier listeners are removed
     * first so only this animation updates the marker.
     */
    public void riseMarker() {
        markerAnimator.removeAllUpdateListeners();
        markerAnimator.setIntValues(markerAltitude, maxAltitude);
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

    /**
     * The duration scales with the height left, e.g. lowering from 10 takes 60 ms and from 0 takes
     * no time.
     */
    public void lowerMarker() {
        markerAnimator.removeAllUpdateListeners();
        markerAnimator.setIntValues(markerAltitude, 0);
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
     * Makes the camera centre the picked point, creating currentMarker on the first call and
     * moving it afterwards; before the map is ready it does nothing.
     */
    public void moveMarkerToCenter() {
        if (Gmap != null) {
            selectedLatLng = Gmap.getCameraPosition().target;
            if (currentMarker == null) {
                currentMarker = Gmap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), 0)))
                        .position(selectedLatLng)
                        .anchor(0.5F, 0.95F));
            } else {
                currentMarker.setPosition(selectedLatLng);
            }
        }
    }

    @Override
    public void permissionResultReceived(int permissionID, String[] permissions, int[] grantResults) {

    }

    /**
     * Send is on only when a waste entry is picked, plus a photo when ADD_PICTURE_IS_MANDATORY and
     * a checked location toggle when LOCATION_IS_MANDATORY. Example: waste picked with a mandatory
     * photo not yet taken gives off. Clickable and enabled are always set together.
     */
    private void updateSendButtonState() {
        boolean clickable = isWasteSelected;
        if (AbstractConfigurator.getInstance().ADD_PICTURE_IS_MANDATORY) {
            clickable &= reportPhotoBytes != null;
        }
        if(AbstractConfigurator.getInstance().LOCATION_IS_MANDATORY) {
            clickable &= tbLocationReady.isChecked();
        }
        btnSend.setClickable(clickable);
        btnSend.setEnabled(clickable);

    }

    /**
     * Checks the report before sending and shows why it cannot go. Contact details count as filled
     * only when both email and phone in ApplicationModel are non-empty, and they are required only
     * with PERSONALINFO_IS_MANDATORY; a picked or fetched location is always required. The
     * dialog's text is replaced for each failure.
     */
    private boolean checkReportFields() {
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
        alertDialog.setText(getResources().getString(R.string.complete_all_fields_before_send_message));
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        String email = ApplicationModel.getInstance().getEmail();
        String phone = ApplicationModel.getInstance().getPhonenumber();
        Boolean personalInfoFilled = (email != null && !email.equals("") && phone != null && !phone.equals("")) ?
                Boolean.TRUE : Boolean.FALSE;
        if (AbstractConfigurator.getInstance().PERSONALINFO_IS_MANDATORY && !personalInfoFilled) {
            alertDialog.setText(getResources().getString(R.string.fill_your_all_info));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return false;
        }

        if (selectedLatLng == null && fetchedLatLngFromGPSOrZipCode == null) {
            alertDialog.setText(getResources().getString(R.string.un_known_location));
            alertDialog.show();
            return false;
        }


        return true;
    }

    /**
     * Shrinks so the longer side is at most DESIRED_IMAGE_SIZE and stores those bytes for sending.
     * Example: 3000x2000 gives a factor of 4.6875, so 640x426. The preview shows a square centre
     * crop of the scaled bitmap, and the viewer and saved state use the scaled bytes.
     */
    private void setReportPhoto(Bitmap photoBitmap) {
        int imageWidth = photoBitmap.getWidth();
        int imageHeight = photoBitmap.getHeight();
        // Example below the limit: 500x400 gives max(0.78125, 0.625), which is clamped to 1, so
        // the image keeps its size.
        float scaleFactor = Math.max(imageWidth / DESIRED_IMAGE_SIZE, imageHeight / DESIRED_IMAGE_SIZE);
        if (scaleFactor < 1) {
            // Don't scale up the image
            scaleFactor = 1;
        }
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(photoBitmap, (int) (imageWidth / scaleFactor), (int) (imageHeight / scaleFactor), false);
        reportPhotoBytes = ImageHelper.getBitmapBytes(scaledBitmap);
        int scaledWidth = scaledBitmap.getWidth();
        int scaledHeight = scaledBitmap.getHeight();
        int side = Math.min(scaledWidth, scaledHeight);
        // Centre crop: for a 640x426 bitmap the side is 426 and the crop starts at x = 107, y = 0.
        Bitmap thumbnail = Bitmap.createBitmap(scaledBitmap, scaledWidth > side ? (scaledWidth - side) / 2 : 0, scaledHeight > side ? (scaledHeight - side) / 2 : 0, side, side);

        ImageView iv = (ImageView) photoContainer.findViewById(R.id.iv_photo);
        iv.setImageBitmap(thumbnail);
        photoContainer.setVisibility(View.VISIBLE);

        updateSendButtonState();
    }

    /**
     * Clears the bytes, the preview and its container; with a mandatory photo this also turns send
     * off.
     */
    private void unsetReportPhoto() {
        reportPhotoBytes = null;
        ImageView iv = (ImageView) photoContainer.findViewById(R.id.iv_photo);
        iv.setImageBitmap(null);
        photoContainer.setVisibility(View.GONE);
        updateSendButtonState();
    }

    /**
     * A cancelled result leaves the current photo. Both branches decode at a reduced sample size
     * through decodeUri with 640 before setReportPhoto sizes the image; a FileNotFoundException is
     * only printed and the photo stays as before. The gallery branch also skips a null decode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    // Relies on newPhotoPath from the camera click, restored from saved state
                    // after recreation.
                    File file = new File(newPhotoPath);
                    Uri uri = Uri.fromFile(file);
                    try {
                        Bitmap bitmap = decodeUri(uri,640);
                        setReportPhoto(bitmap);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case REQUEST_SELECT_PHOTO:
                if(resultCode == Activity.RESULT_OK){
                    Uri uri = imageReturnedIntent.getData();
                    try {
                        Bitmap bitmap = decodeUri(uri,640);
                        if (bitmap != null) {
                            setReportPhoto(bitmap);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;

        }
    }

    /**
     * Forwards the hidden state to touchableMapFragment when one is set.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (touchableMapFragment != null)
            touchableMapFragment.onHiddenChanged(hidden);
    }

    /**
     * Reads only the image size first, then picks the largest power-of-two sample size that keeps
     * both sides at least REQUIRED_SIZE, and decodes with it. Example with 640: 3000x2000 halves
     * once to 1500x1000, the next halving would give 500 < 640, so the scale is 2. Each pass opens
     * its own stream and closes it, also when decoding fails.
     */
    private Bitmap decodeUri(Uri selectedImage, int REQUIRED_SIZE) throws FileNotFoundException {

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream input = getContext().getContentResolver().openInputStream(selectedImage);
        try {
            BitmapFactory.decodeStream(input, null, o);
        } finally {
            ImageHelper.closeQuietly(input);
        }

        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;

        while (true) {
            // When the size cannot be read, BitmapFactory leaves the dimensions at -1, which fails
            // this test, so the loop stops at once with scale 1.
            if (width_tmp / 2 < REQUIRED_SIZE
                    || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        input = getContext().getContentResolver().openInputStream(selectedImage);
        try {
            return BitmapFactory.decodeStream(input, null, o2);
        } finally {
            ImageHelper.closeQuietly(input);
        }
    }
    //Runtime permission handling
    private boolean gpsPermission;

    /**
     * Records in gpsPermission whether fine location is granted and requests it if not, first
     * showing an explanation when the platform advises one. The answer goes to the host activity
     * with request code BaseActivity.PERMISSIONS_REQUEST_ACCESS_LOCATION.
     */
    private void checkGPSPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            gpsPermission = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("Toestemming");
                alertDialog.setMessage("Voor het tonen van de containerlocatie in uw omgeving is toestemming vereist om de Locatiebepaling in deze app te mogen gebruiken.");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        BaseActivity.PERMISSIONS_REQUEST_ACCESS_LOCATION);
                            }
                        });
                // Cancelling the explanation sends no request and leaves gpsPermission false.
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Annuleer",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        BaseActivity.PERMISSIONS_REQUEST_ACCESS_LOCATION);

            }
        } else {
            gpsPermission = true;
        }

    }

}
