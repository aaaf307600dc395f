/*
 * Runs the litter-report screen: three text fields capped at 140 characters, an optional photo
 * from the camera or gallery, an optional name, email and phone, and a location. The location
 * comes from a one-shot fused GPS fix, from geocoding the stored zip code, or from a tap on the
 * map. The send button validates the form and reverse-geocodes the chosen point. It then starts
 * SendLitterReportTask, whose answer comes back through the receiver registered with
 * TaskController between attach and detach and ends in a success or failure dialog.
 * selectedLatLng, fetchedLatLngFromGPSOrZipCode, selectedCoordinatesAddress and reportPhotoBytes
 * are shared by the map, photo and send paths. The map is set up asynchronously in onMapReady,
 * after the view exists.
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
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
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
import com.taldania.wastelibrary.model.ControlSettingsInterface;
import com.taldania.wastelibrary.service.ReverseGeocode;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.SendLitterReportTask;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.view.BaseActivity;
import com.taldania.wastelibrary.widget.CustomAlertDialog;
import com.taldania.wastelibrary.widget.ImageViewerDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own map-ready callback, its own Google API client connection callbacks and a
 * permission listener, so the map, the location client and the form all share this instance's
 * fields.
 */
public class ReportLitterFragment2 extends BaseReportFragment implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        PermissionListener,
        GoogleMap.OnInfoWindowClickListener {
    /**
     * Request code for the camera intent; onActivityResult tells it apart from the gallery code
     * below and then reads the file at newPhotoPath.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Request code for the gallery picker; its result carries the chosen image as the Intent's
     * data URI.
     */
    private static final int REQUEST_SELECT_PHOTO = 100;

    /**
     * Longest edge in pixels for the stored photo. decodeUri uses it as the power-of-two
     * subsampling threshold, and setReportPhoto scales to fit it exactly.
     */
    private static final float DESIRED_IMAGE_SIZE = 640;

    /**
     * Receives task results from TaskController; only responses whose task class is
     * SendLitterReportTask are acted on, all others are ignored.
     */
    private Receiver receiver = new Receiver() {
        @Override
        public void onResponseReceive(Object response, Class<? extends AbstractTask> taskClass) {
            if (taskClass == com.taldania.wastelibrary.task.SendLitterReportTask.class) {

                // Whatever the outcome, the send button, disabled when the user tapped it, is
                // re-enabled 3000 ms later on the main thread. A null response only gets this
                // re-enable and shows no dialog.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnSend.setEnabled(true);
                    }
                }, 3000);
                if (response != null) {


                    try {
                        // The response is read as a numeric id. "42" means success, "-1" means
                        // failure, and a non-numeric text such as "abc" throws
                        // NumberFormatException, which is caught below and also reported as
                        // failure.
                        int id = Integer.parseInt(response.toString());
                        if (id < 0) {
                            onReportSent(false);
                        } else
                            onReportSent(true);
                    } catch (Exception e) {
                        onReportSent(false);
                    }
                }

            }
        }

    };

    /**
     * Frame that drives the centre-pinned marker from touch input. A press raises the marker, a
     * drag keeps it at the camera centre, and a release lowers it and starts a repeating task that
     * keeps moving it to the centre.
     */
    public class TouchableWrapper extends FrameLayout {
        /**
         * The repeating task from the latest release; it is cancelled before a new one is made, so
         * at most one of this wrapper's tasks keeps moving the marker.
         */
        private TimerTask tt;

        public TouchableWrapper(Context context) {
            super(context);
        }

        /**
         * The Handler is bound to the thread that builds the wrapper, and the Timer runs on its
         * own thread. Each tick is therefore posted back through the handler, so the marker and
         * map are only touched on the handler's thread.
         */
        final Handler handler = new Handler();
        final Timer timer = new Timer();


        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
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
                    // After a release the task first runs 5 ms later and then every 20 ms, so the
                    // marker keeps tracking the camera target while the map is still moving.
                    tt = new TimerTask() {
                        int counter = 0;

                        public void run() {
                            handler.post(new Runnable() {
                                public void run() {
                                    moveMarkerToCenter();
                                }
                            });
                        }
                    };

                    // purge drops the cancelled task from the timer's queue, so repeated releases
                    // don't let dead tasks pile up.
                    timer.purge();
                    timer.schedule(tt, 5, 20);

                    break;
            }
            // The event is always passed on, so the map underneath still gets its pan and zoom
            // gestures.
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Shows the result of a send. On success the form and photo are cleared first, and OK leaves
     * for the picker screen. On failure the input stays in place and OK only closes the dialog.
     */
    private void onReportSent(boolean success) {

        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
        if (success) {
            clearFields();
            alertDialog.setText(getResources().getString(R.string.sent_litter_report_successfully));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnToPicker();
                    alertDialog.dismiss();
                }
            });
        } else {
            alertDialog.setText(getResources().getString(R.string.failed_send_report_because_of_location));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        }
        alertDialog.show();
    }


    private EditText etWhere, etWhat, etHow;
    private Button btnSend;
    /**
     * Bytes of the photo as stored after downscaling; null means no photo. They are sent with the
     * report and also put into the saved instance state.
     */
    private byte[] reportPhotoBytes;
    private View photoContainer;
    /**
     * File path returned by startTakePhotoIntent. onActivityResult reads it for camera results,
     * and it is saved in the instance state so the path survives if the fragment is rebuilt while
     * the camera runs.
     */
    private String newPhotoPath;
    private ImageViewerDialog imageViewerDialog;
    private Context context;
    /**
     * Records the outcome of the latest fine-location permission check.
     */
    private boolean gpsPermission;
    /**
     * Host activity seen through ControlSettingsInterface. It receives the email, phone and name
     * when their fields lose focus. It stays null when the Context overload finds a host that does
     * not implement it, and it is reset to null on detach.
     */
    private ControlSettingsInterface controlSettingsInstance;
    private LinearLayout personalinfolayout;
    private EditText emailtxt, phonetxt, nametxt;
    private TouchableMapFragment touchableMapFragment;

    /**
     * Highest lift of the dragged marker, in the units ImageHelper.getPSRMarkerBitmap takes. The
     * animators move markerAltitude between 0 and this value.
     */
    private int maxAltitude = 25;
    private int markerAltitude;
    private Bitmap markerBitmap;
    private ValueAnimator markerAnimator;
    private Marker currentMarker;

    /**
     * Address found for the point being sent; determineAddress fills it and SendLitterReportTask
     * receives it. Null means no address was determined.
     */
    private Address selectedCoordinatesAddress;

    /**
     * Point the user picked by tapping the map or by dragging it under the centre marker. When it
     * is non-null it wins over the GPS or zip-code point.
     */
    private LatLng selectedLatLng;
    /**
     * Point actually passed to the task on the last send: selectedLatLng if set, otherwise
     * fetchedLatLngFromGPSOrZipCode.
     */
    private LatLng sentLatLng;

    /**
     * Stores the context and registers the receiver for send results. A host that does not
     * implement ControlSettingsInterface is tolerated here: the cast failure is swallowed and
     * controlSettingsInstance stays as it was.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        TaskController.getInstance().register(receiver, com.taldania.wastelibrary.task.SendLitterReportTask.class);

        try {
            controlSettingsInstance = (ControlSettingsInterface) context;
        } catch (final ClassCastException e) {

        }
    }

    /**
     * Activity overload of the same set-up. Here the cast is not guarded, so a host lacking
     * ControlSettingsInterface throws ClassCastException from this call.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        this.context = context;
        controlSettingsInstance = (ControlSettingsInterface) context;
        TaskController.getInstance().register(receiver, com.taldania.wastelibrary.task.SendLitterReportTask.class);
    }

    /**
     * Undoes the attach work. Unregistering the receiver keeps late send results from opening
     * dialogs on a detached fragment. Disconnecting the API client and removing location updates
     * stops fixes from arriving after the fragment leaves.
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
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pan mode shifts the window so the focused field stays visible above the soft keyboard
        // instead of resizing the layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        View view = inflater.inflate(R.layout.fragment_report_litter, container, false);

        LinearLayout addReportLayout = (LinearLayout) view.findViewById(R.id.addreportlayout);
        // The two orientations are always opposite: a horizontal main layout gets a vertical
        // button column, and a vertical main layout gets a horizontal button row.
        if (addReportLayout != null) {
            //set orientation of the main layout
            addReportLayout.setOrientation(AbstractConfigurator.getInstance().USE_HORIZONTAL_LAYOUT_IN_MELDING ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        }

        LinearLayout buttonsContainer = (LinearLayout) view.findViewById(R.id.ll_buttons_container);
        if (buttonsContainer != null) {
            //set orientation of the buttons container
            buttonsContainer.setOrientation(AbstractConfigurator.getInstance().USE_HORIZONTAL_LAYOUT_IN_MELDING ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        }
        initializeBackButton(view, R.id.backbtn);
        // The fused client must exist before onConnected, which calls requestLocationUpdates on
        // it, and before onDetach removes updates from it.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        // The map fragment is found by the "google_map" tag among the child fragments, so the
        // layout must declare it with that tag. getMapAsync calls onMapReady later, once the map
        // is usable.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentByTag("google_map");
        mapFragment.getMapAsync(this);

        myCurrentLocationbtn = (ImageView) view.findViewById(R.id.mylocationbtn);
        // Re-runs the whole map set-up with the stored map. It rebuilds the API client for a fresh
        // GPS fix, or geocodes the zip code again, and reinstalls the tap listeners. It does
        // nothing when the map is not ready yet.
        myCurrentLocationbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMapReady(Gmap);
            }
        });

        personalinfolayout = (LinearLayout) view.findViewById(R.id.personelinfolayout);

        emailtxt = (EditText) view.findViewById(R.id.et_email);
        phonetxt = (EditText) view.findViewById(R.id.et_phone_number);
        nametxt = (EditText) view.findViewById(R.id.et_name);

        if (AbstractConfigurator.getInstance().USE_NAME_IN_MELDING) {
            nametxt.setVisibility(View.VISIBLE);
        } else {
            nametxt.setVisibility(View.GONE);
        }

        String emailid = ApplicationModel.getInstance().getEmail();
        String phone = ApplicationModel.getInstance().getPhonenumber();
        String name = ApplicationModel.getInstance().getName();

        emailtxt.setText(emailid);
        phonetxt.setText(phone);
        nametxt.setText(name);


        // Unless the flag forces it on, the personal-info block is hidden only when both the
        // stored email and the stored phone are non-empty. If either one is missing, the block is
        // shown.
        if (AbstractConfigurator.getInstance().ALWAYS_SHOW_PERSONAL_INFO_LAYOUT_ON_LITTER_REPORT) {
            personalinfolayout.setVisibility(View.VISIBLE);
        } else {
            if (emailid != null && !emailid.equals("") && phone != null && !phone.equals("")) {
                personalinfolayout.setVisibility(View.GONE);
            } else
                personalinfolayout.setVisibility(View.VISIBLE);
        }

        new CustomAlertDialog(getActivity());

        // On focus loss, a non-empty but invalid email is pushed to the host as "". An empty or
        // valid email is pushed as typed.
        emailtxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {

                if (!hasFocus) {
                    String email = ((EditText) view).getText().toString();
                    if (!"".equals(email) && !StringHelper.isValidEmail(email)) {
                        controlSettingsInstance.setEmail("");
                    } else
                        controlSettingsInstance.setEmail(email);

                }
            }
        });
        phonetxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {

                if (!hasFocus) {
                    // A non-empty number shorter than 10 characters is pushed as "". For example,
                    // "06123" becomes "", while "" and any 10+ character text pass through
                    // unchanged.
                    String number = ((EditText) view).getText().toString();
                    if (!"".equals(number) && number.length() < 10) {
                        controlSettingsInstance.setPhoneNumber("");
                    } else
                        controlSettingsInstance.setPhoneNumber(number);
                }
            }
        });
        nametxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String name = ((EditText) view).getText().toString();
                    controlSettingsInstance.setName(name);
                }
            }
        });
        // Asks for fine location while the view is built, so the permission is ideally settled
        // before onMapReady checks it.
        requestGPSPermissionIfNeeded();


        DeviceHelper.setupKeyboardHider(getActivity(), view);

        // On phones the map sits inside the main ScrollView; the wrapper keeps vertical drags on
        // the map from scrolling the page.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setWrapperScrollView(view.findViewById(R.id.map_over_view),
                    (ScrollView) view.findViewById(R.id.sv_main));
        }
        return view;
    }


    /**
     * Stops the ScrollView from taking over gestures that start on the given view. Down and move
     * set the no-intercept flag and return false, so the event still reaches the view's own
     * handling. Up performs a click, clears the flag and consumes the event. Other actions are
     * consumed without changing the flag. Nothing happens when the ScrollView is null.
     */
    public void setWrapperScrollView(View view, final ScrollView sv) {

        if (sv == null) {
            return;
        }

        final View cView = view;
        cView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:

                        sv.requestDisallowInterceptTouchEvent(true);
                        return false;

                    case MotionEvent.ACTION_UP:
                        cView.performClick();
                        sv.requestDisallowInterceptTouchEvent(false);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        sv.requestDisallowInterceptTouchEvent(true);
                        return false;

                    default:
                        break;
                }

                return true;
            }

        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Everything below looks views up through getView, so without a view there is nothing to
        // wire.
        if (getView() == null) {
            return;
        }

        // The current-location marker bitmap is loaded once here for later marker use.
        markerBitmap = ImageHelper.getCurrentMarkerBitmap(getActivity());

        etWhere = (EditText) getView().findViewById(R.id.et_report_where);
        etWhat = (EditText) getView().findViewById(R.id.et_report_what);
        etHow = (EditText) getView().findViewById(R.id.et_report_how);

        final TextView tvWhereLengthCounter = (TextView) getView().findViewById(R.id.tv_where_length_counter);
        if (tvWhereLengthCounter != null) {
            // Counter showing how many of the 140 characters are left. Text longer than 140, such
            // as a 150-character paste, is cut back to 140 with setText. That call fires
            // onTextChanged again with length 140, and the cursor is moved to the end. The counter
            // then reads 0.
            etWhere.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    int length = s.length();
                    if (length > 140) {
                        etWhere.setText(s.toString().substring(0, 140));
                        etWhere.setSelection(etWhere.getText().length());

                        length = 140;
                    }
                    tvWhereLengthCounter.setText(""+(140 - length));
                }

                @Override
                public void afterTextChanged(Editable s) { }
            });
        }

        final TextView tvWhatLengthCounter = (TextView) getView().findViewById(R.id.tv_what_length_counter);
        if (tvWhatLengthCounter != null) {
            // Same 140-character cap and remaining-count display as the where field, applied to
            // the what field.
            etWhat.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    int length = s.length();
                    if (length > 140) {
                        etWhat.setText(s.toString().substring(0, 140));
                        etWhat.setSelection(etWhat.getText().length());

                        length = 140;
                    }
                    tvWhatLengthCounter.setText(""+(140 - length));
                }

                @Override
                public void afterTextChanged(Editable s) { }
            });
        }

        final TextView tvHowLengthCounter = (TextView) getView().findViewById(R.id.tv_how_length_counter);
        if (tvHowLengthCounter != null) {
            // Same 140-character cap and remaining-count display, applied to the how field.
            etHow.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    int length = s.length();
                    if (length > 140) {
                        etHow.setText(s.toString().substring(0, 140));
                        etHow.setSelection(etHow.getText().length());

                        length = 140;
                    }
                    tvHowLengthCounter.setText(""+(140 - length));
                }

                @Override
                public void afterTextChanged(Editable s) { }
            });
        }

        // The send-button state is only recomputed when one of the three fields loses focus, not
        // on each keystroke.
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    updateSendButtonState();
                }
            }
        };
        etWhat.setOnFocusChangeListener(focusListener);
        etWhere.setOnFocusChangeListener(focusListener);
        etHow.setOnFocusChangeListener(focusListener);

        imageViewerDialog = new ImageViewerDialog(getContext());
        // A picture changed in the viewer goes through setReportPhoto, so it is downscaled and
        // re-encoded like a new photo.
        imageViewerDialog.setOnImageChangeListener(new ImageViewerDialog.OnImageChangeListener() {
            @Override
            public void onImageChanged(Bitmap bitmap) {
                setReportPhoto(bitmap);
            }
        });
        photoContainer = getView().findViewById(R.id.photo_container);

        getView().findViewById(R.id.btn_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser opens only when camera and storage permissions are already granted.
                // Otherwise the permissions are requested, and the user has to tap again after
                // granting them.
                if (requestPhotoPermissions()) {
                    final CustomAlertDialog dialog = new CustomAlertDialog(getContext());
                    dialog.setText(getResources().getString(R.string.take_pic_or_pick));
                    dialog.setPositiveButton(getResources().getString(R.string.camera), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The path of the file the camera will write is kept, because
                            // onActivityResult needs it to load the picture.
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
            }
        });
        getView().findViewById(R.id.iv_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The viewer gets the full stored photo decoded from reportPhotoBytes, not the
                // square thumbnail shown in the form.
                if (reportPhotoBytes != null) {
                    imageViewerDialog.setImageBitmap(BitmapFactory.decodeByteArray(reportPhotoBytes, 0, reportPhotoBytes.length));
                    imageViewerDialog.show();
                }
            }
        });
        getView().findViewById(R.id.delete_photo).setOnClickListener(new View.OnClickListener() {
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

        btnSend = (Button) getView().findViewById(R.id.button_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled at once so a second tap can't start a second send. It is
                // re-enabled immediately if validation fails, or 3000 ms after the task answers.
                btnSend.setEnabled(false);
                storeFocusedField();
                if (checkReportFields()) {
                    if (selectedLatLng == null) {
                        // A point chosen on the map wins; the GPS or zip-code point is used only
                        // when nothing was picked.
                        sentLatLng = fetchedLatLngFromGPSOrZipCode;
                    } else {
                        sentLatLng = selectedLatLng;
                    }

                    // Phone and email are read from ApplicationModel, not from the edit texts,
                    // while what, how and where come straight from the fields.
                    SendLitterReportTask.run(getContext(), ApplicationModel.getInstance().getPhonenumber(),
                            ApplicationModel.getInstance().getEmail(),
                            reportPhotoBytes, selectedCoordinatesAddress, sentLatLng,
                            etWhat.getText().toString(), etHow.getText().toString(),
                            etWhere.getText().toString());
                } else {
                    btnSend.setEnabled(true);
                }
            }
        });

        // The map, and with it manual location picking, is shown only when the configurator allows
        // manual location.
        if (AbstractConfigurator.getInstance().ALLOW_MANUAL_LOCATION) {
            getView().findViewById(R.id.map_container).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.map_container).setVisibility(View.GONE);
        }
        // When gallery photos are not allowed, both the photo button and the photo preview are
        // hidden, so no photo can be attached.
        if (AbstractConfigurator.getInstance().ALLOW_PHOTO_GALLERY) {
            getView().findViewById(R.id.btn_take_photo).setVisibility(View.VISIBLE);
        } else {
            photoContainer.setVisibility(View.GONE);
            getView().findViewById(R.id.btn_take_photo).setVisibility(View.GONE);
        }

        // An optional configured message is shown once each time the view is set up; a null or
        // empty text shows nothing.
        String message = AbstractConfigurator.getInstance().POPUP_MESSAGE_OF_LITTER_REPORT;
        if (message != null && !message.equals("")) {
            final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
            alertDialog.setText(message);

            alertDialog.setPositiveButton("Ok", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });

            alertDialog.show();
        }

        // Sets the initial button state, which is disabled until "what" is filled in and any
        // configured mandatory fields or location are present.
        updateSendButtonState();
    }

    /**
     * Returns true only when CAMERA and WRITE_EXTERNAL_STORAGE are both granted. Otherwise it
     * fires the same request for both permissions, with or without a rationale, and returns false.
     * The grant result goes to the activity, because the request is made through the activity.
     */
    private boolean requestPhotoPermissions() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            return true;
        } else {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.CAMERA)
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        53203);

            } else {

                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        53203);

            }
        }
        return false;
    }

    /**
     * Runs after onActivityCreated has wired the listeners, so the restored texts also update the
     * length counters. A restored photo is redrawn through setReportPhoto, where a photo already
     * within 640 px keeps its size because the scale ratio is clamped to at least 1.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            reportPhotoBytes = savedInstanceState.getByteArray("photo");
            newPhotoPath = savedInstanceState.getString("photoPath");
            etWhat.setText(savedInstanceState.getString("what"));
            etWhere.setText(savedInstanceState.getString("where"));
            etHow.setText(savedInstanceState.getString("how"));
            if (reportPhotoBytes != null) {
                setReportPhoto(BitmapFactory.decodeByteArray(reportPhotoBytes, 0, reportPhotoBytes.length));
            }
        }
    }

    /**
     * The form values are put before the camera values. If the map is not ready,
     * Gmap.getCameraPosition throws, and the catch swallows it, but the text, photo and path are
     * already saved by then.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        try {
            super.onSaveInstanceState(outState);

            outState.putByteArray("photo", reportPhotoBytes);
            outState.putString("what", etWhat.getText().toString());
            outState.putString("where", etWhere.getText().toString());
            outState.putString("how", etHow.getText().toString());
            outState.putString("photoPath", newPhotoPath);

            outState.putFloat("zoom", Gmap.getCameraPosition().zoom);
            outState.putDouble("cameraLat", Gmap.getCameraPosition().target.latitude);
            outState.putDouble("cameraLng", Gmap.getCameraPosition().target.longitude);
        } catch (final Exception exception) { }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

    }

    @Override
    public void permissionResultReceived(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Setting the fields to "" also resets their counters to 140, and unsetReportPhoto recomputes
     * the button state.
     */
    private void clearFields() {
        unsetReportPhoto();
        etWhat.setText("");
        etWhere.setText("");
        etHow.setText("");
    }

    /**
     * The send button is enabled only when "what" is non-empty. If the configurator requires it,
     * how and where must also be filled, and a GPS, zip-code or picked point must exist. Personal
     * info and the address are not checked here; checkReportFields does that at send time.
     */
    private void updateSendButtonState() {
        boolean sendPerm1 = !etWhat.getText().toString().equals("");

        if (AbstractConfigurator.getInstance().HOW_AND_WHERE_IS_MANDATORY) {
            if (etHow.getText().toString().equals("") ||
                    etWhere.getText().toString().equals("")) {
                sendPerm1 = false;
            }
        }
        if (AbstractConfigurator.getInstance().LOCATION_IS_MANDATORY) {
            if (fetchedLatLngFromGPSOrZipCode == null && selectedLatLng == null) {
                sendPerm1 = false;
            }
        }

        btnSend.setClickable(sendPerm1);
        btnSend.setEnabled(sendPerm1);
    }

    private boolean checkReportFields() {
        // One dialog is built up front and reused; each failing check swaps its text before
        // showing it.
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
        alertDialog.setText(getResources().getString(R.string.complete_all_fields_before_send_message));
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });



        // With manual location allowed, the address is looked up synchronously for the picked
        // point, or else for the GPS or zip-code point. A missing point or missing address blocks
        // the send only when location is also mandatory; otherwise the report goes out with a null
        // address.
        if (AbstractConfigurator.getInstance().ALLOW_MANUAL_LOCATION) {
            boolean invalidAddress = false;
            if (selectedLatLng == null && fetchedLatLngFromGPSOrZipCode == null) {
                invalidAddress = true;
            } else if (selectedLatLng == null) {
                determineAddress(fetchedLatLngFromGPSOrZipCode);
            } else {
                determineAddress(selectedLatLng);
            }
            // After an IOException the address is cleared and only filled later on a background
            // thread, so this check sees none.
            if (selectedCoordinatesAddress == null) {
                invalidAddress = true;
            }

            if (AbstractConfigurator.getInstance().LOCATION_IS_MANDATORY) {
                if (invalidAddress) {
                    alertDialog.setText(getResources().getString(R.string.not_determined_location));
                    alertDialog.show();
                    return false;
                }
            }
        }
        // The personal-info check passes only when the stored email and the stored phone are both
        // non-empty. It blocks the send only when the configurator makes personal info mandatory.
        String emailid = ApplicationModel.getInstance().getEmail();
        String phone = ApplicationModel.getInstance().getPhonenumber();

        Boolean check = false;

        if (emailid != null && !emailid.equals("") && phone != null && !phone.equals("")) {
            check = true;
        }

        if (AbstractConfigurator.getInstance().PERSONALINFO_IS_MANDATORY && !check) {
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

        // Checks run in this order: location, personal info, what, then where and how. The first
        // failure shows its dialog and returns false.
        if (etWhat.getText().toString().equals("")) {
            alertDialog.show();
            return false;
        }
        if (AbstractConfigurator.getInstance().HOW_AND_WHERE_IS_MANDATORY) {
            if (etWhere.getText().toString().equals("")) {
                alertDialog.show();
                return false;
            }
            if (etHow.getText().toString().equals("")) {
                alertDialog.show();
                return false;
            }
        }
        return true;
    }

    /**
     * Scales the image to fit 640 px on its longer side and never enlarges it. For 4000×3000,
     * ratioX is 6.25 and ratioY is 4.6875, so the ratio is 6.25 and the result is 640×480. For
     * 320×240 the ratio of 0.5 is clamped to 1, leaving the size unchanged. The bytes come from
     * the scaled full image.
     */
    private void setReportPhoto(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ratioX = width / DESIRED_IMAGE_SIZE;
        float ratioY = height / DESIRED_IMAGE_SIZE;
        float ratio = Math.max(ratioX, ratioY);
        ratio = Math.max(ratio, 1);

        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (width / ratio), (int) (height / ratio), false);
        reportPhotoBytes = ImageHelper.getBitmapBytes(bitmap);

        int newWidth = bitmap.getWidth();
        int newHeight = bitmap.getHeight();
        // The preview is a centred square of the scaled image. For 640×480 the side is 480, x is
        // (640−480)/2 = 80 and y is 0.
        int side = Math.min(newWidth, newHeight);
        int x = newWidth > side ? (newWidth - side) / 2 : 0;
        int y = newHeight > side ? (newHeight - side) / 2 : 0;

        bitmap = Bitmap.createBitmap(bitmap, x, y, side, side);

        ((ImageView) photoContainer.findViewById(R.id.iv_photo)).setImageBitmap(bitmap);
        photoContainer.setVisibility(View.VISIBLE);
        updateSendButtonState();
    }

    /**
     * Clears the stored bytes and the preview, hides the container, and refreshes the send button.
     */
    private void unsetReportPhoto() {

        reportPhotoBytes = null;
        ((ImageView) photoContainer.findViewById(R.id.iv_photo)).setImageBitmap(null);
        photoContainer.setVisibility(View.GONE);
        updateSendButtonState();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the camera and gallery codes are handled; any other request code is ignored. A
        // missing file is logged, and the form keeps its previous photo.
        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    // The camera writes to the file at newPhotoPath, so the photo is read from
                    // that path instead of from the returned Intent.
                    Uri uri = Uri.fromFile(new File(newPhotoPath));
                    try {
                        Bitmap bitmap = decodeUri(uri, (int) DESIRED_IMAGE_SIZE);
                        setReportPhoto(bitmap);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case REQUEST_SELECT_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    try {
                        Bitmap bitmap = decodeUri(uri, (int) DESIRED_IMAGE_SIZE);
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
     * Decodes the image in two passes. The first reads only the bounds. The second decodes with a
     * power-of-two inSampleSize chosen so neither edge drops below maxSize. Each pass opens its
     * own stream, because the first pass consumes its stream.
     */
    private Bitmap decodeUri(Uri selectedImage, int maxSize) throws FileNotFoundException {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream boundsStream = context.getContentResolver().openInputStream(selectedImage);
        try {
            BitmapFactory.decodeStream(boundsStream, null, o);
        } finally {
            ImageHelper.closeQuietly(boundsStream);
        }

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        // The loop halves the size while both halves stay at or above maxSize. For 4000×3000 with
        // 640: 2000×1500 gives scale 2, 1000×750 gives 4, and 500 is below 640, so it stops. The
        // decode comes out near 1000×750, and setReportPhoto then scales it to 640×480. An
        // unreadable image reports -1 bounds, so the loop stops at once with scale 1.
        while (true) {
            if (width_tmp / 2 < maxSize || height_tmp / 2 < maxSize) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);
        try {
            return BitmapFactory.decodeStream(imageStream, null, o2);
        } finally {
            ImageHelper.closeQuietly(imageStream);
        }
    }

    private FusedLocationProviderClient mFusedLocationClient;
    Marker mCurrLocationMarker;
    Location mLastLocation;
    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    public TouchableWrapper mTouchView;
    ImageView myCurrentLocationbtn;
    Location myLastCurrentLocation;
    /**
     * Last automatic point, taken from the GPS callback or from geocoding the zip code. It is the
     * fallback location at send time and counts for the location-mandatory check.
     */
    private LatLng fetchedLatLngFromGPSOrZipCode;
    /**
     * Single pin for the zip-code location or a tapped point. It is removed before each new pin,
     * so at most one such pin is on the map.
     */
    Marker mSavedLocationMarker;

    /**
     * Null until onMapReady runs; the camera, marker and save-state code all go through it.
     */
    private GoogleMap Gmap;

    /**
     * Passes the hidden state on to the touchable map fragment when one is set.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (touchableMapFragment != null) {
            touchableMapFragment.onHiddenChanged(hidden);
        }
    }

    /**
     * Called by the map fragment and by the my-location button. If location providers are on and
     * fine location is granted, a GPS fix is requested through the API client. Otherwise the
     * stored zip code is geocoded on the calling thread, and its first result becomes the fetched
     * point, with a marker and zoom 17. A geocoder IOException is only logged.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Gmap = googleMap;
        if (Gmap == null) return;
        Gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        Gmap.getUiSettings().setMapToolbarEnabled(false);
        Gmap.getUiSettings().setMyLocationButtonEnabled(false);

        boolean setVisible = false;
        if (locationServicesEnabled(getContext()))
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                setVisible = true;
                buildGoogleApiClient();
            }

        if (!setVisible) {
            Geocoder coder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());
            List<Address> address;
            LatLng lng;
            try {
                address = coder.getFromLocationName(ApplicationModel.getInstance().getZipcode().toString(), 1);
                if (address != null && !address.isEmpty()) {
                    lng = new LatLng(address.get(0).getLatitude(), address.get(0).getLongitude());

                    MarkerOptions markerOptions = new MarkerOptions();
                    // Setting the position for the marker
                    markerOptions.position(lng);
                    // Setting the title for the marker.
                    // This will be displayed on taping the marker
                    markerOptions.title(getResources().getString(R.string.mycurrentloc));

                    fetchedLatLngFromGPSOrZipCode = lng;
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity())));
                    if (mSavedLocationMarker != null) {
                        mSavedLocationMarker.remove();
                    }
                    mSavedLocationMarker = Gmap.addMarker(markerOptions);
                    Gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(lng, 17));
                }
            } catch (IOException e) {
                Log.i("DetermineAddress", "No geocoder");
            }


        }

        // A tap moves the single pin to that point, animates the camera there, and makes the point
        // the selected location. The pin is anchored near its bottom tip, at 0.95 of its height.
        Gmap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng lng) {
                MarkerOptions markerOptions = new MarkerOptions();

                // Setting the position for the marker
                markerOptions.position(lng);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), 0)));
                markerOptions.anchor(0.5f, 0.95f);
                Gmap.animateCamera(CameraUpdateFactory.newLatLng(lng));
                if (mSavedLocationMarker != null) {
                    mSavedLocationMarker.remove();
                }
                mSavedLocationMarker = Gmap.addMarker(markerOptions);
                selectedLatLng = lng;
                updateSendButtonState();

            }
        });
        // A long press does exactly what a tap does, so either gesture picks the location.
        Gmap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng lng) {
                MarkerOptions markerOptions = new MarkerOptions();

                // Setting the position for the marker
                markerOptions.position(lng);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), 0)));
                markerOptions.anchor(0.5f, 0.95f);
                Gmap.animateCamera(CameraUpdateFactory.newLatLng(lng));
                if (mSavedLocationMarker != null) {
                    mSavedLocationMarker.remove();
                }
                mSavedLocationMarker = Gmap.addMarker(markerOptions);
                selectedLatLng = lng;
                updateSendButtonState();
            }
        });
    }

    /**
     * Disconnects any earlier client first, so repeated my-location taps leave only one client
     * connected. connect() is asynchronous and leads to onConnected. The stored last-known point
     * is the camera target at this moment, not a GPS fix.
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

        ApplicationModel.getInstance().setLastKnownLatLang(
                new LatLng(Gmap.getCameraPosition().target.latitude, Gmap.getCameraPosition().target.longitude));
    }

    /**
     * True when either the GPS or the network provider is enabled. An exception from either query
     * counts as that provider being off.
     */
    public static boolean locationServicesEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return gps_enabled || network_enabled;

    }


    /**
     * Handles fixes from the fused client. Each fix replaces the current-location marker, becomes
     * the fetched point, and zooms the camera to 17. Updates are then removed, so in practice one
     * fix is used. A fix arriving after detach is dropped, because getResources and the marker
     * bitmap need an attached activity.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {

                if (getActivity() == null) return;
                myLastCurrentLocation = location;

                mLastLocation = location;
                if (mCurrLocationMarker != null) {
                    mCurrLocationMarker.remove();
                }
                LatLng lng = new LatLng(location.getLatitude(), location.getLongitude());
                fetchedLatLngFromGPSOrZipCode = lng;
                //Place current location marker
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(lng);
                markerOptions.title(getResources().getString(R.string.mycurrentloc));
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity())));
                mCurrLocationMarker = Gmap.addMarker(markerOptions);
                Gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(lng, 17));

                //stop location updates
                if (mFusedLocationClient != null) {
                    mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                }
            }
        }
    };

    /**
     * Requests updates with a default LocationRequest. Looper.myLooper delivers the callbacks on
     * the thread running onConnected. The my-location layer is switched on only here, which is
     * reached only after onMapReady saw the fine-location permission granted.
     */
    @Override
    public void onConnected(Bundle bundle) {
        mLocationRequest = new LocationRequest();

        checkGPSPermission();

        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback,
                Looper.myLooper());
        Gmap.setMyLocationEnabled(true);
    }

    /**
     * When the connection is suspended, location updates are stopped; a new fix needs another
     * buildGoogleApiClient.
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
     * Animates the marker from its current altitude up to 25 at 6 ms per unit: 150 ms from 0, 90
     * ms from 10. Old update listeners are removed first, so only the newest animation redraws the
     * icon. Each step redraws currentMarker at the new altitude.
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
     * Animates the marker back to 0 at 6 ms per unit of current altitude: 150 ms from 25, 0 ms
     * when it is already down.
     */
    public void lowerMarker() {
        markerAnimator.removeAllUpdateListeners();
        markerAnimator.setIntValues(markerAltitude, 0);
        markerAnimator.setDuration((markerAltitude) * 6);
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
     * Makes the camera target the selected location, replacing any tapped point. The centre marker
     * is created on the first call and only moved afterwards. Nothing happens before the map is
     * ready.
     */
    public void moveMarkerToCenter() {
        if (Gmap != null) {
            selectedLatLng = Gmap.getCameraPosition().target;
            if (currentMarker == null) {
                currentMarker = Gmap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getPSRMarkerBitmap(getActivity(), 0)))
                        .position(selectedLatLng)
                        .anchor(0.5f, 0.95f));
            } else {
                currentMarker.setPosition(selectedLatLng);
            }
        }
    }

    /**
     * Reverse-geocodes the point synchronously on the calling thread and keeps the first result.
     * When that result has an address line but no feature name, the last space-separated word of
     * the line becomes the feature name. For example, "Main Street 12" gives "12". A line with no
     * space, or with only a leading space, is left as it is.
     */
    public void determineAddress(LatLng selectedLatLng) {

        final double lat = selectedLatLng.latitude;
        final double lon = selectedLatLng.longitude;

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        try {
            List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
            if (addresses.size() > 0) {
                selectedCoordinatesAddress = addresses.get(0);
                if (selectedCoordinatesAddress.getAddressLine(0) != null) {
                    if (selectedCoordinatesAddress.getFeatureName() == null || "".equals(selectedCoordinatesAddress.getFeatureName())) {
                        // Use the last word of the address line as feature name
                        int lastSpaceIndex = selectedCoordinatesAddress.getAddressLine(0).lastIndexOf(" ");
                        if (lastSpaceIndex > 0) {
                            selectedCoordinatesAddress.setFeatureName(
                                    selectedCoordinatesAddress.getAddressLine(0).substring(lastSpaceIndex + 1)
                            );
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("Selected Address", "No geocoder");
            // An address of an earlier location doesn't belong to this one.
            selectedCoordinatesAddress = null;
            // Fallback when the platform geocoder throws. It writes the field from another thread,
            // after this method has returned; a null list is no result.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Address> addresses = ReverseGeocode.addresses(lat, lon, 1);
                    if (addresses != null && addresses.size() > 0) {
                        selectedCoordinatesAddress = addresses.get(0);
                        Log.i("Determine Address", "Got address : " + String.valueOf(selectedCoordinatesAddress));
                    }
                }
            }).start();

        }


    }


    /**
     * Used from onConnected. If fine location is not granted and the platform wants a rationale, a
     * dialog is shown whose positive button sends the request and whose negative button just
     * closes it. Without a rationale the request is sent directly. gpsPermission records the
     * outcome of the check.
     */
    private void checkGPSPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            gpsPermission = false;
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
                                        BaseActivity.PERMISSIONS_REQUEST_ACCESS_LOCATION);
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
                        BaseActivity.PERMISSIONS_REQUEST_ACCESS_LOCATION);
            }
        } else {
            gpsPermission = true;
        }
    }

    /**
     * Same permission check as checkGPSPermission, but with no dialog: both branches send the
     * request directly.
     */
    private void requestGPSPermissionIfNeeded() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            gpsPermission = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        BaseActivity.PERMISSIONS_REQUEST_ACCESS_LOCATION);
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
