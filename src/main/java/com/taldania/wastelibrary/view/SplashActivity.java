/*
 * Runs the launch screen: it sets orientation, starts configuration loading on a background
 * thread, and on each resume may warn about battery saving or a notification filter before calling
 * proceed. proceed either asks the server for a newer app version, which can end in an update
 * dialog, or arms a SPLASH_TIME timer with a background tap or a process button. The timer and tap
 * paths end in onSplashEnd, which checks the stored address against the neighbourhood service on a
 * worker thread. On the main thread it then checks Google Play services and opens the tablet or
 * phone base activity or the address screen, finishing the splash. Worker threads hand results
 * back through handler or runOnUiThread; proceeding and splashEnded guard against repeat runs, and
 * overruleWarning remembers the choice to continue without Play services.
 */
package com.taldania.wastelibrary.view;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.comm.RESTCheckNeighbourHoodAddress;
import com.taldania.wastelibrary.helper.ConfigurationResult;
import com.taldania.wastelibrary.helper.DebugEventLogger;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.model.AppVersion;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.Config;
import com.taldania.wastelibrary.task.ConfigurationUpdaterTask;
import com.taldania.wastelibrary.widget.CustomAlertDialog;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AnalyticsActivity {

	private Boolean weHaveUpdate = false, isValidDate = false;
	/**
	 * Created with the activity on the main thread, so every Runnable posted here from a Timer
	 * thread or worker thread runs on the UI thread and may touch views.
	 */
	final Handler handler = new Handler();
	ImageView backgroundImage;
	/**
	 * major, minor, patch and build hold the parsed versionName and are sent to the server version
	 * lookup in weHaveNewVersion.
	 */
	private int major;
	private int minor;
	private int patch;
	private int build;
	private String versionNameCode;
	/**
	 * Becomes true when the user chooses to continue without working Play services; it suppresses
	 * both the Play services error dialog and the warning dialog on the next onSplashEnd pass.
	 */
	private boolean overruleWarning = false;
	/**
	 * proceed() runs once per splash: both warning dialogs and every resume call it.
	 */
	private boolean proceeding = false;
	/**
	 * Set once a splash timer or a background tap has started onSplashEnd.
	 */
	private boolean splashEnded = false;


	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The isTablet resource picks landscape for tablets and portrait otherwise, and the same
		// flag later chooses BaseTabletActivity or BasePhoneActivity.
		if (getResources().getBoolean(R.bool.isTablet)){
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}else{
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		ConfigurationUpdaterTask.run();
		// Runs on its own thread, so onCreate continues without waiting for the configuration
		// fetch.
		getConfiguration();

		// Window features must be requested before setContentView, so this and the fullscreen flag
		// come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_splash);

		backgroundImage = (ImageView) findViewById(R.id.splash_fragment_background);
		versionNameCode = getVersion();
		// The dot is escaped because split takes a regular expression; "1.4.2" gives three parts,
		// and at least three parts are needed for the parses below.
		String version[]  = versionNameCode.split("\\.");
		major = Integer.parseInt(version[0]);
		minor = Integer.parseInt(version[1]);
		patch = Integer.parseInt(version[2]);

		if (version.length == 4) build = Integer.parseInt(version[3]);
		else build = 0;

		initAnalytics(AbstractConfigurator.getInstance().splash_screen);

		if (AbstractConfigurator.getInstance().USE_SEASONAL_BACKGROUND) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inSampleSize downsamples while decoding: a value of 2 gives half the width and
			// height, a quarter of the pixels.
			options.inSampleSize = AbstractConfigurator.getInstance().BACKGROUND_IN_SAMPLE_SIZE;
			Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), AbstractConfigurator.getInstance().getSplashBackgroundResource(), options);
			backgroundImage.setImageBitmap(myBitmap);
		}

		if (AbstractConfigurator.getInstance().USE_MARKETING_MESSAGE) {
			SharedPreferences marketingMsg = getSharedPreferences("marketingmsg", 0);
			SharedPreferences.Editor marketingEditor = marketingMsg.edit();

			// Any stored value other than "1", including a missing key read as "", is reset to
			// "0"; only an explicit "1" is kept.
			if (!marketingMsg.getString("readmarketingmsg", "").equalsIgnoreCase("1") || marketingMsg.getString("readmarketingmsg", "")==null || marketingMsg.getString("readmarketingmsg", "").isEmpty()) {
				marketingEditor.putString("readmarketingmsg", "0");
				marketingEditor.commit();
			}
		}

		initializeAppCenter();
	}

	@Override
	public void onResume(){
		super.onResume();
		// Each warning dialog below clears this, and its OK button calls proceed instead, so the
		// splash waits for the user.
		boolean proceed = true;


		// Check if device has battery saver turned on
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				&& ((PowerManager)getSystemService(POWER_SERVICE)).isPowerSaveMode()
				&& (ApplicationModel.getInstance().getMessagesOn() || ApplicationModel.getInstance().isNotificationsOn())) {
			// Shown only when power saving is on and the user has messages or notifications
			// enabled, since those are what the warning concerns.
			final CustomAlertDialog alertDialog = new CustomAlertDialog(this);
			alertDialog.setText("Dit toestel heeft batterij-optimalisatie ingesteld. Mogelijk werkt het weergeven van herinneringen of berichten niet correct. Kijk bij Instellingen op dit toestel.");
			alertDialog.setPositiveButton("OK", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					// If both dialogs are shown, the second OK finds proceeding already set and
					// returns at once.
					proceed();
				}
			});
			if(!alertDialog.isShowing())
				alertDialog.show();
			new DebugEventLogger(AbstractConfigurator.SEVERITY.INFORMATIVE, "ANDROID_PUSH_MESSAGE", "Device has power safe turned on").send();
			proceed = false;
		}

		// Check if device has Niet Storen turned on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Any filter other than INTERRUPTION_FILTER_ALL means some notifications are being
			// held back, so the warning is shown.
			if (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
				final CustomAlertDialog alertDialog = new CustomAlertDialog(this);
				alertDialog.setText("Dit toestel heeft Niet Storen ingeschakeld. Mogelijk werkt het weergeven van " +
								"herinneringen of berichten niet correct. Kijk bij Instellingen op dit toestel."
						);
				alertDialog.setPositiveButton("OK", new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						alertDialog.dismiss();
						proceed();
					}
				});
				if(!alertDialog.isShowing())
					alertDialog.show();
				new DebugEventLogger(AbstractConfigurator.SEVERITY.INFORMATIVE, "ANDROID_PUSH_MESSAGE", "Device has do not disturb turned on").send();
				proceed = false;
			}
		}

		// The waste list is loaded on a separate thread on every resume, whether or not the splash
		// continues now.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ApplicationController.getInstance().getWasteABC();
			}
		}).start();

		// Reached only when neither warning dialog was shown.
		if(proceed)
			proceed();
	}

	/**
	 * Online, the version check decides the next step; offline, the timer, tap or button flow
	 * below is set up directly.
	 */
	private void proceed() {
		if (proceeding) {
			return;
		}
		proceeding = true;
		if (DeviceHelper.isOnline(getApplicationContext())) {
			weHaveUpdate = weHaveNewVersion();
		} else {
				if(AbstractConfigurator.getInstance().USE_PROCESS_BUTTON_IN_SPLASH_SCREEN) {
					// In process button mode the splash only times out by itself when an address
					// is already stored.
					if (ApplicationModel.getInstance().isAddressReady()) {
						final Timer timer = new Timer();
						timer.schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										onSplashEnd();
									}
								});
							}
						}, AbstractConfigurator.getInstance().SPLASH_TIME);
					}

					Button processbutton = (Button) findViewById(R.id.checkbutton);
					// The button appears only when no address is stored, so the user must press it
					// to reach the address screen.
					processbutton.setVisibility(ApplicationModel.getInstance().isAddressReady() ? View.GONE : View.VISIBLE);
					processbutton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							buttonClicked();
						}
					});
				} else {
					final Timer timer = new Timer();
					timer.schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							handler.post(new Runnable()
							{
								public void run()
								{
									// The timer and the background tap share splashEnded, so
									// whichever comes first starts onSplashEnd and the other does
									// nothing.
									if (!splashEnded) {
										splashEnded = true;
										onSplashEnd();
									}
								}
							});
						}
					}, AbstractConfigurator.getInstance().SPLASH_TIME);

					backgroundImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Cancelling the timer stops a pending timeout; the splashEnded check
							// also covers a timeout already posted to the handler.
							timer.cancel();
							if (!splashEnded) {
								splashEnded = true;
								onSplashEnd();
							}
						}
					});
				}
		}
	}

	/**
	 * Shows the Play services resolution dialog only when the user can fix the problem and has not
	 * chosen to continue without it. Returns false for any other result.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(getApplicationContext());
		if (result != ConnectionResult.SUCCESS) {
			if(googleAPI.isUserResolvableError(result) && !overruleWarning) {
				// getErrorDialog gives the user the Play services fix; the request code 6
				// identifies the result in onActivityResult.
				googleAPI.getErrorDialog(this, result, 6).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Runs on a new thread because doCallSync blocks on the neighbourhood request, then posts the
	 * Play services check and navigation to the main thread through handler.
	 */
	public void onSplashEnd() {
		new Thread() {
			@Override
			public void run() {
				RESTCheckNeighbourHoodAddress restCheckNeighbourHoodAddress = new RESTCheckNeighbourHoodAddress();

				// A failed neighbourhood check disables the neighbourhood page and hides its menu
				// item for this run. Without an address the address screen checks the new one.
				if(ApplicationModel.getInstance().isAddressReady() && !restCheckNeighbourHoodAddress.doCallSync().status) {
					AbstractConfigurator.Page page = AbstractConfigurator.getInstance().pages.byStringRes(R.string.tag_neighborhood_page);
					if (page != null && page.enabled) {
						page.enabled = false;
						page.menuItem.visible = false;
					}
				}

				// Everything below shows dialogs or starts activities, so it must run on the UI
				// thread.
				handler.post(new Runnable() {
					public void run() {
						boolean hasPlayServices = checkPlayServices();

						// Without Play services and without an earlier "yes", the user is asked;
						// no activity is started on this pass.
						if (!hasPlayServices && !overruleWarning) {
							final CustomAlertDialog alertDialog = new CustomAlertDialog(SplashActivity.this);
							alertDialog.setText("De versie van Google Play moet worden bijgewerkt of geïnstalleerd anders zal deze app niet goed functioneren. Mogelijk werken kaarten, berichten en herinneringen niet. Wilt u toch doorgaan?");
							alertDialog.setPositiveButton(getResources().getString(R.string.yes), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									{
										// Setting the flag before calling onSplashEnd again makes
										// the next pass skip this dialog and go straight to
										// navigation.
										overruleWarning = true;
										alertDialog.dismiss();
										onSplashEnd();
									}
								}
							});

							alertDialog.setNegativeButton(getResources().getString(R.string.no), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Clearing splashEnded lets a later background tap, where that
									// listener is set, start onSplashEnd again.
									overruleWarning = false;
									splashEnded = false;
									alertDialog.dismiss();
								}
							});

							alertDialog.show();
						}

						// Reduces to hasPlayServices or overruleWarning: navigation goes ahead
						// when services are present or the user chose to continue.
						if (hasPlayServices || !hasPlayServices && overruleWarning) {
							// In process button mode the base activity is opened without checking
							// for an address, since the button path handles the no-address case.
							if(AbstractConfigurator.getInstance().USE_PROCESS_BUTTON_IN_SPLASH_SCREEN) {
								if (ApplicationModel.getInstance().isFirstTime()) {
									ApplicationModel.getInstance().setFirstTime(false);
								}

								if (getResources().getBoolean(R.bool.isTablet)) {
									startActivity(new Intent(SplashActivity.this, BaseTabletActivity.class));
								} else {
									startActivity(new Intent(SplashActivity.this, BasePhoneActivity.class));
								}
							} else {
								if(ApplicationModel.getInstance().isAddressReady()) {
									if (ApplicationModel.getInstance().isFirstTime()) {
										ApplicationModel.getInstance().setFirstTime(false);
									}
									if (getResources().getBoolean(R.bool.isTablet)) {
										startActivity(new Intent(SplashActivity.this, BaseTabletActivity.class));
									} else {
										startActivity(new Intent(SplashActivity.this, BasePhoneActivity.class));
									}
								} else {
									// No address yet: start the address control activity.
									startActivity(new Intent(SplashActivity.this, ControlAddressActivity.class));
								}
							}
							// The splash leaves the back stack, so back from the next screen
							// does not start it again.
							finish();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Starts a thread that asks the server for a newer version and, on the UI thread, shows an
	 * update dialog or falls back to the normal splash flow.
	 */
	private boolean weHaveNewVersion() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// "ANDROID" tells the lookup which platform's versions to compare against the
				// parsed version numbers.
				final AppVersion appVersions = ApplicationModel.getInstance().getAppVersionList(major, minor, patch, build, "ANDROID");
				// A null result means no newer version was found, so the same timer, tap or button
				// flow as the offline path is set up.
				if(appVersions == null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(AbstractConfigurator.getInstance().USE_PROCESS_BUTTON_IN_SPLASH_SCREEN) {
								if(ApplicationModel.getInstance().isAddressReady()) {
									final Timer timer = new Timer();
									timer.schedule(new TimerTask() {
										@Override
										public void run() {
											handler.post(new Runnable() {
												public void run() {
													onSplashEnd();
												}
											});
										}
									}, AbstractConfigurator.getInstance().SPLASH_TIME);
								}

								Button processbutton = (Button) findViewById(R.id.checkbutton);
								processbutton.setVisibility(ApplicationModel.getInstance().isAddressReady() ? View.GONE : View.VISIBLE);
								processbutton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										buttonClicked();
									}
								});
							} else {

								final Timer timer = new Timer();
								timer.schedule(new TimerTask() {
									@Override
									public void run() {
										handler.post(new Runnable() {
											public void run() {
												if (!splashEnded) {
													splashEnded = true;
													onSplashEnd();
												}
											}
										});
									}
								}, AbstractConfigurator.getInstance().SPLASH_TIME);

								backgroundImage.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										timer.cancel();
										if (!splashEnded) {
											splashEnded = true;
											onSplashEnd();
										}
									}
								});
							}
						}
					});

				}
				else
				{
					// A version without a store link cannot be opened, so it is treated as no
					// update and the normal flow follows.
					if((appVersions.storeUrl == null) || (appVersions.storeUrl.equalsIgnoreCase(""))) {
						weHaveUpdate = false;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(AbstractConfigurator.getInstance().USE_PROCESS_BUTTON_IN_SPLASH_SCREEN) {
									if(ApplicationModel.getInstance().isAddressReady()) {
										final Timer timer = new Timer();
										timer.schedule(new TimerTask() {
											@Override
											public void run() {
												handler.post(new Runnable() {
													public void run() {
														onSplashEnd();
													}
												});
											}
										}, AbstractConfigurator.getInstance().SPLASH_TIME);
									}

									Button processbutton = (Button) findViewById(R.id.checkbutton);
									processbutton.setVisibility(ApplicationModel.getInstance().isAddressReady() ? View.GONE : View.VISIBLE);
									processbutton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											buttonClicked();
										}
									});
								} else {
									final Timer timer = new Timer();
									timer.schedule(new TimerTask() {
										@Override
										public void run() {
											handler.post(new Runnable() {
												public void run() {
													if (!splashEnded) {
														splashEnded = true;
														onSplashEnd();
													}
												}
											});
										}
									}, AbstractConfigurator.getInstance().SPLASH_TIME);

									backgroundImage.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											timer.cancel();
											if (!splashEnded) {
												splashEnded = true;
												onSplashEnd();
											}
										}
									});

								}
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								weHaveUpdate = true;

								// A mandatory update gives no way into the app: OK opens the store
								// link and Cancel just finishes.
								if(appVersions.mandatory) {
									final CustomAlertDialog alertDialog = new CustomAlertDialog(SplashActivity.this);
									alertDialog.setFields(getResources().getString(R.string.should_update_app), "");
									alertDialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intentUpdate= new Intent(Intent.ACTION_VIEW, Uri.parse(appVersions.storeUrl.toString()));
											startActivity(intentUpdate);
											alertDialog.dismiss();
											finish();
										}
									});
									alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											alertDialog.dismiss();
											finish();
										}
									});
									alertDialog.show();
								} else {
									final CustomAlertDialog alertDialog = new CustomAlertDialog(SplashActivity.this);
									alertDialog.setFields(getResources().getString(R.string.update_new_version), "");
									alertDialog.setPositiveButton(getResources().getString(R.string.yes), new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Open the store page to update
											Intent intentUpdate= new Intent(Intent.ACTION_VIEW, Uri.parse(appVersions.storeUrl.toString()));
											startActivity(intentUpdate);
											alertDialog.dismiss();
											finish();
										}
									});
									// Declining an optional update sets up the same timer, tap or
									// button flow as when no update exists.
									alertDialog.setNegativeButton(getResources().getString(R.string.no), new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											alertDialog.dismiss();
											if(AbstractConfigurator.getInstance().USE_PROCESS_BUTTON_IN_SPLASH_SCREEN) {
												// User doesn't want to update here
												if(ApplicationModel.getInstance().isAddressReady()) {
													final Timer timer = new Timer();
													timer.schedule(new TimerTask() {
														@Override
														public void run() {
															handler.post(new Runnable() {
																public void run() {
																	onSplashEnd();
																}
															});
														}
													}, AbstractConfigurator.getInstance().SPLASH_TIME);
												}

												Button processbutton = (Button) findViewById(R.id.checkbutton);
												processbutton.setVisibility(ApplicationModel.getInstance().isAddressReady() ? View.GONE : View.VISIBLE);
												processbutton.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														buttonClicked();
													}
												});
											} else {
												final Timer timer = new Timer();
												timer.schedule(new TimerTask() {
													@Override
													public void run() {
														handler.post(new Runnable() {
															public void run() {
																if (!splashEnded) {
																	splashEnded = true;
																	onSplashEnd();
																}
															}
														});
													}
												}, AbstractConfigurator.getInstance().SPLASH_TIME);

												backgroundImage.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														timer.cancel();
														if (!splashEnded) {
															splashEnded = true;
															onSplashEnd();
														}
													}
												});
											}
										}
									});

									alertDialog.show();
								}
							}
						});
					}
				}
			}
		}).start();

		return weHaveUpdate;
	}

	// Opens the address control screen when the process button is clicked
	private void buttonClicked() {
		// The splash finishes so back from the address screen does not return to it.
		startActivity(new Intent(SplashActivity.this,ControlAddressActivity.class));
		finish();
	}

	@Override
	public void onBackPressed() {
		// Do nothing on back button.
	}

	/**
	 * Reads versionName of the package named by PACKAGE_NAME, returning an empty string when the
	 * package manager cannot find it.
	 */
	private String getVersion() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(AbstractConfigurator.getInstance().PACKAGE_NAME, 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}

	/**
	 * Fetches the configuration on a worker thread, stores it when it is new, and applies the
	 * parsed list, or shows an unsupported dialog when nothing can be parsed.
	 */
	private void getConfiguration() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ConfigurationResult configurationResult = ApplicationController.getInstance().getConfiguration();

				String configurationInJSON = ApplicationModel.getInstance().getConfiguration();
				// The server copy replaces the stored one only when it is non-empty and the stored
				// one is missing, empty or different; otherwise the stored JSON is used.
				if (((configurationResult.config != null) && !"".equals(configurationResult.config)) && (configurationInJSON == null || configurationInJSON.equals("") || !configurationInJSON.equals(configurationResult.config))) {
					// Store the configuration retrieved from the server; a failed fetch keeps the stored one.
					ApplicationModel.getInstance().setConfiguration(configurationResult.config);
					configurationInJSON = configurationResult.config;
				}

				Type typeConfig = new TypeToken<List<Config>>() {
				}.getType();
				// Gson returns null here when there is no JSON to parse, which leads to the branch
				// below.
				List<Config> configList = new Gson().fromJson(configurationInJSON, typeConfig);

				if(configList != null) {
					// Apply updated configuration
					ApplicationModel.getInstance().useConfigurationItems(configList);
				} else if(configurationResult.errorCode == -4){
					// This dialog appears only when no configuration could be parsed and the
					// result's error code is -4; its OK button finishes the splash.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final CustomAlertDialog dialog = new CustomAlertDialog(SplashActivity.this);
							dialog.setFields(getResources().getString(R.string.not_supported_anymore), "");
							dialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									finish();
								}
							});
							dialog.show();
						}
					});
				}
			}
		}).start();

	}

	/**
	 * Called at the end of onCreate, starting both the Analytics and the Crashes modules with the
	 * configured secret.
	 */
	private void initializeAppCenter(){
		// Initialize AppCenter Analytics and Crashes
		AppCenter.start(getApplication(), AbstractConfigurator.getInstance().APPCENTER_SECRET, Analytics.class, Crashes.class);
	}
}
