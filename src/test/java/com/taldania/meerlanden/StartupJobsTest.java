/*
 * Robolectric tests that start the app as a new user from the splash screen and drive the start-up
 * checks, the address screens, the menus and the settings against the PortalServer from
 * Host.portal(), which logs each request body by action name. The server is created once for the
 * class and shared by every test. shortSplash runs before each test, binds app and shortens the
 * splash. Each test then waits on the running app with Host.runUntil and a time limit, and reads
 * its effects from Robolectric shadows: dialogs from ShadowDialog, started activities from the
 * application's queue, alarms from ShadowAlarmManager. Where a request must be sent once or not
 * again, the test counts portal.received before the action and compares after it, so it never
 * relies on the log starting empty.
 */
package com.taldania.meerlanden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.database.InboxDAO;
import com.taldania.wastelibrary.database.SettingDAO;
import com.taldania.wastelibrary.fragment.HomeFragment;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.CalendarLookup;
import com.taldania.wastelibrary.model.InboxDTO;
import com.taldania.wastelibrary.model.NotificationTimes;
import com.taldania.wastelibrary.service.NotificationBroadcastReceiver;
import com.taldania.wastelibrary.view.BaseActivity;
import com.taldania.wastelibrary.view.BasePhoneActivity;
import com.taldania.wastelibrary.view.ControlAddressActivity;
import com.taldania.wastelibrary.view.PrivacyPolicyActivity;
import com.taldania.wastelibrary.view.SplashActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stub.portal.PortalServer;

/**
 * Start-up, address, navigation and settings, each tried as a new user from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.FreshApp.class, shadows = OrderJobsTest.DeviceWithoutGeocoder.class)
public class StartupJobsTest {

    /**
     * Shared by all tests and never replaced, so its request log and device list hold whatever
     * earlier tests left; last() reads only the newest body and counts are compared before and
     * after an action.
     */
    private static PortalServer portal;
    /**
     * Rebound before each test; registeredAt, alarms, installedVersion, goOffline and started all
     * read shadows through it.
     */
    private Application app;

    @BeforeClass
    public static void startPortal() {
        portal = Host.portal();
    }

    @Before
    public void shortSplash() {
        app = RuntimeEnvironment.getApplication();
        // Shortens the splash so the app goes on well inside the 2000 to 5000 ms limits the tests
        // wait with; it is set on the current configurator instance, which is why a test that
        // creates a new instance sets it again.
        AbstractConfigurator.getInstance().SPLASH_TIME = 300;
    }

    @Test
    public void configurationIsAppliedAtStartAndAfterReturnFromBackground() {
        BaseActivity main = Host.startWithAddress("1234AB", "10");
        AbstractConfigurator cfg = AbstractConfigurator.getInstance();
        assertEquals("Morgen wordt het restafval opgehaald.", cfg.greyWaste.notificationEvening);
        assertEquals("Zet uw container voor 07:00 uur aan de weg, met de klep naar de straat.", cfg.WASTE_MAIN_TEXT);
        assertTrue(ApplicationModel.getInstance().getConfiguration().contains("Restafval gaat in de grijze container."));

        // Overwrites a configured value so a fresh fetch becomes visible: only a new
        // GetConfigurations answer can bring the original text back.
        cfg.greyWaste.notificationEvening = "oud";
        // Count taken before the activity is stopped and started, so the check below proves
        // exactly one more fetch, e.g. 1 before and 2 after.
        int fetched = portal.received("GetConfigurations").size();
        // Stopping and then starting the activity plays the app going to the background and coming
        // back.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
        assertTrue(Host.runUntil(() -> "Morgen wordt het restafval opgehaald.".equals(cfg.greyWaste.notificationEvening), 3000));
        assertEquals(fetched + 1, portal.received("GetConfigurations").size());
    }

    // Offline, the stored configuration stays and is applied
    @Test
    public void offlineStartKeepsTheStoredConfiguration() throws Exception {
        Host.startWithAddress("1234AB", "10");
        String stored = ApplicationModel.getInstance().getConfiguration();
        // Empties the queue of started activities left by the first start, so started() below only
        // sees what the second, offline start launches.
        drain();

        // The app starts again, now without a network.
        new Configurator().createInstance();
        // Set again because createInstance above may leave getInstance with an instance that still
        // has the configured splash time.
        AbstractConfigurator.getInstance().SPLASH_TIME = 300;
        // Cut off before the splash starts, so the whole second start runs without network or a
        // reachable service.
        goOffline();
        SplashActivity splash = Host.splash();

        // The configuration stored by the first start must survive the failed fetch unchanged.
        assertEquals(stored, ApplicationModel.getInstance().getConfiguration());
        assertEquals("Morgen wordt het restafval opgehaald.", AbstractConfigurator.getInstance().greyWaste.notificationEvening);
        assertTrue(started(BasePhoneActivity.class, 5000));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void versionCheckAsksForMandatoryAndOptionalUpdates() {
        // 0.9.0 is answered with the mandatory update dialog; the stub server decides this from
        // the major and minor sent in CheckAppVersion.
        installedVersion("0.9.0");
        SplashActivity splash = Host.splash();
        Dialog dialog = awaitDialog();
        assertEquals(app.getString(R.string.should_update_app), dialogText(dialog));
        // The positive button of the mandatory dialog opens the store page and finishes the
        // splash, so the app cannot be used at this version.
        dialog.findViewById(R.id.positive_button).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("/pages/store"));
        assertTrue(splash.isFinishing());
        JsonObject asked = last("CheckAppVersion");
        // The version string is split into numbers: "0.9.0" is sent as major 0 and minor 9.
        assertEquals(0, asked.get("major").getAsInt());
        assertEquals(9, asked.get("minor").getAsInt());

        // 1.1.0 gets the optional update dialog; declining it lets start-up go on to the address
        // check.
        installedVersion("1.1.0");
        Host.splash();
        dialog = awaitDialog();
        assertEquals(app.getString(R.string.update_new_version), dialogText(dialog));
        dialog.findViewById(R.id.negative_button).performClick();
        assertTrue(started(ControlAddressActivity.class, 5000));

        // 1.1.14 needs no update, so no dialog shows and start-up goes straight on.
        installedVersion("1.1.14");
        Host.splash();
        assertNull(shownDialog());
        assertTrue(started(ControlAddressActivity.class, 5000));
    }

    @Test
    public void startWarnsAboutPowerSavingAndDoNotDisturbThenGoesOnOnce() {
        // Power saving on and Do Not Disturb set to priority only, so the splash meets both
        // warnings at once.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        Host.splash();

        List<Dialog> dialogs = new ArrayList<>();
        // getShownDialogs also returns dialogs already dismissed, so only those still on screen
        // are kept.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                dialogs.add(d);
            }
        }
        // Both warnings are open at the same time, the battery warning first and the Do Not
        // Disturb warning second.
        assertEquals(2, dialogs.size());
        assertTrue(dialogText(dialogs.get(0)).contains("batterij-optimalisatie"));
        assertTrue(dialogText(dialogs.get(1)).contains("Niet Storen"));
        // The Do Not Disturb state is also reported to the service as an AddEvent with this
        // description.
        assertTrue(Host.runUntil(() -> portal.received("AddEvent").stream().anyMatch(
                e -> "Device has do not disturb turned on".equals(e.get("description").getAsString())), 5000));
        // While the warnings are open the app must not have gone on to the address check.
        assertFalse(started(ControlAddressActivity.class, 0));

        for (Dialog d : dialogs) {
            d.findViewById(R.id.positive_button).performClick();
        }
        // Once both warnings are confirmed the address check starts; started() consumes the queue,
        // so the second call checks that it is not started a second time within another second.
        assertTrue(started(ControlAddressActivity.class, 5000));
        assertFalse(started(ControlAddressActivity.class, 1000));
    }

    @Test
    public void startupMigrationsRunOnceAndTheNextStartSendsNothingAgain() {
        Host.startWithAddress("1234AB", "10");
        SettingDAO settings = new SettingDAO();
        // The migration creates a temporary e-mail address ending in @mail.example; the same value
        // must survive the next start.
        String tempEmail = settings.getItemOrNew("tempEmail").value;
        assertTrue(tempEmail.endsWith("@mail.example"));
        // Each migration step stores "done" under its own key, which is what keeps it from running
        // again.
        for (String flag : new String[] {"reregisterdone", "registerSNdone", "unregisterSNdone", "recalculatetime", "assureSNRegistration"}) {
            assertEquals(flag, "done", settings.getItemOrNew(flag).value);
        }
        // The pending register-to-server-notification request is cleared, either to null or to an
        // empty value, once it has been carried out.
        assertTrue(Host.runUntil(() -> empty(new SettingDAO().getItemOrNew("require_register_to_sn").value), 2000));

        // Counts taken before a second initialize; equal counts after a second of running prove
        // that no unregister or AddDevice request is sent again.
        int unregistered = portal.received("UnregisterServerNotification").size();
        int added = portal.received("AddDevice").size();
        ApplicationController.getInstance().initialize();
        Host.run(1000);
        assertEquals(unregistered, portal.received("UnregisterServerNotification").size());
        assertEquals(added, portal.received("AddDevice").size());
        assertEquals(tempEmail, new SettingDAO().getItemOrNew("tempEmail").value);
    }

    @Test
    public void firstRunAddressCheckStoresTheAddressAndOpensTheMainScreen() {
        BaseActivity main = Host.startWithAddress("1234AB", "10");
        assertTrue(main instanceof BasePhoneActivity);
        // The stub server answers 1234AB 10 with one address, ADR-1001 in Heidebeek, so no choice
        // dialog appears.
        assertEquals("ADR-1001", ApplicationModel.getInstance().getUniqueAddress().unique);
        assertEquals("Heidebeek", ApplicationModel.getInstance().getUniqueAddress().city);
        // The order types are fetched in the background for the new address; the stub server
        // returns three.
        assertTrue(Host.runUntil(() -> ApplicationModel.getInstance().getOrderTypes().size() == 3, 2000));
        assertEquals("ADR-1001", last("FetchOrderTypes").get("uniqueID").getAsString());
        // The device is registered with the service under the new address, as looked up by the
        // stored push token.
        assertTrue(Host.runUntil(() -> registeredAt("ADR-1001"), 2000));
        assertTrue(Host.texts(main).contains("Afvalkalender"));
    }

    // Several addresses, a wrong one, an empty field, lower-case letters
    @Test
    public void addressCheckOffersAChoiceAndRejectsWrongOrEmptyInput() {
        Host.splash();
        ControlAddressActivity screen = Host.launchNext(ControlAddressActivity.class);
        View proceed = screen.findViewById(R.id.proceedbutton);

        // House number 12 matches two addresses, so a choice dialog lists both and nothing is
        // stored until one is tapped.
        Host.checkAddress(screen, "1234AB", "12");
        Dialog choice = awaitDialog();
        List<String> rows = new ArrayList<>();
        Host.collect(choice.findViewById(R.id.dialog_list), rows);
        assertEquals(List.of("Dorpsstraat 12 A, Heidebeek", "Dorpsstraat 12 B, Heidebeek"), rows);
        ((ViewGroup) choice.findViewById(R.id.dialog_list)).getChildAt(1).performClick();
        awaitLabel(screen, R.id.labelStreetHN, "Dorpsstraat 12 B");
        assertEquals("ADR-1003", ApplicationModel.getInstance().getUniqueAddress().unique);
        Host.acceptPrivacyTerms(screen);
        assertTrue(proceed.isShown());

        // An unknown postcode shows the error text in the postcode label and hides the proceed
        // button again.
        Host.checkAddress(screen, "9999ZZ", "1");
        awaitLabel(screen, R.id.labelZipcodeCity, app.getString(R.string.address_is_not_correct_try_later));
        assertFalse(proceed.isShown());

        // An empty house number is rejected by a dialog before any request, so the GetAddress
        // count must not change.
        int asked = portal.received("GetAddress").size();
        Host.checkAddress(screen, "1234AB", "");
        assertEquals("Huisnummer niet ingevuld", dialogText(shownDialog()));
        assertEquals(asked, portal.received("GetAddress").size());
        shownDialog().findViewById(R.id.positive_button).performClick();

        // A lower-case postcode is accepted and sent in upper case: "1234ab" goes out as "1234AB".
        Host.checkAddress(screen, "1234ab", "10");
        awaitLabel(screen, R.id.labelStreetHN, "Dorpsstraat 10");
        assertEquals("1234AB", last("GetAddress").get("postCode").getAsString());
        Host.acceptPrivacyTerms(screen);
        assertTrue(proceed.isShown());
    }

    @Test
    public void privacyPolicyIsShownAndMustBeAcceptedBeforeProceeding() {
        Host.splash();
        ControlAddressActivity screen = Host.launchNext(ControlAddressActivity.class);
        Host.checkAddress(screen, "1234AB", "10");
        awaitLabel(screen, R.id.labelStreetHN, "Dorpsstraat 10");
        View proceed = screen.findViewById(R.id.proceedbutton);
        // The proceed button stays hidden after a valid address until the privacy box is ticked; a
        // second tap unticks it and hides the button again.
        assertFalse(proceed.isShown());
        screen.findViewById(R.id.privacyboxbgok).performClick();
        assertTrue(proceed.isShown());
        screen.findViewById(R.id.privacyboxbgok).performClick();
        assertFalse(proceed.isShown());

        // The terms text opens the policy screen, which loads the configured privacy link in its
        // web view.
        screen.findViewById(R.id.privacyPolicyTermstxt).performClick();
        PrivacyPolicyActivity policy = Host.launchNext(PrivacyPolicyActivity.class);
        WebView web = policy.findViewById(R.id.privacyPolicyWebView);
        assertEquals(AbstractConfigurator.getInstance().PRIVACY_POLICY_LINK, shadowOf(web).getLastLoadedUrl());
        policy.findViewById(R.id.closePrivacyPolicyWVbtn).performClick();
        assertTrue(policy.isFinishing());
    }

    // With a neighbourhood address
    @Test
    public void phoneDrawerListsTheVisiblePagesInOrderAndOpensEach() throws Exception {
        BaseActivity main = Host.startWithAddress("1234AB", "10");
        // Built the same way the menu should be built, so the comparison also checks the order of
        // the rows.
        List<AbstractConfigurator.Page> pages = visiblePages();
        assertEquals(titles(pages), menuRows(main));
        assertEquals("Afvalkalender", pages.get(0).menuItem.title);
        // "Eigen stek" is listed only because 1234AB lies in a neighbourhood; the test below
        // checks that it is absent for 1235CD.
        assertTrue(menuRows(main).contains("Eigen stek"));

        for (int i = 0; i < pages.size(); i++) {
            openFromMenu(main, i, pages.get(i));
            TextView title = main.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
            assertEquals(pages.get(i).menuItem.title, title.getText().toString());
            // The neighbourhood page must load the URL the stub server hands out for the
            // neighbourhood.
            if (pages.get(i).getTagRes() == R.string.tag_neighborhood_page) {
                WebView neighbourhood = main.findViewById(R.id.wv_content);
                assertEquals(portal.neighbourhoodUrl(), shadowOf(neighbourhood).getLastLoadedUrl());
            }
        }

        // With no order types the request page has nothing to show, so its menu row is dropped.
        ApplicationModel.getInstance().setOrderTypes(new ArrayList<>());
        Host.run(300);
        assertFalse(menuRows(main).contains("Aanvragen"));
    }

    // An address outside a neighbourhood
    @Test
    public void neighbourhoodPageIsHiddenOutsideANeighbourhood() {
        BaseActivity main = Host.startWithAddress("1235CD", "3");
        // The neighbourhood check is sent with the postcode of the chosen address.
        assertEquals("1235CD", last("CheckNeighbourHoodAddress").get("zipCode").getAsString());
        assertFalse(menuRows(main).contains("Eigen stek"));
        assertTrue(menuRows(main).contains("Afvalkalender"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletHomeMenuListsTheVisiblePagesAndOpensEach() throws Exception {
        BaseActivity main = Host.startWithAddress("1234AB", "10");
        List<AbstractConfigurator.Page> pages = visiblePages();
        // On a tablet the app opens on the home page, whose menu lists the same pages as the phone
        // drawer.
        assertEquals(R.string.tag_home, main.getActiveFragmentTagRes());
        assertEquals(titles(pages), menuRows(main));

        for (int i = 0; i < pages.size(); i++) {
            openFromMenu(main, i, pages.get(i));
            // The page is kept so the wait below can tell the home page that replaces it from the
            // page itself.
            Fragment page = shownPage(main);
            main.findViewById(R.id.icon_home).performClick();
            // The home icon must bring a HomeFragment into the page container in place of the
            // opened page.
            assertTrue(Host.runUntil(() -> shownPage(main) != page && shownPage(main) instanceof HomeFragment, 3000));
        }
    }

    @Test
    public void settingsStoreTogglesReminderTimeAndCheckedContactDetails() {
        BaseActivity main = Host.startWithAddress("1234AB", "10");
        assertTrue(Host.runUntil(() -> registeredAt("ADR-1001"), 2000));
        main.openFragmentAdvanced(R.string.tag_configuration);
        Host.run(300);

        // Messages off: the device is removed, and the next start does not add it again.
        main.findViewById(R.id.toggle_messages).performClick();
        assertFalse(ApplicationModel.getInstance().getMessagesOn());
        assertTrue(Host.runUntil(() -> !registeredAt("ADR-1001"), 2000));
        ApplicationController.getInstance().initialize();
        Host.run(1000);
        assertFalse(registeredAt("ADR-1001"));

        // Reminders off: the pending reminder alarm is cancelled.
        String reminder = NotificationBroadcastReceiver.class.getName();
        // The reminder alarm is set in the background, so the test waits for it before turning
        // reminders off.
        assertTrue(Host.runUntil(() -> alarms().contains(reminder), 3000));
        main.findViewById(R.id.toggle_notifications).performClick();
        assertFalse(ApplicationModel.getInstance().isNotificationsOn());
        // Checked without waiting: turning reminders off cancels the alarm at once.
        assertFalse(alarms().contains(reminder));

        main.findViewById(R.id.selected_date_spinner).performClick();
        ((ViewGroup) shownDialog().findViewById(R.id.dialog_list)).getChildAt(1).performClick();
        assertEquals(1, ApplicationModel.getInstance().getNotificationTimeIndex());
        assertEquals(NotificationTimes.getTimeDescription(1), label(main, R.id.spinner_selected_text));

        type(main, R.id.et_name, "Jan Jansen");
        // "jan@" is not a valid address: a dialog appears and the stored e-mail stays empty.
        type(main, R.id.et_email, "jan@");
        assertEquals("Jan Jansen", ApplicationModel.getInstance().getName());
        assertEquals("Vul een juiste email adres in.", dialogText(shownDialog()));
        assertEquals("", ApplicationModel.getInstance().getEmail());
        shownDialog().findViewById(R.id.positive_button).performClick();
        type(main, R.id.et_email, "jan@voorbeeld.nl");
        // "06123" is too short for a phone number: a dialog appears and the stored number stays
        // empty.
        type(main, R.id.et_phone_number, "06123");
        assertEquals("jan@voorbeeld.nl", ApplicationModel.getInstance().getEmail());
        assertEquals("Vul een juiste telefoonnummer in.", dialogText(shownDialog()));
        assertEquals("", ApplicationModel.getInstance().getPhonenumber());
        shownDialog().findViewById(R.id.positive_button).performClick();
        type(main, R.id.et_phone_number, "0612345678");
        type(main, R.id.et_name, "Jan Jansen");
        assertEquals("0612345678", ApplicationModel.getInstance().getPhonenumber());
    }

    @Test
    public void changeOfAddressInSettingsClearsTheOldAddressDataAndRestarts() {
        BaseActivity main = Host.startWithAddress("1234AB", "10");
        // The calendar dates for the old address must exist first, so the clearing checked below
        // has something to clear.
        assertTrue(Host.runUntil(() -> !CalendarLookup.readOncomingDates().isEmpty(), 3000));
        InboxDTO message = new InboxDTO();
        message.messageId = "1";
        message.message = "Bericht voor Dorpsstraat 10";
        // A message for the old address, which the change of address must delete.
        new InboxDAO().save(message);
        main.openFragmentAdvanced(R.string.tag_configuration);
        Host.run(300);

        Host.checkAddress(main, "1235cd", "3");
        awaitLabel(main, R.id.labelStreetHN, "Kerkweg 3");
        // Confirming the new address ends the process, which exits() catches instead of letting
        // the test run stop.
        main.findViewById(R.id.proceedbutton).performClick();
        assertTrue(exits(5000));

        assertEquals("ADR-2001", ApplicationModel.getInstance().getUniqueAddress().unique);
        assertEquals(0, new InboxDAO().getAll().size());
        assertTrue(CalendarLookup.readGarbageDates().isEmpty());
        assertTrue(CalendarLookup.readOncomingDates().isEmpty());
        assertTrue(Host.runUntil(() -> registeredAt("ADR-2001"), 2000));
        assertEquals("ADR-2001", last("FetchOrderTypes").get("uniqueID").getAsString());
        // An alarm that starts the splash screen is set before the exit, so the app comes back at
        // the new address.
        assertTrue(alarms().contains(SplashActivity.class.getName()));
    }

    // ---------------------------------------------------------------- helpers

    /** Taps the page's menu row and waits until its fragment shows. */
    private static void openFromMenu(BaseActivity main, int row, AbstractConfigurator.Page page) throws Exception {
        // If this page is already active, before is null so the fragment already shown counts;
        // otherwise a new fragment instance must replace the current one.
        Fragment before = main.getActiveFragmentTagRes() == page.getTagRes() ? null : shownPage(main);
        // A fresh instance of the page gives the fragment class the container must end up holding.
        Class<?> type = page.newInstance().getClass();
        ((ViewGroup) main.findViewById(R.id.drawer_list)).getChildAt(row).performClick();
        // The page's title is the failure message, which names the page that did not open within
        // three seconds.
        assertTrue(page.menuItem.title, Host.runUntil(() -> {
            Fragment shown = shownPage(main);
            return shown != before && shown.getClass() == type && shown.getView() != null && shown.getView().isShown();
        }, 3000));
        assertEquals(page.menuItem.title, page.getTagRes(), main.getActiveFragmentTagRes());
        // As a user who lets the page load: its background tasks finish and show their results.
        Host.finishTasks();
    }

    /**
     * Whatever fragment is in the page container, or null if it is empty.
     */
    private static Fragment shownPage(BaseActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fl_page_container);
    }

    /**
     * Pages in the configurator's sort order, keeping only those visible in the menu, which is
     * what the drawer and home menu must list.
     */
    private static List<AbstractConfigurator.Page> visiblePages() {
        List<AbstractConfigurator.Page> pages = new ArrayList<>();
        for (AbstractConfigurator.Page page : AbstractConfigurator.getInstance().pages.sort()) {
            if (page.isVisibleInMenu()) {
                pages.add(page);
            }
        }
        return pages;
    }

    private static List<String> titles(List<AbstractConfigurator.Page> pages) {
        List<String> titles = new ArrayList<>();
        for (AbstractConfigurator.Page page : pages) {
            titles.add(page.menuItem.title);
        }
        return titles;
    }

    /**
     * Reads the text of each row of the drawer list, top to bottom.
     */
    private static List<String> menuRows(BaseActivity main) {
        List<String> rows = new ArrayList<>();
        ViewGroup list = main.findViewById(R.id.drawer_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.text_slidemenu)).getText().toString());
        }
        return rows;
    }

    /**
     * Focus is moved to the house number field after typing, so the field loses focus; the
     * settings checks read the stored value or the error dialog only after that.
     */
    private static void type(BaseActivity main, int id, String text) {
        EditText field = main.findViewById(id);
        field.requestFocus();
        field.setText(text);
        main.findViewById(R.id.et_house_number).requestFocus();
    }

    private static String label(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString().trim();
    }

    /**
     * Only the latest dialog is looked at; it gives null when there is none or when it has been
     * dismissed.
     */
    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static Dialog awaitDialog() {
        assertTrue(Host.runUntil(() -> shownDialog() != null, 5000));
        return shownDialog();
    }

    private static void awaitLabel(android.app.Activity screen, int id, String text) {
        // The expected text is the failure message, so a timeout names the label that never
        // appeared.
        assertTrue(text, Host.runUntil(() -> text.equals(label(screen, id)), 5000));
    }

    private static String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString();
    }

    /**
     * Newest request body for the action; if the action was never received the list is empty and
     * get(-1) throws IndexOutOfBoundsException.
     */
    private static JsonObject last(String action) {
        List<JsonObject> bodies = portal.received(action);
        return bodies.get(bodies.size() - 1);
    }

    /** Whether the web service holds this device, registered at that address. */
    private boolean registeredAt(String unique) {
        // The device is looked up on the service by the push token stored in the firebase_iid
        // preferences, with "" when there is none.
        String token = app.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE).getString("token", "");
        JsonObject device = portal.devices().get(token);
        // False when the service has no device for the token or holds it under another address.
        return device != null && unique.equals(device.getAsJsonObject("address").get("uniqueID").getAsString());
    }

    /** What the set alarms will start. */
    private List<String> alarms() {
        // Class name of the component each scheduled alarm's pending intent will start, one entry
        // per alarm.
        List<String> targets = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            targets.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        return targets;
    }

    /** Runs the app for up to ms; true if it ended its process (System.exit), which a test cannot let it do. */
    private static boolean exits(long ms) {
        // checkPermission allows every other permission, so only checkExit changes behaviour,
        // turning System.exit into a SecurityException.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // If the app tries to exit during the run, the SecurityException ends the run and the
            // method returns true; a run that ends normally returns false.
            Host.run(ms);
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            // Removed in every case, so the tests that follow can run without this security
            // manager.
            System.setSecurityManager(null);
        }
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private void installedVersion(String version) {
        // Changes the version name Robolectric reports for the app, which the version check reads
        // at the next splash.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = version;
    }

    /** No network: the device reports none, and the service cannot be reached. */
    private void goOffline() throws Exception {
        // The device reports no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again, so nothing listens
        // there and each request to the service fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        AbstractConfigurator.getInstance().WEBSERVICE_URL_LIVE = "http://127.0.0.1:" + port + "/api/";
    }

    /** Whether the app starts this activity within ms; the other activities it starts are passed over. */
    private boolean started(Class<?> type, long ms) {
        // Takes started intents off the queue until one is for the given activity; intents before
        // it are consumed, those after it stay queued.
        return Host.runUntil(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    return true;
                }
            }
            return false;
        }, ms);
    }

    private void drain() {
        // Empties the queue of started activities.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }
}
