/*
 * Builds and sends a public-space report: a sub-category spinner, "what" and "where" text, an
 * optional photo, contact fields and a map on which the user can place a pin. The location sent is
 * the tapped map point (selectedLatLng) when there is one, and otherwise the one-shot GPS fix or
 * the geocoded stored zip code (fetchedLatLngFromGPSOrZipCode). As fields change,
 * updateSendButtonState enables or disables the send button. On send, checkReportFields validates
 * the form again and reverse-geocodes the chosen point, and SendPublicSpaceReportTask is started.
 * Its answer comes back through the receiver registered in onAttach, which shows a success or
 * failure dialog. The form views are bound in onActivityCreated, so any handler that uses etWhat,
 * etWhere, btnSend or photoContainer assumes that method has already run.
 */
package com.taldania.wastelibrary.fragment.report2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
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
import com.taldania.wastelibrary.model.Category;
import com.taldania.wastelibrary.model.ControlSettingsInterface;
import com.taldania.wastelibrary.service.ReverseGeocode;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.SendPublicSpaceReportTask;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.view.BaseActivity;
import com.taldania.wastelibrary.widget.CustomAlertDialog;
import com.taldania.wastelibrary.widget.CustomToggleButton;
import com.taldania.wastelibrary.widget.ImageViewerDialog;
import com.taldania.wastelibrary.widget.XCustomerSpinner;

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
 * The same instance is the spinner listener, map-ready callback, Google API client callback and
 * permission listener, so all of these sources read and write the shared fields below.
 */
public class ReportSubCategorySelectionFragment extends BaseReportFragment implements AdapterView.OnItemSelectedListener,
        OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, PermissionListener, GoogleMap.OnInfoWindowClickListener {
    /**
     * Supplies the spinner entries and, by spinner index, the sub-category that is sent. When it
     * is null, send uses staticCategoryName and staticSubCategoryName instead.
     */
    private Category category;
    private ImageViewerDialog imageViewerDialog;
    private Context context;
    private XCustomerSpinner subCategorySpinner;
    /**
     * Encoded bytes of the scaled photo, at most DESIRED_IMAGE_SIZE on its longer side. Null means
     * no photo. These bytes are sent and are also written to the saved instance state.
     */
    private byte[] reportPhotoBytes;
    private Button btnSend;
    private EditText emailtxt;
    private EditText phonetxt;
    private EditText nametxt;
    private View photoContainer;
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_SELECT_PHOTO = 100;
    /**
     * A float, so the width and height ratios in setReportPhoto are computed as floating-point
     * values rather than truncated integers.
     */
    private static final float DESIRED_IMAGE_SIZE = 640;
    /**
     * File path returned by startTakePhotoIntent. It is written to the instance state because
     * onActivityResult reads it after the camera returns, possibly into a recreated fragment.
     */
    private String newPhotoPath;
    private EditText etWhat;
    private EditText etWhere;
    private Bitmap markerBitmap;
    private boolean gpsPermission;
    /**
     * Filled by determineAddress, either at once or later by its background fallback thread. It
     * keeps its previous value when a lookup finds nothing.
     */
    private Address selectedCoordinatesAddress;
    /**
     * Point the user tapped or long-pressed on the map. When set, it takes priority over
     * fetchedLatLngFromGPSOrZipCode when sending.
     */
    private LatLng selectedLatLng;
    /**
     * Read in onCreateView, so it has to be set before the view is built. When true, the spinner
     * is hidden and the static names below are used.
     */
    private boolean listCategoriesReturnEmpty;
    /**
     * Set by the first GPS fix in mLocationCallback or by the zip-code geocode in onMapReady.
     * Whichever runs last wins.
     */
    private LatLng fetchedLatLngFromGPSOrZipCode;
    /**
     * Non-empty only in the fallback mode. updateSendButtonState and checkReportFields then treat
     * the sub-category as chosen without looking at the spinner.
     */
    private String staticSubCategoryName;
    private String staticDescription;
    private Button bDirectToAction;
    private LinearLayout llActionLayout;
    CustomArrayAdapter arrayAdapter;
    private CustomToggleButton tbLocationReady;
    private final String TAG = "ReportSubCategorySelectionFragment";
    public ReportLitterFragment2.TouchableWrapper mTouchView;
    private LatLng sentLatLng;
    private ValueAnimator markerAnimator;
    private TouchableMapFragment touchableMapFragment;
    private LinearLayout personalinfolayout;
    private ControlSettingsInterface controlSettingsInstance;
    /**
     * Title and category name used when the category list came back empty.
     */
    private String staticCategoryName = "Overige";
    /**
     * Null until onMapReady runs. Handlers that use it, such as the my-location button, depend on
     * that callback having arrived.
     */
    private GoogleMap Gmap;
    Location mLastLocation;
    Marker mCurrLocationMarker;
    LocationRequest mLocationRequest;
    GoogleApiClient mGoogleApiClient;
    ImageView myCurrentLocationbtn;
    Marker mSavedLocationMarker;
    private Marker currentMarker;
    /**
     * Current lift of the pin, kept between 0 and maxAltitude by the two animations and passed to
     * getPSRMarkerBitmap on each frame.
     */
    private int markerAltitude;
    private FusedLocationProviderClient mFusedLocationClient;
    Location myLastCurrentLocation;

    /**
     * Reacts only to SendPublicSpaceReportTask results. It is registered in onAttach and
     * unregistered in onDetach.
     */
    private Receiver receiver = new Receiver() {

        @Override
        public void onResponseReceive(Object result, Class<? extends AbstractTask> taskClass) {

            if (taskClass == SendPublicSpaceReportTask.class) {

                // btnSend was disabled in its click handler. It stays disabled until 3000 ms after
                // the task answers, whatever the outcome.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnSend.setEnabled(true);
                    }
                }, 3000);

                // A null result shows no dialog at all. Otherwise the result's text is parsed as
                // an integer: "-1" counts as failure, "0" or "42" as success, and any text that is
                // not a number, such as "ok", also counts as failure through the catch.
                if (result != null) {
                    try {
                        if (Integer.parseInt(result.toString()) < 0) {
                            onReportSent(false);
                        } else {
                            onReportSent(true);
                        }
                    } catch (Exception e) {
                        onReportSent(false);
                    }
                }
            }
        }
    };

    public void setListCategoriesReturnEmpty(boolean listCategoriesReturnEmpty) {
        this.listCategoriesReturnEmpty = listCategoriesReturnEmpty;
    }

    /**
     * Puts a hint string at index 0 ahead of the sub-category names, so spinner position p maps to
     * subCategories.get(p - 1) everywhere in this class. Before the view exists only the field is
     * stored; onCreateView calls this again to fill the spinner. With at least one sub-category,
     * the first real entry is preselected.
     */
    public void setCategory(Category category) {
        this.category = category;
        if (subCategorySpinner != null) {
            List<String> subCategoryNames = category.subCategoryNames();
            subCategoryNames.add(0, getResources().getString(R.string.select_psr_subsubcat));
            arrayAdapter = new CustomArrayAdapter(getContext(), android.R.layout.simple_spinner_item, subCategoryNames) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    if (position == 0) {
                        // Hide the hint entry in the drop-down list
                        TextView tv = new TextView(getContext());
                        tv.setHeight(0);
                        tv.setVisibility(View.GONE);
                        return tv;
                    } else {
                        // Delegates to CustomArrayAdapter's row builder, which inflates a new row
                        // for each call and colours the selected one.
                        return super.getDropDownView(position, null, parent);
                    }
                }
            };
            subCategorySpinner.setAdapter(arrayAdapter);
            // With three sub-categories the list has four entries, and position 1 selects the
            // first of them. With none, only the hint remains and the spinner stays on it.
            if (subCategoryNames.size() > 1) {
                subCategorySpinner.setSelection(1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runtime permissions exist only from API 23 on, so older devices skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestNeededPermissions();
        }

        View v = inflater.inflate(R.layout.fragment_report_sub_category_selection, container, false);
        initializeBackButton(v, R.id.back_button);
        // Tablets hide the back bar. On phones the title shows the category name, which the static
        // name overrides in fallback mode.
        if (getResources().getBoolean(R.bool.isTablet)) {
            v.findViewById(R.id.back_holder).setVisibility(View.GONE);
        } else {
            TextView tvTitle = (TextView) v.findViewById(R.id.back_holder_title);

            if (category != null) {
                tvTitle.setText(category.categoryName);
            }
            if (listCategoriesReturnEmpty) {
                tvTitle.setText(staticCategoryName);
            }
        }
        subCategorySpinner = (XCustomerSpinner) v.findViewById(R.id.subcategory_spinner);

        // Fallback mode gets no item listener, so onItemSelected never runs. The description is
        // shown directly, and staticSubCategoryName becomes non-empty, which the send checks
        // accept as a chosen sub-category.
        if (listCategoriesReturnEmpty) {
            subCategorySpinner.setVisibility(View.GONE);

            staticSubCategoryName = "Andere melding";
            staticDescription = "Staat de melding die u wilt maken er niet tussen? Omschrijf hieronder uw melding zo gedetailleerd mogelijk.";

            TextView subCatDescTv = (TextView) v.findViewById(R.id.tv_subcategory_description);
            subCatDescTv.setText(staticDescription);
        } else {
            subCategorySpinner.setOnItemSelectedListener(this);
            subCategorySpinner.setSpinnerEventsListener(new XCustomerSpinner.OnSpinnerEventsListener() {
                @Override
                public void onSpinnerOpened(Spinner spinner) {
                    // Redraws the rows on open and close so that getView can switch the arrow
                    // image according to hasBeenOpened and the drop-down can recolour the selected
                    // row.
                    arrayAdapter.notifyDataSetChanged();
                }

                @Override
                public void onSpinnerClosed(Spinner spinner) {
                    arrayAdapter.notifyDataSetChanged();
                }
            });
            setCategory(category);
        }

        // Created before the map is requested, because onConnected and onDestroy use this client.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // Expects a child SupportMapFragment with the tag google_map in the layout. onMapReady is
        // called later, once the map loads.
        SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("google_map");
        fragment.getMapAsync(this);

        myCurrentLocationbtn = (ImageView) v.findViewById(R.id.mylocationbtn);
        myCurrentLocationbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Running onMapReady again re-centres the map: it either repeats the zip-code
                // lookup or builds a new API client to get a fresh GPS fix, and it installs the
                // map listeners again. Before the map is ready, Gmap is null and the call returns
                // at once.
                onMapReady(Gmap);

            }
        });

        bDirectToAction = (Button) v.findViewById(R.id.btn_direct_to_action);

        llActionLayout = (LinearLayout) v.findViewById(R.id.ll_action_layout);

        DeviceHelper.setupKeyboardHider(getActivity(),
                v);

        // Wires the transparent overlay above the map to the outer ScrollView.
        setWrapperScrollView(v.findViewById(R.id.map_over_view), (ScrollView) v.findViewById(R.id.sv_report_container));
        return v;
    }

    /**
     * While a finger is down or moving on the overlay, the ScrollView is told not to intercept, so
     * dragging the map does not scroll the form. Returning false lets those events fall through to
     * the map underneath. Release hands interception back, and the release and any other action,
     * such as cancel, are consumed here.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setWrapperScrollView(View view, ScrollView sv) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        sv.requestDisallowInterceptTouchEvent(true);
                        // Disable touch on transparent view
                        return false;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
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

    /**
     * Called only in normal mode. It chooses which of the three areas below the spinner is shown:
     * nothing, a link button, or the description with either the report form or a call action.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // User selected an item, we should:
        // - show a description
        // - show the elaborate layout if the category contains an AlternativeAction object
        View bottomLayout = getView().findViewById(R.id.ll_bottom_layout);

        // Position 0 is the hint entry.
        if (position == 0) {
            bottomLayout.setVisibility(View.GONE);
        } else {
            // Shifted by one to skip the hint entry.
            final Category.SubCategory subCategory = category.subCategories.get(position - 1);

            // A sub-category with a non-empty url replaces the form with a single button that
            // opens the url with ACTION_VIEW.
            if (subCategory.url != null && !subCategory.url.equals("")) {
                bottomLayout.setVisibility(View.GONE);
                llActionLayout.setVisibility(View.VISIBLE);
                bDirectToAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(subCategory.url));
                        startActivity(intent);
                    }
                });
            } else {
                llActionLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);

                LinearLayout llAlternate = (LinearLayout) getView().findViewById(R.id.ll_alternative_layout);
                LinearLayout llReport = (LinearLayout) getView().findViewById(R.id.ll_report_layout);
                TextView tvSubCatDesc = (TextView) getView().findViewById(R.id.tv_subcategory_description);
                tvSubCatDesc.setText(subCategory.description);

                // Without alternativeActions the report form is shown. With them, the form is
                // hidden and a call action built from alterAction is shown instead.
                if (subCategory.alternativeActions == null) {
                    llAlternate.setVisibility(View.GONE);
                    llReport.setVisibility(View.VISIBLE);
                } else {
                    llReport.setVisibility(View.GONE);
                    llAlternate.setVisibility(View.VISIBLE);

                    TextView tvAlternativeText = (TextView) getView().findViewById(R.id.tv_alternative_text);
                    Button bAlternativeAction = (Button) getView().findViewById(R.id.btn_alternative);
                    TextView tvMakeCall = (TextView) getView().findViewById(R.id.tv_makecall_tablet);

                    // Splitting on runs of whitespace turns "Bel 14 020" into Bel, 14 and 020, so
                    // the number becomes "14020". A single word leaves the number empty.
                    String[] words = subCategory.alternativeActions.alterAction.split("\\s+");

                    // Everything after the first word forms the phone number
                    String constPhoneNumber = "";
                    for (int i = 1; i < words.length; i++) {
                        constPhoneNumber += words[i];
                    }

                    tvAlternativeText.setText(subCategory.description);
                    // Tablets show the number as text and offer no call button.
                    if (getResources().getBoolean(R.bool.isTablet)) {
                        bAlternativeAction.setVisibility(View.GONE);
                        tvMakeCall.setVisibility(View.VISIBLE);
                        tvMakeCall.setText(getResources().getString(R.string.makecallontablet) + " : " + constPhoneNumber);
                    } else {
                        tvMakeCall.setVisibility(View.GONE);
                        bAlternativeAction.setVisibility(View.VISIBLE);

                        // The button label falls back to "Bel" when alternativeText is null or
                        // empty.
                        if (subCategory.alternativeActions.alternativeText != null && !"".equals(subCategory.alternativeActions.alternativeText)) {
                            bAlternativeAction.setText(subCategory.alternativeActions.alternativeText);
                        } else {
                            bAlternativeAction.setText("Bel");
                        }

                        // A final copy, so the click listener below can capture it.
                        final String finalConstPhoneNumber = constPhoneNumber;
                        bAlternativeAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // ACTION_CALL dials immediately rather than opening the dialer, so
                                // without the CALL_PHONE permission the dialer is opened instead.
                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:" + finalConstPhoneNumber));
                                try {
                                    startActivity(callIntent);
                                } catch (SecurityException e) {
                                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + finalConstPhoneNumber)));
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.v("SPINNER", "On Nothing!");
    }

    /**
     * On success the photo and text fields are cleared before the dialog appears, and OK calls
     * returnToPicker. On failure the input is kept and OK only closes the dialog.
     */
    private void onReportSent(boolean success) {
        final CustomAlertDialog alertDialog = new CustomAlertDialog(context);

        if (success) {
            clearFields();
            alertDialog.setText(getResources().getString(R.string.sent_report_successfully));

            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    returnToPicker();
                    alertDialog.dismiss();
                }
            });
        } else {
            alertDialog.setText(getResources().getString(R.string.failed_send_report));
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
     * Stores the context used for dialogs, geocoding and image decoding, registers the receiver,
     * and casts the host to ControlSettingsInterface, which the contact-field focus listeners
     * write to.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        this.context = context;

        TaskController.getInstance().register(receiver, SendPublicSpaceReportTask.class);


        controlSettingsInstance = (ControlSettingsInterface) context;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        TaskController.getInstance().register(receiver, SendPublicSpaceReportTask.class);

        // If the host does not implement ControlSettingsInterface, the cast failure is ignored and
        // controlSettingsInstance keeps its earlier value.
        try {
            controlSettingsInstance = (ControlSettingsInterface) context;
        } catch (ClassCastException ex) {

        }
    }

    /**
     * Paired with the registration in onAttach, so results that arrive after detach do not reach
     * this fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        TaskController.getInstance().unregister(receiver);
        controlSettingsInstance = null;
    }

    /**
     * Disconnects the API client and stops any pending fused updates, so mLocationCallback stops
     * receiving fixes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    /**
     * Binds the form views and their handlers, then applies the AbstractConfigurator flags for the
     * map, the photo button and the name field. It ends with updateSendButtonState, so the button
     * starts in the state that the prefilled fields imply.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() == null) {
            return;
        }

        markerBitmap = ImageHelper.getCurrentMarkerBitmap(getActivity());

        imageViewerDialog = new ImageViewerDialog(context);
        // Edits made in the viewer come back through setReportPhoto, which scales and encodes the
        // image again.
        imageViewerDialog.setOnImageChangeListener(new ImageViewerDialog.OnImageChangeListener() {
            @Override
            public void onImageChanged(Bitmap image) {
                setReportPhoto(image);
            }
        });

        photoContainer = getView().findViewById(R.id.photo_container);

        etWhere = (EditText) getView().findViewById(R.id.et_report_where);
        etWhat = (EditText) getView().findViewById(R.id.et_report_what);

        // The send button is re-evaluated only when one of these fields loses focus. Text typed
        // into a field that still has focus is not taken into account until focus moves.
        View.OnFocusChangeListener changeListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    updateSendButtonState();
                }
            }
        };

        etWhat.setOnFocusChangeListener(changeListener);
        etWhere.setOnFocusChangeListener(changeListener);

        getView().findViewById(R.id.btn_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CustomAlertDialog alertDialog = new CustomAlertDialog(context);
                alertDialog.setText(getResources().getString(R.string.take_pic_or_pick));

                alertDialog.setPositiveButton(getResources().getString(R.string.camera), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The returned path is kept for onActivityResult, which loads the captured
                        // image from that file.
                        newPhotoPath = startTakePhotoIntent(REQUEST_IMAGE_CAPTURE);
                        alertDialog.dismiss();
                    }
                });

                alertDialog.setNegativeButton(getResources().getString(R.string.gallery), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startSelectPhotoIntent(REQUEST_SELECT_PHOTO);

                        alertDialog.dismiss();
                    }
                });

                alertDialog.show();
            }
        });

        getView().findViewById(R.id.iv_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decodes the stored bytes, not the square thumbnail, so the viewer shows the
                // whole scaled photo.
                if (reportPhotoBytes != null) {
                    imageViewerDialog.setImageBitmap(BitmapFactory.decodeByteArray(reportPhotoBytes, 0, reportPhotoBytes.length));
                    imageViewerDialog.show();
                }
            }
        });

        getView().findViewById(R.id.delete_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CustomAlertDialog alertDialog = new CustomAlertDialog(context);
                alertDialog.setText(getResources().getString(R.string.delete_pic));

                alertDialog.setPositiveButton(getResources().getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        unsetReportPhoto();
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

        btnSend = (Button) getView().findViewById(R.id.button_send);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled first so that repeated taps do not start a second send. The button is
                // re-enabled below if validation fails, or by the receiver 3000 ms after the task
                // answers.
                btnSend.setEnabled(false);
                storeFocusedField();

                if (checkReportFields()) {
                    // A tapped point wins over the GPS or zip-code location. If neither exists,
                    // sentLatLng stays null and empty strings are sent as coordinates.
                    if (selectedLatLng == null) {
                        sentLatLng = fetchedLatLngFromGPSOrZipCode;
                    } else {
                        sentLatLng = selectedLatLng;
                    }
                    String categoryName = "";
                    String subCategoryName = "";
                    String subCategoryId = "";
                    if (category != null) {
                        // The spinner position minus one skips the hint entry. checkReportFields
                        // has required position 1 or higher unless a static sub-category name is
                        // set.
                        Category.SubCategory subCategory = category.subCategories.get(ReportSubCategorySelectionFragment.this.subCategorySpinner.getSelectedItemPosition() - 1);
                        categoryName = category.categoryName;
                        subCategoryId = "" + subCategory.categoryID;
                        subCategoryName = subCategory.categoryName;
                    } else {
                        categoryName = staticCategoryName;
                        subCategoryName = staticSubCategoryName;
                    }
                    com.taldania.wastelibrary.model.Address uniqueAddress = ApplicationModel.getInstance().getUniqueAddress();
                    com.taldania.wastelibrary.model.Address currentAddress;

                    // Uses the reverse-geocoded address of the chosen point when one is known, and
                    // the stored unique address otherwise. The unique address is also passed as
                    // its own argument.
                    if (selectedCoordinatesAddress != null) {
                        String locality = selectedCoordinatesAddress.getLocality();
                        String postalCode = selectedCoordinatesAddress.getPostalCode();
                        String thoroughfare = selectedCoordinatesAddress.getThoroughfare();
                        String subThoroughfare = selectedCoordinatesAddress.getSubThoroughfare();

                        currentAddress = new com.taldania.wastelibrary.model.Address(locality, thoroughfare, subThoroughfare,
                                postalCode);
                    } else {
                        currentAddress = uniqueAddress;
                    }
                    // Phone and email are read from ApplicationModel, not directly from the text
                    // fields, whose values reach the host only through the focus listeners.
                    SendPublicSpaceReportTask.run(context,
                            ApplicationModel.getInstance().getPhonenumber(), // Phone number
                            ApplicationModel.getInstance().getEmail(),
                            reportPhotoBytes,
                            currentAddress,
                            uniqueAddress,
                            (sentLatLng != null ? sentLatLng.latitude + "" : ""),
                            (sentLatLng != null ? sentLatLng.longitude + "" : ""),
                            etWhat.getText().toString(),
                            etWhere.getText().toString(),
                            categoryName,
                            subCategoryName,
                            "", subCategoryId, "", false
                    );
                } else {
                    btnSend.setEnabled(true);
                }
            }
        });

        // The map, and with it manual location picking, is shown only when ALLOW_MANUAL_LOCATION
        // is set.
        if (AbstractConfigurator.getInstance().ALLOW_MANUAL_LOCATION) {
            getView().findViewById(R.id.map_container).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.map_container).setVisibility(View.GONE);
        }

        // Without ALLOW_PHOTO_GALLERY, both the thumbnail area and the photo button are hidden, so
        // no photo can be added from this screen.
        if (AbstractConfigurator.getInstance().ALLOW_PHOTO_GALLERY) {
            getView().findViewById(R.id.btn_take_photo).setVisibility(View.VISIBLE);
        } else {
            photoContainer.setVisibility(View.GONE);
            getView().findViewById(R.id.btn_take_photo).setVisibility(View.GONE);
        }

        personalinfolayout = (LinearLayout) getView().findViewById(R.id.personelinfolayout);
        emailtxt = (EditText) getView().findViewById(R.id.et_email);
        phonetxt = (EditText) getView().findViewById(R.id.et_phone_number);
        nametxt = (EditText) getView().findViewById(R.id.et_name);
        // The name field is shown only when USE_NAME_IN_MELDING is set, but it is filled from
        // ApplicationModel either way.
        if (AbstractConfigurator.getInstance().USE_NAME_IN_MELDING) {
            nametxt.setVisibility(View.VISIBLE);
        } else {
            nametxt.setVisibility(View.GONE);
        }
        String email = ApplicationModel.getInstance().getEmail();
        String phone = ApplicationModel.getInstance().getPhonenumber();
        String name = ApplicationModel.getInstance().getName();

        emailtxt.setText(email);
        phonetxt.setText(phone);
        nametxt.setText(name);


        // The contact block is hidden only when both email and phone are already stored. If either
        // one is missing, the block is shown.
        if (email != null && !email.equals("") && phone != null && !phone.equals("")) {
            personalinfolayout.setVisibility(View.GONE);
        } else {
            personalinfolayout.setVisibility(View.VISIBLE);
        }

        final CustomAlertDialog customAlertDialog = new CustomAlertDialog(getActivity());

        emailtxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText editText = (EditText) v;
                    String email = editText.getText().toString();
                    // do validation here
                    if (!"".equals(email) && !StringHelper.isValidEmail(email)) {
                        // A non-empty email that fails isValidEmail is stored as empty, the same
                        // as a field left blank.
                        controlSettingsInstance.setEmail("");
                    } else {
                        controlSettingsInstance.setEmail(email);
                    }
                }
            }
        });
        phonetxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText editText = (EditText) v;

                    String phoneNumber = editText.getText().toString();

                    // do validation here
                    if (!"".equals(phoneNumber) && phoneNumber.length() < 10) {
                        // A number shorter than 10 characters, such as "06123" with 5, is stored
                        // as empty. An empty field, or one of 10 or more characters, is stored as
                        // typed.
                        controlSettingsInstance.setPhoneNumber("");
                    } else {
                        controlSettingsInstance.setPhoneNumber(phoneNumber);
                    }
                }
            }
        });

        nametxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    EditText editText = (EditText) v;
                    String name = editText.getText().toString();
                    // The name is passed on as typed, with no validation.
                    controlSettingsInstance.setName(name);
                }
            }
        });

        updateSendButtonState();
    }

    /**
     * Forwards the hidden state to touchableMapFragment when that field holds a fragment.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (touchableMapFragment != null) {
            touchableMapFragment.onHiddenChanged(hidden);
        }

    }

    /**
     * Stores the map and centres it. Without location access, the stored zip code is geocoded and
     * marked at zoom 17; otherwise a GoogleApiClient is built, and onConnected asks for a GPS fix.
     * It also installs the tap and long-press handlers. A null map still overwrites Gmap before
     * the early return.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Gmap = googleMap;
        if (null == googleMap) {
            return;
        }
        Gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        Gmap.getUiSettings().setMapToolbarEnabled(false);
        Gmap.getUiSettings().setMyLocationButtonEnabled(false);

        // Location services being off, meaning neither the GPS nor the network provider is
        // enabled, is treated the same as a denied permission.
        if (!locationServicesEnabled(getContext()) || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without location access, center the map on the stored zip code
            Geocoder geocoder = null;
            try {
                geocoder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());
                // An empty result list makes get(0) throw IndexOutOfBoundsException. That is
                // caught below together with I/O failure, leaving fetchedLatLngFromGPSOrZipCode
                // unchanged and the map uncentred.
                List<Address> address = geocoder.getFromLocationName(ApplicationModel.getInstance().getZipcode().toString(), 1);
                LatLng location = new LatLng(address.get(0).getLatitude(), address.get(0).getLongitude());
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(location);
                markerOptions.title(getResources().getString(R.string.mycurrentloc));
                fetchedLatLngFromGPSOrZipCode = location;
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity())));
                // mSavedLocationMarker is shared by the zip-code marker and the tapped pin, so
                // only one of them is on the map at a time.
                if (mSavedLocationMarker != null) {
                    mSavedLocationMarker.remove();
                }
                mSavedLocationMarker = Gmap.addMarker(markerOptions);
                Gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 17f));
            } catch (IOException | IndexOutOfBoundsException e1) {
                Log.i("DetermineAddress", "No geocoder");
            }
        } else {
            buildGoogleApiClient();
        }

        // Places the report pin. The anchor 0.5, 0.95 puts the point at the bottom centre of the
        // icon. The previous pin is removed, the camera pans to the point, the point becomes
        // selectedLatLng, and the send button is re-checked, which matters when location is
        // mandatory.
        Gmap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), 0))).position(point).anchor(0.5f, 0.95f);
                Gmap.animateCamera(CameraUpdateFactory.newLatLng(point));
                if (mSavedLocationMarker != null) {
                    mSavedLocationMarker.remove();
                }
                mSavedLocationMarker = Gmap.addMarker(markerOptions);
                selectedLatLng = point;
                updateSendButtonState();

            }
        });

        // Long-press behaves exactly like a tap.
        Gmap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point) {
                MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), 0))).position(point).anchor(0.5f, 0.95f);
                Gmap.animateCamera(CameraUpdateFactory.newLatLng(point));
                if (mSavedLocationMarker != null) {
                    mSavedLocationMarker.remove();
                }
                mSavedLocationMarker = Gmap.addMarker(markerOptions);
                selectedLatLng = point;

                updateSendButtonState();

            }
        });
    }

    /**
     * Disconnects any earlier client first, so the repeated calls that come from re-running
     * onMapReady leave only one connected. Connection results arrive in onConnected or
     * onConnectionFailed. The stored last-known value is the current camera centre, not a GPS
     * reading.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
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
        // Saves the current map camera position as the last known location
        ApplicationModel.getInstance().setLastKnownLatLang(new LatLng(Gmap.getCameraPosition().target.latitude, Gmap.getCameraPosition().target.longitude));

    }

    /**
     * True if either the GPS or the network provider is enabled. A provider query that throws
     * counts as disabled.
     */
    public static boolean locationServicesEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return gps_enabled || network_enabled;
    }

    private int maxAltitude = 25;

    /**
     * Animates markerAltitude from its current value up to maxAltitude at 6 ms per step, redrawing
     * currentMarker's icon on each frame; from 10 the rise takes (25 - 10) * 6 = 90 ms. Starting
     * from the current value lets a rise take over halfway through a lowering. Earlier listeners
     * are removed so only this one updates the icon. Needs markerAnimator and currentMarker to be
     * set.
     */
    public void riseMarker() {
        markerAnimator.removeAllUpdateListeners();
        markerAnimator.setIntValues(markerAltitude, maxAltitude);
        markerAnimator.setDuration((maxAltitude - markerAltitude) * 6);
        markerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                markerAltitude = (Integer) valueAnimator.getAnimatedValue();
                currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), markerAltitude)));
            }
        });
        markerAnimator.start();
    }

    /**
     * The mirror of riseMarker, animating down to 0: from 25 it takes 25 * 6 = 150 ms, and from 0
     * the duration is 0.
     */
    public void lowerMarker() {
        markerAnimator.removeAllUpdateListeners();
        markerAnimator.setIntValues(markerAltitude, 0);
        markerAnimator.setDuration(markerAltitude * 6);
        markerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                markerAltitude = (Integer) valueAnimator.getAnimatedValue();
                currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), markerAltitude)));

            }
        });
        markerAnimator.start();
    }

    /**
     * Makes the camera centre the selected point, creating currentMarker the first time and moving
     * it on later calls. Does nothing before the map is ready.
     */
    public void moveMarkerToCenter() {
        if (Gmap != null) {
            selectedLatLng = Gmap.getCameraPosition().target;
            if (currentMarker == null) {
                currentMarker = Gmap.addMarker(
                        new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), 0)))
                                .position(selectedLatLng)
                                .anchor(0.5f, 0.95f));
            } else {
                currentMarker.setPosition(selectedLatLng);
            }
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

    }

    /**
     * Reverse-geocodes the point and stores the first address in selectedCoordinatesAddress. An
     * empty result keeps whatever address was there before. If the platform Geocoder throws an
     * IOException, ReverseGeocode is tried on a new thread.
     */
    public void determineAddress(final LatLng point) {

        final double latitude = point.latitude;
        final double longitude = point.longitude;

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        try {

            // Geocoder.getFromLocation is synchronous, so this call waits on the caller's thread,
            // which is the UI thread when it comes from checkReportFields.
            List<Address> fromLocation = geocoder.getFromLocation(latitude, longitude, 1);
            if (fromLocation.size() > 0) {
                selectedCoordinatesAddress = fromLocation.get(0);
                String addressLine = selectedCoordinatesAddress.getAddressLine(0);
                // Use the last word of the address line as feature name when none is set
                if (selectedCoordinatesAddress.getAddressLine(0) != null &&
                        (selectedCoordinatesAddress.getFeatureName() == null || "".equals(selectedCoordinatesAddress.getFeatureName()))) {
                    // For the address line "Main Street 12", lastIndexOf returns 11 and the
                    // feature name becomes "12". A line without a space, or with one only at index
                    // 0, leaves the feature name unset.
                    int spaceInd = selectedCoordinatesAddress.getAddressLine(0).lastIndexOf(" ");
                    if (spaceInd > 0) {
                        selectedCoordinatesAddress.setFeatureName(selectedCoordinatesAddress.getAddressLine(0).substring(spaceInd + 1));
                    }
                }
            }

        } catch (IOException e1) {
            e1.printStackTrace();
            Log.i("Selected Address", "No geocoder");
            // An address of an earlier location doesn't belong to this one.
            selectedCoordinatesAddress = null;

            // The fallback lookup runs on a background thread and assigns
            // selectedCoordinatesAddress later. A caller that checks the field right after this
            // method returns sees none.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Address> addresses = ReverseGeocode.addresses(latitude, longitude, 1);

                    if (addresses != null && addresses.size() > 0) {
                        selectedCoordinatesAddress = addresses.get(0);
                        Log.i("Determine Address", "Got address : " + selectedCoordinatesAddress);
                    }
                }
            }).start();
        }
    }

    /**
     * Records in gpsPermission whether fine location is granted. If it is not, the permission is
     * requested, first through an explanation dialog when the platform says a rationale is due.
     * Cancelling that dialog makes no request.
     */
    private void checkGPSPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            gpsPermission = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("Toestemming");
                alertDialog.setMessage("Voor het tonen van de containerlocatie in uw omgeving is toestemming vereist om de Locatiebepaling in deze app te mogen gebruiken.");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, BaseActivity.PERMISSIONS_REQUEST_ACCESS_LOCATION);
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Annuleer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, BaseActivity.PERMISSIONS_REQUEST_ACCESS_LOCATION);
            }
        } else {
            gpsPermission = true;
        }
    }

    /**
     * Restores what onSaveInstanceState stored: the photo path, the spinner position, the photo
     * bytes and both text fields.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            newPhotoPath = savedInstanceState.getString("newPhotoPath");
            // getInt returns 0 when the key is missing, which selects the hint entry.
            Integer subCategoryIndex = savedInstanceState.getInt("subCategoryIndex");
            if (subCategoryIndex != null) {
                subCategorySpinner.setSelection(subCategoryIndex);
            }
            reportPhotoBytes = savedInstanceState.getByteArray("photo");
            etWhat.setText(savedInstanceState.getString("what"));
            etWhere.setText(savedInstanceState.getString("where"));
            // Rebuilds the thumbnail from the saved bytes. They are already at most 640 pixels on
            // a side, so setReportPhoto's scale factor comes out as 1, and the bytes are
            // re-encoded unchanged in size.
            if (reportPhotoBytes != null) {
                setReportPhoto(BitmapFactory.decodeByteArray(reportPhotoBytes, 0, reportPhotoBytes.length));
            }
        }
    }

    /**
     * Any exception, for example from Gmap still being null, is swallowed. Keys written before the
     * failure are kept and the later ones are lost.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        try {
            super.onSaveInstanceState(outState);
            outState.putString("newPhotoPath", newPhotoPath);
            outState.putInt("subCategoryIndex", subCategorySpinner.getSelectedItemPosition());
            outState.putByteArray("photo", reportPhotoBytes);
            outState.putString("what", etWhat.getText().toString());
            outState.putString("where", etWhere.getText().toString());
            outState.putFloat("zoom", Gmap.getCameraPosition().zoom);
            outState.putDouble("cameraLat", Gmap.getCameraPosition().target.latitude);
            outState.putDouble("cameraLng", Gmap.getCameraPosition().target.longitude);
        } catch (Exception e) {
        }
    }

    /**
     * Keeps its own copy of the entries in objects and draws every row from that copy, inflating a
     * new view on each call without reusing convertView. updateObjects replaces the copy and
     * redraws.
     */
    public class CustomArrayAdapter extends ArrayAdapter<String> {
        private List<String> objects = new ArrayList<String>();
        private Context context;

        public CustomArrayAdapter(Context context, int resource, List<String> items) {
            super(context, resource, items);
            this.context = context;
            this.objects.addAll(items);
        }

        public void updateObjects(List<String> items) {
            objects.clear();
            objects.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.selection_spinner_row, parent, false);
            TextView txtView = (TextView) view.findViewById(R.id.spinner_selected_text);
            // A position beyond the copy shows "-".
            txtView.setText(objects.size() > position ? objects.get(position) : "-");
            // The selected row gets white text on primaryTransparentColor; the other rows get dark
            // text on light grey.
            if (position == subCategorySpinner.getSelectedItemPosition()) {
                txtView.setTextColor(context.getResources().getColor(R.color.white));
                view.setBackgroundColor(getResources().getColor(R.color.primaryTransparentColor));
            } else {
                txtView.setTextColor(context.getResources().getColor(R.color.dark_text_color));
                view.setBackgroundColor(Color.parseColor("#F1F1F1"));
            }

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.selection_spinner_main_line, parent, false);
            view.setBackgroundResource(R.drawable.category_spinner_background);
            TextView txtView = (TextView) view.findViewById(R.id.spinner_selected_text);
            txtView.setText(objects.size() > position ? objects.get(position) : "-");
            txtView.setTextColor(context.getResources().getColor(R.color.dark_text_color));
            ImageView arrowImg = (ImageView) view.findViewById(R.id.spinner_arrow_image_view);
            // The arrow image follows the spinner's hasBeenOpened state, which is why the open and
            // close events in onCreateView trigger a redraw.
            if (subCategorySpinner.hasBeenOpened()) {
                arrowImg.setImageDrawable(getResources().getDrawable(R.drawable.spinner_arrow_up));
            } else {
                arrowImg.setImageDrawable(getResources().getDrawable(R.drawable.spinner_arrow_down));
            }
            return view;
        }
    }

    /**
     * Requests fused updates with a default LocationRequest on the current looper and turns on the
     * map's own location layer. The callback stops updates after its first fix.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        mLocationRequest = new LocationRequest();
        checkGPSPermission();

        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        Gmap.setMyLocationEnabled(true);
    }

    /**
     * Stops fused updates while the client connection is suspended.
     */
    @Override
    public void onConnectionSuspended(int i) {

        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Handles delivered fixes. It replaces the current-location marker, which is separate from the
     * report pin, stores the point as fetchedLatLngFromGPSOrZipCode and centres the map at zoom
     * 17.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                // Once the fragment is detached, this fix and any later ones in the batch are
                // ignored.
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
                Gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f));

                // Only a single location fix is needed
                if (mFusedLocationClient != null) {
                    mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                }

            }
        }
    };

    @Override
    public void permissionResultReceived(int requestCode, String[] permissions, int[] grantResults) {

    }


    /**
     * A frame layout that turns touches into pin motion. Down raises the pin, move recentres it,
     * and up lowers it and starts a timer task that, after 5 ms and then every 20 ms, posts
     * moveMarkerToCenter to the handler's thread so the pin follows the map while it keeps
     * gliding. Each release cancels the previous task. Every event is still passed to the
     * children.
     */
    public class TouchableWrapper extends FrameLayout {

        /**
         * Created on the thread that builds the wrapper, so the posted recentring runs there.
         */
        final Handler handler = new Handler();
        final Timer timer = new Timer();
        private TimerTask timerTask;

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {

            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    riseMarker();
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveMarkerToCenter();
                    break;
                case MotionEvent.ACTION_UP:
                    lowerMarker();
                    if (timerTask != null) {
                        timerTask.cancel();
                    }
                    timerTask = new TimerTask() {
                        int counter = 0;

                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                public void run() {
                                    moveMarkerToCenter();
                                }
                            });
                        }
                    };
                    // Removes cancelled tasks from the timer's queue before the new one is
                    // scheduled.
                    timer.purge();
                    timer.schedule(timerTask, 5, 20);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    break;
                default:

            }

            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Clears only the photo and the two text fields. The location and contact data stay.
     */
    private void clearFields() {
        unsetReportPhoto();

        etWhat.setText("");
        etWhere.setText("");

    }

    /**
     * Starts out enabled, and each failing rule disables it: a sub-category chosen or a static
     * name set, "what" not empty, a location when LOCATION_IS_MANDATORY, a photo when
     * ADD_PICTURE_IS_MANDATORY, and "where" when HOW_AND_WHERE_IS_MANDATORY. A mandatory photo
     * also requires ALLOW_PHOTO_GALLERY to be set.
     */
    private void updateSendButtonState() {
        boolean enable = true;

        if (!(staticSubCategoryName != null && !staticSubCategoryName.isEmpty()) && subCategorySpinner.getSelectedItemPosition() < 1) {
            enable = false;
        }

        if (etWhat.getText().toString().equals("")) {
            enable = false;
        }

        if (AbstractConfigurator.getInstance().LOCATION_IS_MANDATORY &&
                fetchedLatLngFromGPSOrZipCode == null && selectedLatLng == null) {
            enable = false;
        }

        if (AbstractConfigurator.getInstance().ADD_PICTURE_IS_MANDATORY &&
                (reportPhotoBytes == null || !AbstractConfigurator.getInstance().ALLOW_PHOTO_GALLERY)) {
            enable = false;
        }

        if (AbstractConfigurator.getInstance().HOW_AND_WHERE_IS_MANDATORY &&
                etWhere.getText().toString().equals("")) {
            enable = false;
        }

        // Both flags are set together, so a disabled button neither reacts nor looks active.
        btnSend.setClickable(enable);
        btnSend.setEnabled(enable);
    }

    /**
     * Runs at send time and stops at the first failing rule, showing one dialog and returning
     * false. The order is location, contact data, sub-category, "what", then "where". The location
     * step runs only when ALLOW_MANUAL_LOCATION is set.
     */
    private boolean checkReportFields() {

        boolean fieldsAreValid = false;
        final CustomAlertDialog alertDialog = new CustomAlertDialog(context);
        alertDialog.setText(getResources().getString(R.string.complete_all_fields_before_send_message));

        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        if (AbstractConfigurator.getInstance().ALLOW_MANUAL_LOCATION) {
            boolean addressMissing = false;

            // Geocodes the tapped point if there is one, otherwise the fetched one. With neither,
            // addressMissing is set and no lookup runs.
            if (selectedLatLng == null) {
                if (fetchedLatLngFromGPSOrZipCode == null) {
                    addressMissing = true;
                } else {
                    determineAddress(fetchedLatLngFromGPSOrZipCode);
                }
            } else {
                determineAddress(selectedLatLng);
            }

            // An address left over from an earlier successful lookup also passes this check.
            if (selectedCoordinatesAddress == null) {
                addressMissing = true;
            }

            // A missing address blocks sending only when LOCATION_IS_MANDATORY is set; otherwise
            // the report goes out with the stored unique address.
            if (AbstractConfigurator.getInstance().LOCATION_IS_MANDATORY && addressMissing) {
                alertDialog.setText(getResources().getString(R.string.not_determined_address));
                alertDialog.show();
                return false;
            }

        }

        // Get current user info
        String email = ApplicationModel.getInstance().getEmail();
        String phone = ApplicationModel.getInstance().getPhonenumber();

        // Passes when both email and phone are stored. When either is missing,
        // PERSONALINFO_IS_MANDATORY decides between asking for it and continuing.
        if ((email != null && !email.equals("") && phone != null && !phone.equals("")) ||
                (email != null && !email.equals("") && phone != null && !phone.equals(""))) {
            fieldsAreValid = true;
        } else if (AbstractConfigurator.getInstance().PERSONALINFO_IS_MANDATORY) {
            alertDialog.setText(getResources().getString(R.string.fill_your_all_info));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return false;
        } else {
            fieldsAreValid = true;
        }

        // Check category
        if ((staticSubCategoryName != null && !staticSubCategoryName.isEmpty()) ||
                subCategorySpinner.getSelectedItemPosition() >= 1) {
            fieldsAreValid = true;
        } else {
            fieldsAreValid = false;
            alertDialog.show();
            return false;
        }

        // "What" is always required.
        if (etWhat.getText().toString().equals("")) {
            fieldsAreValid = false;
            alertDialog.show();
            return false;
        }

        // "Where" is required only when HOW_AND_WHERE_IS_MANDATORY is set.
        if (etWhere.getText().toString().equals("") && AbstractConfigurator.getInstance().HOW_AND_WHERE_IS_MANDATORY) {
            fieldsAreValid = false;
            alertDialog.show();
            return false;
        }

        return fieldsAreValid;
    }

    /**
     * Scales the image down so its longer side is 640 pixels, never up. A 4000x3000 photo gets
     * max(6.25, 4.6875) = 6.25 and becomes 640x480. A 500x300 photo gets 0.78, which is raised to
     * 1, so it stays 500x300.
     */
    private void setReportPhoto(Bitmap bitmap) {
        int photoWidth = bitmap.getWidth();
        int photoHeight = bitmap.getHeight();

        float scaleFactor = Math.max(photoWidth / DESIRED_IMAGE_SIZE, photoHeight / DESIRED_IMAGE_SIZE);
        scaleFactor = Math.max(scaleFactor, 1);

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (photoWidth / scaleFactor), (int) (photoHeight / scaleFactor), false);

        // Encoded before cropping, so the whole scaled image is sent and only the thumbnail is
        // square.
        reportPhotoBytes = ImageHelper.getBitmapBytes(scaledBitmap);

        // Center-crop to a square thumbnail
        int width = scaledBitmap.getWidth();
        int height = scaledBitmap.getHeight();
        int finalSize = Math.min(width, height);

        // Cuts the centre square: from 640x480 it takes a 480x480 square starting at x = 80, y =
        // 0.
        Bitmap croppedBitmap = Bitmap.createBitmap(scaledBitmap, (width > finalSize) ? (width - finalSize) / 2 : 0,
                (height > finalSize) ? (height - finalSize) / 2 : 0, finalSize, finalSize);

        ((ImageView) photoContainer.findViewById(R.id.iv_photo)).setImageBitmap(croppedBitmap);
        photoContainer.setVisibility(View.VISIBLE);

        updateSendButtonState();
    }

    /**
     * Clears the bytes and the thumbnail, then re-checks the button, which matters when a photo is
     * mandatory.
     */
    private void unsetReportPhoto() {
        reportPhotoBytes = null;

        ((ImageView) photoContainer.findViewById(R.id.iv_photo)).setImageBitmap(null);
        photoContainer.setVisibility(View.GONE);

        updateSendButtonState();
    }

    /**
     * Camera results are read from the file at newPhotoPath; gallery results come from the
     * returned Uri. Both are decoded with a 640 target and shown through setReportPhoto. Cancelled
     * results and other request codes are ignored, and a file that cannot be opened is only
     * logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        if (requestCode == REQUEST_IMAGE_CAPTURE) {

            if (resultCode == Activity.RESULT_OK) {
                // The path came from startTakePhotoIntent before the camera opened, or from the
                // restored instance state.
                File imgFile = new File(newPhotoPath);
                Uri imageUri = Uri.fromFile(imgFile);

                try {
                    setReportPhoto(decodeUri(imageUri, 640));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_SELECT_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                Uri imageUri = imageReturnedIntent.getData();
                try {
                    Bitmap bitmap = decodeUri(imageUri, 640);
                    if (bitmap != null) {
                        setReportPhoto(bitmap);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Reads only the image's dimensions first, then decodes with a power-of-two sample size. For
     * 4000x3000 with 640, the loop halves to 2000x1500 and 1000x750, stops because 500 < 640, and
     * returns roughly 1000x750 with scale 4. An image less than twice the target on either side
     * gets scale 1.
     */
    private Bitmap decodeUri(Uri selectedImage, int requiredSize) throws FileNotFoundException {

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream boundsStream = context.getContentResolver().openInputStream(selectedImage);
        try {
            BitmapFactory.decodeStream(boundsStream, null, o);
        } finally {
            ImageHelper.closeQuietly(boundsStream);
        }

        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;

        // Find the largest power-of-two sample size that keeps both sides at least requiredSize
        while(true) {
            if(width_tmp / 2 < requiredSize || height_tmp / 2 < requiredSize) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        // A second stream is opened because the bounds pass has already read the first one.
        InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);
        try {
            // BitmapFactory returns null when the data cannot be decoded, which is why the gallery
            // branch checks the result.
            return BitmapFactory.decodeStream(imageStream, null, o2);
        } finally {
            ImageHelper.closeQuietly(imageStream);
        }
    }

    /**
     * If any of fine location, camera or external storage is missing, all three are requested
     * together. Both branches make the same request with the same request code.
     */
    private void requestNeededPermissions() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.CAMERA)
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat
                        .requestPermissions(
                                getActivity(),
                                new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                53203);
            } else {

                ActivityCompat
                        .requestPermissions(
                                getActivity(),
                                new String[]{
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                53203);
            }
        }

    }
}
