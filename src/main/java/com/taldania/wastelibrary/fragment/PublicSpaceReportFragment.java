/*
 * Drives a screen for reporting problems in public space. The user picks a category, a subcategory
 * and, where one exists, a sub-subcategory from lists loaded in the background. Depending on that
 * choice, the user either calls a configured phone number or enters a comment, a photo and a map
 * location and sends a report. onCreateView wires every view and listener, and onMapReady runs
 * again after most selection changes to redraw the map and, while the report form is showing, to
 * install the tap handlers that set the chosen point. checkValues runs after each change to the
 * comment, photo or point to enable sending, and sendPSR reverse-geocodes the point and passes
 * everything to SendPublicSpaceReportTask, whose result comes back through the registered
 * Receiver.
 */
package com.taldania.wastelibrary.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nineoldandroids.animation.ValueAnimator;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.helper.DimensionHelper;
import com.taldania.wastelibrary.helper.ImageHelper;
import com.taldania.wastelibrary.helper.PermissionListener;
import com.taldania.wastelibrary.helper.StringHelper;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.Category;
import com.taldania.wastelibrary.model.ControlSettingsInterface;
import com.taldania.wastelibrary.model.PublicSpaceReport;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.SendPublicSpaceReportTask;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.view.BaseActivity;
import com.taldania.wastelibrary.widget.CustomAlertDialog;
import com.taldania.wastelibrary.widget.CustomProgressDialog;
import com.taldania.wastelibrary.widget.CustomSelectDialog;
import com.taldania.wastelibrary.widget.CustomSpinner;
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

public class PublicSpaceReportFragment extends AnalyticsPageFragment implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, PermissionListener,
            GoogleMap.OnInfoWindowClickListener{

    /**
     * Request code for the single combined request that checkGPSPermission sends for location,
     * camera, phone and storage together. onRequestPermissionsResult matches only this code.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 53203;
    public static final int PERMISSIONS_REQUEST_CALL_CAMERA_WRITE_EXTERNAL_STORAGE = 54;
    /**
     * Written by checkGPSPermission: true only when all five permissions it tests are granted,
     * false as soon as any one is missing.
     */
    private boolean gpsPermission;

    @Override
    public int getFragmentTagRes() {
        return R.string.tag_public_report;
    }

    /**
     * Map delivered through getMapAsync and stored by onMapReady. Handlers that clear, redraw or
     * add markers to the map expect onMapReady to have stored it first.
     */
    private GoogleMap Gmap;
    GoogleApiClient mGoogleApiClient;
    Location mLastLocation;
    Marker mCurrLocationMarker,mSavedLocationMarker;
    LocationRequest mLocationRequest;
    /**
     * Fused location client created in onCreateView. onConnected starts updates on it, and
     * mLocationCallback stops them after the first fix.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationManager locationManager;
    private Context context;
    /**
     * Longest edge in pixels kept for a report photo. It is also the target that decodeUri uses to
     * pick a sample size.
     */
    private static final float DESIRED_IMAGE_SIZE = 640;
    /**
     * Compressed bytes of the resized photo, or null when no photo is attached. They are sent with
     * the report and, when a picture is mandatory, checkValues requires them.
     */
    private byte[] reportPhotoBytes;
    private Address currentAddress;
    /**
     * Current lift of the animated pin, between 0 and maxAltitude (25). getPSRMarkerBitmap draws
     * the raised icon from it, and the animations take 6 ms per unit travelled.
     */
    private int markerAltitude, maxAltitude = 25;
    private View photoContainer;
    private TextView explatxt,calllabel;
    private Button sendReportbtn, addphotobtn, addReportbtn, makeCallbtn;
    private EditText reportComment, nametxt, emailtxt, phonetxt;
    private CustomSpinner categorySpinner,subCategorySpinner,subSubCategorySpinner;
    /**
     * Shared by riseMarker and lowerMarker. Each call strips the previous update listener before
     * restarting the animator, so only one direction drives the icon at a time.
     */
    private ValueAnimator markerAnimator;
    private Bitmap markerBitmap,reportMarkerBitmap;
    Location myLastCurrentLocation;
    /**
     * selectedLatLng is the point the user picked by tapping or by centring the map. sentLatLng is
     * the point that sendPSR actually reverse-geocodes and sends.
     */
    private LatLng selectedLatLng,sentLatLng;
    /**
     * currentMarker is the pin that moveMarkerToCenter keeps at the camera centre. The category
     * handler and clearFields drop it after clearing the map, so the next centring creates a new
     * one.
     */
    private Marker currentMarker,reportMarker;
    private boolean firstFocus = true;
    /**
     * Sections whose visibility encodes the flow: category lists, map, call action, report form,
     * intro text and personal details.
     */
    private LinearLayout dropListLayout,mapLayout,makeCallLayout,addReportLayout,textLayout,personalinfolayout;
    private ImageView mycurrentlocationbtn, deletephotobtn, addedImage,backbtn,logoimg;
    private ImageViewerDialog imageViewerDialog;
    private RelativeLayout withbackBtnLayout;
    private ControlSettingsInterface controlSettingsInstance;
    /**
     * Position of the latest fix from mLocationCallback. sendPSR uses it when no point was chosen
     * on the map, and checkValues accepts it as a location.
     */
    private LatLng fetchedLatLngFromGPSOrZipCode;
    private LatLng lastKnownLatLng;
    private Location lastKnownLocation;
    /**
     * File path returned when the camera intent was started. onActivityResult reads the captured
     * picture from this file.
     */
    private String newPhotoPath;
    private CustomProgressDialog progressPSR;
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_SELECT_PHOTO = 100;
    List<PublicSpaceReport> reportlist;
    /**
     * Full category tree copied from ApplicationModel after loading. The spesific lists hold only
     * the children of the current selection and are replaced on each choice.
     */
    List<Category> mainCategoryList = new ArrayList<>();
    List<Category.SubCategory> subCategoryList = new ArrayList<>();
    List<Category.SubCategory> spesificSubcatList = new ArrayList<>();
    List<Category.SubCategory.SubSubCategory> subSubCategoryList = new ArrayList<>();
    List<Category.SubCategory.SubSubCategory> spesificSubSubcatList = new ArrayList<>();
    /**
     * Names chosen in the three spinners, sent as they are with the report. The sub-subcategory
     * name goes back to empty whenever a new subcategory is picked.
     */
    public String selectedCategoryString = "";
    public String selectedSubCategoryString = "";
    public String selectedSubSubCategoryString = "";
    /**
     * Number used by the call button. It is rebuilt from the alternative action text each time a
     * selection leads to the call branch.
     */
    public String phoneNumber = "";

    // reset part
    List<String> newCategoryList = new ArrayList<>();
    /**
     * Names of every category at each level, kept so that clearFields can refill the spinners
     * without loading them again.
     */
    List<String> newSubCategoryList = new ArrayList<>();
    List<String> newSubSubCategoryList = new ArrayList<>();

    //help screen dublicat screen part
    private boolean dublicatrmsg1 = false;
    /**
     * Per-instance guards that let each help dialog appear at most once while this fragment lives,
     * including before the stored flag has been written.
     */
    private boolean dublicatrmsg2 = false;
    /**
     * Values read from the two "seemsg" preferences. "1" means the user has already pressed OK on
     * that help dialog in an earlier session.
     */
    private String showHelpedMessage,showHelpedMessage2;
    private TextView subCategoryDesctxt;
    private View explanationtextlayout;
    private View layout_2;
    /**
     * External identifier of the chosen subcategory or sub-subcategory, sent with the report. It
     * is set only when a selection leads to the report form.
     */
    private String subCatExternalID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ADJUST_PAN pans the window when the keyboard opens instead of resizing it, so the map
        // and form keep their heights.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        View rootview = inflater.inflate(R.layout.fragment_page_public_report, container, false);

        //gps permission part is added for 6.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the camera, storage and call permissions are tested here. If any is missing,
            // checkGPSPermission requests all five, including both location permissions.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED||
                    ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                checkGPSPermission();
            }
        }

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // The map lives in a child fragment tagged "google_map". getMapAsync later hands the map
        // to onMapReady on this fragment.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("google_map");
        mapFragment.getMapAsync(this);

        // Categories load only when the device is online. Offline, the spinners stay empty and the
        // user is asked to check the connection.
        if (DeviceHelper.isOnline(getContext())){
            new returnReportListCategories().execute();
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

        mycurrentlocationbtn = (ImageView) rootview.findViewById(R.id.mylocationbtn);
        mycurrentlocationbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the full map setup again, which recentres on the zip code when location is
                // off or reconnects the location client when it is on.
                onMapReady(Gmap);
            }
        });

        imageViewerDialog = new ImageViewerDialog(getContext());
        // A bitmap changed in the viewer replaces the attached photo through the same resize and
        // crop path that a new picture takes.
        imageViewerDialog.setOnImageChangeListener(new ImageViewerDialog.OnImageChangeListener() {
            @Override
            public void onImageChanged(Bitmap bitmap) {
                setReportPhoto(bitmap);
            }
        });

        // Mode 0 is private. The editors are kept so that the help dialogs' OK handlers can later
        // write "seemsg" as "1"; the commit here has nothing pending.
        SharedPreferences shareCheckmsg = getActivity().getSharedPreferences("help_screen_psr", 0);
        SharedPreferences.Editor editor = shareCheckmsg.edit();
        showHelpedMessage = shareCheckmsg.getString("seemsg","");
        editor.commit();

        SharedPreferences shareCheckmsg2 = getActivity().getSharedPreferences("help_screen_psr_sub", 0);
        SharedPreferences.Editor editor2 = shareCheckmsg2.edit();
        showHelpedMessage2 = shareCheckmsg2.getString("seemsg","");
        editor2.commit();

        explatxt = (TextView) rootview.findViewById(R.id.explanationtxt);
        calllabel = (TextView) rootview.findViewById(R.id.calllbl);
        addReportbtn = (Button) rootview.findViewById(R.id.addnewpublicspacereportbtn);
        addphotobtn = (Button) rootview.findViewById(R.id.btn_take_photo);
        sendReportbtn = (Button) rootview.findViewById(R.id.button_send);
        makeCallbtn = (Button) rootview.findViewById(R.id.callbtn);
        deletephotobtn = (ImageView) rootview.findViewById(R.id.delete_photo);
        addedImage = (ImageView) rootview.findViewById(R.id.iv_photo);
        dropListLayout = (LinearLayout) rootview.findViewById(R.id.categorylistlayout);
        mapLayout = (LinearLayout) rootview.findViewById(R.id.maplayout);
        explanationtextlayout = rootview.findViewById(R.id.explanationtextlayout);
        addReportLayout = (LinearLayout) rootview.findViewById(R.id.addreportlayout);
        textLayout = (LinearLayout) rootview.findViewById(R.id.textlayout);
        personalinfolayout = (LinearLayout) rootview.findViewById(R.id.personelinfolayout);
        categorySpinner = (CustomSpinner) rootview.findViewById(R.id.selected_category);
        subCategorySpinner = (CustomSpinner) rootview.findViewById(R.id.selected_subcategory);
        subSubCategorySpinner = (CustomSpinner) rootview.findViewById(R.id.selected_subsubcategory);
        makeCallLayout = (LinearLayout) rootview.findViewById(R.id.makecalllayout);
        photoContainer = rootview.findViewById(R.id.photo_container);
        reportComment = (EditText) rootview.findViewById(R.id.et_report_what);
        nametxt = (EditText) rootview.findViewById(R.id.et_name);
        emailtxt = (EditText) rootview.findViewById(R.id.et_email);
        phonetxt = (EditText) rootview.findViewById(R.id.et_phone_number);
        subCategoryDesctxt = (TextView) rootview.findViewById(R.id.descsubcattxt);

        // logoimg, backbtn and withbackBtnLayout are looked up only on phones and stay null on
        // tablets. Their uses sit behind the same isTablet test or in clearFields, which only the
        // phone back button reaches.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            logoimg = (ImageView) rootview.findViewById(R.id.logoimg);
        }
        // Configuration decides whether the name field is shown at all. The focus handler still
        // writes whatever it holds.
        if (AbstractConfigurator.getInstance().USE_NAME_IN_PSR) {
            nametxt.setVisibility(View.VISIBLE);
        } else {
            nametxt.setVisibility(View.GONE);
        }

        // Starting state: the map is hidden, the intro is shown, the subcategory list is locked
        // until a category is chosen, and the third level is hidden.
        mapLayout.setVisibility(View.GONE);
        explanationtextlayout.setVisibility(View.VISIBLE);
        subCategorySpinner.setEnabled(false);
        subSubCategorySpinner.setVisibility(View.GONE);

        if (!getResources().getBoolean(R.bool.isTablet)) {
            backbtn = (ImageView) rootview.findViewById(R.id.backbtn);
            withbackBtnLayout = (RelativeLayout) rootview.findViewById(R.id.withbackbtnlayout);
            backbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearFields();
                }
            });
            logoimg.setVisibility(View.VISIBLE);
        }

        addReportbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the form shows the category lists. On phones the intro text is cleared
                // and the back bar shown; on tablets the add button is disabled instead.
                if (!getResources().getBoolean(R.bool.isTablet)) {
                    explanationtextlayout.setVisibility(View.VISIBLE);
                    logoimg.setVisibility(View.VISIBLE);
                    explatxt.setText("");
                    textLayout.setVisibility(View.GONE);
                    withbackBtnLayout.setVisibility(View.VISIBLE);
                } else {
                    addReportbtn.setEnabled(false);
                    explanationtextlayout.setVisibility(View.VISIBLE);
                }
                dropListLayout.setVisibility(View.VISIBLE);
                categorySpinner.setPlaceholderText(getResources().getString(R.string.select_psr_cat));
                subCategorySpinner.setPlaceholderText(getResources().getString(R.string.select_psr_subcat));
            }
        });

        addphotobtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CustomAlertDialog dialog = new CustomAlertDialog(getContext());
                dialog.setText(getResources().getString(R.string.take_pic_or_pick));
                dialog.setPositiveButton(getResources().getString(R.string.camera), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // newPhotoPath must be stored before the camera returns, because
                        // onActivityResult builds the file URI from it.
                        newPhotoPath = startTakePhotoIntent(REQUEST_IMAGE_CAPTURE);
                        dialog.dismiss();
                    }
                });
                dialog.setNegativeButton(getResources().getString(R.string.gallery), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSelectPhotoIntent(REQUEST_SELECT_PHOTO);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        addedImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the thumbnail shows the full stored photo, decoded from the bytes rather
                // than from the square preview.
                if (reportPhotoBytes != null) {
                    imageViewerDialog.setImageBitmap(BitmapFactory.decodeByteArray(reportPhotoBytes,
                            0, reportPhotoBytes.length));
                    imageViewerDialog.show();
                }
                checkValues(reportComment.getText().toString(), reportPhotoBytes);
            }
        });

        sendReportbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPSR();
            }
        });

        deletephotobtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CustomAlertDialog dialog = new CustomAlertDialog(getContext());
                dialog.setText(getResources().getString(R.string.delete_pic));
                dialog.setPositiveButton(getResources().getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unsetReportPhoto();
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


        // The send button is re-evaluated when the comment loses focus, not on every keystroke.
        reportComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    checkValues(reportComment.getText().toString(), reportPhotoBytes);
                }
            }
        });

        nametxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // controlSettingsInstance comes from onAttach and is cleared in onDetach, so
                    // this handler expects the fragment to be attached.
                    controlSettingsInstance.setName(((EditText)view).getText().toString());
                }
            }
        });

        emailtxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Stores the text when StringHelper.isValidEmail accepts it; otherwise it
                    // stores an empty string.
                    if (!"".equals(emailtxt.getText()) && !StringHelper.isValidEmail((emailtxt.getText()).toString())) {
                        controlSettingsInstance.setEmail("");
                    } else {
                        controlSettingsInstance.setEmail((emailtxt.getText()).toString());
                    }
                }
            }
        });

        phonetxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Stores an empty string when the number has fewer than 10 characters. For
                    // example, "06123" stores "" while "0612345678" is kept.
                    if (!"".equals(phonetxt.getText()) && (phonetxt.getText()).length() < 10) {
                        controlSettingsInstance.setPhoneNumber("");
                    } else {
                        controlSettingsInstance.setPhoneNumber((phonetxt.getText()).toString());
                    }
                }
            }
        });

        categorySpinner.setOnItemSelectedListener(new CustomSelectDialog.OnItemSelectedListener() {

            @Override
            public void onItemSelected(String name, Object value) {
                // A new category throws away everything chosen below it. The later sections are
                // hidden, the point, fix, comment, pin, address and photo are cleared, and the map
                // is emptied and redrawn before the next level is filled.
                selectedCategoryString = categorySpinner.getSelectedText();
                subCategorySpinner.setEnabled(true);
                subCategorySpinner.clear();
                subSubCategorySpinner.setVisibility(View.GONE);
                mapLayout.setVisibility(View.GONE);
                makeCallLayout.setVisibility(View.GONE);
                addReportLayout.setVisibility(View.GONE);
                // MATCH_PARENT undoes the fixed height set by the subcategory handlers, so the map
                // returns to full size once it is shown again.
                ViewGroup.LayoutParams params = mapLayout.getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                mapLayout.setLayoutParams(params);
                selectedLatLng = null;
                fetchedLatLngFromGPSOrZipCode = null;
                reportComment.setText("");
                currentMarker = null;
                currentAddress = null;
                // Clearing removes every marker, including the current-location one. onMapReady is
                // called right after to put back the zip-code marker or to reconnect for a new
                // fix.
                Gmap.clear();
                onMapReady(Gmap);
                unsetReportPhoto();
                // Only the children of the chosen category are offered. Their names are copied in
                // order, so list position matches spesificSubcatList.
                spesificSubcatList = ApplicationModel.getInstance().getPublicSpaceReportSubCategory(selectedCategoryString);
                List<String> subCatList = new ArrayList<>();
                for (int i = 0; i < spesificSubcatList.size(); i++) {
                    subCatList.add(i, spesificSubcatList.get(i).categoryName);
                }
                subCategorySpinner.addItems(subCatList);
                subCategorySpinner.setDialogTitle(getResources().getString(R.string.select_psr_subcat));
                subCategorySpinner.setPlaceholderText(getResources().getString(R.string.select_psr_subcat));
            }
        });

        subCategorySpinner.setOnItemSelectedListener(new CustomSelectDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String itemName, Object value) {
                selectedSubCategoryString = subCategorySpinner.getSelectedText();
                selectedSubSubCategoryString = "";
                // The sub-subcategory list for this name decides the path. When it has children
                // the third spinner opens; otherwise the choice is final and the map and action
                // appear.
                spesificSubSubcatList = ApplicationModel.getInstance().getPublicSpaceReportSubSubCategory(selectedSubCategoryString);
                if (spesificSubSubcatList.size() > 0) {
                    subSubCategorySpinner.setVisibility(View.VISIBLE);
                    subSubCategorySpinner.clear();
                    List<String> subSubCatList = new ArrayList<>();
                    for (int i = 0; i < spesificSubSubcatList.size(); i++) {
                        subSubCatList.add(i, spesificSubSubcatList.get(i).categoryName);
                    }
                    subSubCategorySpinner.addItems(subSubCatList);
                    subSubCategorySpinner.setDialogTitle(getResources().getString(R.string.select_psr_subsubcat));
                    subSubCategorySpinner.setPlaceholderText(getResources().getString(R.string.select_psr_subsubcat));
                } else {
                    // The help dialog appears only if the stored flag is not "1" and it has not
                    // yet appeared on this instance. Pressing OK stores "1" so that later sessions
                    // skip it.
                    if (!showHelpedMessage.equalsIgnoreCase("1") && !dublicatrmsg1){
                    final CustomAlertDialog dialog = new CustomAlertDialog(getContext());
                    dialog.setText(getResources().getString(R.string.psr_help));
                    dialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            editor.putString("seemsg","1");
                            editor.commit();
                        }
                    });
                    dialog.show();
                        dublicatrmsg1 = true;
                    }

                    explanationtextlayout.setVisibility(View.VISIBLE);
                    // The fixed map height is scaled by DimensionHelper.getDP. For example, 250
                    // units at a factor of 3 gives 750 pixels on a phone, and 200 units gives 600
                    // on a tablet.
                    ViewGroup.LayoutParams params = mapLayout.getLayoutParams();
                    if (getResources().getBoolean(R.bool.isTablet)) {
                        params.height = (int) (200 * DimensionHelper.getDP());
                    } else {
                        logoimg.setVisibility(View.GONE);
                        params.height = (int) (250 * DimensionHelper.getDP());
                    }

                    mapLayout.setLayoutParams(params);

                    mapLayout.setVisibility(View.VISIBLE);
                    explanationtextlayout.setVisibility(View.GONE);

                    // Every setting is looked up by the subcategory name. The alternative action,
                    // when present, holds a leading word followed by the phone number.
                    String AlternativeAction = ApplicationModel.getInstance().getAlternativeAction(selectedSubCategoryString);
                    ApplicationModel.getInstance().getAlternativeActionButtonText(selectedSubCategoryString);
                    String AlternativeActionLabelText = ApplicationModel.getInstance().getAlternativeActionLabelText(selectedSubCategoryString);
                    String SubCatDescAndroid = ApplicationModel.getInstance().getSubCatDesc(selectedSubCategoryString);
                    String SubCatExternalID = ApplicationModel.getInstance().getSubCatExternalID(selectedSubCategoryString);

                    // Report-form branch. Personal fields are prefilled from ApplicationModel, and
                    // the personal details section opens when the stored email or phone is
                    // missing.
                    if (AlternativeAction == "") {
                        addReportLayout.setVisibility(View.VISIBLE);
                        String email = ApplicationModel.getInstance().getEmail();
                        String phone = ApplicationModel.getInstance().getPhonenumber();
                        String name = ApplicationModel.getInstance().getName();
                        nametxt.setText(name);
                        emailtxt.setText(email);
                        phonetxt.setText(phone);
                        if (email == null || email.equals("") || phone == null || phone.equals("")) {
                            personalinfolayout.setVisibility(View.VISIBLE);
                        }
                        makeCallLayout.setVisibility(View.GONE);
                        if (SubCatDescAndroid == "") {
                            subCategoryDesctxt.setVisibility(View.INVISIBLE);
                        } else {
                            subCategoryDesctxt.setVisibility(View.VISIBLE);
                            subCategoryDesctxt.setText("" + SubCatDescAndroid);
                        }
                        if (SubCatExternalID == ""){
                            subCatExternalID = "";
                        }else {
                            subCatExternalID = SubCatExternalID;
                        }

                    } else {
                        // the first word of the alternative action is skipped, the rest forms the number
                        String[] parts = AlternativeAction.split("\\s+");
                        // Reset first so that an earlier number is not extended. For example,
                        // "Call 020 123 4567" splits into four words and yields "0201234567".
                        phoneNumber = "";
                        for (int i = 1; i < parts.length; i++) {
                            phoneNumber = phoneNumber + parts[i];
                        }
                        addReportLayout.setVisibility(View.GONE);
                        if (SubCatDescAndroid == "") {
                            calllabel.setVisibility(View.INVISIBLE);
                        } else {
                            calllabel.setVisibility(View.VISIBLE);
                            calllabel.setText("" + SubCatDescAndroid);
                        }
                        // When no label text is configured, the button falls back to the literal
                        // "Bel".
                        if (AlternativeActionLabelText == null
                                || AlternativeActionLabelText.equals("")) {
                            makeCallbtn.setText("Bel");
                        } else {
                            makeCallbtn.setText(AlternativeActionLabelText);
                        }
                        makeCallLayout.setVisibility(View.VISIBLE);
                        // On tablets the number is shown as text next to the tablet message
                        // instead of as a call button.
                        if (getResources().getBoolean(R.bool.isTablet)) {
                            makeCallbtn.setVisibility(View.GONE);
                            TextView tvcallbtn = (TextView) rootview.findViewById(R.id.callbtnlbl);
                            tvcallbtn.setVisibility(View.VISIBLE);
                            tvcallbtn.setText(getResources().getString(R.string.makecallontablet) + " : " + phoneNumber);
                        }
                        makeCallbtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                makeCall(phoneNumber);
                            }
                        });
                    }
                    // Runs after the report form's visibility is settled, so onMapReady installs
                    // the tap handlers only when the form is showing.
                    onMapReady(Gmap);
                }
            }
        });

        // Follows the same flow as the subcategory handler, but uses the sub-subcategory's own
        // settings, help flag and preference editor.
        subSubCategorySpinner.setOnItemSelectedListener(new CustomSelectDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String itemName, Object value) {
                if (!showHelpedMessage2.equalsIgnoreCase("1") && !dublicatrmsg2) {
                final CustomAlertDialog dialog = new CustomAlertDialog(getContext());
                dialog.setText(getResources().getString(R.string.psr_help));
                dialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        editor2.putString("seemsg", "1");
                        editor2.commit();
                    }
                });
                dialog.show();
                    dublicatrmsg2 = true;
                }

                // The name is read before any setting is looked up, because every lookup below is
                // keyed on it.
                selectedSubSubCategoryString = subSubCategorySpinner.getSelectedText();
                explanationtextlayout.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = mapLayout.getLayoutParams();
                if (getResources().getBoolean(R.bool.isTablet)) {
                    // These heights are raw pixels, unlike the DP-scaled heights that the
                    // subcategory handler uses.
                    params.height = 300;
                } else {
                    logoimg.setVisibility(View.GONE);
                    params.height = 400;
                }
                mapLayout.setLayoutParams(params);
                mapLayout.setVisibility(View.VISIBLE);
                explanationtextlayout.setVisibility(View.GONE);

                String subSubCatAl = ApplicationModel.getInstance().getAlternativeActionSubSubCategory(selectedSubSubCategoryString);
                String subSubCatBTN = ApplicationModel.getInstance().getAlternativeActionButtonTextSubSubCategory(selectedSubSubCategoryString);
                String subSubCatLBLTxt = ApplicationModel.getInstance().getAlternativeActionLabelTextSubSubCategory(selectedSubSubCategoryString);
                String subSubCatDescAndroid = ApplicationModel.getInstance().getSubSubCatDesc(selectedSubSubCategoryString);
                String subSubCatExternalID = ApplicationModel.getInstance().getSubSubCatExternalID(selectedSubSubCategoryString);

                if (subSubCatAl == "") {
                    addReportLayout.setVisibility(View.VISIBLE);
                    String email = ApplicationModel.getInstance().getEmail();
                    String phone = ApplicationModel.getInstance().getPhonenumber();
                    String name = ApplicationModel.getInstance().getName();
                    nametxt.setText(name);
                    emailtxt.setText(email);
                    phonetxt.setText(phone);
                    if (email == null || email.equals("") || phone == null || phone.equals("")) {
                        personalinfolayout.setVisibility(View.VISIBLE);
                    }
                    makeCallLayout.setVisibility(View.GONE);
                    if (subSubCatDescAndroid == "") {
                        subCategoryDesctxt.setVisibility(View.INVISIBLE);
                    } else {
                        subCategoryDesctxt.setVisibility(View.VISIBLE);
                        subCategoryDesctxt.setText("" + subSubCatDescAndroid);
                    }
                    if (subSubCatExternalID == ""){
                        subCatExternalID = "";
                    }else {
                        subCatExternalID = subSubCatExternalID;
                    }

                } else {
                    // Builds the number the same way as the subcategory branch, joining every word
                    // after the first with no separator.
                    String[] parts = subSubCatAl.split("\\s+");
                    phoneNumber = "";
                    for (int i = 1; i < parts.length; i++) {
                        phoneNumber = phoneNumber + parts[i];
                    }
                    addReportLayout.setVisibility(View.GONE);
                    // Unlike the subcategory branch, empty button or label text leaves the
                    // previous text in place rather than applying a fallback.
                    if (subSubCatBTN != null && !subSubCatBTN.equals("")) {
                        makeCallbtn.setText(subSubCatBTN);
                    }
                    if (subSubCatLBLTxt != null && !subSubCatLBLTxt.equals("")) {
                        calllabel.setText(subSubCatLBLTxt);
                    }
                    makeCallLayout.setVisibility(View.VISIBLE);
                    if (getResources().getBoolean(R.bool.isTablet)) {
                        makeCallbtn.setVisibility(View.GONE);
                        TextView tvcallbtn = (TextView) rootview.findViewById(R.id.callbtnlbl);
                        tvcallbtn.setVisibility(View.VISIBLE);
                        tvcallbtn.setText(getResources().getString(R.string.makecallontablet) + " : " + phoneNumber);
                    }
                    makeCallbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            makeCall(phoneNumber);
                        }
                    });
                }
                // Redraws the map after the branch has settled the report form's visibility, so
                // tap handlers appear only for the form.
                onMapReady(Gmap);
            }
        });

        DeviceHelper.setupKeyboardHider(getActivity(), rootview);

        // On phones the page scrolls, so touches on the map overlay must keep the ScrollView from
        // taking over drags.
        if(!getResources().getBoolean(R.bool.isTablet)) {
            setWrapperScrollView(rootview.findViewById(R.id.map_over_view),(ScrollView) rootview.findViewById(R.id.sv_main));
        }

        return rootview;
    }

    /**
     * On down and move, the ScrollView is told not to intercept, so the map gets the whole drag.
     * Up releases that hold and reports a click; returning false on down and move lets the event
     * reach the views underneath.
     */
    public void setWrapperScrollView (View v , final ScrollView sv) {
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sv.requestDisallowInterceptTouchEvent(true);
                        return false;
                    case MotionEvent.ACTION_UP:
                        v.performClick();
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() == null) {
            return;
        }

        // Loaded once the activity exists, because both the marker helper and the system service
        // need it. The method returns early when there is no view.
        markerBitmap = ImageHelper.getCurrentMarkerBitmap(getActivity());
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the camera from Gmap, so the map must have been delivered before state is saved.
        // The values are stored under zoom, cameraLat and cameraLng.
        float cZoom = Gmap.getCameraPosition().zoom;
        double cLat = Gmap.getCameraPosition().target.latitude;
        double cLng = Gmap.getCameraPosition().target.longitude;
        outState.putFloat("zoom", cZoom);
        outState.putDouble("cameraLat", cLat);
        outState.putDouble("cameraLng", cLng);
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Balanced accuracy trades precision for power. Only the first fix matters, because the
        // callback removes updates once it has one.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        checkGPSPermission();

        // Callbacks arrive on the looper of the calling thread, which here is the thread
        // delivering onConnected.
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback,
                Looper.myLooper());

        Gmap.setMyLocationEnabled(true);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // When the view is restored while a map is already held, the map setup runs again to
        // refresh markers and handlers.
        if (savedInstanceState != null && Gmap != null) {
            onMapReady(Gmap);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Remove location callback if used
        if (AbstractConfigurator.getInstance().ENABLE_NAVIGATION_TO_NEAREST_CONTAINERS_IN_WASTEABC) {
            if (mFusedLocationClient != null) {
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            }
        }
    }

    /**
     * Serves both as the map callback and as the general refresh that the buttons and spinners
     * call. Each call resets the map settings and recentres from the zip code or a new fix.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        getActivity();
        Gmap = googleMap;

        if (Gmap == null) {
            return;
        }

        Gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        Gmap.getUiSettings().setMapToolbarEnabled(false);
        Gmap.getUiSettings().setMyLocationButtonEnabled(false);

        firstFocus = false;

        if (!locationServicesEnabled(getContext())) {

            // without location services, center the map on the saved zip code
            try {
                Geocoder gc = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());
                // A zip code the geocoder cannot resolve gives an empty list, and the map is
                // then left uncentred.
                String currentzipcode = ApplicationModel.getInstance().getZipcode().toString();
                List<Address> currentaddress = gc.getFromLocationName(currentzipcode, 1);
                Double currentlat = currentaddress.get(0).getLatitude();
                Double currentlng = currentaddress.get(0).getLongitude();
                LatLng differentlatitudeLongitude = new LatLng(currentlat, currentlng);
                MarkerOptions markerOptionsSaveLocation = new MarkerOptions();
                markerOptionsSaveLocation.position(differentlatitudeLongitude);
                markerOptionsSaveLocation.title(getResources().getString(R.string.mycurrentloc));
                markerOptionsSaveLocation.icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity())));
                mSavedLocationMarker = Gmap.addMarker(markerOptionsSaveLocation);
                // Zoom 18 is close to street level, the same zoom that the GPS callback uses.
                Gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(differentlatitudeLongitude, 18));

            } catch (IOException | IndexOutOfBoundsException e) {
                Log.i("DetermineAddress", "No geocoder");
            }

        } else {
            // With location on, the location layer and client start only when fine location is
            // granted. Otherwise the camera stays where it is.
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Gmap.setMyLocationEnabled(true);
                buildGoogleApiClient();
            }
        }


        // Tap handlers exist only while the report form is showing. A tap or a long press drops
        // the report pin, replaces the previous one, moves the camera to it and rechecks the send
        // button.
        if (addReportLayout.getVisibility() == View.VISIBLE) {
            Gmap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng handledLatLng) {
                    MarkerOptions markerOptionsZipLoction = new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), 0)));
                    markerOptionsZipLoction.position(handledLatLng);
                    // The anchor sits near the bottom centre, so the tip of the pin marks the
                    // tapped point.
                    markerOptionsZipLoction.anchor(0.5f, 0.95f);
                    Gmap.animateCamera(CameraUpdateFactory.newLatLng(handledLatLng));
                    // The pin reuses mSavedLocationMarker, so the zip-code marker is removed on
                    // the first tap.
                    if (mSavedLocationMarker != null) {
                        mSavedLocationMarker.remove();
                    }
                    mSavedLocationMarker = Gmap.addMarker(markerOptionsZipLoction);
                    // A tapped point takes precedence over the GPS fix when the report is sent.
                    selectedLatLng = handledLatLng;
                    checkValues(reportComment.getText().toString(), reportPhotoBytes);
                }
            });
            Gmap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng handledLatLng2) {
                    MarkerOptions markerOptionsZipLoction = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), 0)));
                    markerOptionsZipLoction.position(handledLatLng2);
                    markerOptionsZipLoction.anchor(0.5f, 0.95f);
                    Gmap.animateCamera(CameraUpdateFactory.newLatLng(handledLatLng2));
                    if (mSavedLocationMarker != null) {
                        mSavedLocationMarker.remove();
                    }
                    mSavedLocationMarker = Gmap.addMarker(markerOptionsZipLoction);
                    selectedLatLng = handledLatLng2;
                    checkValues(reportComment.getText().toString(), reportPhotoBytes);
                }
            });
        }
    }

    /**
     * Tests five permissions. If any is missing, both branches send the same request for all five,
     * whether or not a rationale would be shown.
     */
    private void checkGPSPermission() {

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            gpsPermission = true;
        } else {
            gpsPermission = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.CALL_PHONE) || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


                ActivityCompat.requestPermissions(getActivity(), new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.CAMERA,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.CAMERA,
                                Manifest.permission.CALL_PHONE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
        }
    }

    @Override
    public void permissionResultReceived(int requestCode, String[] perms, int[] grantResults) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // Only the first result, fine location, decides the branch. The full set is read
                // again before the client is built and the location layer is switched on.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Builds the client only if none exists yet; buildGoogleApiClient would
                        // otherwise disconnect and replace the current one.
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

    /**
     * Each fix updates the stored location, replaces the current-location marker and recentres the
     * camera at zoom 18.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            List<Location> locationList = locationResult.getLocations();

            for (Location location : locationList) {
                // Stops if the fragment was detached while waiting, because the resources and
                // marker bitmaps need the activity.
                if (getActivity() == null) {
                    return;
                }

                myLastCurrentLocation = location;
                mLastLocation = location;

                //Place current location marker
                if (mCurrLocationMarker != null) {
                    mCurrLocationMarker.remove();
                }
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                // A fix counts as a location for checkValues and sendPSR until the user picks a
                // point on the map.
                fetchedLatLngFromGPSOrZipCode = latLng;

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.title(getResources().getString(R.string.mycurrentloc));
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity())));
                mCurrLocationMarker = Gmap.addMarker(markerOptions);

                Gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));

                // a single location fix is enough
                if (mFusedLocationClient != null) {
                    mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                }
            }
        }
    };

    /**
     * Any previous client is disconnected before it is replaced. connect then leads to
     * onConnected, which starts the location request.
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
    }


    /**
     * Returns true if either the GPS or the network provider is enabled. An exception from a
     * provider check counts as that provider being disabled.
     */
    public static boolean locationServicesEnabled(Context context) {

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;

        boolean network_enabled = false;

        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            Log.e("GPS", "Exception gps_enabled");
        }

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            Log.e("GPS", "Exception network_enabled");
        }

        if (!gps_enabled && !network_enabled) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Adds one marker per report, with an icon chosen by status through getReportMarkerBitmap, and
     * packs the report details into its title for CustomMarkerWindow.
     */
    public void refreshMapWithReport(List<PublicSpaceReport> reportlist) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (reportlist != null) {
            for (int i = 0; i < reportlist.size(); i++) {
                // Coordinates may use a comma as the decimal separator, so "52,37" becomes "52.37"
                // before parsing.
                Double reportLatitude = Double.parseDouble(reportlist.get(i).latitude.replace(",", "."));
                Double reportLongitude = Double.parseDouble(reportlist.get(i).longitude.replace(",", "."));
                LatLng reportMarkerLatLng = new LatLng(reportLatitude, reportLongitude);
                reportMarkerBitmap = ImageHelper.getReportMarkerBitmap(getActivity(), reportlist.get(i).status);
                reportMarker = Gmap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(reportMarkerBitmap)).position(reportMarkerLatLng));
                String reportStatus = "";
                reportStatus = PublicSpaceReport.getNameOfStatus(reportlist.get(i).status);
                // fields are joined with '*' and split again in CustomMarkerWindow
                reportMarker.setTitle(reportlist.get(i).Category + "*" + reportlist.get(i).SubCategory +
                        "*" + reportlist.get(i).zipCode + "*" + reportlist.get(i).houseNumber + "*" + reportlist.get(i).street + "*" + reportStatus);
            }
        }

        // Only the saved-location marker is added to the bounds builder, so the fitted camera
        // centres on that marker.
        if (mSavedLocationMarker != null) {
            mSavedLocationMarker.setTitle(getResources().getString(R.string.mycurrentloc));
            builder.include(mSavedLocationMarker.getPosition());
        }

        if (reportlist != null) {
            LatLngBounds bounds = builder.build();
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            // Padding is 10% of the screen width; for example, 108 pixels on a screen 1080 pixels
            // wide.
            int padding = (int) (width * 0.10);
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

            Gmap.animateCamera(cu);
        }
    }

    /**
     * Clears both the stored bytes and the preview, then rechecks the send button, which turns off
     * when a picture is mandatory.
     */
    private void unsetReportPhoto() {
        reportPhotoBytes = null;
        ((ImageView)photoContainer.findViewById(R.id.iv_photo)).setImageBitmap(null);
        photoContainer.setVisibility(View.GONE);
        checkValues(reportComment.getText().toString(), reportPhotoBytes);
    }

    private void setReportPhoto(Bitmap bitmap) {
        int bitmapWidth = bitmap.getWidth(), bitmapHeight = bitmap.getHeight();
        Bitmap resizedBitmap;
        // The scale is the larger edge ratio to 640, with a floor of 1 so small pictures are never
        // enlarged. For example, 1920x1080 gives max(3, 1.69, 1) = 3, so the result is 640x360.
        float scale = Math.max(Math.max(bitmapWidth / DESIRED_IMAGE_SIZE, bitmapHeight / DESIRED_IMAGE_SIZE), 1);
        resizedBitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmapWidth / scale), (int)(bitmapHeight / scale), false);

        // The bytes come from the resized bitmap, so the upload never exceeds 640 pixels on its
        // long edge.
        reportPhotoBytes = ImageHelper.getBitmapBytes(resizedBitmap);
        // centered square crop for the preview
        int w = resizedBitmap.getWidth(), h = resizedBitmap.getHeight();
        int minSize = Math.min(w, h);
        // A centred square crop for the thumbnail. For 640x360, the side is 360, the x offset is
        // (640 - 360) / 2 = 140 and the y offset is 0.
        Bitmap bmp = Bitmap.createBitmap(resizedBitmap, w > minSize ? (w - minSize) / 2 : 0, h > minSize ? (h - minSize) / 2 : 0, minSize, minSize);
        addedImage.setImageBitmap(bmp);
        photoContainer.setVisibility(View.VISIBLE);
        checkValues(reportComment.getText().toString(), reportPhotoBytes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera results are read from newPhotoPath and gallery results from the returned content
        // URI. A missing file only prints a stack trace and leaves the previous photo in place.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri myUri = Uri.fromFile(new File(newPhotoPath));
                try {
                    setReportPhoto(decodeUri(myUri, (int)DESIRED_IMAGE_SIZE));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_SELECT_PHOTO && resultCode == Activity.RESULT_OK) {
            Uri myUri = data.getData();
            try {
                setReportPhoto(decodeUri(myUri, (int)DESIRED_IMAGE_SIZE));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the stream twice: once to read the dimensions only, then again to decode with the
     * chosen sample size.
     */
    private Bitmap decodeUri(Uri selectedImage, int IMAGE_MAX_SIZE) throws FileNotFoundException {

        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream boundsStream = getContext().getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(boundsStream, null, o);
        ImageHelper.closeQuietly(boundsStream);

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        while (true) {
            // Halves while both halves stay at least IMAGE_MAX_SIZE. For 4000x3000 and 640, the
            // steps are 2000x1500 (scale 2) and 1000x750 (scale 4); 500 is below 640, so the loop
            // stops at 4.
            if (width_tmp / 2 < IMAGE_MAX_SIZE || height_tmp / 2 < IMAGE_MAX_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // The decode is downsampled by a power of two, and setReportPhoto then does the exact
        // resize to 640.
        o2.inSampleSize = scale;
        InputStream imageStream = getContext().getContentResolver().openInputStream(selectedImage);
        Bitmap decoded = BitmapFactory.decodeStream(imageStream, null, o2);
        ImageHelper.closeQuietly(imageStream);
        return decoded;
    }

    /**
     * True only when both the category and the subcategory spinners have non-empty selected text.
     */
    private void updateSendButtonState() {
        boolean clickable = categorySpinner.getSelectedText() != null && !categorySpinner.getSelectedText().equals("")
                && subCategorySpinner.getSelectedText() != null && !subCategorySpinner.getSelectedText().equals("");
        sendReportbtn.setClickable(clickable);
        sendReportbtn.setEnabled(clickable);
    }

    /**
     * Handler for the phone back button. It refills the spinners from the cached name lists and
     * returns the layout to its state before the add-report button was pressed.
     */
    private void clearFields(){
        //clear spesific drop list for subcat,and subsubcat

        categorySpinner.clear();
        categorySpinner.addItems(newCategoryList);
        categorySpinner.setDialogTitle(getResources().getString(R.string.select_psr_cat));
        categorySpinner.setPlaceholderText(getResources().getString(R.string.select_psr_cat));

        subCategorySpinner.clear();
        subCategorySpinner.addItems(newSubCategoryList);
        subCategorySpinner.setDialogTitle(getResources().getString(R.string.select_psr_subcat));
        subCategorySpinner.setPlaceholderText(getResources().getString(R.string.select_psr_subcat));
        subCategorySpinner.setEnabled(false);

        subSubCategorySpinner.clear();
        subSubCategorySpinner.addItems(newSubSubCategoryList);
        subSubCategorySpinner.setDialogTitle(getResources().getString(R.string.select_psr_subsubcat));
        subSubCategorySpinner.setPlaceholderText(getResources().getString(R.string.select_psr_subsubcat));
        // INVISIBLE here, not GONE as in onCreateView, so the third row keeps its space after a
        // reset.
        subSubCategorySpinner.setVisibility(View.INVISIBLE);

        withbackBtnLayout.setVisibility(View.GONE);
        textLayout.setVisibility(View.VISIBLE);
        addReportLayout.setVisibility(View.GONE);
        makeCallLayout.setVisibility(View.GONE);
        dropListLayout.setVisibility(View.GONE);
        ViewGroup.LayoutParams params = mapLayout.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mapLayout.setLayoutParams(params);
        mapLayout.setVisibility(View.GONE);
        explanationtextlayout.setVisibility(View.VISIBLE);
        explatxt.setText("");

        if (!getResources().getBoolean(R.bool.isTablet)) {
            logoimg.setVisibility(View.VISIBLE);
        }
        selectedLatLng = null;
        fetchedLatLngFromGPSOrZipCode = null;
        reportComment.setText("");
        currentMarker = null;
        currentAddress = null;
        // Uses the same order as the category handler: clear every marker, redraw through
        // onMapReady, then drop the photo.
        Gmap.clear();
        onMapReady(Gmap);
        unsetReportPhoto();
    }

    // riseMarker this code for when user touch the map marker move to up.
    public void riseMarker() {
        // Animates markerAltitude from its current value up to 25 at 6 ms per unit, so a rise from
        // 0 takes 150 ms. The pin icon is redrawn at every animated value.
        markerAnimator.removeAllUpdateListeners();
        markerAnimator.setIntValues(markerAltitude, maxAltitude);
        markerAnimator.setDuration((maxAltitude - markerAltitude) * 6);
        markerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                markerAltitude = (Integer) updatedAnimation.getAnimatedValue();
                currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), markerAltitude)));
            }
        });
        markerAnimator.start();
    }

    /**
     * Lowers the pin back to 0 over 6 ms per unit of current height. A rise interrupted at 10
     * takes 60 ms to come down.
     */
    public void lowerMarker() {
        markerAnimator.removeAllUpdateListeners();
        markerAnimator.setIntValues(markerAltitude, 0);
        markerAnimator.setDuration(markerAltitude * 6);
        markerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                markerAltitude = (Integer) updatedAnimation.getAnimatedValue();
                currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), markerAltitude)));

            }
        });
        markerAnimator.start();

    }

    public void moveMarkerToCenter() {
        if (Gmap != null) {
            // The camera centre becomes the chosen point and the send button is rechecked. The pin
            // is created once and only moved after that.
            selectedLatLng = Gmap.getCameraPosition().target;
            checkValues(reportComment.getText().toString(), reportPhotoBytes);
        } else {
            return;
        }

        if (currentMarker == null) {
            currentMarker = Gmap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), 0)))
                    .position(selectedLatLng)
                    .anchor(0.5f, 0.95f));
        } else {
            currentMarker.setPosition(selectedLatLng);
        }
    }

    /**
     * Send is enabled when the comment is non-empty and either a GPS fix or a chosen point exists.
     * When ADD_PICTURE_IS_MANDATORY is set, a photo is also required.
     */
    public void checkValues(String s, byte[] reportphotobyte) {
        if (AbstractConfigurator.getInstance().ADD_PICTURE_IS_MANDATORY) {
            if (!s.toString().equalsIgnoreCase("") && s != null &&
                    (fetchedLatLngFromGPSOrZipCode != null || selectedLatLng != null) &&
                    reportphotobyte != null) {
                sendReportbtn.setEnabled(true);
            } else {
                sendReportbtn.setEnabled(false);
            }
        } else {
            if (!s.toString().equalsIgnoreCase("") && s != null &&
                    (fetchedLatLngFromGPSOrZipCode != null || selectedLatLng != null)) {
                sendReportbtn.setEnabled(true);
            } else {
                sendReportbtn.setEnabled(false);
            }
        }
    }

    /**
     * Loads categories into ApplicationModel off the main thread, then fills the three spinners
     * with every name at each level.
     */
    class returnReportListCategories extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... arg0) {
            // Connectivity is checked again because it may have changed since the task was queued.
            if (DeviceHelper.isOnline(getContext())) {
                ApplicationController.getInstance().getCategoriesForPublicReport();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Returns if the fragment was detached during loading, because the spinners and
            // resources need the activity.
            if (getActivity() == null) {
                return;
            }

            mainCategoryList = ApplicationModel.getInstance().getPSRCategoryList();
            subCategoryList = ApplicationModel.getInstance().getPublicSpaceReportAllSubCategory();
            subSubCategoryList = ApplicationModel.getInstance().getPublicSpaceReportAllSubSubCategory();

            // collect the category names for the spinners
            newCategoryList.clear();
            // The lists are cleared first so that a second run does not add duplicates. They also
            // feed clearFields later.
            newSubCategoryList.clear();
            newSubSubCategoryList.clear();
            for (int i = 0; i < mainCategoryList.size(); i++) {
                newCategoryList.add(i, mainCategoryList.get(i).categoryName);
            }
            for (int i = 0; i < subCategoryList.size(); i++) {
                newSubCategoryList.add(i, subCategoryList.get(i).categoryName);
            }
            for (int i = 0; i < subSubCategoryList.size(); i++) {
                newSubSubCategoryList.add(i, subSubCategoryList.get(i).categoryName);
            }

            categorySpinner.addItems(newCategoryList);
            categorySpinner.setDialogTitle(getResources().getString(R.string.select_psr_cat));
            categorySpinner.setPlaceholderText(getResources().getString(R.string.select_psr_cat));

            subCategorySpinner.addItems(newSubCategoryList);
            subCategorySpinner.setDialogTitle(getResources().getString(R.string.select_psr_subcat));
            subCategorySpinner.setPlaceholderText(getResources().getString(R.string.select_psr_subcat));

            subSubCategorySpinner.addItems(newSubSubCategoryList);
            subSubCategorySpinner.setDialogTitle(getResources().getString(R.string.select_psr_subsubcat));
            subSubCategorySpinner.setPlaceholderText(getResources().getString(R.string.select_psr_subsubcat));
        }
    }

    /**
     * Builds the info window from the marker title, which is either the current-location text or a
     * '*'-joined report title written by refreshMapWithReport.
     */
    private class CustomMarkerWindow implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoWindow(Marker arg0) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.view_marker_psr_layout, null);
            TextView tvcatname = (TextView) v.findViewById(R.id.tv_categoryname);
            TextView tvsubcatname = (TextView) v.findViewById(R.id.tv_subcategoryname);
            TextView tvaddress = (TextView) v.findViewById(R.id.tv_address);
            TextView tvReportType = (TextView) v.findViewById(R.id.tv_reportType);

            String data = arg0.getTitle().toString();
            String catName = "";
            String subcatName = "";
            String address = "";
            String reportType = "";
            // The current-location marker shows only its title line, and every other row is
            // hidden.
            if (data == getResources().getString(R.string.mycurrentloc)) {
                catName = data;
                tvcatname.setText(catName);
                tvsubcatname.setVisibility(View.GONE);
                tvaddress.setVisibility(View.GONE);
                tvReportType.setVisibility(View.GONE);
            } else {
                // "\\*+" treats a run of asterisks as one separator. For example,
                // "Litter*Bin*1000*12*High Street*Open" shows an address of "1000 12 High Street"
                // and "Open Report".
                String[] dataParts = data.split("\\*+");
                catName = dataParts[0];
                subcatName = dataParts[1];
                address = dataParts[2] + " " + dataParts[3] + " " + dataParts[4];
                reportType = dataParts[5];
                tvcatname.setText(catName);
                tvsubcatname.setText(subcatName);
                tvaddress.setText(address);
                tvReportType.setText(reportType + " " + "Report");
            }

            return v;
        }

        @Override
        public View getInfoContents(Marker arg0) {
            return null;
        }

    }

    @Override
    public void onInfoWindowClick(Marker marker) {

    }

    /**
     * A frame that watches touches on their way to the map. A press lifts the pin, a drag keeps it
     * at the camera centre, and a release lowers it and starts a timer that keeps recentring it
     * while the map settles.
     */
    public class TouchableWrapper extends FrameLayout {
         /**
          * The Handler is bound to the thread that creates this view. Timer work runs on its own
          * thread, so it posts moveMarkerToCenter back to that thread.
          */
         final Handler handler = new Handler();
         final Timer timer = new Timer();
         private TimerTask tt;

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    riseMarker();
                    break;
                case MotionEvent.ACTION_UP:
                    lowerMarker();
                    if (tt != null) {
                        tt.cancel();
                    }
                    // Each release cancels the previous task before a new one is made, so only one
                    // recentring task is scheduled at a time.
                    tt = new TimerTask() {
                        int i = 0;

                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    moveMarkerToCenter();
                                }
                            });
                        }
                    };


                    timer.purge();
                    // The first run comes after 5 ms, then one every 20 ms until the next release
                    // cancels the task. purge removes cancelled tasks from the timer queue.
                    timer.schedule(tt, 5, 20);
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveMarkerToCenter();
                    break;
                default:
                    break;
            }
            // Every event is still passed on, so the map pans and zooms as usual underneath the
            // pin animation.
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Sends only when both email and phone are stored in ApplicationModel. A point chosen on the
     * map takes precedence over the GPS or zip-code fix. The location is reverse-geocoded first,
     * and if the geocoder throws IOException or finds no address, nothing is sent and no dialog
     * is shown.
     */
    private void sendPSR() {
        storeFocusedField();
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
        String email = ApplicationModel.getInstance().getEmail();
        String phone = ApplicationModel.getInstance().getPhonenumber();

        boolean emailphoneis_exist_or_null = false;

        // Checks the contact details stored in ApplicationModel, not the text currently in the
        // email and phone fields.
        if (email != null && !email.equals("") && phone != null && !phone.equals("")) {
            emailphoneis_exist_or_null = true;
        }
        if (email != null && !email.equals("") && phone != null && !phone.equals("")) {
            emailphoneis_exist_or_null = true;
        }

        if (emailphoneis_exist_or_null) {

            Geocoder gc = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());
            String sentStreet;
            String sentZip = "";
            String sentHouseNum = "";
            String sentCity = "";
            String sentCountry = "";


            if (selectedLatLng == null) {

                sentLatLng = fetchedLatLngFromGPSOrZipCode;
            } else {
                sentLatLng = selectedLatLng;
            }

            try {
                // Only the first match is used. A null house number, street, zip or city becomes
                // "", so the address model never receives null for those four.
                List<Address> addresses = gc.getFromLocation(sentLatLng.latitude, sentLatLng.longitude, 1);
                String sentAddress = addresses.get(0).getAddressLine(0);
                sentCity = addresses.get(0).getLocality();
                sentCountry = addresses.get(0).getCountryName();
                sentZip = addresses.get(0).getPostalCode();
                sentStreet = addresses.get(0).getThoroughfare();
                sentHouseNum = addresses.get(0).getSubThoroughfare();

                if (sentHouseNum == null) sentHouseNum = "";
                if (sentStreet == null) sentStreet = "";
                if (sentZip == null) sentZip = "";
                if (sentCity == null) sentCity = "";

                com.taldania.wastelibrary.model.Address localizedAddress =
                        new com.taldania.wastelibrary.model.Address(sentCity, sentStreet, sentHouseNum, sentZip);
                com.taldania.wastelibrary.model.Address uniqueAdress = ApplicationModel.getInstance().getUniqueAddress();

                // The result arrives asynchronously in receiver. The photo bytes may be null when
                // a picture is optional, and the coordinates are sent as decimal strings.
                SendPublicSpaceReportTask.run(getContext(), ApplicationModel.getInstance().getPhonenumber(),
                        ApplicationModel.getInstance().getEmail(), reportPhotoBytes, localizedAddress, uniqueAdress,
                        "" + sentLatLng.latitude, "" + sentLatLng.longitude, reportComment.getText().toString(), "",
                        selectedCategoryString, selectedSubCategoryString, selectedSubSubCategoryString, subCatExternalID, "",false);

            } catch (IOException | IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        } else {
            alertDialog.setText(getResources().getString(R.string.fill_your_all_info));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * ACTION_CALL dials without confirmation and needs the CALL_PHONE permission. Without it,
     * the dialer is opened instead.
     */
    private void makeCall(String phoneNumberString) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + phoneNumberString));
        try {
            startActivity(callIntent);
        } catch (SecurityException e) {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumberString)));
        }
    }

    /**
     * Handles only SendPublicSpaceReportTask results. The reply text is parsed as an integer: a
     * negative value means failure, zero or more means success.
     */
    private Receiver receiver = new Receiver() {
        @Override
        public void onResponseReceive(Object object, Class<? extends AbstractTask> resultCode) {
            if (object != null && resultCode == SendPublicSpaceReportTask.class) {
                if (object != null) {
                    try {
                        int successCode = Integer.parseInt(object.toString());
                        if (successCode < 0) {
                            onReportSent(false, successCode);
                        } else {
                            onReportSent(true, successCode);
                        }
                    } catch (Exception e) {
                        onReportSent(false, Integer.parseInt(object.toString()));
                    }

                }

            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Both attach overloads register the receiver. The Context version takes the settings
        // callback only when the context implements it, while the Activity version casts without a
        // check.
        TaskController.getInstance().register(receiver, SendPublicSpaceReportTask.class);
        if (context instanceof ControlSettingsInterface) {
            controlSettingsInstance = (ControlSettingsInterface) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        TaskController.getInstance().register(receiver, SendPublicSpaceReportTask.class);
        controlSettingsInstance = (ControlSettingsInterface)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering keeps send results from reaching a detached fragment, and the settings
        // callback is dropped along with it.
        TaskController.getInstance().unregister(receiver);
        this.controlSettingsInstance = null;
    }

    /**
     * On success, OK opens the container calendar on phones or home on tablets. Failure codes -2
     * and -3 get the location-specific text, and any other code gets the general failure text.
     */
    private void onReportSent(boolean success, int errorCode) {
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
            if (success) {
                alertDialog.setText(getResources().getString(R.string.sent_report_successfully));
                alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!getResources().getBoolean(R.bool.isTablet)) {
                            ((BaseActivity) getActivity()).openFragmentAdvanced(R.string.tag_container_calendar);
                        } else {
                            ((BaseActivity) getActivity()).openFragmentAdvanced(R.string.tag_home);
                        }

                        alertDialog.dismiss();
                    }
                });
            } else {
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
}
