/*
 * Runs a page for reporting a full or malfunctioning waste container: the user fixes a spot on a
 * map, confirms it with the location toggle, picks a street and then a waste type, attaches a
 * photo and sends. Confirming the location starts GetLocationListTask for the map's selected
 * LatLng. The receiver, registered with TaskController on attach and removed on detach, turns that
 * result into street items, and each street choice fills the waste list from its container spots.
 * The send button is enabled only when the location is confirmed, a photo is stored and a waste
 * type is chosen. Touch handling raises, re-centres and lowers an animated marker that tracks the
 * camera target.
 */
package com.taldania.wastelibrary.fragment.report2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nineoldandroids.animation.ValueAnimator;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.fragment.AnalyticsPageFragment;
import com.taldania.wastelibrary.fragment.TouchableMapFragment;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.helper.ImageHelper;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.ContainerSpot;
import com.taldania.wastelibrary.model.Location;
import com.taldania.wastelibrary.model.LongLat;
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
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnMapReadyCallback so onMapReady can install the click handler; initMap draws the
 * first marker only once the map has been delivered.
 */
public class ReportFullContainerFragment extends AnalyticsPageFragment implements OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback{

    ImageView backbtn;
    ImageView coloredbar;
    TextView actionbaraddress;
    private CustomSpinner spStreet;
    private CustomSpinner spWaste;
    private CustomToggleButton tbLocationReady;
    private CustomToggleButton tbFull;
    private CustomToggleButton tbMalfunctioning;
    private TouchableMapFragment touchableMapFragment;
    private Button btnSend;

    private List<Location> locationList;

    private Button btnFullContainer;
    private Button btnForgottenContainer;
    private Button btnLitterContainer;

    /**
     * Set true only by a waste-spinner pick, and reset to false when a street is picked or the
     * location toggle is unchecked; it is one of the three send conditions.
     */
    private boolean isWasteSelected;

    /**
     * Kept from whichever onAttach overload runs; decodeUri uses it to reach the content resolver.
     */
    private Context context;

    /**
     * Created by initMap, moveMarkerToCenter or a map click; the rise and lower animators redraw
     * its icon on every frame.
     */
    private Marker currentMarker;
    private GoogleMap map;
    public TouchableWrapper mTouchView;
    private ScrollView wrapperScrollView;
    /**
     * Updated by map clicks, moveMarkerToCenter and locationRetrieved, with initMap supplying a
     * configured default when it is null; the send step reads the location from
     * touchableMapFragment, not from this field.
     */
    private LatLng selectedLatLng;
    private ValueAnimator markerAnimator;
    /**
     * Current animated marker height, moving between 0 and maxAltitude; the animation durations
     * are derived from it.
     */
    private int markerAltitude;
    /**
     * A rise from 0 to this height lasts 25 * 6 = 150 ms.
     */
    private int maxAltitude = 25;

    //For Photo control
    private ImageViewerDialog imageViewerDialog;
    private View photoContainer;
    /**
     * JPEG-ready bytes of the scaled photo; null means no photo, which keeps the send button
     * disabled. They are also kept in the saved state.
     */
    private byte[] reportPhotoBytes;
    /**
     * The two request codes tell onActivityResult whether the result came from the camera or the
     * gallery.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_SELECT_PHOTO = 100;
    /**
     * Longest side, in pixels, of the stored photo, and the target size that decodeUri uses to
     * choose its sampling.
     */
    private static final float DESIRED_IMAGE_SIZE = 640f;
    /**
     * File path the camera writes to; onActivityResult reads it back. It is kept in the saved
     * state so it outlives a recreation of the fragment while the camera is open.
     */
    private String newPhotoPath;

    @Override
    public int getFragmentTagRes() {
        return R.string.tag_full_report;
    }

    //handling server report request results
    private void onReportSent(boolean success, int resultCode) {
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
        if (success) {
            alertDialog.setText(getResources().getString(R.string.sent_full_report_successfully));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    returnToPicker();
                    alertDialog.dismiss();
                }
            });
        } else {
            if (resultCode == -2) {
                alertDialog.setText(getResources().getString(R.string.failed_send_report_because_of_location));
            } else if (resultCode == -3) {
                alertDialog.setText(getResources().getString(R.string.failed_send_report_because_of_location));
            } else {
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
     * Dispatches on the task class: a location list rebuilds the street spinner, and a send result
     * is turned into a result code for onReportSent.
     */
    private Receiver receiver = new Receiver() {

        @Override
        public void onResponseReceive(Object result, Class<? extends AbstractTask> type) {

            if (type == GetLocationListTask.class) {

                locationList = (List<Location>) result;

                // Cleared first so that toggling the location again does not pile new streets on
                // top of old ones.
                spStreet.clear();

                if (null != locationList && locationList.size() != 0) {

                    // One item per street name, paired with the first Location that has it; the
                    // street listener later gathers spots from every Location sharing that name.
                    for (Location location : locationList) {
                        if (!spStreet.contains(location.street)) {
                            spStreet.addItem(location.street, location);
                        }
                    }

                    // A single Location is preselected; otherwise the spinner's chooser is opened
                    // at once so the user must pick.
                    if (1 == locationList.size()) {

                        Location location = locationList.get(0);

                        spStreet.setSelected(0);
                        spStreet.setSelectedText(location.street == null ? "" : location.street);

                    } else {

                        spStreet.performClick();

                    }

                } else {
                    // An empty or null list unchecks the toggle, and its change listener then
                    // clears and disables both spinners.
                    tbLocationReady.setChecked(false);
                }

            } else if (type == SendFullContainerReportTask.class && null != result) {

                try {
                    // The task result must be an integer in text form. Anything else counts as a
                    // failure with code -1.
                    int resultCode = Integer.parseInt(result.toString());
                    // Examples: "5" reports success, "-2" reports failure with the location
                    // message, and "abc" throws, so the catch reports -1.
                    if (resultCode < 0) {
                        onReportSent(false, Integer.parseInt(result.toString()));
                    } else {
                        onReportSent(true, Integer.parseInt(result.toString()));
                    }
                } catch (Exception e) {
                    onReportSent(false, -1);
                }

            }

        }

        @Override
        public void onCancel(Class<? extends AbstractTask> type) {
            // A cancelled location lookup unchecks the toggle in the same way an empty result
            // does; a cancelled send is ignored.
            if (type == GetLocationListTask.class) {
                tbLocationReady.setChecked(false);
            }
        }

    };

    @Override
    public void onAttach(Context context) {
        // Both overloads store the context and register the receiver for the location and send
        // task types.
        super.onAttach(context);

        this.context = context;
        TaskController.getInstance().register(receiver, GetLocationListTask.class);
        TaskController.getInstance().register(receiver, SendFullContainerReportTask.class);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.context = activity;
        TaskController.getInstance().register(receiver, GetLocationListTask.class);
        TaskController.getInstance().register(receiver, SendFullContainerReportTask.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Removing the receiver here stops task results from reaching this fragment's views after
        // it has left its host.
        TaskController.getInstance().unregister(receiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_report_full_container, container, false);
        // The tablet layout shows the report type buttons on this page. The two other types open
        // their own fragments and are dimmed to 0.8 alpha; the full-container button is not.
        if (getResources().getBoolean(R.bool.isTablet)) {
            btnFullContainer = (Button) v.findViewById(R.id.itb_report_full_container);
            btnForgottenContainer = (Button) v.findViewById(R.id.itb_report_forgotten_container);
            btnForgottenContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BaseActivity) getActivity()).openFragmentAdvanced(R.string.tag_forgotten_report);
                }
            });
            btnForgottenContainer.setAlpha(0.8f);
            btnLitterContainer = (Button) v.findViewById(R.id.itb_report_litter);
            btnLitterContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BaseActivity) getActivity()).openFragmentAdvanced(R.string.tag_litter_report);
                }
            });
            btnLitterContainer.setAlpha(0.8f);
        }
        LinearLayout addreportlayout = (LinearLayout) v.findViewById(R.id.addreportlayout);
        if(addreportlayout != null) {
            // A configuration flag chooses between a horizontal and a vertical arrangement; the
            // null check covers layouts without this container.
            addreportlayout.setOrientation(!AbstractConfigurator.getInstance().USE_HORIZONTAL_LAYOUT_IN_MELDING ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        }

        // Only phone layouts have the back button, and it returns to the same picker as a
        // successful send.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            backbtn = (ImageView) v.findViewById(R.id.backbtn);

            backbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    returnToPicker();
                }
            });
        }
        // The map lives in a child fragment. setWrapperScrollView may have stored a scroll view
        // before this view existed, so it is handed on here.
        touchableMapFragment = (TouchableMapFragment) getChildFragmentManager().findFragmentById(R.id.touchable_map_fragment);
        if (wrapperScrollView != null) {
            touchableMapFragment.setWrapperScrollView(wrapperScrollView);
        }

        // One animator is shared by riseMarker and lowerMarker, which both clear its listeners
        // before reuse.
        markerAnimator = new ValueAnimator();
        spStreet = (CustomSpinner) v.findViewById(R.id.sp_street_list);
        spStreet.setPlaceholderText("Kies straat");
        // A new street invalidates any earlier waste choice, so the flag is reset and the send
        // state refreshed before the waste list is rebuilt.
        spStreet.setOnItemSelectedListener(new CustomSelectDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String text, Object obj) {

                isWasteSelected = false;
                updateSendButtonState();

                spWaste.clear();

                // locationList is non-empty here, because streets are only added when the task
                // returned at least one Location.
                for (Location location : locationList) {
                    if (TextUtils.equals(location.street, text)) {
                        // The waste list comes from the spots of every Location in this street. A
                        // null description is shown as an empty entry.
                        for (ContainerSpot spot : location.containerSpotList) {
                            if (null != spot.description) {
                                spWaste.addItem(spot.description, spot);
                            } else {
                                spWaste.addItem(spot.description == null ? "" : spot.description, spot);
                            }
                        }
                    }
                }

                // obj is the first Location stored for this street, so the auto-select check below
                // counts only that Location's spots, even when other Locations on the same street
                // added spots.
                Location location = (Location) obj;

                // With exactly one spot it is preselected; otherwise the waste chooser opens
                // straight away.
                if (1 == location.containerSpotList.size()) {

                    ContainerSpot spot = location.containerSpotList.get(0);

                    spWaste.setSelected(0);
                    spWaste.setSelectedText(spot.description == null ? "" : spot.description);

                } else {
                    spWaste.performClick();
                }
            }
        });

        spWaste = (CustomSpinner) v.findViewById(R.id.sp_waste_list);
        spWaste.setPlaceholderText("Kies afvalsoort");
        spWaste.setOnItemSelectedListener(new CustomSelectDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String text, Object obj) {
                // Choosing a waste type is the last step before sending; the button turns on only
                // if the photo and location conditions also hold.
                isWasteSelected = true;
                updateSendButtonState();
            }
        });

        // Both spinners stay inert until the location toggle is checked.
        spStreet.setEnabled(false);
        spStreet.setClickable(false);
        spWaste.setEnabled(false);
        spWaste.setClickable(false);

        tbLocationReady = (CustomToggleButton) v.findViewById(R.id.tb_location_ready);

        // Checking the toggle needs a LatLng from the map. Without one, a dialog appears whose OK
        // button unchecks the toggle. With one, the location task starts. Unchecking clears both
        // lists. In either case the spinners' enabled state and the map lock then follow the
        // toggle, so in the no-location case they stay enabled until OK is pressed.
        tbLocationReady.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean locationReady) {
                if (locationReady) {
                    LatLng latLng = touchableMapFragment.getSelectedLatLng();
                    if(latLng == null) {
                        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                        alertDialog.setText(getResources().getString(R.string.notfetchedaddress));
                        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                tbLocationReady.setChecked(false);
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    } else {
                        GetLocationListTask.run(getContext(), latLng);
                    }
                } else {
                    isWasteSelected = false;
                    spStreet.clear();
                    spStreet.setPlaceholderText("Kies straat");

                    spWaste.clear();
                    spWaste.setPlaceholderText("Kies afvalsoort");
                }

                spStreet.setEnabled(locationReady);
                spStreet.setClickable(locationReady);
                spWaste.setEnabled(locationReady);
                spWaste.setClickable(locationReady);
                touchableMapFragment.setLock(locationReady);
                updateSendButtonState();
            }
        });

        tbFull = (CustomToggleButton) v.findViewById(R.id.tb_full);
        tbMalfunctioning = (CustomToggleButton) v.findViewById(R.id.tb_malfunctioning);

        // The two toggles mirror each other. Checking tbFull unchecks tbMalfunctioning, and that
        // listener then sets tbFull to true again, which it already is, so the chain stops. After
        // any change exactly one of the two is checked.
        tbFull.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tbMalfunctioning.setChecked(!isChecked);
            }
        });

        tbMalfunctioning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tbFull.setChecked(!isChecked);
            }
        });

        // An edit made in the viewer goes back through setReportPhoto, so it is rescaled and
        // replaces the stored bytes and the thumbnail.
        imageViewerDialog = new ImageViewerDialog(getContext());
        imageViewerDialog.setOnImageChangeListener(new ImageViewerDialog.OnImageChangeListener() {
            @Override
            public void onImageChanged(Bitmap bitmap) {
                setReportPhoto(bitmap);
            }
        });

        photoContainer = v.findViewById(R.id.photo_container);
        // Offers the camera or the gallery. Only the camera path is remembered, because its result
        // comes back as a file rather than as intent data.
        v.findViewById(R.id.btn_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                alertDialog.setText(getResources().getString(R.string.take_pic_or_pick));
                alertDialog.setPositiveButton(getResources().getString(R.string.camera), new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        newPhotoPath = startTakePhotoIntent(REQUEST_IMAGE_CAPTURE);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setNegativeButton(getResources().getString(R.string.gallery), new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        startSelectPhotoIntent(REQUEST_SELECT_PHOTO);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });
        v.findViewById(R.id.iv_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the stored, already-scaled bytes rather than the square thumbnail; a tap
                // with no photo does nothing.
                if (reportPhotoBytes != null) {
                    imageViewerDialog.setImageBitmap(BitmapFactory.decodeByteArray(reportPhotoBytes, 0, reportPhotoBytes.length));
                    imageViewerDialog.show();
                }
            }
        });
        v.findViewById(R.id.delete_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                alertDialog.setText(getResources().getString(R.string.delete_pic));
                alertDialog.setPositiveButton(getResources().getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removing the photo also disables the send button through
                        // unsetReportPhoto.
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

        btnSend = (Button) v.findViewById(R.id.button_send);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // checkReportFields shows its own dialog when it fails, so nothing more is needed
                // here.
                if (checkReportFields()) {
                    Location location = (Location) spStreet.getSelected();
                    ContainerSpot containerSpot = (ContainerSpot) spWaste.getSelected();
                    // The type string sent depends only on tbFull; whenever tbFull is unchecked,
                    // the other value is sent.
                    String containerType = (tbFull.isChecked())?"Vol":"Storing";
                    // The report category comes from the selected street's Location. A missing
                    // spot sends an empty code, and the location is read again from the map
                    // fragment at send time.
                    SendFullContainerReportTask.run(getActivity(),
                            location,
                            ApplicationModel.getInstance().getEmail(),
                            reportPhotoBytes,
                            location.reportCategory,
                            touchableMapFragment.getSelectedLatLng(),
                            containerSpot == null ? "" : containerSpot.code,
                            containerType,
                            null);
                }
            }
        });

        // With no photo yet, this starts the send button in its disabled state.
        updateSendButtonState();
        DeviceHelper.setupKeyboardHider(getActivity(), v);
        return v;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Only the malfunctioning toggle is restored; its listener sets tbFull to the opposite
            // value.
            tbMalfunctioning.setChecked(savedInstanceState.getBoolean("is_malfunctioning"));
            newPhotoPath = savedInstanceState.getString("photo_path");

            reportPhotoBytes = savedInstanceState.getByteArray("photo");
            if (reportPhotoBytes != null) {
                // The saved bytes are passed through setReportPhoto again to rebuild the
                // thumbnail. A saved image is at most 640 px on its longest side, so the ratio
                // clamps to 1 and its size is kept.
                setReportPhoto(BitmapFactory.decodeByteArray(reportPhotoBytes, 0, reportPhotoBytes.length));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putByteArray("photo", reportPhotoBytes);
        outState.putBoolean("is_malfunctioning", tbMalfunctioning.isChecked());
        outState.putString("photo_path", newPhotoPath);
    }

    private void updateSendButtonState() {
        // All three conditions are required: confirmed location, stored photo and chosen waste
        // type.
        boolean allSelected = tbLocationReady.isChecked() && reportPhotoBytes != null && isWasteSelected;
        btnSend.setClickable(allSelected);
        btnSend.setEnabled(allSelected);
    }

    private boolean checkReportFields() {

        // The checks run in order, and the first failure returns false: GPS must be on when the
        // map uses automatic location, an e-mail must be configured, then the map must have a
        // LatLng.
        if (touchableMapFragment.isAutoLocation() && !DeviceHelper.isGPSenabled(getContext())) {
            DeviceHelper.showGPSDialog(getContext());
            return false;
        }
        // One dialog object is reused; each failing branch replaces its text before showing it.
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());

        alertDialog.setText(getResources().getString(R.string.complete_all_fields_before_send_message));
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        String str = ApplicationModel.getInstance().getEmail();
        if (str == null || str.equals("")) {
            // With no e-mail, the OK button also opens the configuration page so the user can
            // enter their details.
            alertDialog.setText(getResources().getString(R.string.fill_your_all_info));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BaseActivity) getContext()).openFragmentAdvanced(R.string.tag_configuration);
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return false;
        }

        if (touchableMapFragment.getSelectedLatLng() == null) {
            alertDialog.setText(getResources().getString(R.string.un_known_location));
            alertDialog.show();
            return false;
        }

        return true;
    }

    /**
     * Scales the longest side down to 640 px, stores the bytes, then shows a centred square crop
     * as the thumbnail and refreshes the send state.
     */
    private void setReportPhoto(Bitmap bm) {

        //	Scaling the report photo
        int bm_w = bm.getWidth();
        int bm_h = bm.getHeight();
        // Example: a 3000x2000 bitmap gives 3000 / 640 = 4.6875, so the scaled size is 640x426,
        // since 2000 / 4.6875 = 426.67 is truncated.
        float downSamplingRatio = (float) Math.max(bm_w, bm_h) / DESIRED_IMAGE_SIZE;
        // Clamping to 1 prevents upscaling: a 300x200 bitmap gives 0.47, which becomes 1, and the
        // image keeps its size.
        downSamplingRatio = Math.max(downSamplingRatio, 1.0f);
        Bitmap scaledBm = Bitmap.createScaledBitmap(bm, (int) (bm_w / downSamplingRatio), (int) (bm_h / downSamplingRatio), false);
        reportPhotoBytes = ImageHelper.getBitmapBytes(scaledBm);

        //	Generating the report photo thumbnail
        int w, h;
        bm_w = scaledBm.getWidth();
        bm_h = scaledBm.getHeight();
        // The square side is the shorter edge. For 640x426 the side is 426, with start_x = (640 -
        // 426) / 2 = 107 and start_y = 0.
        h = w = Math.min(bm_w, bm_h);
        int start_x = bm_w > w ? (bm_w - w) / 2 : 0;
        int start_y = bm_h > h ? (bm_h - h) / 2 : 0;
        Bitmap bitmap = Bitmap.createBitmap(scaledBm, start_x, start_y, w, h);

        ((ImageView) photoContainer.findViewById(R.id.iv_photo)).setImageBitmap(bitmap);
        photoContainer.setVisibility(View.VISIBLE);

        // A photo is one of the send conditions, so the button state is recomputed after it
        // changes.
        updateSendButtonState();
    }

    private void unsetReportPhoto() {
        reportPhotoBytes = null;
        ((ImageView) photoContainer.findViewById(R.id.iv_photo)).setImageBitmap(null);
        photoContainer.setVisibility(View.GONE);

        updateSendButtonState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera result is read from newPhotoPath, and the intent data is not used. A gallery
        // result comes as a URI in data, and a null bitmap from it is ignored.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = Uri.fromFile(new File(newPhotoPath));
                try {
                    setReportPhoto(decodeUri(uri, (int) DESIRED_IMAGE_SIZE));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_SELECT_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                try {
                    Bitmap bm = decodeUri(uri, (int) DESIRED_IMAGE_SIZE);
                    if (bm != null) {
                        setReportPhoto(bm);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The child map fragment is told about visibility changes as well, since it does not get this
     * call by itself.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (touchableMapFragment != null) {
            touchableMapFragment.onHiddenChanged(hidden);
        }
    }

    /**
     * Decodes in two passes: the first reads only the bounds, and the second decodes with a
     * power-of-two inSampleSize. The stream is opened twice because the first one has already been
     * read.
     */
    private Bitmap decodeUri(Uri selectedImage, int width) throws FileNotFoundException {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream is = context.getContentResolver().openInputStream(selectedImage);
        try {
            BitmapFactory.decodeStream(is, null, o);
        } finally {
            ImageHelper.closeQuietly(is);
        }

        int scale = 1;
        int outWidth = o.outWidth;
        int outHeight = o.outHeight;
        // Both halves are taken on each pass, and the scale doubles only while both stay at or
        // above the width. Example: 4000x3000 with width 640 halves to 2000x1500, so scale 2, then
        // to 1000x750, so scale 4, then to 500, which is below 640, so it stops. The bitmap is
        // decoded at about 1000x750.
        while (true) {
            if ((outWidth /= 2) < width
                    || (outHeight /= 2) < width) {
                break;
            }
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        InputStream is2 = context.getContentResolver().openInputStream(selectedImage);
        try {
            return BitmapFactory.decodeStream(is2, null, o2);
        } finally {
            ImageHelper.closeQuietly(is2);
        }
    }

    /**
     * A frame that sees each touch before passing it on. Down raises the marker, move keeps it on
     * the camera centre, and up lowers it and starts a repeating task that keeps re-centring the
     * marker.
     */
    public class TouchableWrapper extends FrameLayout {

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

                case MotionEvent.ACTION_MOVE:
                    moveMarkerToCenter();
                    break;

                case MotionEvent.ACTION_UP:
                    lowerMarker();
                    if (tt != null) {
                        tt.cancel();
                    }
                    // Every 20 ms after a 5 ms delay, the task posts moveMarkerToCenter to the
                    // handler's thread, so the marker follows camera movement that continues after
                    // the finger lifts. It runs until the next ACTION_UP cancels and replaces it.
                    tt = new TimerTask() {
                        int index;
                        public void run() {
                            handler.post(new Runnable() {
                                public void run() {
                                    moveMarkerToCenter();
                                }
                            });
                        }
                    };
                    // purge drops the cancelled task from the timer's queue before the new one is
                    // scheduled.
                    timer.purge();
                    timer.schedule(tt, 5, 20);
                    break;
            }
            // The event is always passed on, so the map still receives every gesture.
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Can be called before or after onCreateView: the scroll view is forwarded now if the map
     * fragment exists, and stored so onCreateView can forward it later.
     */
    public void setWrapperScrollView(ScrollView wrapperScrollView) {
        if (touchableMapFragment != null) {
            touchableMapFragment.setWrapperScrollView(wrapperScrollView);
        }
        this.wrapperScrollView = wrapperScrollView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Hides the map toolbar and the my-location button.
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        // A tap animates the camera to the tapped point, replaces the marker there and records it
        // as the selected location. An anchor of (0.5, 0.95) puts the bottom centre of the icon on
        // the point.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity(), 0))).position(latLng)
                        .anchor(0.5f, 0.95f);
                map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                currentMarker.remove();
                currentMarker = map.addMarker(markerOptions);
                selectedLatLng = latLng;
            }
        });
    }

    private void locationRetrieved(LongLat longLat) {
        try {
            // The strings are parsed as latitude then longitude. Any parse failure is swallowed,
            // leaving the map as it was.
            selectedLatLng = new LatLng(Double.parseDouble(longLat.lat), Double.parseDouble(longLat.lng));
            initMap();
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing until onMapReady has set the map. With no selection it uses the configured
     * default and then draws the first marker.
     */
    public void initMap() {

        if(null != map) {

            if (null == selectedLatLng) {
                // Defaults are stored as degrees times one million, so a value of 12500000 becomes
                // 12.5 degrees; float division keeps about seven significant digits.
                selectedLatLng = new LatLng(
                        AbstractConfigurator.getInstance().DEFAULT_LAT_1E6 / 1000000f,
                        AbstractConfigurator.getInstance().DEFAULT_LONG_1E6 / 1000000f
                );
            }

            map.getUiSettings().setMapToolbarEnabled(false);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 16));

            MarkerOptions markerOptions = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity(), 0))).position(selectedLatLng)
                    .anchor(0.5f, 0.95f);

            currentMarker = map.addMarker(markerOptions);

        }
    }

    /**
     * Animates from the current height up to maxAltitude at 6 ms per unit; starting from 10 it
     * takes (25 - 10) * 6 = 90 ms. Old listeners are removed first so a lowering listener does not
     * also run.
     */
    public void riseMarker() {

        markerAnimator.removeAllUpdateListeners();
        markerAnimator.setIntValues(markerAltitude, maxAltitude);
        markerAnimator.setDuration((maxAltitude - markerAltitude) * 6);

        markerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                markerAltitude = (Integer) animator.getAnimatedValue();
                currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity(), markerAltitude)));
            }
        });

        markerAnimator.start();

    }

    /**
     * Animates from the current height down to 0 at 6 ms per unit, so 150 ms from the top. At
     * height 0 the duration is 0.
     */
    public void lowerMarker() {

        markerAnimator.removeAllUpdateListeners();
        markerAnimator.setIntValues(markerAltitude, 0);
        markerAnimator.setDuration(markerAltitude * 6);

        markerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                markerAltitude = (Integer) animator.getAnimatedValue();
                currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity(), markerAltitude)));
            }
        });

        markerAnimator.start();

    }

    /**
     * The camera target becomes the selected location, and the marker is created there if missing
     * or moved there otherwise.
     */
    public void moveMarkerToCenter() {

        if(null != map) {

            selectedLatLng = map.getCameraPosition().target;

            if (null == currentMarker) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity(), 0))).position(selectedLatLng)
                        .anchor(0.5f, 0.95f);
                currentMarker = map.addMarker(markerOptions);
            } else {
                currentMarker.setPosition(selectedLatLng);
            }
        }
    }

    public void returnToPicker() {
        // Picks the first enabled page in this order: category selection, picker, report page; if
        // none is enabled, report2Page is used without checking its flag.
        AbstractConfigurator.Page newPage = AbstractConfigurator.getInstance().reportCategorySelectionPage.enabled ? AbstractConfigurator.getInstance().reportCategorySelectionPage : (AbstractConfigurator.getInstance().reportPickerPage.enabled ? AbstractConfigurator.getInstance().reportPickerPage : (AbstractConfigurator.getInstance().reportPage.enabled ? AbstractConfigurator.getInstance().reportPage : AbstractConfigurator.getInstance().report2Page));
        ((BaseActivity) getActivity()).openFragmentAdvanced(newPage.getTagRes());
    }
}
