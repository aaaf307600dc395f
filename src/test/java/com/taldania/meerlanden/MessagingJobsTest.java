/*
 * Robolectric tests that drive the app's messaging features against a stub portal server, started
 * once for the class and shared by every test. Each test starts the app at an address through
 * Host, then acts as the user by clicking, swiping or delivering pushes. It then polls with
 * Host.runUntil until the portal's recorded requests or the screen match. Requests are matched to
 * this device by the messaging token stored in the "firebase_iid" preferences. Notifications are
 * read from the one slot under the configurator's NOTIFICATION_ID. Some tests change shared
 * singletons such as configurator fields, the default time zone and the stored token.
 */
package com.taldania.meerlanden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.database.InboxDAO;
import com.taldania.wastelibrary.helper.StringHelper;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.InboxDTO;
import com.taldania.wastelibrary.view.AdvertorialMessageActivity;
import com.taldania.wastelibrary.view.BaseActivity;
import com.taldania.wastelibrary.view.BasePhoneActivity;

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
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import stub.portal.PortalServer;

/**
 * Push messages, device registration, server reminders, the inbox, news, the advertorial and the
 * event log, each tried from the app's start as a new user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.FreshApp.class)
public class MessagingJobsTest {

    /**
     * Set once by startPortal; tests read its recorded devices, reminder registrations and
     * received request bodies by action.
     */
    private static PortalServer portal;

    @BeforeClass
    public static void startPortal() {
        portal = Host.portal();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static AbstractConfigurator config() {
        return AbstractConfigurator.getInstance();
    }

    /** This device's messaging token. */
    private static String token() {
        // Read fresh on every call, so it follows a token rewritten during a test; it returns null
        // when no token is stored.
        return app().getSharedPreferences("firebase_iid", Context.MODE_PRIVATE).getString("token", null);
    }

    /** What the web service received for this action from this device. */
    private static List<JsonObject> sent(String action) {
        List<JsonObject> mine = new ArrayList<>();
        // The portal records requests from every device, so only bodies carrying a deviceToken
        // equal to the current token are kept; bodies without that field are skipped.
        for (JsonObject body : portal.received(action)) {
            if (body.has("deviceToken") && body.get("deviceToken").getAsString().equals(token())) {
                mine.add(body);
            }
        }
        return mine;
    }

    private static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        // The 300 ms run lets the dialog close and any work started by the click settle before the
        // caller checks results.
        Host.run(300);
    }

    private static void swipeLeft(View row) {
        // One gesture at mid-height with events 50 ms apart: down 10 px from the right edge, move
        // to the middle, then up. For a 400 px row moved to translationX -150, the up point is 200
        // - (-150) = 350.
        long t = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getWidth() - 10, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, row.getWidth() / 2f, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, row.getWidth() / 2f - row.getTranslationX(), y, 0));
        Host.run(500);
    }

    /** The push notification shown; each push replaces the one before. */
    private static Notification shownPush() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only this one id is read, so after a second push the caller sees the newer notification.
        return shadowOf(manager).getNotification(config().NOTIFICATION_ID);
    }

    /** The user taps the notification; the main activity it opens is returned. */
    private static BaseActivity tap(Notification notification) throws Exception {
        // Sending the content PendingIntent does what a tap does; the run lets the started
        // activity be recorded before Host.launchNext builds it.
        notification.contentIntent.send();
        Host.run(100);
        return Host.launchNext(BasePhoneActivity.class);
    }

    private static RemoteMessage push(String msg, String wasteCode) {
        Map<String, String> data = new HashMap<>();
        data.put("msg", msg);
        // A null waste code leaves out "subtitle" and makes a plain message; with a code such as
        // "GREY", pushMessage expects a SendSNAcknowledge carrying that wasteType.
        if (wasteCode != null) {
            data.put("subtitle", wasteCode);
        }
        return new RemoteMessage(data);
    }

    @Test
    public void deviceRegistration() {
        BaseActivity main = Host.startWithAddress("1234AB", "10");
        // runUntil polls for up to 10000 ms and returns false on timeout, which fails the
        // assertion.
        assertTrue(Host.runUntil(() -> portal.devices().containsKey(token()), 10000));
        assertEquals("1234AB", portal.devices().get(token()).get("zipCode").getAsString());

        main.openFragmentAdvanced(R.string.tag_configuration);
        Host.run(300);
        main.findViewById(R.id.toggle_messages).performClick();
        assertTrue(Host.runUntil(() -> !portal.devices().containsKey(token()), 10000));
        // Turning messages off must send exactly one DeleteDevice for this token.
        assertEquals(1, sent("DeleteDevice").size());
    }

    @Test
    public void pushMessage() throws Exception {
        Host.startWithAddress("1234AB", "10");

        // deliver hands the message to the app's messaging service as if it arrived from the
        // network.
        FirebaseMessagingService.deliver(app(), push("De milieustraat is zaterdag dicht.", null));
        Notification message = shownPush();
        assertEquals("Bericht van Afvalwijzer", shadowOf(message).getContentTitle().toString());
        assertEquals("De milieustraat is zaterdag dicht.", shadowOf(message).getContentText().toString());
        tap(message);
        assertTrue(Host.dialogTexts().contains("De milieustraat is zaterdag dicht."));

        FirebaseMessagingService.deliver(app(), push("Morgen wordt de grijze container geleegd.", "GREY"));
        assertTrue(Host.runUntil(() -> sent("SendSNAcknowledge").size() == 1, 10000));
        assertEquals("GREY", sent("SendSNAcknowledge").get(0).get("wasteType").getAsString());
        Notification alert = shownPush();
        assertEquals("Morgen wordt de grijze container geleegd.", shadowOf(alert).getContentText().toString());
        tap(alert);
        assertTrue(Host.dialogTexts().contains("Morgen wordt de grijze container geleegd."));
    }

    @Test
    public void serverReminders() {
        // Set before the start so that start-up already sends the reminder registration, with the
        // default 19:30 on the day before.
        config().ACTIVATE_SERVER_NOTIFICATION_WITH_REMINDER = true;
        BaseActivity main = Host.startWithAddress("1234AB", "10");
        assertTrue(Host.runUntil(() -> portal.registrations().containsKey(token()), 10000));
        JsonObject registered = portal.registrations().get(token());
        assertEquals("19:30", registered.get("time").getAsString());
        assertTrue(registered.get("dayBefore").getAsBoolean());
        assertEquals("ADR-1001", registered.get("addressUnique").getAsString());

        main.openFragmentAdvanced(R.string.tag_configuration);
        Host.run(300);
        main.findViewById(R.id.selected_date_spinner).performClick();
        ((View) Host.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "07:00 uur").getParent()).performClick();
        assertTrue(Host.runUntil(() -> "07:00".equals(portal.registrations().get(token()).get("time").getAsString()), 10000));
        // The "07:00 uur" option sends both a new time and dayBefore false.
        assertFalse(portal.registrations().get(token()).get("dayBefore").getAsBoolean());

        main.findViewById(R.id.sendDummyMessage).performClick();
        clickInDialog(R.id.positive_button);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Confirming the test message schedules an alarm with action "testalarm"; firing it by
        // hand is what leads to the SendTestSNMessage request.
        ShadowAlarmManager.ScheduledAlarm test = alarms.peekNextScheduledAlarm();
        assertEquals("testalarm", shadowOf(test.operation).getSavedIntent().getAction());
        alarms.fireAlarm(test);
        assertTrue(Host.runUntil(() -> sent("SendTestSNMessage").size() == 1, 10000));

        // Turning notifications off must remove this token's reminder registration.
        main.findViewById(R.id.toggle_notifications).performClick();
        assertTrue(Host.runUntil(() -> !portal.registrations().containsKey(token()), 10000));
    }

    @Test
    public void inbox() {
        BaseActivity main = Host.startWithAddress("1234AB", "10");
        main.openFragmentAdvanced(R.string.tag_inbox);
        Host.run(300);
        ListView list = main.findViewById(R.id.listView);
        // The portal has one message for this address, so one row shows.
        assertTrue(Host.runUntil(() -> list.getCount() == 1, 10000));
        assertFalse(Host.texts(main).contains("Er zijn geen berichten."));

        list.getChildAt(0).findViewById(R.id.ll_swipable).performClick();
        assertTrue(Host.dialogTexts().containsAll(List.of("Bericht van Afvalwijzer", "Door de feestdagen schuift de inzameling een dag op.")));
        clickInDialog(R.id.positive_button);
        // Opening the message and confirming the dialog stores it as read (isRead 1) in the local
        // inbox table.
        assertEquals(1, ((InboxDTO) new InboxDAO().where("MessageId=?", new String[]{"MSG-2"}).get()).isRead);

        // With an earlier message kept, the newest comes first; the earlier one is swiped away.
        InboxDTO older = new InboxDTO();
        older.messageId = "MSG-0";
        older.date = "2000-01-01T08:00:00";
        older.message = "Een eerder bericht.";
        // Written straight to the local table, with a date older than the portal's message.
        new InboxDAO().insert(older);
        // Switching to news and back makes the inbox fragment rebuild its list from the table.
        main.openFragmentAdvanced(R.string.tag_news);
        main.openFragmentAdvanced(R.string.tag_inbox);
        Host.run(300);
        ListView again = main.findViewById(R.id.listView);
        assertTrue(Host.runUntil(() -> again.getCount() == 2, 10000));
        List<String> texts = Host.texts(main);
        // Rows are ordered newest first, so the 2000-01-01 message comes after the portal's
        // message.
        assertTrue(texts.indexOf("Door de feestdagen schuift de inzameling een dag op.") < texts.indexOf("Een eerder bericht."));
        // Index 1 is the older, locally inserted message.
        View row = again.getChildAt(1);
        swipeLeft(row.findViewById(R.id.ll_swipable));
        // A negative translation means the swipe moved the row left and uncovered its delete
        // button.
        assertTrue(row.findViewById(R.id.ll_swipable).getTranslationX() < 0);
        row.findViewById(R.id.tv_delete_button).performClick();
        clickInDialog(R.id.positive_button);
        assertEquals(1, again.getCount());
        assertFalse(Host.texts(main).contains("Een eerder bericht."));
    }

    @Test
    public void news() {
        BaseActivity main = Host.startWithAddress("1234AB", "10");
        main.openFragmentAdvanced(R.string.tag_news);
        Host.run(300);
        ListView list = main.findViewById(R.id.listView);
        // The stub serves three news items for this address.
        assertTrue(Host.runUntil(() -> list.getCount() == 3, 10000));
        assertTrue(Host.texts(main).contains("Kerstbomen inzamelen"));

        int withImage = 2; // the oldest item, listed last
        // Position and id are both 2, matching the row taken from the list's children.
        list.performItemClick(list.getChildAt(withImage), withImage, withImage);
        Host.run(300);
        List<String> texts = Host.texts(main);
        assertTrue(texts.contains("Nieuwe afvalkalender"));
        assertTrue(texts.contains("De afvalkalender voor dit jaar staat in de app. Zet meldingen aan om een herinnering te krijgen."));
        ImageView image = main.findViewById(R.id.detail_image);
        // The detail image loads asynchronously, so the drawable is polled for instead of checked
        // once.
        assertTrue(Host.runUntil(() -> image.getDrawable() != null, 10000));
    }

    @Test
    public void advertorial() {
        BaseActivity main = Host.mainScreen("1234AB", "10");
        // Start-up launches the advertorial activity, which the test builds here.
        AdvertorialMessageActivity ad = Host.launchNext(AdvertorialMessageActivity.class);
        WebView web = ad.findViewById(R.id.advinfoWebView);
        // The page content is loaded as data, not as a URL, once the service answers.
        assertTrue(Host.runUntil(() -> shadowOf(web).getLastLoadData() != null, 10000));
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Compostdag"));
        ad.findViewById(R.id.closeWVbtn).performClick();
        assertTrue(ad.isFinishing());

        main.openFragmentAdvanced(R.string.tag_news);
        main.openFragmentAdvanced(R.string.tag_container_calendar);
        Host.run(1500);
        // After closing, two fragment switches and 1500 ms start no activity, so the advertorial
        // does not come back in the same run.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void eventLog() {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app());
        // Cleared first so events and screens logged by earlier tests cannot satisfy the checks
        // below.
        analytics.events.clear();
        analytics.screens.clear();
        BaseActivity main = Host.startWithAddress("1234AB", "10");
        main.openFragmentAdvanced(R.string.tag_inbox);
        Host.run(300);
        assertTrue(analytics.screens.contains("Berichten"));
        assertTrue(analytics.events.stream().anyMatch(e -> "BerichtenMenu".equals(e.first)));
        // The news menu item logs its own tag, not the inbox's.
        main.openFragmentAdvanced(R.string.tag_news);
        Host.run(300);
        assertTrue(analytics.events.stream().anyMatch(e -> "NieuwsMenu".equals(e.first)));

        FirebaseMessagingService.deliver(app(), push("Bericht voor het logboek.", null));
        // AddEvent bodies are matched by description and category, not by device token.
        assertTrue(Host.runUntil(() -> portal.received("AddEvent").stream().anyMatch(
                e -> "Bericht voor het logboek.".equals(e.get("description").getAsString())
                        && "ANDROID_PUSH_MESSAGE".equals(e.get("category").getAsString())), 10000));
    }

    @Test
    public void registrationFollowsTokenAndSwitch() throws Exception {
        BaseActivity main = Host.startWithAddress("1234AB", "10");
        assertTrue(Host.runUntil(() -> portal.devices().containsKey(token()), 10000));

        // A new token from the messaging service registers the device under it.
        String old = token();
        // commit writes synchronously, so token() returns the new value before deliverNewToken
        // hands it to the app.
        app().getSharedPreferences("firebase_iid", Context.MODE_PRIVATE).edit().putString("token", "refreshed-" + old).commit();
        FirebaseMessagingService.deliverNewToken(app(), token());
        assertTrue(Host.runUntil(() -> portal.devices().containsKey("refreshed-" + old), 10000));
        Host.run(500);
        // The extra 500 ms gives any reminder registration time to arrive; none may be made under
        // the new token.
        assertFalse(portal.registrations().containsKey(token()));

        // With messages off, the next start of the app registers nothing.
        main.openFragmentAdvanced(R.string.tag_configuration);
        Host.run(300);
        main.findViewById(R.id.toggle_messages).performClick();
        assertTrue(Host.runUntil(() -> !portal.devices().containsKey(token()), 10000));
        // initialize reruns the app's start-up; the 1000 ms run gives any registration time to
        // reach the portal.
        ApplicationController.getInstance().initialize();
        Host.run(1000);
        assertFalse(portal.devices().containsKey(token()));
        // Because sent filters by the current, refreshed token, the one AddDevice counted is the
        // one caused by the token change; start-up with messages off added none.
        assertEquals(1, sent("AddDevice").size());
    }

    @Test
    public void inboxKeepsMessagesFromInstallOn() {
        // An afternoon install: its time is stored on the 24-hour clock.
        TimeZone zone = TimeZone.getDefault();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The offset puts local time at 15:xx: at 09:00 UTC, 15 - 9 = 6 gives "GMT+06:00"; at
        // 20:00 UTC it gives "GMT-05:00". %+03d always writes a sign and two digits.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 15 - utc.get(Calendar.HOUR_OF_DAY))));
        try {
            BaseActivity main = Host.startWithAddress("1234AB", "10");
            long installed = StringHelper.convertStringToTimeStamp(ApplicationModel.getInstance().getInstalledTimeStamp()).getTime();
            // On a 12-hour clock, 15:xx would be stored as 03:xx and parse 12 hours off, failing
            // the one-minute bound.
            assertTrue(Math.abs(System.currentTimeMillis() - installed) < 60000);
            Calendar sent = Calendar.getInstance();
            sent.setTime(StringHelper.convertMsgDate("2026-01-01T12:30:00"));
            // Message dates keep their hour when converted, so 12:30 stays hour 12.
            assertEquals(12, sent.get(Calendar.HOUR_OF_DAY));

            // A message sent before the install is not in the inbox.
            main.openFragmentAdvanced(R.string.tag_inbox);
            Host.run(300);
            ListView list = main.findViewById(R.id.listView);
            assertTrue(Host.runUntil(() -> list.getCount() == 1, 10000));
            // The portal also offers a message dated before the install; only the later one may be
            // listed.
            assertFalse(Host.texts(main).contains("Het afvalbrengstation is morgen gesloten."));
        } finally {
            // Restored even when an assertion fails, so later tests run in the machine's own zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void newsOfflineShowsStoredNews() throws Exception {
        BaseActivity main = Host.startWithAddress("1234AB", "10");
        main.openFragmentAdvanced(R.string.tag_news);
        Host.run(300);
        ListView list = main.findViewById(R.id.listView);
        // Loading once online lets the app store the three items before the network goes away.
        assertTrue(Host.runUntil(() -> list.getCount() == 3, 10000));

        // No network: the web service cannot be reached.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            // The free port is closed when the try block ends, so nothing listens there
            // afterwards.
            closed = socket.getLocalPort();
        }
        String online = config().WEBSERVICE_URL_LIVE;
        // The first ":digits" match is the port, since "http:" is followed by "/". For example,
        // ":8080" becomes the closed port; assertNotEquals proves a port was actually replaced.
        config().WEBSERVICE_URL_LIVE = online.replaceFirst(":\\d+", ":" + closed);
        assertNotEquals(online, config().WEBSERVICE_URL_LIVE);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app consider itself offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        main.openFragmentAdvanced(R.string.tag_inbox);
        // Leaving news and opening it again makes it reload, which now fails and shows the
        // no-connection dialog.
        main.openFragmentAdvanced(R.string.tag_news);
        Host.run(300);
        assertTrue(Host.dialogTexts().contains("Helaas is er op dit moment geen verbinding met internet, probeer het later opnieuw."));
        assertTrue(Host.finishTasks());
        ListView offline = main.findViewById(R.id.listView);
        // The list still shows the three stored items, read from storage instead of the service.
        assertEquals(3, offline.getCount());
        assertTrue(Host.texts(main).contains("Kerstbomen inzamelen"));
    }
}
