package com.taldania.wastelibrary;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.taldania.wastelibrary.comm.CommunicationResult;
import com.taldania.wastelibrary.comm.RESTAddDevice;
import com.taldania.wastelibrary.comm.RESTAddReport;
import com.taldania.wastelibrary.comm.RESTCheckAppVersion;
import com.taldania.wastelibrary.comm.RESTDeleteDevice;
import com.taldania.wastelibrary.comm.RESTDeleteWasteAppointments;
import com.taldania.wastelibrary.comm.RESTFetchCitizenReportTypes;
import com.taldania.wastelibrary.comm.RESTFetchOrderTypes;
import com.taldania.wastelibrary.comm.RESTGetAddress;
import com.taldania.wastelibrary.comm.RESTGetConfigurations;
import com.taldania.wastelibrary.comm.RESTGetContainerDates;
import com.taldania.wastelibrary.comm.RESTGetContainerDetails;
import com.taldania.wastelibrary.comm.RESTGetContainerLocations;
import com.taldania.wastelibrary.comm.RESTGetInformationScreenInfo;
import com.taldania.wastelibrary.comm.RESTGetLitterCategory;
import com.taldania.wastelibrary.comm.RESTGetLitterPickUpDate;
import com.taldania.wastelibrary.comm.RESTGetOrderPrice;
import com.taldania.wastelibrary.comm.RESTGetPayableCompanySettings;
import com.taldania.wastelibrary.comm.RESTGetPushMessages;
import com.taldania.wastelibrary.comm.RESTGetReportCategories;
import com.taldania.wastelibrary.comm.RESTGetTextilePickupDate;
import com.taldania.wastelibrary.comm.RESTListCategories;
import com.taldania.wastelibrary.comm.RESTListContainerActions;
import com.taldania.wastelibrary.comm.RESTListContainersOnAddress;
import com.taldania.wastelibrary.comm.RESTListDistrictContainers;
import com.taldania.wastelibrary.comm.RESTListNews;
import com.taldania.wastelibrary.comm.RESTListReports;
import com.taldania.wastelibrary.comm.RESTListWasteAppointment;
import com.taldania.wastelibrary.comm.RESTRegisterServerNotification;
import com.taldania.wastelibrary.comm.RESTSaveBulkLitterOrder;
import com.taldania.wastelibrary.comm.RESTSaveWasteAppointment;
import com.taldania.wastelibrary.comm.RESTSendOrderRequest;
import com.taldania.wastelibrary.comm.RESTSendTextileOrder;
import com.taldania.wastelibrary.comm.RESTUnregisterServerNotification;
import com.taldania.wastelibrary.database.InboxDAO;
import com.taldania.wastelibrary.database.NewsDAO;
import com.taldania.wastelibrary.database.SettingDAO;
import com.taldania.wastelibrary.helper.ConfigurationResult;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.helper.MapScreenHandler;
import com.taldania.wastelibrary.helper.StringHelper;
import com.taldania.wastelibrary.helper.StringUtils;
import com.taldania.wastelibrary.model.Address;
import com.taldania.wastelibrary.model.AppVersion;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.BulkLitterOrder;
import com.taldania.wastelibrary.model.CalendarLookup;
import com.taldania.wastelibrary.model.Category;
import com.taldania.wastelibrary.model.ChangeableContainer;
import com.taldania.wastelibrary.model.Config;
import com.taldania.wastelibrary.model.Container;
import com.taldania.wastelibrary.model.ContainerLocation;
import com.taldania.wastelibrary.model.GarbageType;
import com.taldania.wastelibrary.model.InboxDTO;
import com.taldania.wastelibrary.model.Location;
import com.taldania.wastelibrary.model.NewContainerLocation;
import com.taldania.wastelibrary.model.NewsDTO;
import com.taldania.wastelibrary.model.NotificationTimes;
import com.taldania.wastelibrary.model.Order;
import com.taldania.wastelibrary.model.PickupDateList;
import com.taldania.wastelibrary.model.Prices;
import com.taldania.wastelibrary.model.PublicSpaceReport;
import com.taldania.wastelibrary.model.ReportCategory;
import com.taldania.wastelibrary.model.ReportFormat;
import com.taldania.wastelibrary.model.Setting;
import com.taldania.wastelibrary.model.TextileOrder;
import com.taldania.wastelibrary.model.WasteABCItem;
import com.taldania.wastelibrary.model.WasteAppointment;
import com.taldania.wastelibrary.service.NotificationBroadcastReceiver;
import com.taldania.wastelibrary.service.NotificationIntentService;
import com.taldania.wastelibrary.task.AddressControllerTaskResult;
import com.taldania.wastelibrary.view.BasePhoneActivity;
import com.taldania.wastelibrary.view.BaseTabletActivity;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extending FirebaseMessagingService lets the platform call onNewToken on this class. The rest of
 * the app reaches the shared controller through getInstance, which hands out the configurator's
 * CUSTOM_CONTROLLER object rather than building one here.
 */
public class ApplicationController extends FirebaseMessagingService {

	/**
	 * Filled lazily by getInstance. Once set, it is returned as is, even if the configurator's
	 * CUSTOM_CONTROLLER later points elsewhere.
	 */
	private static ApplicationController instance = null;
	/**
	 * Shared by acquireWakelock and releaseWakeLock. Each acquire overwrites it, so a release
	 * always acts on the lock from the most recent acquire.
	 */
	private static PowerManager.WakeLock wakeLock = null;
	/**
	 * getProblemTypeList overwrites this with the queried city on every call, before the request
	 * is sent.
	 */
	public static String lastCityAsked;
	public MapScreenHandler mapScreenHandler;
	/**
	 * Holds the raw JSON of the last non-empty getContainerLocations response.
	 * getContainerLocationsOffline prefers it over the stored copy, but it lives only in memory.
	 */
	public String containerLocation;

	/**
	 * The first call copies the configurator's controller into the static field. Every later call
	 * returns that same object.
	 */
	public static ApplicationController getInstance() {
		if (instance == null) {
			instance = AbstractConfigurator.getInstance().CUSTOM_CONTROLLER;
		}
		return instance;
	}

	/**
	 * The pass works in three phases. It reads all flags and decides which one-time steps are
	 * pending, where a Setting counts as pending when its value is null or empty. It then starts
	 * background threads for the chosen steps. Finally it marks most flags "done" straight away,
	 * without waiting for those threads. So a step whose thread fails is not retried on the next
	 * start, except the address fix and the require_register_to_sn retry, whose flags change only
	 * on success.
	 */
	public void initialize() {

		// This may be null when no address has been chosen yet. Every later use goes through
		// addressRegistered or a branch guarded by it.
		final Address addr = ApplicationModel.getInstance().getUniqueAddress();

		SettingDAO settingDAO = new SettingDAO();
		final Setting settingDoneReRegister = settingDAO
				.getItemOrNew("reregisterdone");

		final Setting settingDoneRegister = settingDAO
				.getItemOrNew("registerSNdone");

		final Setting settingSnFix = settingDAO
				.getItemOrNew("sn_fix_applied");

		final Setting settingDoneUnRegister = settingDAO
				.getItemOrNew("unregisterSNdone");

		final Setting settingRecalculateTime = settingDAO
				.getItemOrNew("recalculatetime");

		final Setting settingTimeFix = settingDAO
				.getItemOrNew("timefix");
		
		final Setting settingAssureSNRegistration = settingDAO
				.getItemOrNew("assureSNRegistration");
		
		final Setting settingAddressfixApplied = settingDAO
				.getItemOrNew("addressfix");

		// Generate an unique user email
		final Setting settingTempEmail = settingDAO
				.getItemOrNew("tempEmail");
		// A random UUID-based value is created only when none is stored. Later starts keep reusing
		// the saved one.
		if (settingTempEmail.value == null || settingTempEmail.value.equals("")) {
			String t = UUID.randomUUID().toString();
			settingTempEmail.value = t + "@mail.example";
			settingDAO.save(settingTempEmail);
		}

		Setting settingRequireRegisterToSN = settingDAO
				.getItemOrNew("require_register_to_sn");
		// sendRegistrationToServer(true) writes "true" here before sending and deletes the setting
		// only when the server answers with error code 0. A non-empty value at startup therefore
		// means an earlier registration did not complete, and it is sent again.
		if (settingRequireRegisterToSN != null
				&& settingRequireRegisterToSN.value != null
				&& !settingRequireRegisterToSN.value.equals("")) {
			sendRegistrationToServer(true);
		}

		// An address counts as registered only when it has a non-empty zip code. Most of the steps
		// below depend on this.
		boolean addressRegistered = ((addr != null) && (addr.zipCode != null) && !addr.zipCode
				.equals(""));

		// Runs once per install, and only for devices that already had an address when the
		// configurator's SN switch-on fix is enabled.
		boolean applySnFix = false;
		if (settingSnFix == null
				|| (settingSnFix.value == null || settingSnFix.value
						.equals(""))) {
			if(addressRegistered && AbstractConfigurator.getInstance().APPLY_FIX_TO_INSTALLED_DEVICES_FOR_CHANGING_SN_CONFIG_OFF_TO_ON){	
				applySnFix = true;
			}
		}
		
		// The address fix depends only on its own flag and the configurator switch. Whether an
		// address exists is checked later, when deciding between a lookup and simply marking the
		// fix done.
		boolean applyAddressFix = false;
		if (settingAddressfixApplied == null
				|| (settingAddressfixApplied.value == null || settingAddressfixApplied.value
						.equals(""))) {
			if(AbstractConfigurator.getInstance().APPLY_ADDRESS_FIX_ON_START){	
				applyAddressFix = true;
			}
		}

		// Pending while "reregisterdone" is empty and an address exists. This triggers a fresh
		// address lookup and device registration below.
		boolean reRegister = false;
		if (settingDoneReRegister == null
				|| (settingDoneReRegister.value == null || settingDoneReRegister.value
						.equals(""))) {
			// re-register for notification
			if (addressRegistered) {
				reRegister = true;
			}
		}

		// Pending while "registerSNdone" is empty and an address exists. It decides whether the
		// re-register thread also re-sends the reminder registration.
		boolean checkSnRegistration = false;
		if (settingDoneRegister == null
				|| (settingDoneRegister.value == null || settingDoneRegister.value
						.equals(""))) {
			// check if registered for notification
			if (addressRegistered) {
				checkSnRegistration = true;
			}
		}

		// Unregistering applies only when "registerSNdone" was already set by an earlier start,
		// "unregisterSNdone" is still empty, and server reminders are now turned off in the
		// configurator.
		boolean unregisterFromServerNotification = false;
		if (settingDoneRegister != null
				&& (settingDoneRegister.value != null && !settingDoneRegister.value
						.equals(""))
				&& (settingDoneUnRegister.value == null || settingDoneUnRegister.value.equals(""))) {
			// check if still unregistered for notification (feature off)
			if (!AbstractConfigurator.getInstance().ACTIVATE_SERVER_NOTIFICATION_WITH_REMINDER
					&& addressRegistered) {
				unregisterFromServerNotification = true;
			}
		}

		boolean recalculateNotificationTimes = false;
		if (settingRecalculateTime == null
				|| (settingRecalculateTime.value == null || settingRecalculateTime.value
						.equals(""))) {
			// check if notification times are recalculated
			recalculateNotificationTimes = true;
		}

		boolean notificationTimeFixPending = false;
		if (settingTimeFix == null
				|| (settingTimeFix.value == null || settingTimeFix.value
						.equals(""))) {
			// check if the notification time fix is applied
			notificationTimeFixPending = true;
		}
		// Two flags serve two configurations. With USE_EXTENDED_REMINDER_TIMES on and
		// REMINDER_TIMES_APPLY_FIX off, the conversion runs while "recalculatetime" is pending.
		// With REMINDER_TIMES_APPLY_FIX on, it runs while "timefix" is pending. Turning the fix
		// switch on later can therefore trigger one more conversion on an install that has already
		// converted.
		boolean applyNotificationTimeFix = addressRegistered
				&& (AbstractConfigurator.getInstance().USE_EXTENDED_REMINDER_TIMES)
				&& ((recalculateNotificationTimes && !AbstractConfigurator.getInstance().REMINDER_TIMES_APPLY_FIX) || (notificationTimeFixPending && AbstractConfigurator.getInstance().REMINDER_TIMES_APPLY_FIX));

		// A null flag value always asks for the check. An empty value asks only when server
		// reminders are active. The next statement also requires notifications to be on and an
		// address to exist.
		boolean assureSNRegistration = false;
		if (settingAssureSNRegistration == null
				|| (settingAssureSNRegistration.value == null)
				|| (settingAssureSNRegistration.value.equals("")
						&& AbstractConfigurator.getInstance().ACTIVATE_SERVER_NOTIFICATION_WITH_REMINDER)) {
			assureSNRegistration = true;
		}

		assureSNRegistration &= ApplicationModel.getInstance().isNotificationsOn()
				&& addressRegistered;
		
		// The lookup is needed only for addresses with an addition or indication. Any other
		// address, including a missing one, just gets the flag marked done.
		if(applyAddressFix){
			if(addressRegistered && (addr.houseNumberAddition != null || addr.houseNumberIndication != null)){
				final Address address = addr;

				new Thread(new Runnable() {
					@Override
					public void run() {
						// The stored unique reference is copied before the lookup. It is used to
						// find the same address again in the server's result list.
						final String unique = address.unique;
						CommunicationResult result = new RESTGetAddress(
								address.zipCode, address.houseNumber,
								address.houseLetter, address.houseNumberAddition, address.houseNumberIndication)
								.doCallSync();

						final List<Address> addressList;

						JsonArray dataArray;
						try {
							// A missing result or data list raises a NullPointerException, which
							// is caught and treated like a non-array response: the list becomes
							// empty.
							if (result.dataList.isJsonArray()) {
								dataArray = result.dataList.getAsJsonArray();
							} else {
								dataArray = new JsonArray();
							}
						} catch (NullPointerException npe) {
							dataArray = new JsonArray();
						}

						Gson gson = new Gson();
						addressList = gson.fromJson(dataArray,
								new TypeToken<List<Address>>() {
								}.getType());

						Address address_old= null;

						// If several entries share the unique reference, the last one wins. With
						// no match, address_old stays null and the flag stays pending, so the fix
						// runs again on the next start.
						for (Address a : addressList) {
							if(a.unique.equals(unique)){
								address_old = a;
							}
						}
						if (addressList != null && address_old != null) {
							Address address = address_old;
							ApplicationModel.getInstance().setUniqueAddress(
									address);
							// Resetting the installed timestamp also moves the cut-off that
							// getMessages uses to skip older inbox messages.
							ApplicationModel.getInstance().setInstalledTimeStamp(StringHelper.getTheCurrentTimeStamp());
							// get the order type
							List<Order> orders = ApplicationController.getInstance().getOrderTypes();
							// save to the database
							ApplicationModel.getInstance().setOrderTypes(orders);
							
							// The flag is saved before the restart below. The next process start
							// then does not repeat the lookup.
							settingAddressfixApplied.value = "done";
							settingDAO.save(settingAddressfixApplied);

							// restart the app with the fixed address
							Intent i;
							// R.bool.isTablet decides which launcher activity the restart opens.
							if (LibraryConnector.getContext().getResources().getBoolean(R.bool.isTablet)) {
								i = new Intent(LibraryConnector.getContext(), BaseTabletActivity.class);
							} else {
								i = new Intent(LibraryConnector.getContext(), BasePhoneActivity.class);
							}

							// FLAG_CANCEL_CURRENT replaces any earlier pending intent with the
							// same request code. The AlarmManager call then relaunches the
							// activity 100 ms after the process exits.
							PendingIntent mPendingIntent = PendingIntent.getActivity(LibraryConnector.getContext(), 123456, i,
									PendingIntent.FLAG_CANCEL_CURRENT);
							AlarmManager mgr = (AlarmManager) LibraryConnector.getContext().getSystemService(Context.ALARM_SERVICE);
							mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
							// Exiting the process also stops any other threads started by this
							// initialize call.
							System.exit(0);

						}
					}
				}).start();
			}else{
				settingAddressfixApplied.value = "done";
				settingDAO.save(settingAddressfixApplied);
			}
		}
		
				
		// need to unregister and register for Notifications
		if (!reRegister || !checkSnRegistration) {
			// Applies only when re-register and the registration check are not both pending. When
			// both are pending, the re-register thread handles the reminder registration itself.
			// The flag is saved here at once, before the thread has done any work.
			if (applySnFix) {
				new Thread(new Runnable() {
					@Override
					public void run() {

						// Local alarms are cancelled first so that server-side reminders and local
						// ones do not both fire.
						cancelNotificationSettings(LibraryConnector.getContext());

						// The stored selected time is turned into a string and passed to
						// StringHelper twice: once to get the day-before flag and once to get the
						// time string that goes to the server.
						boolean usesDayBefore = StringHelper
								.checkDayBeforeForSNFeature(""
										+ ApplicationModel.getInstance()
												.getSelectedTime());
						String selectedTime = StringHelper
								.getSelectedTime(""
										+ ApplicationModel.getInstance()
												.getSelectedTime());
						ApplicationController.getInstance()
								.sendServerNotificationRequest(
										ApplicationModel.getInstance()
												.isNotificationsOn(),
										selectedTime, usesDayBefore);

					}
				}).start();
				settingSnFix.value = "done";
				settingDAO.save(settingSnFix);
			}
		}

		// need to re-register
		if (reRegister) {
			// This copy is needed because checkSnRegistration is assigned more than once, so the
			// Runnable cannot capture it directly.
			final boolean checkSnRegistrationFinal = checkSnRegistration;
			new Thread(new Runnable() {
				@Override
				public void run() {
					CommunicationResult result = new RESTGetAddress(
							addr.zipCode, addr.houseNumber,
							addr.houseLetter, addr.houseNumberAddition, addr.houseNumberIndication)
							.doCallSync();
					List<Address> addresses = null;

					JsonArray dataArray;
					try {
						if (result.dataList.isJsonArray()) {
							dataArray = result.dataList.getAsJsonArray();
						} else {
							dataArray = new JsonArray();
						}
					} catch (NullPointerException npe) {
						dataArray = new JsonArray();
					}

					Gson gson = new Gson();
					addresses = gson.fromJson(dataArray,
							new TypeToken<List<Address>>() {
							}.getType());

					// Only the first matching address is used. With no results, the address, order
					// types and messaging registration are left unchanged.
					if (addresses != null && addresses.size() > 0) {
						// only first item
						Address address = addresses.get(0);
						ApplicationModel.getInstance().setUniqueAddress(
								address);
						// The installed timestamp is reset here just as in the address fix. This
						// affects which inbox messages getMessages keeps.
						ApplicationModel.getInstance().setInstalledTimeStamp(StringHelper.getTheCurrentTimeStamp());
						// get the order type
						List<Order> orders = ApplicationController.getInstance().getOrderTypes();
						// save to the database
						ApplicationModel.getInstance().setOrderTypes(orders);
						
						// The device registration is re-sent only while messages are on. The value
						// passed is that same flag, so it is always true here.
						if (ApplicationModel.getInstance().getMessagesOn()) {
							ApplicationController
									.getInstance()
									.sendRegistrationToServer(
											ApplicationModel
													.getInstance()
													.getMessagesOn());
						}
					}
					// The reminder re-registration happens only after the address refresh has
					// finished, so sendServerNotificationRequest reads the updated unique
					// reference.
					if (checkSnRegistrationFinal) {
						if (AbstractConfigurator.getInstance().ACTIVATE_SERVER_NOTIFICATION_WITH_REMINDER) {
							new Thread(new Runnable() {
								@Override
								public void run() {

									cancelNotificationSettings(LibraryConnector
											.getContext());

									boolean usesDayBefore = StringHelper
											.checkDayBeforeForSNFeature(""
													+ ApplicationModel
															.getInstance()
															.getSelectedTime());
									String selectedTime = StringHelper
											.getSelectedTime(""
													+ ApplicationModel
															.getInstance()
															.getSelectedTime());
									ApplicationController
											.getInstance()
											.sendServerNotificationRequest(
													ApplicationModel
															.getInstance()
															.isNotificationsOn(),
													selectedTime,
													usesDayBefore);

								}
							}).start();

						}
					}
				}
			}).start();
		}

		// unregister from server notifications when the feature is switched off
		if (unregisterFromServerNotification) {

			// cancelServerNotificationRequest reads the unique address on this thread and then
			// waits asynchronously for the Firebase token itself.
			new Thread(new Runnable() {
				@Override
				public void run() {
					cancelServerNotificationRequest();
				}
			}).start();

		}

		// recalculate notification times
		if (applyNotificationTimeFix) {

			// NotificationTimes maps the stored index from the old time table to the new one. The
			// converted index is written straight back to the model.
			int index = NotificationTimes
					.getNewIndexForOldTime(ApplicationModel.getInstance()
							.getNotificationTimeIndex());
			ApplicationModel.getInstance().setNotificationTimeIndex(index);
		}

		if (assureSNRegistration) {

			// This registers the device for messages, not for server reminders. It passes the
			// current messages setting, which may also be false, in which case the device is
			// removed.
			new Thread(new Runnable() {
				@Override
				public void run() {

					ApplicationController.getInstance()
							.sendRegistrationToServer(
									ApplicationModel.getInstance()
											.getMessagesOn());

				}
			}).start();

		}

		// save to database
		settingDoneReRegister.value = "done";
		// These flags are marked done regardless of which branches ran or whether their threads
		// succeeded. That is why each of these steps runs at most once per install.
		settingDAO.save(settingDoneReRegister);

		settingDoneRegister.value = "done";
		settingDAO.save(settingDoneRegister);

		settingDoneUnRegister.value = "done";
		settingDAO.save(settingDoneUnRegister);

		settingRecalculateTime.value = "done";
		settingDAO.save(settingRecalculateTime);

		// "timefix" is marked only while the fix switch is on, so it stays pending until the
		// configurator enables the fix.
		if (AbstractConfigurator.getInstance().REMINDER_TIMES_APPLY_FIX) {
			settingTimeFix.value = "done";
			settingDAO.save(settingTimeFix);
		}
		
		settingAssureSNRegistration.value = "done";
		settingDAO.save(settingAssureSNRegistration);

		// schedule local notifications using alarms
		if (!AbstractConfigurator.getInstance().ACTIVATE_SERVER_NOTIFICATION_WITH_REMINDER) {
			// Local alarms are used only when server reminders are off. Turning notifications off
			// cancels any alarms that are still pending.
			if (ApplicationModel.getInstance().isNotificationsOn()) {
				setNextNotificationSettings(
						LibraryConnector.getContext());
			} else {
				cancelNotificationSettings(
						LibraryConnector.getContext());
			}
		}

	}
	
	
	@Override
	public void onNewToken(String s) {
		// Firebase calls this when the messaging token changes. Both registrations below must be
		// sent again with the new token.
		Log.v("UPDATER","OnNewToken is called");

		// The device registration is renewed only while messages are on. sendRegistrationToServer
		// fetches the current token itself.
		if (ApplicationModel.getInstance().getMessagesOn()) {
			new Thread(new Runnable() {
				@Override
				public void run() {

					sendRegistrationToServer(true);

				}
			}).start();
			
		}
		
		
        SettingDAO settingDAO = new SettingDAO();
        final Setting registerSettings = settingDAO
	                .getItemOrNew("registerSNdone");
	        
		// Server reminders exist only while the configurator turns them on.
		if (AbstractConfigurator.getInstance().ACTIVATE_SERVER_NOTIFICATION_WITH_REMINDER && ApplicationModel.getInstance().isNotificationsOn() && registerSettings!= null && (registerSettings.value != null && !registerSettings.value.equals(""))) {
			
			new Thread(new Runnable() {
				@Override
				public void run() {

					Log.v("UPDATER","Calling  registerServerNotification with updated token");

					boolean usesDayBefore = StringHelper
							.checkDayBeforeForSNFeature(""
									+ ApplicationModel.getInstance()
											.getSelectedTime());
					String selectedTime = StringHelper
							.getSelectedTime(""
									+ ApplicationModel.getInstance()
											.getSelectedTime());
					ApplicationController
							.getInstance()
							.sendServerNotificationRequest(
									true,
									selectedTime,
									usesDayBefore);

				}
			}).start();
		}
	}

	public void setMapScreenhandler(MapScreenHandler mapScreenHandler) {
		this.mapScreenHandler = mapScreenHandler;
	}

	/**
	 * Picks a litter problem type for an Android geocoder address. It returns the type's unique,
	 * "-1" when the address has no locality, or "-2" when the city's list has no suitable entry. A
	 * list with exactly one type returns it whatever its description. Otherwise a description
	 * containing "zwerfafval" wins over one that only contains both "zwerf" and "afval", and
	 * within each kind the last match counts. For example, types [X "... zwerf en afval", Y
	 * "zwerfafval"] give Y, and a list of only X gives X. The list comes from
	 * ApplicationModel.getProblemTypeList, not from this class's method of the same name.
	 */
	public String checkForLitterProblemTypes(android.location.Address address) {
		String litterProblemType = "";

		if (address != null && address.getLocality() != null
				&& !address.getLocality().equals("")) {

			// get the actual city
			String city = address.getLocality();

			// find the unique type for the city
			List<ReportFormat> possibleTypes = ApplicationModel.getInstance()
					.getProblemTypeList(city);

			// if there is only one possibility select that one
			if (possibleTypes != null && possibleTypes.size() == 1) {
				litterProblemType = possibleTypes.get(0).unique;
			} else {
				int indexLitter = -1;
				int indexRubbish = -1;
				if (possibleTypes != null) {
					int i = 0;
					for (ReportFormat pt : possibleTypes) {
						String description = pt.description.toLowerCase();

						if (description.contains("zwerfafval")) {
							indexLitter = i;
						} else if (description.contains("zwerf")
								&& description.contains("afval")) {
							indexRubbish = i;
						}
						i++;
					}
				}
				if (indexLitter > -1) {
					litterProblemType = possibleTypes.get(indexLitter).unique;
				} else if (indexRubbish > -1) {
					litterProblemType = possibleTypes.get(indexRubbish).unique;
				} else {
					// city not found!
					litterProblemType = "-2";
				}
			}

		} else {
			// address not found!
			litterProblemType = "-1";
		}

		return litterProblemType;
	}

	/**
	 * Queries the litter categories for a city. It returns an empty list instead of null when the
	 * server sends none.
	 */
	public List<ReportFormat> getProblemTypeList(String city) {
		// store the city for further reference
		lastCityAsked = city;

		// query the server
		final CommunicationResult result = new RESTGetLitterCategory(city)
				.doCallSync();

		Gson gson = new Gson();
		final List<ReportFormat> problemTypeList = gson.fromJson(
				result.dataList, new TypeToken<List<ReportFormat>>() {
				}.getType());

		if (problemTypeList != null && problemTypeList.size() > 0) {
			return problemTypeList;
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * Lists the containers registered at the given address. An empty or missing response becomes
	 * an empty list.
	 */
	public List<Container> getAddressContainerList(Address address) {

		// query the server
		final CommunicationResult result = new RESTListContainersOnAddress(
				address).doCallSync();

		Gson gson = new Gson();
		final List<Container> containerList = gson.fromJson(result.dataList,
				new TypeToken<List<Container>>() {
				}.getType());

		if (containerList != null && containerList.size() > 0) {
			return containerList;
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * Fetches pickup dates for each waste type in a date range and cleans them up in two passes.
	 * First, every date in the first clean-green-waste entry is removed from the first green-waste
	 * entry, and that trimmed list is given to every green-waste entry. Second, entries whose
	 * codes match ignoring case are merged into the first one, which collects all their dates. For
	 * example, codes [A, B, a] become [A with A's and a's dates, B]. The method returns null when
	 * the server sends nothing, which getForgottenContainer checks for.
	 */
	@SuppressLint("SimpleDateFormat")
	public List<GarbageType> getGargabeCalendarDate(Address address,
			String startdate, String enddate) {
		// query the server
		final CommunicationResult result = new RESTGetContainerDates(address,
				startdate, enddate).doCallSync();

		// Pickup dates come as timestamps without a zone or milliseconds. This pattern is what
		// lets Gson parse them into Date objects.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
				.create();
		final List<GarbageType> garbagetypeList = gson.fromJson(
				result.dataList, new TypeToken<List<GarbageType>>() {
				}.getType());

		// green waste pickup dates that are also clean green waste pickup
		// dates are removed from the green waste type
		if (garbagetypeList != null && garbagetypeList.size() > 0) {

			List<GarbageType> GSType = new ArrayList<>();
			List<GarbageType> GAType = new ArrayList<>();

			for (int i = 0; i < garbagetypeList.size(); i++) {
				if (garbagetypeList.get(i).code
						.equalsIgnoreCase(AbstractConfigurator.getInstance().cleanGreenWaste.code)) {
					GSType.add(garbagetypeList.get(i));
				} else if (garbagetypeList.get(i).code
						.equalsIgnoreCase(AbstractConfigurator.getInstance().greenWaste.code)) {
					GAType.add(garbagetypeList.get(i));
				}

			}
			// The trimming applies only when both waste kinds are present, and only their first
			// entries are compared.
			if (GSType.size() > 0 && GAType.size() > 0) {

				for (int i = 0; i < GSType.get(0).pickupDateList.size(); i++) {
					for (int j = 0; j < GAType.get(0).pickupDateList.size(); j++) {
						if (GSType.get(0).pickupDateList.get(i).equals(
								GAType.get(0).pickupDateList.get(j))) {
							GAType.get(0).pickupDateList.remove(j);
						}
					}
				}
				for (int i = 0; i < garbagetypeList.size(); i++) {
					if (garbagetypeList.get(i).code
							.equalsIgnoreCase(AbstractConfigurator.getInstance().greenWaste.code)) {
						garbagetypeList.get(i).pickupDateList = GAType.get(0).pickupDateList;
					}

				}
			}
			
			// The merge adds dates to the first object of each code. The returned list therefore
			// shares, and changes, objects from the parsed list.
			List<GarbageType> finalGarbageTypetList = new ArrayList<>();

			for (int i = 0; i < garbagetypeList.size(); i++) {

				boolean isData = false;
				if (finalGarbageTypetList.size() > 0) {
					// loop through our collected Data
					for (int j = 0; j < finalGarbageTypetList.size(); j++) {
						// first check if this type is already in garbageType
						// list
						if (garbagetypeList.get(i).code
								.equalsIgnoreCase(finalGarbageTypetList.get(j).code)) {

							// if we find matching type then add all the pickup
							// date to that
							// type
							finalGarbageTypetList.get(j).pickupDateList
									.addAll(garbagetypeList.get(i).pickupDateList);

							isData = true;
							break;
						}
					}

					// if we don't find type in the already available list then
					// add
					// this type into finalGarbageTypetList
					if (isData == false) {
						finalGarbageTypetList.add(garbagetypeList.get(i));
						
					}
				}

				// if this the very first object in garbageType list add it into
				// finalGarbageTypetList
				else if (finalGarbageTypetList.size() == 0) {
					finalGarbageTypetList.add(garbagetypeList.get(i));
				}

			}
			return finalGarbageTypetList;
		}

		return null;
	}

	/**
	 * Unlike most lookups here, this returns the server's error code as well, so the caller can
	 * tell a failed call from an empty result. The list may be empty, but it is not null.
	 */
	public AddressControllerTaskResult getUniqueAddressesReferences(
			String zipCode, String houseNumber) {

		CommunicationResult result = new RESTGetAddress(zipCode, houseNumber)
				.doCallSync();
		final List<Address> addressList;

		JsonArray dataArray;
		try {
			if (result.dataList.isJsonArray()) {
				dataArray = result.dataList.getAsJsonArray();
			} else {
				dataArray = new JsonArray();
			}
		} catch (NullPointerException npe) {
			dataArray = new JsonArray();
		}

		Gson gson = new Gson();
		addressList = gson.fromJson(dataArray, new TypeToken<List<Address>>() {
		}.getType());

		AddressControllerTaskResult taskResult = new AddressControllerTaskResult();
		taskResult.addressList = addressList;
		taskResult.errorCode = result.errorCode;

		return taskResult;
	}

	/**
	 * The map center is sent as decimal strings. No locations gives an empty list.
	 */
	public List<Location> getLocationList(final LatLng center) {

		CommunicationResult result = new RESTListDistrictContainers(
				Double.toString(center.latitude),
				Double.toString(center.longitude)).doCallSync();

		Gson gson = new Gson();
		final List<Location> locationList = gson.fromJson(result.dataList,
				new TypeToken<List<Location>>() {
				}.getType());

		if (locationList != null && locationList.size() > 0) {
			return locationList;
		}
		return new ArrayList<>();

	}

	/**
	 * Only the first location in the response is returned. The result is null when there is none.
	 */
	public Location getContainerDetails(final double latitude,
			final double longitude, final int containerId) {

		CommunicationResult result = new RESTGetContainerDetails(
				Double.toString(latitude), Double.toString(longitude),
				Integer.toString(containerId)).doCallSync();

		Gson gson = new Gson();
		final List<Location> locationList = gson.fromJson(result.dataList,
				new TypeToken<List<Location>>() {
				}.getType());

		if (locationList != null && locationList.size() > 0) {
			return locationList.get(0);
		}
		return null;

	}

	/**
	 * Requires a stored unique address, because its unique reference is read without a null check.
	 */
	public List<WasteAppointment> getListWasteAppointment() {

		final Address myUniqueAddress = ApplicationModel.getInstance()
				.getUniqueAddress();

		CommunicationResult result = new RESTListWasteAppointment(
				myUniqueAddress.unique).doCallSync();

		Gson gson = new Gson();
		final List<WasteAppointment> appointmentList = gson.fromJson(
				result.dataList, new TypeToken<List<WasteAppointment>>() {
				}.getType());

		if (appointmentList != null && appointmentList.size() > 0) {
			return appointmentList;
		}
		return new ArrayList<>();
	}

	/**
	 * Returns the appointment list the server sends back after saving, or an empty list.
	 */
	public List<WasteAppointment> saveWasteAppointment(String wasteType,
			List<String> dates) {

		final Address myUniqueAddress = ApplicationModel.getInstance()
				.getUniqueAddress();

		CommunicationResult result = new RESTSaveWasteAppointment(
				myUniqueAddress.unique, wasteType, dates).doCallSync();

		Gson gson = new Gson();
		final List<WasteAppointment> appointmentList = gson.fromJson(
				result.dataList, new TypeToken<List<WasteAppointment>>() {
				}.getType());

		if (appointmentList != null && appointmentList.size() > 0) {
			return appointmentList;
		}
		return new ArrayList<>();
	}

	/**
	 * Returns only the call's status flag. The response data is ignored.
	 */
	public boolean deleteWasteAppointment(List<Integer> ids) {

		CommunicationResult result = new RESTDeleteWasteAppointments(ids)
				.doCallSync();

		return result.status;
	}

	/**
	 * initialize also uses this to refresh the stored order types after an address change.
	 */
	public List<Order> getOrderTypes() {

		final Address myUniqueAddress = ApplicationModel.getInstance()
				.getUniqueAddress();

		CommunicationResult result = new RESTFetchOrderTypes(myUniqueAddress)
				.doCallSync();

		Gson gson = new Gson();
		final List<Order> orderlist = gson.fromJson(result.dataList,
				new TypeToken<List<Order>>() {
				}.getType());

		if (orderlist != null && orderlist.size() > 0) {
			return orderlist;
		}
		return new ArrayList<>();
	}

	public List<Order> getCitizenReportTypes() {

		final Address myUniqueAddress = ApplicationModel.getInstance()
				.getUniqueAddress();

		CommunicationResult result = new RESTFetchCitizenReportTypes(
				myUniqueAddress).doCallSync();

		Gson gson = new Gson();
		final List<Order> orderlist = gson.fromJson(result.dataList,
				new TypeToken<List<Order>>() {
				}.getType());

		if (orderlist != null && orderlist.size() > 0) {
			return orderlist;
		}
		return new ArrayList<>();
	}

	/**
	 * Builds the date range before fetching pickups. Yearly mode runs from 1 January to 31
	 * December of the given date's year. Otherwise the date argument is ignored and the range runs
	 * from yesterday to today, by the device clock. Entries whose code is blank (" " or "") are
	 * dropped, and a null calendar result gives an empty list.
	 */
	public ArrayList<GarbageType> getForgottenContainer(Date date,
			Address address, boolean yearly) {
		String startdate;
		String enddate;

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

		if (yearly) {

			Calendar cal = Calendar.getInstance();

			
			cal.setTime(date);
			// Setting the day of the year to 1 moves to 1 January. setTime is called again before
			// computing the end, so that the month change starts from the original date.
			cal.set(Calendar.DAY_OF_YEAR, 1);
			startdate = simpleDateFormat.format(cal.getTime());

			cal.setTime(date);
			cal.set(Calendar.MONTH, 11); // 11 = december
			cal.set(Calendar.DAY_OF_MONTH, 31);
			enddate = simpleDateFormat.format(cal.getTime());
		} else {

			final Calendar calendar = Calendar.getInstance(Locale.getDefault());
			calendar.add(Calendar.DAY_OF_YEAR, -1);
			final Calendar endcalendar = Calendar
					.getInstance(Locale.getDefault());

			startdate = simpleDateFormat.format(calendar.getTime());
			enddate = simpleDateFormat.format(endcalendar.getTime());
		}

		ArrayList<GarbageType> containerArray = new ArrayList<>();

		List<GarbageType> garbagetypelist = getGargabeCalendarDate(address,
				startdate, enddate);

		if (garbagetypelist != null) {

			for (GarbageType ct : garbagetypelist) {

				if (" ".equals(ct.code) || "".equals(ct.code)) {
					continue;
				} else {
					containerArray.add(ct);
				}
			}

		}

		return containerArray;
	}

	/**
	 * Stores categories in a flat key layout: "cat"+n holds the n-th title, and title+m holds that
	 * title's m-th item. For example, a title "Roads" with two items gives cat0=Roads, Roads0 and
	 * Roads1. The old layout is removed first so that entries beyond the new count do not survive.
	 * commit writes all the keys in one synchronous step.
	 */
	public void saveCategoryList(List<ReportCategory> categoryList) {

		removeCategoryList();

		final SharedPreferences pref = LibraryConnector.getPreferences();
		final SharedPreferences.Editor editor = pref.edit();

		int n = 0;
		for (ReportCategory cat : categoryList) {

			editor.putString("cat" + n, cat.categoryTitle);
			n++;

			int m = 0;
			for (String category : cat.categoryItems) {

				editor.putString(cat.categoryTitle + m, category);
				m++;
			}
		}
		editor.commit();
	}

	/**
	 * Walks the same key layout, using "|" as the default value that marks the end of a sequence.
	 * Removal stops at the first missing index, so keys after a gap are left in place. The reads
	 * use the preferences as they were, because the editor's removals apply only at commit.
	 */
	public void removeCategoryList() {

		final SharedPreferences pref = LibraryConnector.getPreferences();
		final SharedPreferences.Editor editor = pref.edit();

		int n = 0;
		while (true) {

			String cat = pref.getString("cat" + n, "|");
			if (cat.equals("|")) {
				break;
			}

			editor.remove("cat" + n);
			n++;

			int m = 0;
			while (true) {

				String category = pref.getString(cat + m, "|");
				if (category.equals("|")) {
					break;
				}

				editor.remove(cat + m);
				m++;
			}
		}
		editor.commit();
	}

	/**
	 * Rebuilds the categories in the order they were stored, stopping at the first missing "cat"
	 * index. Stored data that never used the layout gives an empty list.
	 */
	public List<ReportCategory> getCategoryList() {

		List<ReportCategory> categoryList = new ArrayList<>();

		final SharedPreferences pref = LibraryConnector.getPreferences();

		int n = 0;
		while (true) {

			String cat = pref.getString("cat" + n, "|");
			if (cat.equals("|")) {
				break;
			}

			ReportCategory reportCategory = new ReportCategory();
			reportCategory.categoryTitle = cat;
			n++;

			int m = 0;
			while (true) {

				String category = pref.getString(cat + m, "|");
				if (category.equals("|")) {
					break;
				}

				reportCategory.categoryItems.add(category);
				m++;
			}
			categoryList.add(reportCategory);
		}
		return categoryList;
	}

	/**
	 * Fetches report categories without an address. No data gives an empty list.
	 */
	public List<Category> getReportCategories() {

		final CommunicationResult result = new RESTGetReportCategories()
				.doCallSync();

		Gson gson = new Gson();
		final List<Category> reportCategoryList = gson.fromJson(result.dataList,
				new TypeToken<List<Category>>() {
				}.getType());

		if (reportCategoryList != null && reportCategoryList.size() > 0) {
			return reportCategoryList;
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * Lists categories for the stored unique address. No data gives an empty list.
	 */
	public List<Category> listCategories() {

		final Address myUniqueAddress = ApplicationModel.getInstance()
				.getUniqueAddress();

		final CommunicationResult result = new RESTListCategories(
				myUniqueAddress).doCallSync();

		Gson gson = new Gson();
		final List<Category> categoryList = gson.fromJson(result.dataList,
				new TypeToken<List<Category>>() {
				}.getType());

		if (categoryList != null && categoryList.size() > 0) {
			return categoryList;
		} else {
			return new ArrayList<>();
		}
	}

	@SuppressLint("SimpleDateFormat")
	@SuppressWarnings("deprecation")
	public String sendReport(String lastName, String firstName, String phone,
			String email, byte pictureData[], android.location.Address address, LatLng location,
			String category, String subject) {

		// Returns "1" only when the server answers with message code 107. Every other outcome,
		// including an exception, leaves "-1".
		String resultCode = "-1";

		String litterProblemType = null;
		// The litter category stays null when the configurator skips categories. The value sent is
		// the last one stored in the model.
		if (!AbstractConfigurator.getInstance().SKIP_LITTER_CATEGORY) {
			litterProblemType = ApplicationModel.getInstance()
					.getLastLitterCategory();
		}

		// The stored address parts, such as addressref, the house number fields and the postcode,
		// come from the default shared preferences. A missing key is sent as an empty string.
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(LibraryConnector.getContext());

		JSONObject extraData = new JSONObject();
		try {
			extraData.put("CommunityId",
					AbstractConfigurator.getInstance().REPORT_MAIN_COMMUNITY_ID);
			extraData.put("tg_WhatIsFound", category);
			extraData.put("tg_HowMuch", "");
			extraData.put("tg_Location", subject);
			extraData.put("ReportBack", "false");
			extraData.put("tg_TelephoneNumber", phone);
			extraData.put("AddressUnique",
					pref.getString("addressref", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String city = null;
		String houseNumber = null;
		String street = null;
		String postcode = null;

		if (address != null) {

			city = address.getLocality();
			if (address.getLocality() != null
					&& address.getLocality().trim()
							.equalsIgnoreCase("Hengelo")) {
				// A locality equal to "Hengelo", ignoring case and surrounding spaces, is sent as
				// "Hengelo OV". All five report methods in this class apply this rewrite.
				city = "Hengelo OV";
			}
			houseNumber = address.getFeatureName();
			street = address.getThoroughfare();
			// A missing postal code is sent as an empty string. When the whole address is missing,
			// it stays null.
			if (address.getPostalCode() != null) {
				postcode = "";
				postcode += address.getPostalCode();
			} else {
				postcode = "";
			}
		}
		final CommunicationResult result = new RESTAddReport(pictureData, city,
				"", "Melding Zwerfafval", houseNumber, "", (location == null) ? null
						: ("" + location.latitude),
				(location == null) ? null : ("" + location.longitude),
				street, "CITIZEN", "LITTER", postcode,
				litterProblemType, extraData, email,
				pref.getString("housenumber", ""),
				pref.getString("houseletter", ""),
				pref.getString("housenumberaddition", ""),
				pref.getString("housenumberindication", ""), phone,
				pref.getString("postcode", "").replace(" ", ""),
				"", "", lastName, firstName).doCallSync();
		// The photo data is released after the call whatever the outcome, so a retry needs the
		// picture again.
		ApplicationModel.getInstance().releasePhotoData();
		try {
			// An exception here, for example from a null result, is swallowed and leaves "-1".
			if (result.messageCode == 107) {
				resultCode = "1";
			}
		} catch (Exception e) {

		}
		return resultCode;
	}

	/**
	 * Sends a report without a picture or coordinates. The container supplies the code, the
	 * description and the report category. The option field is added only when a report number is
	 * given.
	 */
	@SuppressWarnings("deprecation")
	public String sendForgottenContainerReport(Address address,
			Container container, String phoneNumber, String emailId, String remark,
			String reportNumber) {
		String resultCode = "-1";
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(LibraryConnector.getContext());

		JSONObject extraData = new JSONObject();
		try {
			extraData.put("CommunityId",
					AbstractConfigurator.getInstance().REPORT_MAIN_COMMUNITY_ID);
			extraData.put("tg_Location", remark);
			extraData.put("tg_RouteInfo", container.description);
			extraData.put("AddressUnique",
					pref.getString("addressref", ""));
			if (reportNumber != null) {
				extraData.put("option", reportNumber);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String city;
		// Requires a non-null address, because its city is read directly.
		if (address.city != null && address.city.trim().equalsIgnoreCase("Hengelo")) {
			city = "Hengelo OV";
		} else {
			city = address.city;
		}		
		final CommunicationResult result = new RESTAddReport(null, city,
				container.code, "Melding vergeten container", address.houseNumber,
				address.houseLetter, "", "", address.street, "CITIZEN",
				"FORGOTTEN", address.zipCode, container.reportCategory,
				extraData, emailId, pref.getString("housenumber", ""),
				pref.getString("houseletter", ""),
				pref.getString("housenumberaddition", ""),
				pref.getString("housenumberindication", ""), phoneNumber,
				pref.getString("postcode", "").replace(" ", ""),
				"",
				"",
				"",
				"").doCallSync();
		try {
			if (result.messageCode == 107) {
				resultCode = "1";
			}
		} catch (Exception e) {

		}
		return resultCode;
	}

	/**
	 * Requires non-null loc and containerLocation, because both are read directly. The phone
	 * number comes from the model, not from a parameter.
	 */
	@SuppressWarnings("deprecation")
	public String sendFullContainerReport(Location containerLocation,
			String emailId, byte pictureData[], String categoryId,
			LatLng loc, String fractionCode, String reasonFull,
			String whereToFind, String modifiedPostalCode) {
		String resultCode = "-1";

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(LibraryConnector.getContext());

		JSONObject extraData = new JSONObject();
		try {
			extraData.put("CommunityId",
					AbstractConfigurator.getInstance().REPORT_MAIN_COMMUNITY_ID);
			extraData.put("tg_FractionCode", fractionCode);
			extraData.put("tg_ReasonFull", reasonFull);
			extraData.put("AddressUnique",
					pref.getString("addressref", ""));
			if (whereToFind != null) {
				// The where-to-find value is added only when present, so the server sees no key
				// instead of a null.
				extraData.put("tg_TrommelTeOpenen", whereToFind);
			}
			extraData.put("LocationRemark", containerLocation.locationRemark);
			extraData.put("ContainerExternalID", containerLocation.unique);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String city;
		if (containerLocation.city != null && containerLocation.city.trim().equalsIgnoreCase("Hengelo")) {
			city = "Hengelo OV";
		} else {
			city = containerLocation.city;
		}
		
		final CommunicationResult result = new RESTAddReport(pictureData, city,
				containerLocation.description, "Melding volle container",
				containerLocation.houseNumber, "",
				Double.toString(loc.latitude), Double.toString(loc.longitude),
				containerLocation.street, "CITIZEN", "FULL", modifiedPostalCode,
				categoryId, extraData, emailId, pref.getString("housenumber", ""),
				pref.getString("houseletter", ""),
				pref.getString("housenumberaddition", ""),
				pref.getString("housenumberindication", ""), ApplicationModel
						.getInstance().getPhonenumber(),
						pref.getString("postcode", "").replace(" ", ""),
				"", "", "", "").doCallSync();
		ApplicationModel.getInstance().releasePhotoData();
		try {
			if (result.messageCode == 107) {
				resultCode = "1";
			}
		} catch (Exception e) {

		}
		return resultCode;
	}

	@SuppressWarnings("deprecation")
	public String sendLitterReport(String phone, String email,
			byte pictureData[], android.location.Address address, LatLng loc,
			String what, String amount, String location) {
		String resultCode = "-1";
		// The checks run in this order: "-3" when a location is required but the address has no
		// locality, then "-2" when no problem type fits. When a location is optional and the
		// address has no locality, the check returns "-1", and that value is sent as the problem
		// type.
		if (AbstractConfigurator.getInstance().LOCATION_IS_MANDATORY 
				&& (address == null || address.getLocality() == null || address
						.getLocality().equals(""))) {
			return "-3";
		}
		String litterProblemType = checkForLitterProblemTypes(address);

		if (litterProblemType.equals("-2")) {
			resultCode = litterProblemType;
			return resultCode;
		}

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(LibraryConnector.getContext());
		JSONObject extraData = new JSONObject();
		try {
			extraData.put("CommunityId",
					AbstractConfigurator.getInstance().REPORT_MAIN_COMMUNITY_ID);
			extraData.put("tg_WhatIsFound", what);
			extraData.put("tg_HowMuch", amount);
			extraData.put("tg_Location", location);
			extraData.put("AddressUnique",
					pref.getString("addressref", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String houseNumber = null;
		String street = null;
		String postcode = null;
		String city = null;

		if (address != null) {
			houseNumber = address.getFeatureName();

			// The house number is cut to its first 10 characters. For example, a 14-character
			// feature name "Marktplein 12A" is sent as "Marktplein".
			if (address.getFeatureName() != null
					&& !"".equals(address.getFeatureName())
					&& address.getFeatureName().length() > 10) {
				houseNumber = address.getFeatureName().substring(0, 10);
			}
			city = address.getLocality();
			if (address.getLocality() != null
					&& address.getLocality().trim().equalsIgnoreCase("Hengelo")) {
				city = "Hengelo OV";
			}
			street = address.getThoroughfare();
			postcode = address.getPostalCode();
		}

		final CommunicationResult result = new RESTAddReport(pictureData, city,
				"", "Melding Zwerfafval", houseNumber, "", (loc == null) ? null
						: ("" + loc.latitude),
				(loc == null) ? null : ("" + loc.longitude),
				street, "CITIZEN", "LITTER", postcode,
				litterProblemType, extraData, email,
				pref.getString("housenumber", ""),
				pref.getString("houseletter", ""),
				pref.getString("housenumberaddition", ""),
				pref.getString("housenumberindication", ""), phone,
				pref.getString("postcode", "").replace(" ", ""),
				"", "", "", "").doCallSync();
		ApplicationModel.getInstance().releasePhotoData();
		try {
			if (result.messageCode == 107) {
				resultCode = "1";
			}
		} catch (Exception e) {

		}
		return resultCode;
	}

	/**
	 * Both addresses must be non-null. The city rewrite changes altAddress in place, so the
	 * caller's object changes too. The result follows the same code 107 rule as the other reports.
	 */
	public String sendPublicSpaceReport(String phone, String email,
			byte pictureData[], Address address, Address altAddress,
			String latitude, String longitude, String whatIsFound,
			String location, String category, String subCategory,
			String subSubCategory, String categoryId, String subCategoryId,
			boolean notifyMe) {

		String resultCode = "-1";

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(LibraryConnector.getContext());

		JSONObject extraData = new JSONObject();
		try {
			extraData.put("CommunityId",
					AbstractConfigurator.getInstance().REPORT_MAIN_COMMUNITY_ID);
			extraData.put("tg_WhatIsFound", whatIsFound);
			extraData.put("tg_HowMuch", "");
			extraData.put("tg_Location", location);
			extraData.put("NotifyMe", notifyMe ? "true" : "false");
			extraData.put("AddressUnique",
					pref.getString("addressref", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The alternative address is passed to RESTAddReport as a whole object, so its city has to
		// be rewritten on the object itself.
		if (altAddress.city != null && altAddress.city.trim().equalsIgnoreCase("Hengelo")) {
			altAddress.city = "Hengelo OV";
		}

		String city;
		if (address.city != null && address.city.trim().equalsIgnoreCase("Hengelo")) {
			city = "Hengelo OV";
		} else {
			city = address.city;
		}
		
		CommunicationResult result = new RESTAddReport(category, subCategory, subSubCategory, categoryId,
				subCategoryId, pictureData, "Melding buurtonderhoud",
				latitude, longitude, city,
				address.zipCode, address.houseNumber, "", address.street,
				"PUBLICSPACE", "PUBLICSPACE", email, phone, altAddress, extraData)
				.doCallSync();
		
		ApplicationModel.getInstance().releasePhotoData();
		try {
			if (result.messageCode == 107) {
				resultCode = "1";
			}
		} catch (Exception e) {

		}
		return resultCode;
	}

	/**
	 * Returns true only when userMessage holds message code 183. A missing userMessage, a
	 * non-object value or a parse error all give false.
	 */
	public boolean getOrderPrice(BulkLitterOrder orderData, JSONArray addproducts) {

		final CommunicationResult result = new RESTGetOrderPrice(orderData,
				addproducts).doCallSync();
		boolean status = false;
		try {
			JsonObject orderStatus = result.userMessage.getAsJsonObject();
			int orderS = orderStatus.get("messageCode").getAsInt();

			if (orderS == 183) {
				status = true;
			}
		} catch (Exception e) {

		}
		return status;
	}

	/**
	 * Returns "1" only for message code 107, and "-1" otherwise.
	 */
	public String sendNewBulkLitterOrder(BulkLitterOrder orderData, JSONArray addproducts) {
		String resultCode = "-1";

		final CommunicationResult result = new RESTSaveBulkLitterOrder(
				orderData, addproducts).doCallSync();
		try {
			if (result.messageCode == 107) {
				resultCode = "1";
			}
		} catch (Exception e) {

		}
		return resultCode;
	}

	/**
	 * The owner data is always built from the stored unique address and the model's email. The
	 * address argument is passed separately as the order location.
	 */
	public String sendOrder(Address address, int orderType, String wasteType,
			double latitude, double longitude, String ownerName) {
		String resultCode = "-1";

		final Address myUniqueAddress = ApplicationModel.getInstance()
				.getUniqueAddress();

		JSONObject ownerData = new JSONObject();
		try {
			ownerData.put("addressref", myUniqueAddress.unique);
			ownerData.put("zipCode", myUniqueAddress.zipCode);
			ownerData.put("houseNumber", myUniqueAddress.houseNumber);
			ownerData.put("houseLetter", myUniqueAddress.houseLetter);
			ownerData.put("houseNumberAddition",
					myUniqueAddress.houseNumberAddition);
			ownerData.put("houseNumberIndication",
					myUniqueAddress.houseNumberIndication);
			ownerData.put("street", myUniqueAddress.street);
			ownerData.put("city", myUniqueAddress.city);

			ownerData.put("community", myUniqueAddress.community);
			ownerData.put("name", ownerName);
			ownerData.put("mail", ApplicationModel.getInstance().getEmail());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final CommunicationResult result = new RESTSendOrderRequest(address,
				orderType, wasteType, latitude, longitude, ownerData).doCallSync();
		try {
			if (result.messageCode == 107) {
				resultCode = "1";
			}
		} catch (Exception e) {

		}
		return resultCode;
	}

	// called at application start or re-start (installation done) to reset
	// all pending notifications
	public void setNextNotificationSettings(final Context context) {

		// Schedules one alarm for each future pickup. The stored index gives hours and minutes. An
		// hour value above 12 moves the alarm to the day before. For example, 19:30 with a pickup
		// at midnight rings at 19:30 the previous evening with evening text, while 7:00 rings at
		// 07:00 that morning. Exactly 12 stays on the pickup day, and because it is not below 12
		// it uses the evening text. Only alarm times after now are scheduled.
		int index = ApplicationModel.getInstance().getNotificationTimeIndex();

		int hours = NotificationTimes.getHoursFromIndex(index);
		int minutes = NotificationTimes.getMinutesFromIndex(index);

		Date dt = new Date();

		List<GarbageType> nextPickups = CalendarLookup.readOncomingDates();

		GregorianCalendar calPickup;
		Calendar cal = new GregorianCalendar();
		cal.setTime(dt);

		calPickup = new GregorianCalendar();
		calPickup.setTime(dt);

		// Existing alarms are cancelled only when pickup data exists. With no data, the old alarms
		// stay in place.
		if (nextPickups != null) {

			// first cancel all pending alarms
			cancelNotificationSettings(context);

			int alarmCounter = 0;
			for (GarbageType p : nextPickups) {
				if (!" ".equals(p.code)) {
					// a GarbageType object is available for a pickup day
					// pickup day should be only those which are upcoming
					int i = 0;
					// This skips the dates before now, which relies on the dates being sorted
					// oldest first.
					while (i < p.pickupDateList.size()
							&& p.pickupDateList.get(i).getTime() < dt.getTime()) {
						i++;
					}

					while (i < p.pickupDateList.size()) {
						// pickup dates are sorted
						Date pickup = p.pickupDateList.get(i);
						// setTime resets the calendar for each pickup, so offsets from the
						// previous pickup do not add up.
						calPickup.setTime(pickup);

						if (hours > 12) {
							calPickup.add(Calendar.DAY_OF_MONTH, -1);
						}
						calPickup.add(Calendar.HOUR, hours);
						calPickup.add(Calendar.MINUTE, minutes);
						if (calPickup.getTime().getTime() > dt.getTime()) {
							boolean morning = (hours < 12);
							createAlarm(p, calPickup, alarmCounter, morning,
									context);
							alarmCounter++;
						}
						i++;
					}

				}
			}
		}
	}

	/**
	 * PendingIntents are told apart by action, data and component, not by request code. The unique
	 * data URI is what keeps alarms with the shared code 9001 separate. When the configurator has
	 * no definition for the code, the description and text extras are null.
	 */
	private void createAlarm(GarbageType p, GregorianCalendar dt,
			int alarmCounter, boolean morning, Context context) {

		if (p != null) {

			AbstractConfigurator.GarbageDefinition g = AbstractConfigurator.getInstance().garbages
					.byCode(p.code);
			String shortDescription = null;
			String notificationText = null;
			if (g != null) {
				shortDescription = g.containerDescription;
				if (morning) {
					notificationText = g.notificationMorning;
				} else {
					notificationText = g.notificationEvening;
				}
			}

			Intent alarmReceiver = new Intent(context,
					NotificationBroadcastReceiver.class);
			Uri data = Uri.parse("fake://" + alarmCounter);
			alarmReceiver.setData(data);
			alarmReceiver.setAction("bogus");
			alarmReceiver.putExtra("containerDescription", shortDescription);
			alarmReceiver.putExtra("body", notificationText);
			alarmReceiver.putExtra("container_code", p.code);

			PendingIntent pendingIntent = PendingIntent
					.getBroadcast(context, 9001, alarmReceiver,
							PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP wakes the device at the wall-clock time computed by
			// setNextNotificationSettings.
			am.set(AlarmManager.RTC_WAKEUP,
					dt.getTimeInMillis(),
					pendingIntent);
		}
	}

	/**
	 * Rebuilds the same intent shape as createAlarm for counters 0 to 99, then cancels both the
	 * PendingIntent and its alarm. Alarms created with a counter of 100 or more are not covered.
	 */
	public void cancelNotificationSettings(Context context) {

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, NotificationBroadcastReceiver.class);
		i.setAction("bogus");
		for (int j = 0; j < 100; j++) {
			Uri data = Uri.parse("fake://" + j);
			i.setData(data);
			PendingIntent p = PendingIntent.getBroadcast(context, 9001, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			p.cancel();
			am.cancel(p);

		}
	}
	/**
	 * A daemon Timer runs the scheduling once, 10 seconds after the call. Being a daemon, it does
	 * not keep the process alive.
	 */
	public void startServicesOnBoot(final Context context) {

		// wait some seconds after boot before scheduling the notifications
		Timer timer = new Timer(true);
		TimerTask task = new TimerTask() {
			public void run() {
				setNextNotificationSettings(context);
			}
		};
		timer.schedule(task, 10000);

	}

	/**
	 * Returns the response's data element as a string. The information text is not parsed.
	 */
	public String getInformationScreenInfo() {

		CommunicationResult result = new RESTGetInformationScreenInfo()
				.doCallSync();

		return result.data.getAsString();
	}

	/**
	 * The raw config JSON is kept as a string only when it parses into at least one Config.
	 * Otherwise only the error code is filled in.
	 */
	public ConfigurationResult getConfiguration() {

		String community = ApplicationModel.getInstance().getUniqueAddress().community;

		CommunicationResult result = new RESTGetConfigurations(community).doCallSync();

		Gson gson = new Gson();
		final List<Config> configlist = gson.fromJson(result.dataList,
				new TypeToken<List<Config>>() {
		}.getType());

		ConfigurationResult resultclass = new ConfigurationResult();

		resultclass.errorCode = result.errorCode;
		if (configlist != null && configlist.size() > 0) {
			resultclass.config = result.dataList.toString();
		}

		return resultclass;

	}

	/**
	 * Returns the subcategories of the first WASTEABC category and stores them in the model. It
	 * returns null when there is none, and in that case the model keeps its previous items.
	 */
	public List<WasteABCItem> getWasteABC() {

		String community = ApplicationModel.getInstance().getUniqueAddress().community;
		JsonArray dataArray;
		
		final CommunicationResult result = new RESTListCategories("WASTEABC", community).doCallSync();

		try {
			if (result.dataList.isJsonArray()) {
				dataArray = result.dataList.getAsJsonArray();
			} else {
				dataArray = new JsonArray();
			}
		} catch (NullPointerException npe) {
			dataArray = new JsonArray();
		}
		Gson gson = new Gson();
		final List<WasteABCItem> categoryList = gson.fromJson(
				dataArray.getAsJsonArray(),
				new TypeToken<List<WasteABCItem>>() {
				}.getType());

		if (categoryList != null && categoryList.size() > 0) {
			List<WasteABCItem> wasteABCItemList = categoryList.get(0).subCategories;
			ApplicationModel.getInstance().setWasteABCItems(wasteABCItemList);
			return wasteABCItemList;
		}
		return null;
	}

	/**
	 * This is the only fetch here that checks the result for null. It returns the first pickup
	 * list, or null.
	 */
	public PickupDateList getBulkLitterPickupDates() {

		PickupDateList lastPickupDateList = null;

		String uniqueAddress = ApplicationModel.getInstance().getUniqueAddressReference();

		final CommunicationResult result = new RESTGetLitterPickUpDate(
				uniqueAddress).doCallSync();

		// get the result as a list (can be more than one) and use the first
		// item!
		final List<PickupDateList> pickupDateList;
		if (result == null) {
			pickupDateList = null;
		} else {
			Gson gson = new Gson();
			pickupDateList = gson.fromJson(result.dataList,
					new TypeToken<List<PickupDateList>>() {
					}.getType());
		}

		if (pickupDateList != null && pickupDateList.size() > 0) {
			lastPickupDateList = pickupDateList.get(0);
		}
		return lastPickupDateList;
	}

	/**
	 * Sends the chosen products along with the address reference. It returns every pickup list, or
	 * null when empty.
	 */
	public List<PickupDateList> getBulkLitterPickupDatesForSelectedSubCat(JSONArray addproducts) {

		String uniqueAddress = ApplicationModel.getInstance().getUniqueAddressReference();

		final CommunicationResult result = new RESTGetLitterPickUpDate(
				uniqueAddress, addproducts).doCallSync();

		Gson gson = new Gson();
		final List<PickupDateList> pickupDateList = gson.fromJson(
				result.dataList, new TypeToken<List<PickupDateList>>() {
				}.getType());

		if (pickupDateList != null && pickupDateList.size() > 0) {
			return pickupDateList;
		}
		return null;
	}

	/**
	 * Returns the first pickup list for the category, or null.
	 */
	public PickupDateList getTextilePickupDates(String CategoryId) {
		PickupDateList lastPickupDateList = null;

		String uniqueAddress = ApplicationModel.getInstance().getUniqueAddressReference();

		final CommunicationResult result = new RESTGetTextilePickupDate(
				uniqueAddress, CategoryId).doCallSync();

		// get the result as a list (can be more than one) and use the first
		// item!
		Gson gson = new Gson();
		final List<PickupDateList> pickupDateList = gson.fromJson(
				result.dataList, new TypeToken<List<PickupDateList>>() {
				}.getType());

		if (pickupDateList != null && pickupDateList.size() > 0) {
			lastPickupDateList = pickupDateList.get(0);
		}
		return lastPickupDateList;
	}

	
	/**
	 * Also refreshes the model's prices from the payable company settings before listing
	 * categories. Subcategories are flattened into SubCategory records that carry the parent
	 * category name, but only when one of the two bulk litter pages is enabled. A null description
	 * becomes " " and a null categoryID becomes "". The model's subcategory list is replaced even
	 * when empty, and the return value can be null when the response has no data.
	 */
	public List<Category> getCategories() {
		List<Category> categoryList = new ArrayList<>();
		List<Category.SubCategory> bulkLitterSubCategoryList = new ArrayList<>();
		List<Category.SubCategory> subCategoryList = new ArrayList<>();
		final CommunicationResult result2 = new RESTGetPayableCompanySettings().doCallSync();
		final List<Prices> priceList = new Gson().fromJson(result2.dataList,
				new TypeToken<List<Prices>>() {
				}.getType());
		if (priceList != null && priceList.size() > 0) {
			ApplicationModel.getInstance().setPrices(priceList);
		}
		final Address myUniqueAddress = ApplicationModel.getInstance().getUniqueAddress();
		final CommunicationResult result = new RESTListCategories("BULKLITTER_REPORTS", myUniqueAddress).doCallSync();

		Gson gson = new Gson();
		categoryList = gson.fromJson(result.dataList, new TypeToken<List<Category>>() {
		}.getType());

		if (categoryList != null && categoryList.size() > 0 && (AbstractConfigurator.getInstance().newBulkLitterPage.enabled || AbstractConfigurator.getInstance().newBulkLitter2Page.enabled)) {
			for (int i = 0; i < categoryList.size(); i++) {
				subCategoryList = categoryList.get(i).subCategories;
				for (int j = 0; j < subCategoryList.size(); j++) {
					if (subCategoryList.get(j).description == null) {
						subCategoryList.get(j).description = " ";
					}
					if (subCategoryList.get(j).categoryID == "" || subCategoryList.get(j).categoryID == null) {
						subCategoryList.get(j).categoryID = "";
					} 
					bulkLitterSubCategoryList.add(new Category.SubCategory(categoryList.get(i).categoryName,
							subCategoryList.get(j).subID,
							subCategoryList.get(j).categoryName,
							subCategoryList.get(j).description,
							subCategoryList.get(j).categoryID));
				}
			}
		}
		ApplicationModel.getInstance().setBulkLitterSubCategory(bulkLitterSubCategoryList);
		return categoryList;
	}

	/**
	 * Works like getCategories, but queries by community string instead of the address object and
	 * has no page switch. The flattened subcategories go to the card request model.
	 */
	public List<Category> getCardRequestCategories() {
		List<Category> categoryList = new ArrayList<>();
		List<Category.SubCategory> cardRequestSubCategoryList = new ArrayList<>();
		List<Category.SubCategory> subCategoryList = new ArrayList<>();
		final CommunicationResult result2 = new RESTGetPayableCompanySettings().doCallSync();
		final List<Prices> priceList = new Gson().fromJson(result2.dataList,
				new TypeToken<List<Prices>>() {
				}.getType());
		if (priceList != null && priceList.size() > 0) {
			ApplicationModel.getInstance().setPrices(priceList);
		}
		String community = ApplicationModel.getInstance().getUniqueAddress().community;
		final CommunicationResult result = new RESTListCategories("CARD_REQUEST", community).doCallSync();

		Gson gson = new Gson();
		categoryList = gson.fromJson(result.dataList, new TypeToken<List<Category>>() {
		}.getType());

		if (categoryList != null && categoryList.size() > 0) {
			for (int i = 0; i < categoryList.size(); i++) {
				subCategoryList = categoryList.get(i).subCategories;
				for (int j = 0; j < subCategoryList.size(); j++) {
					if (subCategoryList.get(j).description == null) {
						subCategoryList.get(j).description = " ";
					}
					if (subCategoryList.get(j).categoryID == "" || subCategoryList.get(j).categoryID == null) {
						subCategoryList.get(j).categoryID = "";
					}
					cardRequestSubCategoryList.add(new Category.SubCategory(categoryList.get(i).categoryName,
															  subCategoryList.get(j).subID,
															  subCategoryList.get(j).categoryName,
															  subCategoryList.get(j).description,
															  subCategoryList.get(j).categoryID));
				}
			}
		}
		ApplicationModel.getInstance().setCardRequestCategory(cardRequestSubCategoryList);
		return categoryList;
	}

	/**
	 * Refreshes prices, then lists the container actions for the address. Only the first entry's
	 * container types are processed. Each type gets a counter equal to its number of present
	 * containers and the oldest of their dates. Each type's Volume and WasteShortCode are joined
	 * into one key and added to the volume list, which is reset beforehand. The first entry's work
	 * orders become the model's pickup dates.
	 */
	public List<ChangeableContainer> getChangeableContainer() {

		List<ChangeableContainer> changeableContainerList = new ArrayList<>();

		final CommunicationResult result2 = new RESTGetPayableCompanySettings().doCallSync();

		final List<Prices> priceList = new Gson().fromJson(result2.dataList,
				new TypeToken<List<Prices>>() {
				}.getType());

		if (priceList != null && priceList.size() > 0) {
			ApplicationModel.getInstance().setPrices(priceList);
		}

		String uniqueAddressReference = ApplicationModel.getInstance().getUniqueAddressReference();

		final CommunicationResult result = new RESTListContainerActions(uniqueAddressReference).doCallSync();

		Gson gson = new Gson();

		changeableContainerList = gson.fromJson(result.dataList, new TypeToken<List<ChangeableContainer>>() {
		}.getType());

		if (changeableContainerList != null && changeableContainerList.size() > 0) {
			if(changeableContainerList.get(0).containerTypes.size() > 0){

				ApplicationModel.getInstance().resetContainerVolumeList();

				for(int i = 0; i< changeableContainerList.get(0).containerTypes.size(); i++){

					if (changeableContainerList.get(0).containerTypes.get(i).presentContainers.isEmpty()){
						changeableContainerList.get(0).containerTypes.get(i).currentContainerCounter = 0;
						changeableContainerList.get(0).containerTypes.get(i).oldestDate = "";
					}else {
						changeableContainerList.get(0).containerTypes.get(i).currentContainerCounter = changeableContainerList.get(0).containerTypes.get(i).presentContainers.size();
						changeableContainerList.get(0).containerTypes.get(i).oldestDate = getTheOldestDateOfChangableContainer(changeableContainerList, i);
					}
					ApplicationModel.getInstance().addNewContainerVolume(changeableContainerList.get(0).containerTypes.get(i).Volume + changeableContainerList.get(0).containerTypes.get(i).WasteShortCode);
				}
			}

			ApplicationModel.getInstance().setChangeableContainer(changeableContainerList);
			ApplicationModel.getInstance().setChangeableContainerPickupDates(changeableContainerList.get(0).WorkOrdersList);
		}
		return changeableContainerList;
	}

	/**
	 * Scans linearly for the earliest present-container date and returns the original string. A
	 * later equal date does not replace an earlier one, because the comparison is strictly before.
	 * An empty list returns "".
	 */
	public String getTheOldestDateOfChangableContainer(List<ChangeableContainer> changeableContainerList, int index){

		String result = "";

		if(changeableContainerList.get(0).containerTypes.get(index).presentContainers.isEmpty()){
			return result;
		}

		if(changeableContainerList.get(0).containerTypes.get(index).presentContainers.size() < 1){
			return result;
		}
		int j = changeableContainerList.get(0).containerTypes.get(index).presentContainers.size();
		result = changeableContainerList.get(0).containerTypes.get(index).presentContainers.get(0).Date;
		for(int i = 1; i< j; i++){

			if(StringUtils.getDateFromString(changeableContainerList.get(0).containerTypes.get(index).presentContainers.get(i).Date).before(StringUtils.getDateFromString(result))){
				result = changeableContainerList.get(0).containerTypes.get(index).presentContainers.get(i).Date;
			}

		}
		return result;
	}

	public List<PickupDateList> getSpesificPickUpDatesOfSubCategory(String json){

		List<PickupDateList> pickupDateListOfSubCategory = new ArrayList<>();

		JSONObject jsonObject = null;

		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return  pickupDateListOfSubCategory;
	}

	/**
	 * Passing null leaves out the main category filter.
	 */
	public List<Category> getCategoriesForPublicReport() {
		return getCategoriesForPublicReport(null);
	}

	/**
	 * Flattens the public-space categories into several model lists. Subcategories and their
	 * alternative actions are stored as two parallel lists, where a missing action becomes an
	 * entry with empty strings keyed by the subcategory name. Sub-subcategories and their actions
	 * are stored the same way, but only when at least one exists, so otherwise the model keeps its
	 * previous sub-subcategory lists. Nothing is flattened unless the configurator enables public
	 * space reports.
	 */
	public List<Category> getCategoriesForPublicReport(String mainCategoryCode) {

		List<Category> categoryList = new ArrayList<>();
		List<Category.SubCategory> publicSpaceSubCategoryList = new ArrayList<>();
		List<Category.SubCategory.SubCategoryAlternativeAction> subCategoryAlternativeActionList = new ArrayList<>();
		List<Category.SubCategory.SubSubCategory> subSubCategoryList = new ArrayList<>();
		List<Category.SubCategory.SubSubCategory.SubCategoryAlternativeAction> subSubSubCategoryAlternativeActionList = new ArrayList<>();


		final Address myUniqueAddress = ApplicationModel.getInstance()
				.getUniqueAddress();
		final CommunicationResult result = ((mainCategoryCode == null) ? new RESTListCategories("PUBLICSPACE", myUniqueAddress) : new RESTListCategories("PUBLICSPACE", myUniqueAddress, mainCategoryCode)).doCallSync();

		Gson gson = new Gson();
		categoryList = gson.fromJson(result.dataList,
				new TypeToken<List<Category>>() {
				}.getType());

		if (categoryList != null && categoryList.size() > 0 && AbstractConfigurator.getInstance().USE_PUBLIC_SPACE_REPORTS) {
			for (int i = 0; i < categoryList.size(); i++) {

				List<Category.SubCategory> subCategoryList = categoryList.get(i).subCategories;

				for (int j = 0; j < subCategoryList.size(); j++) {
					if(subCategoryList.get(j).description == null){
						subCategoryList.get(j).description = " ";
					}
					if(subCategoryList.get(j).categoryID == "" || subCategoryList.get(j).categoryID == null){
                        subCategoryList.get(j).categoryID = "";
					}
					publicSpaceSubCategoryList.add(new Category.SubCategory(
							categoryList.get(i).categoryName,
							subCategoryList.get(j).subID,
							subCategoryList.get(j).categoryName,
							subCategoryList.get(j).description,
							subCategoryList.get(j).categoryID));

					if (subCategoryList.get(j).alternativeActions == null) {
						subCategoryAlternativeActionList.add(new Category.SubCategory.SubCategoryAlternativeAction(subCategoryList.get(j).categoryName, "", "", ""));
					} else {
						String alterAction = subCategoryList.get(j).alternativeActions.alterAction;
						String alternativeActionButtonText = subCategoryList.get(j).alternativeActions.alternativeActionButtonText;
						String alternativeText = subCategoryList.get(j).alternativeActions.alternativeText;
						subCategoryAlternativeActionList.add(new Category.SubCategory.SubCategoryAlternativeAction(subCategoryList.get(j).categoryName, alterAction, alternativeActionButtonText, alternativeText));
					}

					List<Category.SubCategory.SubSubCategory> subSubCategoryProxyList =  subCategoryList.get(j).subCategories;

					if(subSubCategoryProxyList != null && subSubCategoryProxyList.size() > 0){

						for(int k = 0; k < subSubCategoryProxyList.size(); k++){
							if(subSubCategoryProxyList.get(k).description == null) {
								subSubCategoryProxyList.get(k).description = " ";
							}
							if(subSubCategoryProxyList.get(k).categoryID == "" || subSubCategoryProxyList.get(k).categoryID == null){
								subSubCategoryProxyList.get(k).categoryID = "";
							}
							subSubCategoryList.add(new Category.SubCategory.SubSubCategory(
									categoryList.get(i).categoryName,
									subCategoryList.get(j).categoryName,
									subSubCategoryProxyList.get(k).subID,
									subSubCategoryProxyList.get(k).categoryName,
									subSubCategoryProxyList.get(k).description,
									subSubCategoryProxyList.get(k).categoryID));

							if (subSubCategoryProxyList.get(k).alternativeActions == null) {
								subSubSubCategoryAlternativeActionList.add(new Category.SubCategory.SubSubCategory.SubCategoryAlternativeAction(subSubCategoryProxyList.get(k).categoryName, "", "", ""));
							} else {
								String alterAction = subSubCategoryProxyList.get(k).alternativeActions.alterAction;
								String alternativeActionButtonText = subSubCategoryProxyList.get(k).alternativeActions.alternativeActionButtonText;
								String alternativeText = subSubCategoryProxyList.get(k).alternativeActions.alternativeText;
								subSubSubCategoryAlternativeActionList.add(new Category.SubCategory.SubSubCategory.SubCategoryAlternativeAction(subSubCategoryProxyList.get(k).categoryName, alterAction, alternativeActionButtonText, alternativeText));
							}
						}

					}

				}

			}
		}

		ApplicationModel.getInstance().setPublicSpaceReportSubCategory(publicSpaceSubCategoryList);
		ApplicationModel.getInstance().setPSRCategoryList(categoryList);
		ApplicationModel.getInstance().setPSRSubCategoryAlternativeAction(subCategoryAlternativeActionList);

		// The sub-subcategory lists are stored only when non-empty.
		if(subSubCategoryList.size() > 0) {
			ApplicationModel.getInstance().setPublicSpaceReportSubSubCategory(subSubCategoryList);
			ApplicationModel.getInstance().setPSRSubSubCategoryAlternativeAction(subSubSubCategoryAlternativeActionList);
		}

		return categoryList;
	}

	/**
	 * Also stores non-empty reports in the model. No reports gives an empty list and leaves the
	 * model unchanged.
	 */
	public List<PublicSpaceReport> getPublicSpaceReport() {

		final Address myUniqueAddress = ApplicationModel.getInstance().getUniqueAddress();
		final CommunicationResult result = new RESTListReports("PUBLICSPACE", myUniqueAddress).doCallSync();
		Gson gson = new Gson();
		final List<PublicSpaceReport> publicSpaceReportsList = gson.fromJson(
				result.dataList,
				new TypeToken<List<PublicSpaceReport>>() {
				}.getType());
		if (publicSpaceReportsList != null
				&& publicSpaceReportsList.size() > 0) {
			ApplicationModel.getInstance().setPublicSpaceReport(publicSpaceReportsList);
			return publicSpaceReportsList;
		}
		return new ArrayList<>();
	}

	/**
	 * Success is judged by the returned ID: a text form of "0" or "" means the order was not
	 * created.
	 */
	public boolean sendTextileOrder(TextileOrder orderData) {
		final CommunicationResult result = new RESTSendTextileOrder(orderData)
				.doCallSync();

		String orderId = "" + result.ID;
		if (orderId.equals("") || orderId.equals("0")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The custom deserializer is used only to check that the response holds at least one location.
	 * The returned value is the raw JSON, which is also cached in containerLocation. An empty
	 * result returns "" and keeps the old cache.
	 */
	public String getContainerLocations() {

		String community = ApplicationModel.getInstance().getUniqueAddress().community;

		String jsonData = "";

		final CommunicationResult crlist = new RESTGetContainerLocations(
				community).doCallSync();

		Gson gson = new GsonBuilder()
				.registerTypeAdapter(ContainerLocation.class,
						new ContainerLocation().new ContainerLocationDeserializer())
				.create();

		final List<ContainerLocation> locationlist = gson.fromJson(
				crlist.dataList,
				new TypeToken<List<ContainerLocation>>() {
				}.getType());

		if (locationlist != null && locationlist.size() > 0) {
			containerLocation = crlist.dataList.toString();
			jsonData = crlist.dataList.toString();

		}
		return jsonData;
	}

	/**
	 * doCallSyncWithoutParsing fills containerList on the request object. The model always
	 * receives a list, which is empty when there are no locations.
	 */
	public List<NewContainerLocation> getContainerLocationList() {

		final String community = ApplicationModel.getInstance().getUniqueAddress().community;

		final RESTGetContainerLocations containerLocations = new RESTGetContainerLocations(
				community);
		containerLocations.doCallSyncWithoutParsing();

		final List<NewContainerLocation> containerList = containerLocations.containerList;
		final List<NewContainerLocation> newContainerLocationList = new ArrayList<>();

		if (containerList != null && containerList.size() > 0) {
			ApplicationModel.getInstance().setNewContainerLocationList(
					containerList);
			return containerList;
		}
		ApplicationModel.getInstance().setNewContainerLocationList(
				newContainerLocationList);
		return newContainerLocationList;
	}

	public String getContainerLocationsOffline() {
		// After a restart only the stored copy is left.
		return containerLocation != null ? containerLocation : ApplicationModel.getInstance().getContainerLocations();
	}

	/**
	 * Registers or removes this device with the server under the current messaging token. A
	 * registration sets the retry flag before anything else, and a later initialize retries while it
	 * remains set; a removal clears it. Nothing is sent without a zipcode.
	 */
	public void sendRegistrationToServer(final boolean register) {

		final SettingDAO settingDAO = new SettingDAO();
		final Setting setting = settingDAO.getItemOrNew("require_register_to_sn");
		// The retry flag is written before the token is fetched. If anything after this fails,
		// initialize sees "true" and tries again; an unregister stores "" and stops those retries.
		setting.value = register ? "true" : "";
		settingDAO.save(setting);

		final String zipcode = ApplicationModel.getInstance().getZipcode();
		final String deviceserial = DeviceHelper
				.getDeviceSerial(LibraryConnector.getContext());

		// Firebase is initialized before asking for the instance ID so that the call works even if
		// it has not been set up yet. The success listener runs later, so this method returns
		// before anything is sent.
		FirebaseApp.initializeApp(LibraryConnector.getContext());
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(final InstanceIdResult instanceIdResultFinal) {

				// The network call runs on its own thread, because Task success listeners are
				// delivered on the main thread by default.
				new Thread(new Runnable() {
					@Override
					public void run() {

						String serverresult = "0";
						String regid = instanceIdResultFinal.getToken();

						// Without a zip code nothing is sent, and the retry flag stays as written
						// above.
						if (zipcode != null && !"".equals(zipcode)) {

							if (register) {

								final Address myUniqueAddress = ApplicationModel
										.getInstance().getUniqueAddress();

								JSONObject addressData = new JSONObject();
								try {
									addressData.put("uniqueID",
											myUniqueAddress.unique);
									addressData.put("zipCode",
											myUniqueAddress.zipCode);
									addressData.put("houseNumber",
											myUniqueAddress.houseNumber);
									addressData.put("houseLetter",
											myUniqueAddress.houseLetter);
									addressData
											.put("houseNumberAddition",
													myUniqueAddress.houseNumberAddition);
									addressData
											.put("houseNumberIndication",
													myUniqueAddress.houseNumberIndication);
									addressData.put("street",
											myUniqueAddress.street);
									addressData.put("city",
											myUniqueAddress.city);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								final RESTAddDevice rest = new RESTAddDevice(
										regid, deviceserial, zipcode,
										addressData);

								final CommunicationResult result = rest
										.doCallSync();
								// Only error code 0 clears the retry flag. Any other code leaves
								// it for the next initialize.
								serverresult = "" + result.errorCode;
								if (serverresult.equals("0")) {
									settingDAO.delete(setting);
								}
							} else {
								// The result of the removal is not checked. The flag was already
								// cleared before the call.
								final RESTDeleteDevice rest = new RESTDeleteDevice(
										regid, deviceserial, zipcode);

								final CommunicationResult result = rest.doCallSync();
							}
						}
					}

				}).start();

			}

		});

	}

	// current app version
	private static int getAppVersion(Context context) {
		// Returns 0 when the package info cannot be found.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	// Gets Pushed Messages from the Server

	public List<InboxDTO> getMessages() {

		// Fetches messages newer than the newest stored date. For each message, a due date, when
		// present, replaces the message date. A message is stored only when that date is at or
		// after the installed timestamp and its MessageId is not already stored. The return value
		// is the full server list, including messages that were not stored. A failure on one
		// message skips only that message.
		String installed = ApplicationModel.getInstance()
				.getInstalledTimeStamp();

		String zipcode = ApplicationModel.getInstance().getZipcode();

		String latestMessageDate = null;

		InboxDAO inboxDAO = new InboxDAO();

		// The DAO sorted by Date descending yields the newest stored message. Its date becomes the
		// lower bound of the request.
		InboxDTO latestMessage = (InboxDTO) inboxDAO.orderByDesc("Date").get();

		Address myUniqueAddress = ApplicationModel.getInstance()
				.getUniqueAddress();

		if (latestMessage != null && latestMessage.date != null
				&& !"".equals(latestMessage.date)) {
			latestMessageDate = latestMessage.date;
		}

		final CommunicationResult crlist = new RESTGetPushMessages(zipcode,
				myUniqueAddress.street, myUniqueAddress.houseNumber,
				myUniqueAddress.city, latestMessageDate).doCallSync();

		Gson gson = new Gson();
		final List<InboxDTO> inboxList = gson.fromJson(crlist.dataList,
				new TypeToken<List<InboxDTO>>() {
				}.getType());

		if (inboxList != null && inboxList.size() > 0) {

			for (InboxDTO inbox : inboxList) {
				try {
					Timestamp messageDateTemp, dueDateTemp, installedTemp;
					messageDateTemp = StringHelper.convertMsgDate(inbox.date);
					dueDateTemp = StringHelper.convertMsgDate(inbox.dueDate);
					installedTemp = StringHelper.convertStringToTimeStamp(installed);

					if (dueDateTemp != null) {
						inbox.date = inbox.dueDate;
						messageDateTemp = dueDateTemp;
					}

					// All messages prior to installation date are ignored.
					if (messageDateTemp.after(installedTemp)
							|| messageDateTemp.equals(installedTemp)) {

						InboxDTO item = (InboxDTO) inboxDAO
								.where("MessageId=?", new String[]{inbox.messageId}).get();

						if (item == null)
							inboxDAO.insert(inbox);

					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			return inboxList;
		}

		return new ArrayList<>();

	}

	/**
	 * A non-empty server list replaces every stored news item. The items are inserted highest ID
	 * first, and the sorted list is returned. An empty or failed fetch falls back to the stored
	 * items.
	 */
	public List<NewsDTO> getNewsItems() {

		NewsDAO newsDAO = new NewsDAO();

		final CommunicationResult crlist = new RESTListNews().doCallSync();

		Gson gson = new Gson();
		final List<NewsDTO> newsList = gson.fromJson(crlist.dataList,
				new TypeToken<List<NewsDTO>>() {
				}.getType());

		if (newsList != null && newsList.size() > 0) {

			// clear old
			newsDAO.deleteAll();

			// now start adding
			// sort items in descending order before adding it to the db
			// this way recent items get inserted first
			Collections.sort(newsList, new Comparator<NewsDTO>() {
				public int compare(NewsDTO obj1, NewsDTO obj2) {
					// ## Descending order
					return (obj1.ID < obj2.ID) ? 1 : -1;
				}
			});

			for (NewsDTO news : newsList) {
				newsDAO.insert(news);
			}

			return newsList;
		}

		// Offline

		return newsDAO.getAll();
	}

	/**
	 * Creates a new partial wake lock on every call. ON_AFTER_RELEASE asks the screen to stay on a
	 * little after the release.
	 */
	public void acquireWakelock() {

		PowerManager pm = (PowerManager) LibraryConnector.getContext()
				.getSystemService(Context.POWER_SERVICE);

		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
				| PowerManager.ON_AFTER_RELEASE, "HeartBeat");
		wakeLock.acquire();
	}

	/**
	 * Exceptions from release, such as releasing a lock that is not held, are swallowed.
	 */
	public void releaseWakeLock() {

		if (wakeLock != null) {

			try {
				wakeLock.release();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The unique address is read when this is called and must be non-null. The token and send
	 * steps happen later on another thread. Nothing is sent when the unique reference is empty,
	 * and the server's answer is not examined.
	 */
	public void sendServerNotificationRequest(final boolean register,
			final String selectedTime, final boolean usesDayBefore) {

		final String uniqueID = ApplicationModel.getInstance()
				.getUniqueAddress().unique;
		final String deviceserial = DeviceHelper
				.getDeviceSerial(LibraryConnector.getContext());

		FirebaseApp.initializeApp(LibraryConnector.getContext());
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(final InstanceIdResult instanceIdResultFinal) {

				new Thread(new Runnable() {
					@Override
					public void run() {

						String regid = instanceIdResultFinal.getToken();
						
						if (uniqueID != null && !"".equals(uniqueID)) {

							if (register) {
								Log.v("UPDATER","  actual register ....");

								final RESTRegisterServerNotification rest = new RESTRegisterServerNotification(
										regid, deviceserial, uniqueID,
										usesDayBefore, selectedTime);

								final CommunicationResult result = rest.doCallSync();
								
							}
							else {
								Log.v("UPDATER","  actual unregister ....");
								RESTUnregisterServerNotification rest = new RESTUnregisterServerNotification(
										regid, deviceserial, uniqueID);

								CommunicationResult result = rest.doCallSync();
							}
						}
					}

				}).start();

			}

		});

	}

	/**
	 * Always sends an unregister for the current token, device serial and unique address. The
	 * result is ignored.
	 */
	public void cancelServerNotificationRequest() {

		final String uniqueID = ApplicationModel.getInstance()
				.getUniqueAddress().unique;
		final String deviceserial = DeviceHelper
				.getDeviceSerial(LibraryConnector.getContext());


		FirebaseApp.initializeApp(LibraryConnector.getContext());
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(final InstanceIdResult instanceIdResultFinal) {

				new Thread(new Runnable() {
					@Override
					public void run() {

						String regid = instanceIdResultFinal.getToken();

						if (uniqueID != null && !"".equals(uniqueID)) {
							Log.v("UPDATER","  actual unregister ....");
							RESTUnregisterServerNotification rest = new RESTUnregisterServerNotification(
									regid, deviceserial, uniqueID);

							CommunicationResult result = rest.doCallSync();


						}
					}

				}).start();

			}

		});

	}


	/**
	 * Unregisters first and registers again only when the unregister call reports success. The
	 * register argument is not read.
	 */
	public void reActivateServerNotificationRequest(final boolean register, final String selectedTime, final boolean usesDayBefore) {

		final String uniqueID = ApplicationModel.getInstance()
				.getUniqueAddress().unique;
		final String deviceserial = DeviceHelper
				.getDeviceSerial(LibraryConnector.getContext());


		FirebaseApp.initializeApp(LibraryConnector.getContext());
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(final InstanceIdResult instanceIdResultFinal) {

				new Thread(new Runnable() {
					@Override
					public void run() {

						String regid = instanceIdResultFinal.getToken();

						if (uniqueID != null && !"".equals(uniqueID)) {

							RESTUnregisterServerNotification rest = new RESTUnregisterServerNotification(
									regid, deviceserial, uniqueID);

							CommunicationResult result = rest.doCallSync();

							if(result.status){
								Log.v("UPDATER","Calling registerServerNotification from reActivate");
								final RESTRegisterServerNotification rest2 = new RESTRegisterServerNotification(
										regid, deviceserial, uniqueID,
										usesDayBefore, selectedTime);

								final CommunicationResult result2 = rest2.doCallSync();
							}
						}
					}

				}).start();

			}

		});

	}



	/**
	 * Sends the app version parts and OS type to the server. The response data is parsed into an
	 * AppVersion, which can be null when no data comes back.
	 */
	public AppVersion getAppVersion(int major, int minor, int patch, int build, String osType) {
		CommunicationResult result = new RESTCheckAppVersion(major, minor, patch, build, osType).doCallSync();
		Gson gson = new Gson();
		return gson.fromJson(result.data, new TypeToken<AppVersion>() {}.getType());
	}
}
