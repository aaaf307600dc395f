/*
 * Collects and sends a litter report made of three text fields, one photo and a location taken
 * from the child TouchableMapFragment. Button clicks lead through checkReportFields into
 * SendLitterReportTask, and the outcome comes back through a Receiver that is registered with
 * TaskController while the fragment is attached and that opens a result dialog. Photo bytes flow
 * from the camera or gallery through decodeUri and setReportPhoto into reportPhotoBytes. That
 * field drives the send button, the viewer dialog and the saved instance state. The map marker is
 * moved by onMapReady clicks and by TouchableWrapper touch events that raise, lower and recenter
 * it. This needs onActivityCreated to create the animator and onMapReady plus initMap to create
 * the map and marker first.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import com.taldania.wastelibrary.model.LongLat;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.SendLitterReportTask;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.view.BaseActivity;
import com.taldania.wastelibrary.widget.CustomAlertDialog;
import com.taldania.wastelibrary.widget.ImageViewerDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class ReportLitterFragment extends AnalyticsPageFragment implements OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request codes passed to the camera and gallery intents; onActivityResult compares against
     * them to tell which source produced the result.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_SELECT_PHOTO = 100;

    /**
     * Target pixel length used twice: decodeUri samples toward it by powers of two, then
     * setReportPhoto scales the longer side down to at most this value.
     */
    private static final float DESIRED_IMAGE_SIZE = 640;

    // Fields related to the map
    private Marker currentMarker;
    /**
     * Updated by map clicks, initMap, locationRetrieved and moveMarkerToCenter; the send path
     * reads the location from touchableMapFragment instead of this field.
     */
    private LatLng selectedLatLng;
    private GoogleMap map;
    private ValueAnimator markerAnimator;
    /**
     * Current lift of the marker icon, passed to ImageHelper.getCurrentMarkerBitmap; the
     * animations move it between 0 and maxAltitude and always start from its present value.
     */
    private int markerAltitude;
    private int maxAltitude = 25;
    private TouchableMapFragment touchableMapFragment;

    // View fields
    private View photoContainer;
    private EditText etWhat;
    private EditText etWhere;
    private EditText etHow;
    /**
     * Encoded copy of the scaled photo; null means no photo. The send button, the viewer dialog
     * and the saved state all read it.
     */
    private byte[] reportPhotoBytes;
    private Button btnSend;
    private ImageViewerDialog imageViewerDialog;
    private ScrollView wrapperScrollView;

    /**
     * File path returned by startTakePhotoIntent; the camera branch of onActivityResult opens this
     * file, and it is saved in the bundle so it survives recreation while the camera is open.
     */
    private String newPhotoPath;

    /**
     * Set in onAttach; decodeUri uses it for the content resolver and the email dialog casts it to
     * BaseActivity.
     */
    private Context context;
    TextView actionbaraddress;
    public TouchableWrapper mTouchView;
    ImageView backbtn, coloredbar;
    private Button btnLitterContainer;
    private Button btnForgottenContainer;
    private Button btnFullContainer;

    @Override
    public int getFragmentTagRes() {
        return R.string.tag_report_litter;
    }

    /**
     * Handles only non-null results of SendLitterReportTask; a null result shows no dialog at all.
     * The result's string form is parsed as an int, e.g. "12" counts as success, "-1" as failure,
     * and "ok" fails parsing and also counts as failure.
     */
    private Receiver receiver = new Receiver() {
        @Override
        public void onResponseReceive(Object result, Class<? extends AbstractTask> task) {
            if (result != null && task == SendLitterReportTask.class) {
                try {
                    // A negative status means the report was not accepted
                    if (Integer.parseInt(result.toString()) < 0) {
                        onReportSent(false);
                    }
                    else {
                        onReportSent(true);
                    }
                } catch (Exception e) {
                    onReportSent(false);
                }
            }
        }
    };

    /**
     * On success the fields are cleared and OK leaves for the picker page; on failure the entered
     * data stays so the user can retry, and OK only closes the dialog.
     */
    private void onReportSent(boolean sentSuccessful) {
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
        if (sentSuccessful) {
            clearFields();
            alertDialog.setText(getResources().getString(R.string.sent_litter_report_successfully));
            alertDialog.setPositiveButton(this.getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    returnToPicker();
                    alertDialog.dismiss();
                }
            });
        } else {
            alertDialog.setText(getResources().getString(R.string.failed_send_report_because_of_location));
            alertDialog.setPositiveButton(this.getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
        }

        alertDialog.show();
    }

    @Override
    public void onAttach(Context context) {
        // Both onAttach overloads store the context and register the receiver, so whichever one
        // the framework calls sets the fragment up for task results.
        super.onAttach(context);
        this.context = context;
        TaskController.getInstance().register(receiver, SendLitterReportTask.class);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        TaskController.getInstance().register(receiver, SendLitterReportTask.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering stops report results from reaching a fragment whose views and resources
        // are no longer available.
        TaskController.getInstance().unregister(receiver);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View root = layoutInflater.inflate(R.layout.fragment_report_litter, viewGroup, false);

        // Tablet layouts show buttons for switching between report types; the forgotten and full
        // container buttons open their own pages and are dimmed to 0.8 alpha, while the litter
        // button, which is this page, is looked up but gets no listener.
        if (getResources().getBoolean(R.bool.isTablet)) {

            btnLitterContainer = (Button) root.findViewById(R.id.itb_report_litter);

            btnForgottenContainer = (Button) root.findViewById(R.id.itb_report_forgotten_container);
            btnForgottenContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity) getActivity()).openFragmentAdvanced(R.string.tag_forgotten_report);
                }
            });
            btnForgottenContainer.setAlpha(0.8f);

            btnFullContainer = (Button)root.findViewById(R.id.itb_report_full_container);
            btnFullContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity)getActivity()).openFragmentAdvanced(R.string.tag_full_report);
                }
            });
            btnFullContainer.setAlpha(0.8f);
        }

        LinearLayout addreportlayout = (LinearLayout) root.findViewById(R.id.addreportlayout);
        // Not every layout has this container, so the orientation switch is skipped when it is
        // absent.
        if (addreportlayout != null) {
            addreportlayout.setOrientation(AbstractConfigurator.getInstance().USE_HORIZONTAL_LAYOUT_IN_MELDING ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        }

        // Back button on phones
        if (!getResources().getBoolean(R.bool.isTablet)) {
            backbtn = (ImageView) root.findViewById(R.id.backbtn);
            backbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    returnToPicker();
                }
            });
        }
        // Uses the inflated root, because getView() still returns null inside onCreateView.
        DeviceHelper.setupKeyboardHider(getActivity(), root);
        return root;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Everything below looks up views, so nothing is wired when the view was not created.
        if (getView() == null) {
            return;
        }

        // The scroll view may have been handed over through setWrapperScrollView before the child
        // fragment existed, so it is passed on here.
        touchableMapFragment = (TouchableMapFragment) this.getChildFragmentManager().findFragmentById(R.id.touchable_map_fragment);
        if (wrapperScrollView != null) {
            touchableMapFragment.setWrapperScrollView(wrapperScrollView);
        }

        // riseMarker and lowerMarker reuse this single animator and would fail if called before
        // this line runs.
        markerAnimator = new ValueAnimator();

        // Get all the EditText views
        etWhere = (EditText) getView().findViewById(R.id.et_report_where);
        etWhat = (EditText) getView().findViewById(R.id.et_report_what);
        etHow = (EditText) getView().findViewById(R.id.et_report_how);

        // Update the send button when a field loses focus
        etWhat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focussed) {
                if (!focussed) {
                    updateSendButtonState();
                }
            }
        });
        etWhere.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focussed) {
                if (!focussed) {
                    updateSendButtonState();
                }
            }
        });
        etHow.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focussed) {
                if (!focussed) {
                    updateSendButtonState();
                }
            }
        });

        imageViewerDialog = new ImageViewerDialog(getContext());
        // Edits made in the viewer come back through setReportPhoto, which rescales and re-encodes
        // the bitmap into reportPhotoBytes.
        imageViewerDialog.setOnImageChangeListener(new ImageViewerDialog.OnImageChangeListener() {
            @Override
            public void onImageChanged(Bitmap bitmap) {
                setReportPhoto(bitmap);
            }
        });

        photoContainer = getView().findViewById(R.id.photo_container);
        // Photo button: choose between camera and gallery
        getView().findViewById(R.id.btn_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                alertDialog.setText(ReportLitterFragment.this.getResources().getString(R.string.take_pic_or_pick));
                alertDialog.setPositiveButton(ReportLitterFragment.this.getResources().getString(R.string.camera), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The path is kept so onActivityResult can read the captured file; the
                        // gallery branch needs no path because its result carries a content URI.
                        newPhotoPath = startTakePhotoIntent(REQUEST_IMAGE_CAPTURE);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setNegativeButton(ReportLitterFragment.this.getResources().getString(R.string.gallery), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSelectPhotoIntent(REQUEST_SELECT_PHOTO);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });

        // View the selected photo
        getView().findViewById(R.id.iv_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (reportPhotoBytes != null) {
                    // The viewer decodes the full stored bytes, not the square crop shown in the
                    // thumbnail.
                    imageViewerDialog.setImageBitmap(BitmapFactory.decodeByteArray(reportPhotoBytes, 0, reportPhotoBytes.length));
                    imageViewerDialog.show();
                }
            }
        });

        getView().findViewById(R.id.delete_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
                alertDialog.setText(ReportLitterFragment.this.getResources().getString(R.string.delete_pic));
                alertDialog.setPositiveButton(ReportLitterFragment.this.getResources().getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing also hides the preview and disables the send button through
                        // unsetReportPhoto.
                        unsetReportPhoto();
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setNegativeButton(ReportLitterFragment.this.getResources().getString(R.string.no), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });

        /** Button that sends the report once all fields are valid */
        btnSend = (Button) getView().findViewById(R.id.button_send);
        btnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Validation shows its own dialog on failure, so the click just stops here.
                if (!checkReportFields()) {
                    return;
                }

                // Location and address come from the map fragment; argument order is what, how,
                // where, not the on-screen order. The outcome arrives asynchronously through
                // receiver.
                SendLitterReportTask.run(
                        getContext(),
                        ApplicationModel.getInstance().getPhonenumber(),
                        ApplicationModel.getInstance().getEmail(),
                        reportPhotoBytes,
                        touchableMapFragment.getSelectedAddress(),
                        touchableMapFragment.getSelectedLatLng(),
                        etWhat.getText().toString(),
                        etHow.getText().toString(),
                        etWhere.getText().toString()
                );

            }
        });

        // Check if functions are enabled
        if (AbstractConfigurator.getInstance().ALLOW_MANUAL_LOCATION) {
            getView().findViewById(R.id.map_container).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.map_container).setVisibility(View.GONE);
        }
        if (AbstractConfigurator.getInstance().ALLOW_PHOTO_GALLERY) {
            getView().findViewById(R.id.btn_take_photo).setVisibility(View.VISIBLE);
        } else {
            photoContainer.setVisibility(View.GONE);
            getView().findViewById(R.id.btn_take_photo).setVisibility(View.GONE);
        }

        // Sets the initial button state once all views and listeners exist.
        updateSendButtonState();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Runs after onActivityCreated, so the EditTexts already exist here.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            reportPhotoBytes = savedInstanceState.getByteArray("photo");
            newPhotoPath = savedInstanceState.getString("photoPath");
            etWhat.setText(savedInstanceState.getString("what"));
            etWhere.setText(savedInstanceState.getString("where"));
            etHow.setText(savedInstanceState.getString("how"));

            if (reportPhotoBytes != null) {
                // Rebuilds the thumbnail and button state from the saved bytes; those bytes are
                // already at most 640 pixels on the long side, so setReportPhoto's scale is 1 and
                // only re-encodes them.
                setReportPhoto(BitmapFactory.decodeByteArray(reportPhotoBytes, 0, reportPhotoBytes.length));
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
            // Keys must match those read in onViewStateRestored: photo, photoPath, what, where,
            // how.
            outState.putByteArray("photo", reportPhotoBytes);
            outState.putString("photoPath", newPhotoPath);
            outState.putString("what", etWhat.getText().toString());
            outState.putString("where", etWhere.getText().toString());
            outState.putString("how", etHow.getText().toString());
        }
        catch (Exception e) {

        }
    }

    private void clearFields() {
        // Goes through unsetReportPhoto so the preview is hidden and the button state recomputed.
        unsetReportPhoto();
        etWhat.setText("");
        etWhere.setText("");
        etHow.setText("");
    }

    private void updateSendButtonState() {
        // Enabled only when all three texts are non-empty, a photo is set and ALLOW_PHOTO_GALLERY
        // is on; the test is equals(""), so a field containing just a space counts as filled.
        boolean enabled = !etWhat.getText().toString().equals("") && !etHow.getText().toString().equals("") && !etWhere.getText().toString().equals("") && reportPhotoBytes != null && AbstractConfigurator.getInstance().ALLOW_PHOTO_GALLERY;
        btnSend.setClickable(enabled);
        btnSend.setEnabled(enabled);
    }


    private boolean checkReportFields() {

        // One dialog is built up front and its text is swapped per failed check. Checks run in a
        // fixed order and the first failure shows the dialog and returns false.
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
        alertDialog.setText(getResources().getString(R.string.complete_all_fields_before_send_message));
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        // Check the location
        if (AbstractConfigurator.getInstance().ALLOW_PHOTO_GALLERY) {
            // With automatic location and GPS off, the GPS settings dialog replaces the generic
            // one.
            if (touchableMapFragment.isAutoLocation() && !DeviceHelper.isGPSenabled(getContext())) {
                DeviceHelper.showGPSDialog(getContext());
                return false;
            }

            if (touchableMapFragment.getSelectedLatLng() == null) {
                alertDialog.setText(getResources().getString(R.string.not_determined_location));
                alertDialog.show();
                return false;
            }

            if (touchableMapFragment.getSelectedAddress() == null) {
                alertDialog.setText(getResources().getString(R.string.not_determined_address));
                alertDialog.show();
                return false;
            }

            // With automatic location, a fix older than 30000 ms is rejected; a fix taken 45 s ago
            // gives 45000 > 30000 and blocks sending.
            if (touchableMapFragment.isAutoLocation() && System.currentTimeMillis() - touchableMapFragment.getLastLocationTime() > 30 * 1000) { // 30 seconds
                alertDialog.setText("De GPS heeft de locatie nog niet kunnen vaststellen probeer het over een paar seconden nog een keer.");
                alertDialog.show();
                return false;
            }
        }

        // Check the email
        final String email = ApplicationModel.getInstance().getEmail();
        // The positive button is replaced so OK also opens the configuration page where the email
        // is entered.
        if (email == null || email.equals("")) {
            alertDialog.setText(getResources().getString(R.string.fill_your_all_info));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BaseActivity)context).openFragmentAdvanced(R.string.tag_configuration);
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return false;
        }

        // Check the rest of the fields
        if (etWhat.getText().toString().equals("")) {
            alertDialog.show();
            return false;
        }

        if (etWhere.getText().toString().equals("")) {
            alertDialog.show();
            return false;
        }

        if (etHow.getText().toString().equals("")) {
            alertDialog.show();
            return false;
        }

        return true;
    }

    /**
     * Shrinks the image so its longer side is at most DESIRED_IMAGE_SIZE, and never enlarges it
     * because the factor is at least 1. For example, 1280x960 gives widthRatio=2 and heightRatio=1.5,
     * so scale=2 and the result is 640x480. The stored bytes are taken from this scaled image before
     * the square crop, so the report keeps the full aspect ratio.
     */
    private void setReportPhoto(Bitmap bitmap) {
        int bitmapWidth = bitmap.getWidth(), bitmapHeight = bitmap.getHeight();
        float widthRatio = bitmapWidth / DESIRED_IMAGE_SIZE;
        float heightRatio = bitmapHeight / DESIRED_IMAGE_SIZE;
        float scale = Math.max(Math.max(widthRatio, heightRatio), 1.0f);
        // Compound division by a float truncates back to int. For 1000x700, the ratios are 1.5625
        // and 1.09375, scale is 1.5625 and the result is 640x448.
        bitmapWidth /= scale;
        bitmapHeight /= scale;

        bitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, false);
        reportPhotoBytes = ImageHelper.getBitmapBytes(bitmap);


        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        // Centre crop for the thumbnail only. For 640x480, squareSize is 480, the x offset is
        // (640-480)/2 = 80 and the y offset is 0.
        int squareSize = Math.min(bitmapWidth, bitmapHeight);
        bitmap = Bitmap.createBitmap(bitmap, bitmapWidth > squareSize ? (bitmapWidth - squareSize) / 2 : 0, bitmapHeight > squareSize ? (bitmapHeight - squareSize) / 2 : 0, squareSize, squareSize);

        ImageView iv = (ImageView)photoContainer.findViewById(R.id.iv_photo);
        iv.setImageBitmap(bitmap);
        photoContainer.setVisibility(View.VISIBLE);

        // Recomputed here because a new photo can be the last missing requirement for sending.
        updateSendButtonState();
    }

    private void unsetReportPhoto() {
        // Null is the no-photo marker that the send button, the viewer click and saving rely on.
        reportPhotoBytes = null;
        ImageView iv = (ImageView)photoContainer.findViewById(R.id.iv_photo);
        iv.setImageBitmap(null);
        photoContainer.setVisibility(View.GONE);

        updateSendButtonState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other codes, or with a non-OK result such as a cancelled pick, leave the
        // current photo unchanged.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                File imgFile = new File(newPhotoPath);
                Uri selectedImage = Uri.fromFile(imgFile);
                try {
                    // The camera wrote to newPhotoPath, so the file is opened through a file URI;
                    // a missing file is only printed and the previous photo stays.
                    setReportPhoto(decodeUri(selectedImage, (int)DESIRED_IMAGE_SIZE));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_SELECT_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // The gallery result carries the chosen image as a content URI in the intent data.
                Uri selectedImage = data.getData();
                try {
                    Bitmap bitmap = decodeUri(selectedImage, (int)DESIRED_IMAGE_SIZE);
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
     * Decodes in two passes: the first reads only the dimensions, the second decodes pixels
     * subsampled by a power of two. The stream is opened twice because the first pass consumes it.
     */
    private Bitmap decodeUri(Uri selectedImage, int requiredSize) throws FileNotFoundException {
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
        // Halving continues while both halves stay at least requiredSize. For 4000x3000 and 640:
        // 2000x1500 gives scale 2, 1000x750 gives scale 4, and 500 < 640 stops, so a roughly
        // 1000x750 bitmap is decoded and setReportPhoto later makes it 640x480.
        int scale = 1;
        while (true) {
            if (width_tmp / 2 < requiredSize
                    || height_tmp / 2 < requiredSize) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // inSampleSize makes the decoder skip pixels, so large photos are never loaded at full
        // size.
        o2.inSampleSize = scale;
        InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);
        Bitmap bitmap;
        try {
            bitmap =  BitmapFactory.decodeStream(imageStream, null, o2);
        } finally {
            ImageHelper.closeQuietly(imageStream);
        }
        return bitmap;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The child map fragment gets the hidden state too, because it has no separate signal when
        // this page is hidden or shown.
        super.onHiddenChanged(hidden);
        if (touchableMapFragment != null) {
            touchableMapFragment.onHiddenChanged(hidden);
        }
    }

    /**
     * May be called before or after onActivityCreated; the field keeps the view so
     * onActivityCreated can pass it on when the child fragment appears later.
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
        // Disables the built-in toolbar and my-location button so they do not compete with the
        // custom marker.
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // Set onMapClickListener: puts the marker on the selected location
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity(), 0)))
                        .position(latLng)
                        .anchor(0.5f, 0.95f);
                map.animateCamera(CameraUpdateFactory.newLatLng(latLng));

                // Remove current marker and put a new one
                currentMarker.remove();
                currentMarker = map.addMarker(markerOptions);
                selectedLatLng = latLng;
            }
        });
    }

    /**
     * Parses the string coordinates and recentres; a parse failure is swallowed and the map keeps
     * its previous position.
     */
    private void locationRetrieved(LongLat longLat) {
        try {
            selectedLatLng = new LatLng(Double.parseDouble(longLat.lat), Double.parseDouble(longLat.lng));
            initMap();
        } catch (Exception e) {

        }
    }

    /**
     * Does nothing until onMapReady has stored the map. Each call adds a new marker and overwrites
     * currentMarker.
     */
    public void initMap() {

        if (map != null) {

            if (selectedLatLng == null) {
                // Defaults are stored in millionths of a degree, so 12345678 becomes about
                // 12.345678 degrees.
                selectedLatLng = new LatLng(AbstractConfigurator.getInstance().DEFAULT_LAT_1E6/1e6f, AbstractConfigurator.getInstance().DEFAULT_LONG_1E6/1e6f);
            }
            map.getUiSettings().setMapToolbarEnabled(false);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 16));

            currentMarker = map.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity(), 0)))
                    .position(selectedLatLng)
                    .anchor(0.5f, 0.95f));

        }
    }

    /**
     * Duration is 6 ms per altitude unit left, so a rise from 0 to 25 takes 150 ms and one
     * interrupted at 10 takes 90 ms. Old listeners are removed so only one updates the icon.
     */
    public void riseMarker() {
        markerAnimator.removeAllUpdateListeners();
        markerAnimator.setIntValues(markerAltitude, maxAltitude);
        markerAnimator.setDuration((maxAltitude - markerAltitude) * 6);
        markerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                markerAltitude = (int) updatedAnimation.getAnimatedValue();
                // The icon is regenerated for each animated value, because the lift is drawn into
                // the bitmap and not applied as a marker offset.
                currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity(), markerAltitude)));
            }
        });
        markerAnimator.start();
    }

    /**
     * Same 6 ms per unit, so lowering from 25 takes 150 ms and from 0 takes zero time.
     */
    public void lowerMarker() {
        markerAnimator.removeAllUpdateListeners();
        markerAnimator.setIntValues(markerAltitude, 0);
        markerAnimator.setDuration(markerAltitude * 6);
        markerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                markerAltitude = (int) updatedAnimation.getAnimatedValue();
                currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity(), markerAltitude)));
            }
        });
        markerAnimator.start();
    }

    /**
     * Keeps the marker under the camera centre while the map is dragged, and records that centre
     * as selectedLatLng. It creates the marker when none exists yet.
     */
    public void moveMarkerToCenter() {


        if (map != null) {
            selectedLatLng = map.getCameraPosition().target;
            if (currentMarker == null) {
                currentMarker = map.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(ImageHelper.getCurrentMarkerBitmap(getActivity(), 0)))
                        .position(selectedLatLng)
                        .anchor(0.5f, 0.95f));
            }
            else {
                currentMarker.setPosition(selectedLatLng);
            }
        }
    }

    /**
     * Frame around the map that watches touches to drive the marker: down lifts it, move recentres
     * it and up lowers it. Every event is still passed to super so the map's own gestures keep
     * working.
     */
    public class TouchableWrapper extends FrameLayout {

        /**
         * The Timer runs its tasks on its own thread; the Handler, created on the constructing
         * thread, posts the work back there so the marker and map are touched only from that
         * thread.
         */
        final Handler handler = new Handler();
        private TimerTask tt;
        final Timer timer = new Timer();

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

                    // Only one repeating task may run, so the previous one is cancelled before a
                    // new one replaces it.
                    if (tt != null) {
                        tt.cancel();
                    }
                    // Keep the marker centered while the map settles after the touch
                    tt = new TimerTask() {
                        int i = 0;

                        public void run() {
                            handler.post(new Runnable() {
                                public void run() {
                                    moveMarkerToCenter();
                                }

                            });
                        }
                    };

                    timer.purge();
                    // Starts after 5 ms and repeats every 20 ms until the next ACTION_UP cancels
                    // it, so the marker follows the map as it settles after a fling; purge drops
                    // cancelled tasks from the timer queue first.
                    timer.schedule(tt, 5, 20);

                    break;
            }


            // Events are passed on unchanged, so this wrapper only observes touches and never
            // consumes them.
            return super.dispatchTouchEvent(ev);

        }

    }
    /**
     * Picks the page to return to by priority: category selection if enabled, else the report
     * picker if enabled, else reportPage if enabled, else report2Page. For example, with only
     * reportPickerPage and reportPage enabled, the picker page opens.
     */
    public void returnToPicker() {
        int nextPageRes = AbstractConfigurator.getInstance().reportPage.enabled ? AbstractConfigurator.getInstance().reportPage.getTagRes() : AbstractConfigurator.getInstance().report2Page.getTagRes();

        if (AbstractConfigurator.getInstance().reportCategorySelectionPage.enabled) {
            nextPageRes = AbstractConfigurator.getInstance().reportCategorySelectionPage.getTagRes();
        }
        else if (AbstractConfigurator.getInstance().reportPickerPage.enabled) {
            nextPageRes = AbstractConfigurator.getInstance().reportPickerPage.getTagRes();
        }

        ((BaseActivity) getActivity()).openFragmentAdvanced(nextPageRes);
    }

}
