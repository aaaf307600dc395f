/*
 * Lets a user report that a waste container at their address was not emptied. onCreateView starts
 * ForgottenContainerFetcherTask, and the shared receiver filters the returned types down to those
 * with a container at the address and a first pickup inside the report window. It then either
 * shows a dialog that leads back to the picker or lets setContainerImage fill up to three
 * toggleable image slots. The slot index ties ivContainerTypes, selectedForgottenContainers and
 * containerStrings together, and the send button shows while any slot is selected. Sending starts
 * one SendForgottenContainerReportTask per matching address container; the receiver counts the
 * replies and shows one result dialog.
 */
package com.taldania.wastelibrary.fragment.report2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.helper.StringHelper;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.Container;
import com.taldania.wastelibrary.model.ControlSettingsInterface;
import com.taldania.wastelibrary.model.GarbageType;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.ForgottenContainerFetcherTask;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.SendForgottenContainerReportTask;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.widget.CustomAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ReportForgottenContainerFragment extends BaseReportFragment {

    /**
     * Host set in onAttach; every CustomAlertDialog and both task runs use it, so nothing here
     * works before the fragment is attached.
     */
    private Context context;
    private TextView containerLabel;
    private LinearLayout personalinfolayout;
    /**
     * The three image slots from onCreateView. Slot i corresponds to entry i of
     * selectedForgottenContainers and containerStrings, which setContainerImage appends in slot
     * order.
     */
    private ImageView[] ivContainerTypes;
    private LinearLayout llContainerTypes;
    private TextView selectfromconatinerlbl;
    private EditText emailtxt;
    private EditText phonetxt;
    private EditText nametxt;
    private EditText containerRouteText;
    private Button btnSend;
    /**
     * Number of SendForgottenContainerReportTask replies received since the last send. The send
     * click resets it to 0, and the receiver compares it with foundContainer.size().
     */
    private int responseCount;
    /**
     * Filtered types from the most recent setContainerImage call, in the same order the slots were
     * filled.
     */
    List<GarbageType> containerType;
    /**
     * Containers the current send is reporting. Its size is the number of replies the receiver
     * waits for before showing the result dialog.
     */
    List<Container> foundContainer;
    /**
     * Label text per slot, added by setContainerText while the slots are filled; the click
     * handlers join the entries of the selected slots.
     */
    private ArrayList<String> containerStrings = new ArrayList<String>();
    /**
     * Set by setContainerImage when a recognised type's first pickup falls on today's day of month
     * (today) or one day earlier (yesterday). The post-loop checks there read them to choose a
     * message.
     */
    boolean today;
    boolean yesterday;
    /**
     * Selection flag per slot. Each is added as false when its slot is filled and toggled by that
     * slot's click handler.
     */
    private ArrayList<Boolean> selectedForgottenContainers = new ArrayList<Boolean>();
    /**
     * Becomes true once any send reply parses to an id of 0 or more, so one success among several
     * containers yields the success dialog.
     */
    boolean sendSuccess;
    /**
     * True while at least one slot is selected. It gates both the send button and the helpdesk
     * call button.
     */
    boolean selectedContainerOK = false;
    boolean containerOK;
    /**
     * Host activity seen as ControlSettingsInterface. The focus listeners pass it the email, name
     * and phone the user typed. It is null after onDetach, or when the Context overload's cast
     * fails.
     */
    private ControlSettingsInterface controlSettingsInstance;

    /**
     * Handles replies for both registered task classes, told apart by taskClass. A null data reply
     * does nothing at all, so it is not counted toward responseCount either.
     */
    private Receiver receiver = new Receiver() {
        @Override
        public void onResponseReceive(Object data, Class<? extends AbstractTask> taskClass) {
            if (data != null) {
                if (taskClass == SendForgottenContainerReportTask.class) {
                    try {
                        // A reply that is not an integer throws here. The exception is swallowed,
                        // so sendSuccess is left as it was, but the reply is still counted below.
                        int id = Integer.parseInt(data.toString());
                        // Success on ID >= 0, everything else is fail
                        if (id >= 0) {
                            sendSuccess = true;
                        }
                    } catch (Exception ignored) {
                    }
                    // The result dialog appears only after the last expected reply. For example,
                    // with two containers sent, the second reply (count 2) triggers onReportSent,
                    // and it reports success if either reply carried an id of 0 or more.
                    responseCount++;
                    if (responseCount == foundContainer.size()) {
                        onReportSent(sendSuccess);
                    }
                } else if (taskClass == ForgottenContainerFetcherTask.class) {
                    // removeIfnotInAddressOrInvalidDate deletes entries from the list it is given.
                    // Working on a copy keeps containerTypeList whole, so its size can still be
                    // checked below.
                    List<GarbageType> containerTypeList = (List<GarbageType>) data;
                    List<GarbageType> container = new ArrayList<GarbageType>();
                    container.addAll(containerTypeList);
                    List<GarbageType> gT = removeIfnotInAddressOrInvalidDate(container); //gT: garbage Type


                    // Nothing passed the filter. If the fetch returned types but none were at the
                    // address or in the window, the message is the report-until-16 one; if the
                    // fetch returned no types at all, it is the more-than-24-hours one. Either
                    // way, OK goes back to the picker.
                    if (gT.size() == 0) {
                        String message = "";
                        if (containerTypeList.size() > 0) {
                            message = getResources().getString(R.string.lbl_report_until_16_hour);
                        } else {
                            message = getResources().getString(R.string.lbl_more_24_hours);
                        }
                        final CustomAlertDialog alertDialog = new CustomAlertDialog(context);
                        alertDialog.setText(message);

                        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                returnToPicker();
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    } else {
                        // setContainerImage does not receive data. It reads the
                        // forgotten-container lookup from ApplicationModel and filters that list
                        // itself.
                        setContainerImage();
                    }
                }
            }
        }
    };

    // Keeps the types at this address whose first pickup was today (from 16:00) or yesterday (before 16:00).
    private List<GarbageType> removeIfnotInAddressOrInvalidDate(List<GarbageType> containerTypeList) {
        // Defaults to the input, so a null input falls through to the empty-list replacement at
        // the end and never returns null.
        List<GarbageType> list = containerTypeList;
        if (containerTypeList != null) {
            // Removal shifts later entries down, so i-- makes the same index be checked again. For
            // example, removing B from [A, B, C] moves C to index 1, which is then tested next.
            for (int i = 0; i < containerTypeList.size(); i++) {


                // Drops types with no matching container at the address and types without pickup
                // dates. This is what makes pickupDateList.get(0) below safe.
                if ((!containerInAddress(containerTypeList.get(i))) || containerTypeList.get(i).pickupDateList.size() == 0) {

                    containerTypeList.remove(i);
                    i--;

                }
            }

            Date currentDate = new Date();
            GregorianCalendar currentTime = new GregorianCalendar();
            currentTime.setTime(currentDate);

            List<GarbageType> listGarbageTypeValid = new ArrayList<GarbageType>();

            for (GarbageType number : containerTypeList) {

                // Only the first pickup date of each type is considered.
                Date pickupDate = number.pickupDateList.get(0);
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTime(pickupDate);
                // ca_yesterday is the pickup date moved one day forward. If it lands on today's
                // day of month, the pickup was yesterday.
                GregorianCalendar ca_yesterday = new GregorianCalendar();
                ca_yesterday.setTime(pickupDate);
                ca_yesterday.add(Calendar.DAY_OF_YEAR, 1);
                // Only the day-of-month fields are compared. At 17:30 on the 12th, a pickup on the
                // 12th is kept. At 09:00 on the 12th, a pickup on the 11th is kept, because 11
                // plus one day gives 12, while a pickup on the 12th is dropped.
                if (currentTime.get(Calendar.HOUR_OF_DAY) >= 16) {

                    if (calendar.get(Calendar.DATE) == currentTime.get(Calendar.DATE)) {
                        listGarbageTypeValid.add(number);
                    }
                } else {
                    if (ca_yesterday.get(Calendar.DATE) == currentTime.get(Calendar.DATE)) {
                        listGarbageTypeValid.add(number);
                    }

                }

            }

            // The result is a new list. The caller's list has still been shrunk in place by the
            // removals above.
            list = listGarbageTypeValid;

        }

        if (list == null) {
            list = new ArrayList<GarbageType>();
        }

        return list;

    }

    /**
     * Fills the image slots with the valid recognised types, each dimmed to alpha 0.4 and
     * unselected. It also sets today and yesterday and, if a message results, shows a dialog whose
     * OK returns to the picker. Only the first three recognised types get a slot, since
     * ivContainerTypes has three slots.
     */
    private void setContainerImage() {

        // Reassigned on every call. The model's lookup goes through the same filter that the
        // receiver and the send click use, so the slot order matches the send click's index
        // mapping.
        containerType = removeIfnotInAddressOrInvalidDate(ApplicationModel.getInstance().getForgottenContainerLookup());

        GregorianCalendar currentTime = new GregorianCalendar();
        currentTime.setTime(new Date());
        // Next free slot. It only advances when a recognised type actually gets a slot.
        int idx = 0;

        // Stays null unless some case below needs a dialog; a null message means the slots are
        // shown with no dialog.
        String message = null;

        for (GarbageType container : containerType) {

            if (container != null && ! (containerType == null || containerType.size() == 0)) {

                if ((container.pickupDateList != null) && (!(container.pickupDateList.size() == 0))) {

                    // Six configured codes get an image. A type with any other code gets no slot
                    // and sets the more-than-24-hours message, unless a message is already set.
                    if (container.code.equals(AbstractConfigurator.getInstance().greyWaste.code) ||
                            container.code.equals(AbstractConfigurator.getInstance().greenWaste.code) ||
                            container.code.equals(AbstractConfigurator.getInstance().plasticWaste.code) ||
                            container.code.equals(AbstractConfigurator.getInstance().paperWaste.code) ||
                            container.code.equals(AbstractConfigurator.getInstance().packagesWaste.code) ||
                            container.code.equals(AbstractConfigurator.getInstance().remainderWaste.code)

                    ) {
                        Date pickupDate = container.pickupDateList.get(0);
                        GregorianCalendar calendar = new GregorianCalendar();
                        calendar.setTime(pickupDate);
                        GregorianCalendar ca_yesterday = new GregorianCalendar();
                        ca_yesterday.setTime(pickupDate);
                        // The same today/yesterday test as in the filter, by day of month. It only
                        // sets flags here and does not drop types.
                        ca_yesterday.add(6, 1);

                        if (currentTime.get(Calendar.DATE) == calendar.get(Calendar.DATE)) {
                            today = true;
                        } else if (currentTime.get(Calendar.DATE) == ca_yesterday.get(Calendar.DATE)) {
                            yesterday = true;
                        }

                        // A fourth or later recognised type has already updated today/yesterday,
                        // but it gets no slot, no selection flag and no label text.
                        if (idx >= ivContainerTypes.length) {
                            continue;
                        }

                        // Showing the choices hides the send button until checkSendButtonStatus
                        // sees a selection.
                        llContainerTypes.setVisibility(View.VISIBLE);
                        selectfromconatinerlbl.setVisibility(View.VISIBLE);
                        btnSend.setVisibility(View.GONE);

                        // Each branch sets the drawable for its code, makes the slot visible and
                        // dimmed, adds a label text and adds an unselected flag. Packages and
                        // plastic both use button_package.
                        if (container.code.equals(AbstractConfigurator.getInstance().greyWaste.code)) {
                            ivContainerTypes[idx].setImageResource(R.drawable.button_rest);
                            ivContainerTypes[idx].setVisibility(View.VISIBLE);
                            ivContainerTypes[idx].setAlpha(0.4f);
                            setContainerText(containerType.get(idx).code);
                            selectedForgottenContainers.add(false);
                        } else if (container.code.equals(AbstractConfigurator.getInstance().greenWaste.code)) {
                            ivContainerTypes[idx].setImageResource(R.drawable.button_gft);
                            ivContainerTypes[idx].setVisibility(View.VISIBLE);
                            ivContainerTypes[idx].setAlpha(0.4f);
                            setContainerText(containerType.get(idx).code);
                            selectedForgottenContainers.add(false);
                        } else if (container.code.equals(AbstractConfigurator.getInstance().paperWaste.code)) {
                            ivContainerTypes[idx].setImageResource(R.drawable.button_paper);
                            ivContainerTypes[idx].setVisibility(View.VISIBLE);
                            ivContainerTypes[idx].setAlpha(0.4f);
                            setContainerText(containerType.get(idx).code);
                            selectedForgottenContainers.add(false);
                        } else if (container.code.equals(AbstractConfigurator.getInstance().packagesWaste.code)) {
                            ivContainerTypes[idx].setImageResource(R.drawable.button_package);
                            ivContainerTypes[idx].setVisibility(View.VISIBLE);
                            ivContainerTypes[idx].setAlpha(0.4f);
                            setContainerText(containerType.get(idx).code);
                            selectedForgottenContainers.add(false);
                        } else if (container.code.equals(AbstractConfigurator.getInstance().plasticWaste.code)) {
                            ivContainerTypes[idx].setImageResource(R.drawable.button_package);
                            ivContainerTypes[idx].setVisibility(View.VISIBLE);
                            ivContainerTypes[idx].setAlpha(0.4f);
                            selectedForgottenContainers.add(false);
                            setContainerText(containerType.get(idx).code);
                        } else if (container.code.equals(AbstractConfigurator.getInstance().remainderWaste.code)) {
                            ivContainerTypes[idx].setImageResource(R.drawable.button_remainder);
                            ivContainerTypes[idx].setVisibility(View.VISIBLE);
                            ivContainerTypes[idx].setAlpha(0.4f);

                            setContainerText(containerType.get(idx).code);

                            selectedForgottenContainers.add(false);
                        } else {
                            ivContainerTypes[idx].setImageBitmap(null);
                            ivContainerTypes[idx].setVisibility(View.GONE);
                            ivContainerTypes[idx].setAlpha(0.4f);
                            setContainerText(containerType.get(idx).code);
                            selectedForgottenContainers.add(false);
                            continue;
                        }

                        // Moves to the next slot only after one has been filled.
                        idx++;
                    } else {
                        // The first unrecognised type sets the message; later ones keep it.
                        if (message == null) {
                            message = getResources().getString(R.string.lbl_more_24_hours);
                        }
                    }
                }
            }
        }


        // These checks can replace any earlier message. At or after 16:00, when only yesterday's
        // pickups were seen, the message says reports are only possible until 16:00. Before 16:00,
        // when only today's pickups were seen, it says to report after 16:00.
        if (currentTime.get(Calendar.HOUR_OF_DAY) >= 16) {
            if (today == false && yesterday == true) {
                message = getResources().getString(R.string.lbl_report_until_16_hour);

            }

        } else {

            if (currentTime.get(Calendar.HOUR_OF_DAY) < 16) {
                if (today == true && yesterday == false) {
                    message = getResources().getString(R.string.lbl_report_after_16_hour);
                }

            }
        }

        // Any message ends this screen: OK dismisses the dialog and returns to the picker.
        if (message != null) {
            final CustomAlertDialog alertDialog = new CustomAlertDialog(context);
            alertDialog.setText(message);

            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();

                    returnToPicker();

                }
            });
            alertDialog.show();
        }


    }

    /**
     * Returns true if any container at the user's address has the same code as the type. A null or
     * empty address list gives false, and containers with a null code are skipped. The local
     * foundContainer hides the field of the same name.
     */
    private boolean containerInAddress(GarbageType garbageType) {

        List<Container> foundContainer = ApplicationModel.getInstance().getAddressContainerList();

        if (foundContainer == null || foundContainer.size() == 0) {
            return false;
        }

        for (Container container : foundContainer) {
            if (container.code != null) {
                if (container.code.equals(garbageType.code)) {
                    return true;
                }
            }

        }

        return false;

    }

    /**
     * On success, OK dismisses and returns to the picker, and any exception from doing so is
     * swallowed. On failure, OK only dismisses, so the form stays filled in and the user can send
     * again.
     */
    private void onReportSent(boolean sentSuccessful) {

        final CustomAlertDialog alertDialog = new CustomAlertDialog(context);
        if (sentSuccessful) {

            alertDialog.setText(getResources().getString(R.string.sent_forgotten_report_successfully));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        alertDialog.dismiss();
                        returnToPicker();
                    } catch (Exception e) {
                    }
                }
            });

        } else {
            alertDialog.setText(getResources().getString(R.string.failed_send_report));
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        }
        alertDialog.show();
    }


    /**
     * Stores the context and registers the receiver for both task classes before the fetch in
     * onCreateView can reply. A host that is not a ControlSettingsInterface leaves
     * controlSettingsInstance null instead of throwing.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.context = activity;
        TaskController.getInstance().register(receiver, ForgottenContainerFetcherTask.class);
        TaskController.getInstance().register(receiver, SendForgottenContainerReportTask.class);
        try {
            controlSettingsInstance = (ControlSettingsInterface) activity;
        } catch (ClassCastException e) {

        }
    }

    /**
     * Same setup as the Context overload, except that this cast is not caught, so a host that does
     * not implement ControlSettingsInterface throws ClassCastException here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        controlSettingsInstance = (ControlSettingsInterface) activity;
        TaskController.getInstance().register(receiver, ForgottenContainerFetcherTask.class);
        TaskController.getInstance().register(receiver, SendForgottenContainerReportTask.class);
    }

    /**
     * Drops the host reference and unregisters the receiver that onAttach registered for both task
     * classes.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        controlSettingsInstance = null;
        TaskController.getInstance().unregister(receiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pans the window rather than resizing it when the keyboard opens over the form fields.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        final View view = inflater.inflate(R.layout.fragment_report_forgotten_container, container, false);
        // On tablets with seasonal backgrounds, the splash image is decoded downsampled: with
        // inSampleSize 4, width and height are each a quarter, cutting memory use sixteenfold.
        if (getResources().getBoolean(R.bool.isTablet) && AbstractConfigurator.getInstance().USE_SEASONAL_BACKGROUND) {
            ImageView splashScreenBack = (ImageView) view.findViewById(R.id.splash_fragment_background);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = AbstractConfigurator.getInstance().BACKGROUND_IN_SAMPLE_SIZE;
            splashScreenBack.setImageBitmap(
                    BitmapFactory.decodeResource(
                            getResources(),
                            AbstractConfigurator.getInstance().getSplashBackgroundResource(),
                            options));
        }
        LinearLayout addreportlayout = (LinearLayout) view.findViewById(R.id.addreportlayout);

        if (addreportlayout != null) {
            // The layout is optional; when it is absent, no orientation is set.
            addreportlayout.setOrientation(AbstractConfigurator.getInstance().USE_HORIZONTAL_LAYOUT_IN_MELDING ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        }


        // Exactly three slots exist, which is why setContainerImage stops filling after index 2.
        ivContainerTypes = new ImageView[3];
        ivContainerTypes[0] = (ImageView) view.findViewById(R.id.iv_container_type_1);
        ivContainerTypes[1] = (ImageView) view.findViewById(R.id.iv_container_type_2);
        ivContainerTypes[2] = (ImageView) view.findViewById(R.id.iv_container_type_3);

        containerLabel = (TextView) view.findViewById(R.id.conatinerlbl);


        // Toggles slot 0. The flag for that slot must already exist, which setContainerImage
        // provides when it fills the slot. Selected slots show at full alpha with the rec
        // background, unselected ones at 0.4 with unselectrec.
        ivContainerTypes[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (selectedForgottenContainers.get(0)) {

                    selectedForgottenContainers.set(0, false);
                    ivContainerTypes[0].setAlpha(0.4f);
                    ivContainerTypes[0].setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    // The label is rebuilt from scratch from all selected slots. For example, with
                    // slots 0 and 2 selected it reads containerStrings[0], a newline, then
                    // containerStrings[2].
                    containerLabel.setText("");
                    for (int i = 0; i < selectedForgottenContainers.size(); i++) {
                        if (selectedForgottenContainers.get(i).equals(true)) {
                            if (containerLabel.getText().toString().equalsIgnoreCase("")) {
                                containerLabel.setText(containerStrings.get(i));
                            } else {
                                String txt = containerLabel.getText().toString();
                                containerLabel.setText(txt + "\n" + containerStrings.get(i));

                            }
                        }
                    }
                } else {
                    selectedForgottenContainers.set(0, true);
                    ivContainerTypes[0].setAlpha(1.0f);
                    ivContainerTypes[0].setBackgroundDrawable(getResources().getDrawable(R.drawable.rec));
                    containerLabel.setText("");
                    for (int i = 0; i < selectedForgottenContainers.size(); i++) {
                        if (selectedForgottenContainers.get(i).equals(true)) {
                            if (containerLabel.getText().toString().equalsIgnoreCase("")) {
                                containerLabel.setText(containerStrings.get(i));
                            } else {
                                String txt = containerLabel.getText().toString();
                                containerLabel.setText(txt + "\n" + containerStrings.get(i));

                            }
                        }
                    }
                }

                // Stops at the first selected slot, so the last call to checkSendButtonStatus
                // passes true if anything is selected. Otherwise every iteration passes false and
                // the send button stays hidden.
                for (int i = 0; i < selectedForgottenContainers.size(); i++) {
                    if (selectedForgottenContainers.get(i).equals(true)) {
                        selectedContainerOK = true;
                        checkSendButtonStatus(selectedContainerOK);
                        break;
                    } else {
                        selectedContainerOK = false;
                        checkSendButtonStatus(selectedContainerOK);

                    }
                }


            }
        });

        // Same toggle, label rebuild and send-button update as slot 0, for slot 1.
        ivContainerTypes[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedForgottenContainers.get(1)) {
                    selectedForgottenContainers.set(1, false);
                    ivContainerTypes[1].setAlpha(0.4f);
                    ivContainerTypes[1].setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    containerLabel.setText("");
                    for (int i = 0; i < selectedForgottenContainers.size(); i++) {
                        if (selectedForgottenContainers.get(i).equals(true)) {
                            if (containerLabel.getText().toString().equalsIgnoreCase("")) {
                                containerLabel.setText(containerStrings.get(i));
                            } else {
                                String txt = containerLabel.getText().toString();
                                containerLabel.setText(txt + "\n" + containerStrings.get(i));

                            }
                        }
                    }
                } else {
                    selectedForgottenContainers.set(1, true);
                    ivContainerTypes[1].setAlpha(1.0f);
                    ivContainerTypes[1].setBackgroundDrawable(getResources().getDrawable(R.drawable.rec));
                    containerLabel.setText("");
                    for (int i = 0; i < selectedForgottenContainers.size(); i++) {
                        if (selectedForgottenContainers.get(i).equals(true)) {
                            if (containerLabel.getText().toString().equalsIgnoreCase("")) {
                                containerLabel.setText(containerStrings.get(i));
                            } else {
                                String txt = containerLabel.getText().toString();
                                containerLabel.setText(txt + "\n" + containerStrings.get(i));

                            }
                        }
                    }
                }

                for (int i = 0; i < selectedForgottenContainers.size(); i++) {
                    if (selectedForgottenContainers.get(i).equals(true)) {
                        selectedContainerOK = true;
                        checkSendButtonStatus(selectedContainerOK);
                        break;
                    } else {
                        selectedContainerOK = false;
                        checkSendButtonStatus(selectedContainerOK);

                    }
                }
            }
        });

        // Same toggle, label rebuild and send-button update as slot 0, for slot 2.
        ivContainerTypes[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (selectedForgottenContainers.get(2)) {
                    selectedForgottenContainers.set(2, false);
                    ivContainerTypes[2].setAlpha(0.4f);
                    ivContainerTypes[2].setBackgroundDrawable(getResources().getDrawable(R.drawable.unselectrec));
                    containerLabel.setText("");
                    for (int i = 0; i < selectedForgottenContainers.size(); i++) {
                        if (selectedForgottenContainers.get(i).equals(true)) {
                            if (containerLabel.getText().toString().equalsIgnoreCase("")) {
                                containerLabel.setText(containerStrings.get(i));
                            } else {
                                String txt = containerLabel.getText().toString();
                                containerLabel.setText(txt + "\n" + containerStrings.get(i));

                            }
                        }
                    }
                } else {
                    selectedForgottenContainers.set(2, true);
                    ivContainerTypes[2].setAlpha(1.0f);
                    ivContainerTypes[2].setBackgroundDrawable(getResources().getDrawable(R.drawable.rec));
                    containerLabel.setText("");
                    for (int i = 0; i < selectedForgottenContainers.size(); i++) {
                        if (selectedForgottenContainers.get(i).equals(true)) {
                            if (containerLabel.getText().toString().equalsIgnoreCase("")) {
                                containerLabel.setText(containerStrings.get(i));
                            } else {
                                String txt = containerLabel.getText().toString();
                                containerLabel.setText(txt + "\n" + containerStrings.get(i));

                            }
                        }
                    }
                }

                for (int i = 0; i < selectedForgottenContainers.size(); i++) {
                    if (selectedForgottenContainers.get(i).equals(true)) {
                        selectedContainerOK = true;
                        checkSendButtonStatus(selectedContainerOK);
                        break;
                    } else {
                        selectedContainerOK = false;
                        checkSendButtonStatus(selectedContainerOK);

                    }
                }
            }
        });

        containerRouteText = (EditText) view.findViewById(R.id.routInfotxt);
        personalinfolayout = (LinearLayout) view.findViewById(R.id.personelinfolayout);

        emailtxt = (EditText) view.findViewById(R.id.et_email);
        phonetxt = (EditText) view.findViewById(R.id.et_phone_number);
        nametxt = (EditText) view.findViewById(R.id.et_name);
        btnSend = (Button) view.findViewById(R.id.button_send);

        // The name field appears only when the configuration asks for it.
        if(AbstractConfigurator.getInstance().USE_NAME_IN_MELDING){
            nametxt.setVisibility(View.VISIBLE);
        } else {
            nametxt.setVisibility(View.GONE);
        }
        String email = ApplicationModel.getInstance().getEmail();
        String phone = ApplicationModel.getInstance().getPhonenumber();
        String name  = ApplicationModel.getInstance().getName();
        emailtxt.setText(email);
        phonetxt.setText(phone);
        nametxt.setText(name);

        // The personal-info section is hidden only when both an email and a phone number are
        // already stored; the name is not considered.
        if ((email != null) && (!email.equals("")) && (phone != null) && (!phone.equals(""))) {
            personalinfolayout.setVisibility(View.GONE);
        } else {
            personalinfolayout.setVisibility(View.VISIBLE);
        }

        // Stores the email when the field loses focus. A non-empty address that fails
        // StringHelper.isValidEmail is stored as empty, while an empty field is stored as typed.
        emailtxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String email = ((EditText) v).getText().toString();

                    if (!"".equals(email) && !StringHelper.isValidEmail(email)) {
                        controlSettingsInstance.setEmail("");
                    } else {
                        controlSettingsInstance.setEmail(email);
                    }
                }
            }
        });

        // The name is stored exactly as typed, with no check.
        nametxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String name = ((EditText) v).getText().toString();
                     controlSettingsInstance.setName(name);
                }
            }
        });

        // A non-empty phone number shorter than 10 characters is stored as empty. For example,
        // "12345" is stored as "", and ten or more characters are kept as typed.
        phonetxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String phoneNumber = ((EditText) v).getText().toString();
                    if (!"".equals(phoneNumber) && phoneNumber.length() < 10) {
                        controlSettingsInstance.setPhoneNumber("");
                    } else {
                        controlSettingsInstance.setPhoneNumber(phoneNumber);
                    }
                }
            }
        });
        // Hidden until a slot is selected.
        btnSend.setVisibility(View.GONE);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs before the email and phone are read back from ApplicationModel below.
                storeFocusedField();
                final CustomAlertDialog alertDialog = new CustomAlertDialog(context);
                boolean personalInfoFilled = false;
                String email = ApplicationModel.getInstance().getEmail();
                String phonenumber = ApplicationModel.getInstance().getPhonenumber();

                // Counts as filled only when both the email and the phone number are non-empty.
                if ((email != null) && (!email.equals("")) && (phonenumber != null) && (!phonenumber.equals(""))) {
                    personalInfoFilled = true;
                }
                if (((email != null) && (!email.equals(""))) && (phonenumber != null) && (!phonenumber.equals(""))) {
                    personalInfoFilled = true;
                }
                // The configuration decides whether missing contact details block sending. Without
                // that setting, a report goes out even with an empty email or phone.
                if (AbstractConfigurator.getInstance().PERSONALINFO_IS_MANDATORY && !personalInfoFilled) {
                    alertDialog.setText(getResources().getString(R.string.fill_your_all_info));

                    alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();

                        }
                    });
                    alertDialog.show();
                } else {
                    //send report
                    List<GarbageType> garbageTypeList = removeIfnotInAddressOrInvalidDate(ApplicationModel.getInstance().getForgottenContainerLookup());
                    // Selected slot i maps to entry i of the refiltered list, the same order
                    // setContainerImage used. The loop stops at the shorter of the two lists.
                    List<GarbageType> garbageTypeListSelected = new ArrayList<GarbageType>();
                    for (int i = 0; i < garbageTypeList.size() && i < selectedForgottenContainers.size(); i++) {
                        if (selectedForgottenContainers.get(i).equals(true)) {
                            garbageTypeListSelected.add(garbageTypeList.get(i));
                        }
                    }
                    List<Container> foundContainer = ApplicationModel.getInstance().getAddressContainerList();
                    GregorianCalendar calendar = new GregorianCalendar();
                    calendar.setTime(new Date());


                    // A fresh list and a zero count, so the receiver waits for exactly this send's
                    // replies.
                    ReportForgottenContainerFragment.this.foundContainer = new ArrayList<Container>();
                    ReportForgottenContainerFragment.this.foundContainer.clear();
                    responseCount = 0;

                    if (!(foundContainer == null || foundContainer.size() == 0)) {
                        boolean isInRoute = false;
                        // For each selected type, the first address container with the same code
                        // decides. If its pickup fails the window test, the inner loop breaks
                        // without marking anything. If it passes, the container is queued and
                        // isInRoute is set.
                        for (GarbageType garbageType : garbageTypeListSelected) {
                            for (Container container : foundContainer) {
                                if (container.code != null) {
                                    if (container.code.equals(garbageType.code)) {
                                        Date pickupDate = garbageType.pickupDateList.get(0);
                                        GregorianCalendar calendar_P = new GregorianCalendar();
                                        calendar_P.setTime(pickupDate);
                                        GregorianCalendar ca_yesterday = new GregorianCalendar();
                                        ca_yesterday.setTime(pickupDate);
                                        ca_yesterday.add(6, 1);

                                        // The same window as the filter: at or after 16:00 the
                                        // pickup must be today's day of month, and before 16:00 it
                                        // must be yesterday's.
                                        if (calendar.get(Calendar.HOUR_OF_DAY) >= 16) {

                                            if (calendar_P.get(Calendar.DATE) == calendar.get(Calendar.DATE)) {
                                                ReportForgottenContainerFragment.this.foundContainer.add(container);
                                            } else {
                                                break;
                                            }

                                        } else {
                                            if (ca_yesterday.get(Calendar.DATE) == calendar.get(Calendar.DATE)) {
                                                ReportForgottenContainerFragment.this.foundContainer.add(container);
                                            } else {
                                                break;
                                            }

                                        }
                                        isInRoute = true;
                                        break;
                                    }
                                }

                            }

                        }

                        // No selected type had a container that passed the window test, so nothing
                        // is sent; OK returns to the picker.
                        if (!isInRoute) {
                            alertDialog.setText(getResources().getString(R.string.lbl_not_in_route));
                            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    returnToPicker();
                                    alertDialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        } else {
                            if(containerRouteText.getText().equals(null) || containerRouteText.getText().equals("")){
                                containerRouteText.setText("");
                            }
                            // Sends one task per queued container, each carrying the unique
                            // address, the stored phone and email, and the route text.
                            for (Container container: ReportForgottenContainerFragment.this.foundContainer) {
                                SendForgottenContainerReportTask.run(context, ApplicationModel.getInstance().getUniqueAddress(), container,
                                        ApplicationModel.getInstance().getPhonenumber(), ApplicationModel.getInstance().getEmail(), containerRouteText.getText().toString());
                            }

                        }
                    } else {
                        // The address has no containers at all; OK only dismisses the dialog.
                        alertDialog.setText(getResources().getString(R.string.dont_have_containers_in_address));
                        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }


                }
            }
        });

        // Only non-tablet layouts get the back button and the optional helpdesk call button.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            initializeBackButton(view, R.id.backbtn);

            Button callButton = (Button) view.findViewById(R.id.btn_call);
            if (callButton != null) {
                if (AbstractConfigurator.getInstance().USE_CALL_BUTTON_IN_FORGOTTEN_CONTAINER) {
                    callButton.setVisibility(View.VISIBLE);
                } else {
                    callButton.setVisibility(View.GONE);
                }

                callButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The helpdesk is called only once at least one slot is selected; the
                        // context is cast to Activity to start the call.
                        if (selectedContainerOK) {
                            call(AbstractConfigurator.getInstance().PHONENUMBER_HELPDESK, (Activity) context);
                        }
                    }
                });
            }
        }
        // Assigned before the fetch starts, because setContainerImage, reached from the fetch
        // reply, makes these views visible.
        llContainerTypes = (LinearLayout) view.findViewById(R.id.ll_container_types);
        selectfromconatinerlbl = (TextView) view.findViewById(R.id.selectfromthiscontainerlbl);
        // The fetch result arrives through the receiver registered in onAttach.
        ForgottenContainerFetcherTask.run(context);

        DeviceHelper.setupKeyboardHider(getActivity(), view);

        return view;
    }


    /**
     * Shows the send button for true and hides it for false.
     */
    public void checkSendButtonStatus(boolean b) {
        if (b) {
            btnSend.setVisibility(View.VISIBLE);
        } else {
            btnSend.setVisibility(View.GONE);
        }
    }

    /**
     * Matches codes case-insensitively. Unknown codes add no text, so containerStrings can end up
     * shorter than the list of shown types.
     */
    public void setContainerText(String containerCode) {

        // Packages and plastic share the same text. Remainder waste takes its text from the
        // configurator's container description instead of a string resource.
        if (containerCode.equalsIgnoreCase(AbstractConfigurator.getInstance().greyWaste.code)) {
            containerStrings.add(getResources().getString(R.string.rest_forgotten_container_text));
        } else if (containerCode.equalsIgnoreCase(AbstractConfigurator.getInstance().greenWaste.code)) {
            containerStrings.add(getResources().getString(R.string.gft_forgotten_container_text));
        } else if (containerCode.equalsIgnoreCase(AbstractConfigurator.getInstance().packagesWaste.code)) {
            containerStrings.add(getResources().getString(R.string.pmd_forgotten_container_text));
        } else if (containerCode.equalsIgnoreCase(AbstractConfigurator.getInstance().plasticWaste.code)) {
            containerStrings.add(getResources().getString(R.string.pmd_forgotten_container_text));
        } else if (containerCode.equalsIgnoreCase(AbstractConfigurator.getInstance().paperWaste.code)) {
            containerStrings.add(getResources().getString(R.string.paper_forgotten_container_text));
        } else if (containerCode.equalsIgnoreCase(AbstractConfigurator.getInstance().remainderWaste.code)) {
            containerStrings.add(AbstractConfigurator.getInstance().remainderWaste.containerDescription);
        }
    }

    public void call(String phoneNumber, Activity activity) { // Accepts Phone number as String.
        // The number is appended to tel: as given, with no encoding.
        String dial = "tel:" + phoneNumber;
        // ACTION_CALL dials without user confirmation and needs the CALL_PHONE permission.
        // Without it, the dialer is opened instead.
        try {
            activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(dial)));
        } catch (SecurityException e) {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(dial)));
        }
    }


}
