/*
 * Collects a textile-bag pickup order: the user's name, email and phone, a confirmation checkbox
 * and a pickup date. While resumed, the fragment registers three receivers with TaskController and
 * starts TextileDatesTask, whose date list fills the spinner. Proceed runs GeocodeTask; its
 * coordinates, the stored unique address and the form values build a TextileOrder that
 * SaveTextileOrderTask sends. The save result is shown in a dialog. checkValues keeps Proceed
 * enabled only while every field is valid and a date is chosen.
 */
package com.taldania.wastelibrary.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.helper.StringHelper;
import com.taldania.wastelibrary.model.Address;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.ControlSettingsInterface;
import com.taldania.wastelibrary.model.LongLat;
import com.taldania.wastelibrary.model.PickupDateList;
import com.taldania.wastelibrary.model.TextileOrder;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.GeocodeTask;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.SaveTextileOrderTask;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.task.TextileDatesTask;
import com.taldania.wastelibrary.view.BaseActivity;
import com.taldania.wastelibrary.widget.CustomAlertDialog;
import com.taldania.wastelibrary.widget.CustomSelectDialog;
import com.taldania.wastelibrary.widget.CustomSpinner;

import java.util.ArrayList;
import java.util.List;

public class TextileFragment extends AnalyticsPageFragment {

	/**
	 * The initial text of these fields comes from controlSettingsInstance, and they write back to
	 * it when they lose focus, so values carry over through the host.
	 */
	private EditText name, email, phone;
	private CheckBox checkboxTextileBag;
	private PickupDateList pickupDates;
	private Button buttonProceed,buttonCancel;
	/**
	 * The host activity cast in onAttach; onCreateView dereferences it, so the host must implement
	 * ControlSettingsInterface.
	 */
	private ControlSettingsInterface controlSettingsInstance;
	private CustomSpinner spinner;
	/**
	 * Position of the chosen spinner item, or -1 when none is chosen. locationRetrieved uses it to
	 * index the work order IDs that line up with the listed dates.
	 */
	private int selectedIndex = -1;

	@Override
	public int getFragmentTagRes() {
		return R.string.tag_textile;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_page_textile, container, false);

		DeviceHelper.setupKeyboardHider(getActivity(), view);
		initAnalytics(AbstractConfigurator.getInstance().textile_screen);

		buttonProceed = (Button) view.findViewById(R.id.btn_proceed);
		buttonCancel = (Button) view.findViewById(R.id.btn_cancel);
		// Cancel empties the checkbox, date list and selection but leaves the text fields, then
		// switches to the calendar container fragment.
		buttonCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clearAllValues();
				((BaseActivity)TextileFragment.this.getActivity()).openFragmentAdvanced(R.string.tag_container_calendar);
			}
		});
		buttonProceed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Blocks further taps while an order is in flight; only the OK button of a
				// sendResult dialog makes it clickable again.
				buttonProceed.setClickable(false);
				GeocodeTask.run(getActivity());

				// log analytics
				logAnalytics(AbstractConfigurator.getInstance().send_button_textile);
			}
		});
		buttonProceed.setVisibility(View.VISIBLE);

		checkboxTextileBag = (CheckBox) view.findViewById(R.id.cb_textile_bag);
        checkboxTextileBag.setChecked(false);
		// Toggling the checkbox is one of the conditions checkValues tests, so the button state is
		// recomputed on each click.
		checkboxTextileBag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                checkValues();
			}
		});

		// One dialog is shared by the email and phone checks; the isShowing tests below stop it
		// being shown twice when both fields fail.
		final CustomAlertDialog dialog = new CustomAlertDialog( getActivity() );
		name = (EditText) view.findViewById(R.id.et_name);
		name.setText( controlSettingsInstance.getName() );
		name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if( !hasFocus ) {
					String text = ((EditText)v).getText().toString();
					controlSettingsInstance.setName( text );
				}
			}
		});
		// Returning false lets the key event still reach the field, so this only recomputes the
		// button state.
		name.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keycode, KeyEvent event) {
				checkValues();
				return false;
			}
		});

		email = (EditText) view.findViewById(R.id.et_email);
		email.setText( controlSettingsInstance.getEmail() );
		email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {

				if( !hasFocus ) {

					String text = ((EditText)view).getText().toString();

					// An empty email is accepted and stored as empty, but a non-empty invalid one
					// clears the stored email and shows the dialog. The dialog's OK returns focus
					// to the field.
					if ( !"".equals( text ) && !StringHelper.isValidEmail(text)) {
						controlSettingsInstance.setEmail("");

						dialog.setText("Vul een juiste email adres in.");
						dialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								email.requestFocus();
								dialog.dismiss();
							}
						});
						if (!dialog.isShowing()) {
							dialog.show();
						}

					} else {
						controlSettingsInstance.setEmail(text);
					}
				}
			}
		});
		email.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keycode, KeyEvent event) {
				checkValues();
				return false;
			}
		});

		phone = (EditText) view.findViewById(R.id.et_phone);
		phone.setText( controlSettingsInstance.getPhoneNumber() );
		phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if( !hasFocus ) {

					String text = ((EditText)v).getText().toString();

					// Only length is checked here: a non-empty number shorter than 10 characters
					// clears the stored phone number and shows the dialog.
					if (!"".equals( text ) && text.length() < 10) {
						controlSettingsInstance.setPhoneNumber("");

						dialog.setText("Vul een juiste telefoonnummer in.");
						dialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								phone.requestFocus();
								dialog.dismiss();
							}
						});
						if (!dialog.isShowing()) {
							dialog.show();
						}

					} else {
						controlSettingsInstance.setPhoneNumber(text);
					}
				}
			}
		});
		phone.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keycode, KeyEvent event) {
				checkValues();
				return false;
			}
		});

		spinner = (CustomSpinner) view.findViewById(R.id.pickupdates);
		spinner.setDialogTitle("Selecteer ophaaldatum");
		spinner.setPlaceholderText("Maak bovenstaande keuze");
		spinner.setOnItemSelectedListener(new CustomSelectDialog.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(String text, Object index) {
				// The index is the item's position in the list given to addItems, which matches
				// the position in dateList.
				selectedIndex = (Integer)index;
				checkValues();

				// log analytics
				logAnalytics(AbstractConfigurator.getInstance().date_dropdown_textile);
			}
		});
		// Runs once after setup so the button starts in the right state for any prefilled values.
		checkValues();

		return view;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
	}

	@Override
	public void onHiddenChanged( boolean hidden ) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each receiver is registered for one task class, and onPause unregisters all three, so
		// results are handled only while the fragment is resumed.
		TaskController.getInstance().register( receiver, TextileDatesTask.class );
		TaskController.getInstance().register( receiverLocation, GeocodeTask.class );
		TaskController.getInstance().register( receiverOrder, SaveTextileOrderTask.class );

		// The dates are requested again on every resume, with the same order type that
		// locationRetrieved puts on the order.
		TextileDatesTask.run( getActivity(), AbstractConfigurator.TEXTILE_SENDBAG );
	}

	@Override
	public void onPause() {
		super.onPause();

		TaskController.getInstance().unregister( receiver );
		TaskController.getInstance().unregister( receiverLocation );
		TaskController.getInstance().unregister( receiverOrder );
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			controlSettingsInstance = (ControlSettingsInterface) context;
		}
		catch( ClassCastException e ) {
		}
	}

	@SuppressWarnings( "deprecation" )
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This older callback casts without a catch, so a host that lacks the interface fails
		// here.
		controlSettingsInstance = (ControlSettingsInterface) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped on detach so the fragment holds no reference to the activity.
		controlSettingsInstance = null;
	}

	private Receiver receiver = new Receiver() {
		@Override
		public void onResponseReceive( Object response, Class<? extends AbstractTask> clazz ) {
			// A null response leaves the current pickupDates and spinner as they were.
			if( response != null ) {
				pickupDates = (PickupDateList) response;
				updatePickupDates();
			}
		}
	};

	private Receiver receiverLocation = new Receiver() {
		@Override
		public void onResponseReceive( Object response, Class<? extends AbstractTask> clazz ) {
			if( response != null ) {
				locationRetrieved((LongLat) response);
			} else {
				sendResult(false);
			}
		}
	};

	private Receiver receiverOrder = new Receiver() {
		@Override
		public void onResponseReceive( Object response, Class<? extends AbstractTask> clazz ) {
			if( response != null ) {
				sendResult((Boolean) response);
			}
		}
	};

	private void updatePickupDates()
	{
		// Only the first work order is used; with no list or an empty one the spinner is cleared
		// and the placeholder reset.
		if (pickupDates != null && pickupDates.workOrderList != null && pickupDates.workOrderList.size() > 0)
		{
			List<String> items = new ArrayList<>();

			for (int i = 0; i < pickupDates.workOrderList.get(0).dateList.size(); i++)
			{
				String date = pickupDates.workOrderList.get(0).dateList.get(i) + "";
				// Moves the year to the end, e.g. a value shaped like yyyy-MM-dd gives dd + -MM- +
				// yyyy = dd-MM-yyyy. Values shorter than 8 characters would throw.
				date = date.substring(8) + date.substring(4, 8) + date.substring(0, 4);
				items.add(i, date + "");
			}

			spinner.addItems(items);
			spinner.setPlaceholderText("Kies gewenste datum");
		}
		else
		{
			spinner.clear();
			spinner.setPlaceholderText("Maak bovenstaande keuze");
		}

        // Called on both branches because an empty list leaves selectedIndex unchanged, and the
        // button must reflect the new list.
        checkValues();
	}

	private void clearAllValues()
	{
		checkboxTextileBag.setChecked(false);
		spinner.setPlaceholderText("Maak bovenstaande keuze");
		// Setting pickupDates to null makes updatePickupDates take its empty branch, which clears
		// the spinner.
		pickupDates = null;
		selectedIndex = -1;
		updatePickupDates();
	}

	/**
	 * On failure the form is kept and OK only re-enables Proceed. On success OK clears the form
	 * and returns to the calendar container before re-enabling Proceed.
	 */
	private void sendResult( boolean succes ) {

		if( !succes ) {
			final CustomAlertDialog dialog = new CustomAlertDialog( getActivity() );
			dialog.setText( "De melding kon niet verstuurd worden. Probeert u het later nogmaals." );
			dialog.setPositiveButton( getResources().getString( R.string.ok ), new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					dialog.dismiss();
					buttonProceed.setClickable(true);
				}
			} );
			dialog.show();
		} else {
			final CustomAlertDialog dialog = new CustomAlertDialog( getActivity() );
			dialog.setText( "Bedankt voor het melden!" );
			dialog.setPositiveButton( getResources().getString( R.string.ok ), new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					clearAllValues();
					((BaseActivity)TextileFragment.this.getActivity()).openFragmentAdvanced(R.string.tag_container_calendar);
					dialog.dismiss();
					buttonProceed.setClickable(true);
				}
			} );
			dialog.show();
		}
	}

	private void locationRetrieved(LongLat longLat)
	{
		// The street address comes from the shared ApplicationModel, not from this form; only the
		// coordinates come from the geocode result.
		Address address = ApplicationModel.getInstance().getUniqueAddress();

		TextileOrder order = new TextileOrder();
		order.orderType = AbstractConfigurator.TEXTILE_SENDBAG;
		order.addressUniqueID = address.unique;
		order.city = address.city;
		order.community = address.community;
		order.houseLetter = address.houseLetter;
		order.houseNumber = address.houseNumber;
		order.houseNumberAddition = address.houseNumberAddition;
		order.houseNumberIndication = address.houseNumberIndication;
		order.street = address.street;
		order.zipCode = address.zipCode;
		order.latitude = longLat.lat;
		order.longitude = longLat.lng;
		// The work order ID shares its index with the chosen date in the first work order, so both
		// lists must be in the same order.
		order.workOrderID = pickupDates.workOrderList.get(0).workOrderUniqueList.get(selectedIndex);

		String selectedDate = spinner.getSelectedText().toString();
		// Undoes the display format from updatePickupDates: dd-MM-yyyy becomes yyyy + -MM- + dd =
		// yyyy-MM-dd.
		selectedDate = selectedDate.substring(6)+selectedDate.substring(2,6)+selectedDate.substring(0,2);

		order.pickupDate = selectedDate;

		TextileOrder.Owner owner = new TextileOrder.Owner();
		owner.name = name.getText().toString();
		owner.email = email.getText().toString();
		owner.phoneNumber = phone.getText().toString();
		order.owner = owner;

		SaveTextileOrderTask.run(getActivity(), order);
	}

    private void checkValues()
    {
        String emailValue = email.getText().toString();
        String nameValue = name.getText().toString();
        String phoneValue = phone.getText().toString();
		// The email must be non-empty and pass StringHelper.isValidEmail, the phone must have at
		// least 10 characters, the name must be non-empty and the checkbox must be ticked.
		boolean enabled = nameValue.length() > 0
				&& emailValue.length() > 0 && StringHelper.isValidEmail(emailValue)
				&& phoneValue.length() >= 10
				&& checkboxTextileBag.isChecked();

        // A date must also be chosen; -1 means no spinner selection yet.
        enabled = enabled && selectedIndex > -1;

        buttonProceed.setEnabled(enabled);
    }
}
