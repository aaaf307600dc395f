/*
 * Checks the calendar screen, pickup reminder alarms, rescheduling after boot and the home-screen
 * widget. The pickup dates come either from Host's portal or are written straight into
 * CalendarLookup by a test. Most tests start the app with the address 1234AB 10 and read the
 * screens back through their adapters. Others call settle first and then drive
 * ApplicationController and the alarm shadow directly. The helpers rebuild the expected rows and
 * grid cells from the stored dates, so each check compares the same data seen two ways.
 */
package com.taldania.meerlanden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.WasteAppWidgetProvider;
import com.taldania.wastelibrary.WidgetService;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.CalendarLookup;
import com.taldania.wastelibrary.model.Garbage;
import com.taldania.wastelibrary.model.GarbageType;
import com.taldania.wastelibrary.view.BaseActivity;
import com.taldania.wastelibrary.view.BasePhoneActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The waste calendar, the pickup reminders, their re-scheduling after a restart and the widget. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.FreshApp.class)
public class CalendarJobsTest {

    /**
     * Date format of the list and widget rows: two-digit day, two-digit month, four-digit year.
     */
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    @BeforeClass
    public static void portal() {
        Host.portal();
    }

    // ---- waste calendar ----

    @Test
    public void calendarShowsTheAddressPickupsByMonthWithTheComingList() {
        BaseActivity main = Host.startWithAddress("1234AB", "10");
        List<JsonObject> asked = Host.portal().received("GetContainerDates");
        // The most recent GetContainerDates request must carry the unique address id for the
        // address just entered.
        assertEquals("ADR-1001", asked.get(asked.size() - 1).get("uniqueAddressID").getAsString());

        // The coming pickups of route NORTH in the stand-in, each the first of its rhythm from today.
        TreeMap<LocalDate, String> expected = new TreeMap<>();
        // next moves each anchor forward by whole rhythms, and the map keyed by day sorts the rows
        // into the order the list should show.
        expected.put(next("2024-01-01", 2), "REST");
        expected.put(next("2024-01-08", 2), "GFT");
        expected.put(next("2024-01-04", 4), "OPK");
        expected.put(next("2024-01-05", 2), "PMD");
        expected.put(next("2024-01-13", 4), "Textiel");
        List<String> rows = new ArrayList<>();
        expected.forEach((day, name) -> rows.add(name + " " + DMY.format(day)));
        List<String> shown = comingList(main);
        // Kerstbomen rows are left out of the comparison because the expected map does not include
        // them.
        shown.removeIf(row -> row.startsWith("Kerstbomen"));
        assertEquals(rows, shown);

        // The grid of this month, then the next and the one before, with the icons on their days.
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        assertGrid(main, first);
        main.findViewById(R.id.calendar_next_button).performClick();
        // Host.run lets the work queued by the month change finish before the grid is read.
        Host.run(300);
        assertGrid(main, first.plusMonths(1));
        main.findViewById(R.id.calendar_preview_button).performClick();
        // Two taps back from next month land on the month before the current one.
        main.findViewById(R.id.calendar_preview_button).performClick();
        Host.run(300);
        assertGrid(main, first.minusMonths(1));

        // A tap on the list's header shrinks the month grid away, a second one brings it back.
        View grid = (View) main.findViewById(R.id.calendar_content).getParent();
        // The height of calendar_content's parent is recorded before the first tap, so the second
        // tap can be checked to restore exactly that height.
        int height = grid.getHeight();
        assertTrue(height > 0);
        main.findViewById(R.id.container_list_layout).performClick();
        // runUntil polls for up to 3000 ms, which lets the shrink and the regrow happen over
        // several frames.
        assertTrue(Host.runUntil(() -> grid.getHeight() == 0, 3000));
        main.findViewById(R.id.container_list_layout).performClick();
        assertTrue(Host.runUntil(() -> grid.getHeight() == height, 3000));
    }

    @Test
    public void calendarMapToggle() {
        BaseActivity main = Host.startWithAddress("1234AB", "10");
        ImageView toggle = main.findViewById(R.id.action_bar_right_button);
        View map = main.findViewById(R.id.fl_map_layout);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        // getCreatedFromResId shows which drawable the button holds: action_button_kaart while the
        // calendar is shown, action_button_maand while the map is.
        assertEquals(R.drawable.action_button_kaart, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, map.getVisibility());

        toggle.performClick();
        Host.run(500);
        assertEquals(View.VISIBLE, map.getVisibility());
        // A child inside fl_map_layout shows that map content was attached, not just that the
        // container was made visible.
        assertTrue(((ViewGroup) map).getChildCount() > 0);
        assertEquals(R.drawable.action_button_maand, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        toggle.performClick();
        Host.run(300);
        assertEquals(View.GONE, map.getVisibility());
    }

    @Test
    public void calendarWithoutTheServerShowsTheStoredDates() throws Exception {
        BaseActivity main = Host.startWithAddress("1234AB", "10");
        List<String> online = comingList(main);
        assertFalse(online.isEmpty());
        // The request count is taken before going offline; an unchanged count later shows the new
        // screen got nothing from the portal.
        int calls = Host.portal().received("GetContainerDates").size();

        // Port 0 binds a free port, and closing the socket right away leaves a port with no
        // listener, so requests there fail at once.
        try (ServerSocket closed = new ServerSocket(0)) {
            AbstractConfigurator.getInstance().WEBSERVICE_URL_LIVE = "http://127.0.0.1:" + closed.getLocalPort() + "/api/";
        }
        // A new activity built directly with Robolectric must fill both the list and the grid from
        // what the first run stored.
        BaseActivity again = Robolectric.buildActivity(BasePhoneActivity.class).setup().get();
        Host.run(1500);
        assertEquals(calls, Host.portal().received("GetContainerDates").size());
        assertEquals(online, comingList(again));
        assertGrid(again, LocalDate.now().withDayOfMonth(1));
    }

    /** Every cell of the 6x7 grid, from the Monday on or before the 1st on: its day and icons. */
    @Test
    public void calendarGridMonthEdges() {
        BaseActivity main = Host.startWithAddress("1234AB", "10");
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        // Forward over a year end, then back over it again.
        for (int i = 1; i <= 13; i++) {
            main.findViewById(R.id.calendar_next_button).performClick();
            // finishTasks must return true, meaning the queued work ended, before the grid of the
            // new month is checked.
            assertTrue(Host.finishTasks());
            assertGrid(main, first.plusMonths(i));
        }
        // Counting from 12 down to -1, the first click undoes the 13th step forward and the last
        // one reaches the month before the current one.
        for (int i = 12; i >= -1; i--) {
            main.findViewById(R.id.calendar_preview_button).performClick();
            assertTrue(Host.finishTasks());
            assertGrid(main, first.plusMonths(i));
        }
    }

    // ---- local pickup reminders ----

    @Test
    public void remindersArePostedOpenedRescheduledAndSwitchedOff() throws Exception {
        BaseActivity main = Host.startWithAddress("1234AB", "10");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        // Alarms are set some time after the start, so the test polls for up to 3 s and keeps the
        // count to compare after the alarm fires.
        assertTrue(Host.runUntil(() -> !alarms.getScheduledAlarms().isEmpty(), 3000));
        int count = alarms.getScheduledAlarms().size();

        // The first reminder: at 19:30 on the evening before the first coming pickup.
        ScheduledAlarm first = earliest(alarms);
        Intent set = shadowOf(first.operation).getSavedIntent();
        String code = set.getStringExtra("container_code");
        // time reads the trigger in the device's zone, so 19:30 is local time, and the pickup is
        // on the following day.
        LocalDateTime at = time(first.triggerAtTime);
        assertEquals("19:30", at.toLocalTime().toString());
        // The list shows short names, so the alarm's container code is converted before it is
        // looked up among the rows.
        assertTrue(comingList(main).contains(Garbage.getGarbageDescriptionShort(code) + " "
                + DMY.format(at.toLocalDate().plusDays(1))));

        alarms.fireAlarm(first);
        Host.run(300);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        AbstractConfigurator.GarbageDefinition type = AbstractConfigurator.getInstance().garbages.byCode(code);
        assertEquals(type.containerDescription, posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(type.notificationEvening, posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The reminders are set again from the stored dates, none lost and none doubled.
        assertEquals(count, alarms.getScheduledAlarms().size());

        // A tap opens the main screen with the message; the calendar there clears the reminder.
        posted.get(0).contentIntent.send();
        // launchNext returns the activity that the notification's content intent started.
        BasePhoneActivity opened = Host.launchNext(BasePhoneActivity.class);
        List<String> dialog = Host.dialogTexts();
        assertTrue(dialog.toString(), dialog.contains(type.notificationEvening));
        assertTrue(dialog.contains(type.containerDescription));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Switching reminders off in the settings cancels every one of them.
        opened.openFragmentAdvanced(R.string.tag_configuration);
        Host.run(500);
        // The alarms must be cancelled by clicking the toggle on screen, not just by a stored
        // setting changing.
        opened.findViewById(R.id.toggle_notifications).performClick();
        Host.run(300);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void reminderTimeAndDayFollowTheChosenSlot() throws Exception {
        // settle lets work queued at start finish first, so it cannot overwrite the dates written
        // below.
        settle();
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Wednesdays, so that no clock change falls between the day before and the pickup.
        LocalDate pickup = LocalDate.now().plusDays(2).with(TemporalAdjusters.nextOrSame(DayOfWeek.WEDNESDAY));
        // GREY's only date is today, so only PAPER's two dates produce alarms, which is why every
        // slot expects 2.
        CalendarLookup.writeOncomingDates(Arrays.asList(
                new GarbageType("PAPER", dates(pickup, pickup.plusWeeks(4))),
                new GarbageType("GREY", dates(LocalDate.now()))));   // today's is past: no reminder
        // Each row holds the time index stored in ApplicationModel, the expected first trigger as
        // LocalDateTime text, and the expected body. Here index 0 gives 18:00 and index 3 gives
        // 19:30 on the day before, while 12, 13 and 17 give 00:00, 05:00 and 07:00 on the pickup
        // day.
        String[][] slots = {
                // index, day and time of the first reminder, text
                {"3", pickup.minusDays(1) + "T19:30", "Morgenochtend papier en karton aan de weg plaatsen."},
                {"0", pickup.minusDays(1) + "T18:00", "Morgenochtend papier en karton aan de weg plaatsen."},
                {"12", pickup + "T00:00", "Morgenochtend papier en karton aan de weg plaatsen."},
                {"13", pickup + "T05:00", "Vanochtend papier en karton aan de weg plaatsen."},
                {"17", pickup + "T07:00", "Vanochtend papier en karton aan de weg plaatsen."},
        };
        for (String[] slot : slots) {
            ApplicationModel.getInstance().setNotificationTimeIndex(Integer.parseInt(slot[0]));
            // Scheduling runs again for each slot; a count that stays at 2 shows the earlier
            // alarms were replaced rather than added.
            ApplicationController.getInstance().setNextNotificationSettings(app);
            assertEquals(slot[0], 2, alarms.getScheduledAlarms().size());
            ScheduledAlarm first = earliest(alarms);
            // LocalDateTime.toString leaves out zero seconds, so the expected text ends at the
            // minutes, for example T19:30.
            assertEquals(slot[0], slot[1], time(first.triggerAtTime).toString());
            assertEquals(slot[0], slot[2], shadowOf(first.operation).getSavedIntent().getStringExtra("body"));
        }
    }

    // ---- test notification and FAQ ----

    @Test
    public void settingsTestNotificationAndFaq() throws Exception {
        BaseActivity main = Host.startWithAddress("1234AB", "10");
        main.openFragmentAdvanced(R.string.tag_configuration);
        Host.run(500);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));

        main.findViewById(R.id.sendDummyMessage).performClick();
        Dialog notice = ShadowDialog.getLatestDialog();
        // Both ends of the notice's text are checked, so the label it names must match the FAQ
        // button's current text.
        assertTrue(Host.dialogTexts().get(0).startsWith("Na 10 seconden ontvangt dit toestel een testbericht."));
        // It points to the FAQ button by its label.
        assertTrue(Host.dialogTexts().get(0).endsWith("bij de knop " + ((TextView) main.findViewById(R.id.showFAQ)).getText() + "."));
        // The test alarm exists only after the positive button is pressed.
        notice.findViewById(R.id.positive_button).performClick();
        ScheduledAlarm test = byAction(alarms, "testalarm", true);
        // The 2-second tolerance around now plus 10000 ms covers the time spent between the click
        // and this check.
        assertTrue(Math.abs(test.triggerAtTime - new Date().getTime() - 10000) < 2000);

        // The test alarm sets a second one, which posts the test message.
        alarms.fireAlarm(test);
        Host.run(200);
        // The follow-up alarm has the action bogus and no data, and byAction with false tells it
        // apart from reminders, which carry data.
        alarms.fireAlarm(byAction(alarms, "bogus", false));
        Host.run(200);
        List<Notification> posted = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Bericht van Afvalwijzer", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Dit is een testbericht.", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        main.findViewById(R.id.showFAQ).performClick();
        WebView faq = ShadowDialog.getLatestDialog().findViewById(R.id.wv_content);
        // The FAQ dialog's web view must load the faq string resource as its data.
        assertEquals(main.getString(R.string.faq), shadowOf(faq).getLastLoadDataWithBaseURL().data);
    }

    // ---- reminders after a restart ----

    @Test
    public void remindersAreScheduledAgainAfterTheDeviceStarts() throws Exception {
        settle();
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        LocalDate pickup = LocalDate.now().plusDays(2).with(TemporalAdjusters.nextOrSame(DayOfWeek.WEDNESDAY));
        CalendarLookup.writeOncomingDates(Arrays.asList(new GarbageType("GREEN", dates(pickup))));
        // A restart clears the device's alarms.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }

        // The boot broadcast goes to the app, whose receiver must reschedule the reminders from
        // the dates already stored.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The app waits 10 seconds after the start before it sets the reminders.
        assertTrue(Host.runUntil(() -> !alarms.getScheduledAlarms().isEmpty(), 13000));
        ScheduledAlarm reminder = alarms.getScheduledAlarms().get(0);
        // Only GREEN's single date is stored, so the one alarm falls on the evening before it.
        assertEquals(pickup.minusDays(1) + "T19:30", time(reminder.triggerAtTime).toString());
        assertEquals("GREEN", shadowOf(reminder.operation).getSavedIntent().getStringExtra("container_code"));
    }

    // ---- home-screen widget ----

    @Test
    public void widgetShowsTheComingPickupsAfterAnUpdate() throws Exception {
        settle();
        CalendarLookup.removeGarbages();   // a new install, whatever the host's setup left
        Context app = RuntimeEnvironment.getApplication();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);

        // The widget placed before the app is set up: no address, no rows. The home screen's part:
        // the list's rows come from the widget's service.
        int id = shadowOf(widgets).createWidget(WasteAppWidgetProvider.class, R.layout.app_widget_list);
        // The widget's layout holds only the list; its rows come through WidgetService's factory.
        assertNotNull(shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_list));
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent(app, WidgetService.class));
        // With no address set yet, the factory yields no rows.
        assertTrue(widgetRows(rows).isEmpty());

        BaseActivity main = Host.startWithAddress("1234AB", "10");
        List<String> calendar = comingList(main);

        // The periodic update, which the system hands to a new provider: the rows follow the calendar.
        new WasteAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // Polled for up to 3 s because the rows appear only after the update's background work has
        // run.
        assertTrue(Host.runUntil(() -> rows.getCount() > 0, 3000));
        List<String> shown = new ArrayList<>();
        for (String row : widgetRows(rows)) {
            // Widget rows start with the container code; replacing it with the short name makes
            // them comparable to the calendar list's rows.
            String code = row.substring(0, row.indexOf(' '));
            shown.add(Garbage.getGarbageDescriptionShort(code) + row.substring(code.length()));
        }
        assertEquals(calendar, shown);
    }

    // ---- the combined types ----

    @Test
    public void combinedTypesAreSplitForRemindersCalendarAndWidget() throws Exception {
        settle();
        Context app = RuntimeEnvironment.getApplication();
        // A Wednesday at least two days away, so every date lies in the future and gets a
        // reminder.
        LocalDate d1 = LocalDate.now().plusDays(2).with(TemporalAdjusters.nextOrSame(DayOfWeek.WEDNESDAY));
        LocalDate d2 = d1.plusWeeks(1);
        LocalDate d3 = d1.plusWeeks(2);
        // GREYPACKAGES and GREENGREY are combined codes; the expected list holds each part on the
        // combined code's day.
        List<GarbageType> stored = Arrays.asList(
                new GarbageType("GREYPACKAGES", dates(d1)),
                new GarbageType("GREENGREY", dates(d2)),
                new GarbageType("PAPER", dates(d3)));
        CalendarLookup.writeOncomingDates(stored);
        CalendarLookup.writeGarbageDates(stored);
        // The entries start with ISO dates, so sorting them as text orders by day and then by
        // code, the same order a TreeSet of these strings gives.
        List<String> expected = Arrays.asList(
                d1 + " GREY", d1 + " PACKAGES", d2 + " GREEN", d2 + " GREY", d3 + " PAPER");

        TreeSet<String> calendar = new TreeSet<>();
        // The stored dates must already read back as separate types, with one date each here.
        for (GarbageType type : CalendarLookup.readGarbageDates()) {
            calendar.add(day(type.pickupDateList.get(0)) + " " + type.code);
        }
        assertEquals(expected, new ArrayList<>(calendar));

        ApplicationController.getInstance().setNextNotificationSettings(app);
        TreeSet<String> reminders = new TreeSet<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Reminders fire on the evening before, so one day is added back to get the pickup
            // day.
            reminders.add(time(alarm.triggerAtTime).toLocalDate().plusDays(1) + " " + intent.getStringExtra("container_code"));
            assertNotNull(intent.getStringExtra("body"));
        }
        assertEquals(expected, new ArrayList<>(reminders));

        TreeSet<String> widget = new TreeSet<>();
        for (String row : widgetRows(Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent(app, WidgetService.class)))) {
            String[] parts = row.split(" ");
            // A widget row is the code followed by a day-month-year date; it is turned into the
            // ISO form used in expected.
            widget.add(LocalDate.parse(parts[1], DMY) + " " + parts[0]);
        }
        assertEquals(expected, new ArrayList<>(widget));
    }

    // ---- helpers ----

    /** Waits for the background tasks queued so far, such as the fetch of the widget the host created. */
    private static void settle() throws InterruptedException {
        // The latch task is queued behind everything already on AsyncTask's serial executor, so
        // its countdown means that earlier work has finished. The Host.run after it lets the
        // main-thread follow-ups of that work run too.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        Host.run(100);
    }

    /** The first date from today on in a rhythm of every so many weeks from the anchor. */
    private static LocalDate next(String anchor, int everyWeeks) {
        LocalDate day = LocalDate.parse(anchor);
        LocalDate today = LocalDate.now();
        // Divides the days since the anchor by the rhythm's length in days, rounding up and never
        // going below 0. With a 2-week rhythm, 20 days after the anchor gives (20+13)/14 = 2
        // periods, so anchor plus 4 weeks. Exactly 14 days after gives 1, the same day. A today
        // before the anchor gives 0.
        long periods = Math.max(0, (ChronoUnit.DAYS.between(day, today) + 7L * everyWeeks - 1) / (7L * everyWeeks));
        return day.plusWeeks(periods * everyWeeks);
    }

    private static List<Date> dates(LocalDate... days) {
        List<Date> dates = new ArrayList<>();
        for (LocalDate day : days) {
            // Midnight in the device's zone, the same zone that day and time read back in.
            dates.add(Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        }
        return dates;
    }

    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static LocalDateTime time(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }

    private static ScheduledAlarm earliest(ShadowAlarmManager alarms) {
        ScheduledAlarm first = null;
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The strict less-than keeps the first of several equal triggers; with no alarms the
            // result is null.
            if (first == null || alarm.triggerAtTime < first.triggerAtTime) {
                first = alarm;
            }
        }
        return first;
    }

    /** The alarm whose intent has this action, with or without data (the reminders have data). */
    private static ScheduledAlarm byAction(ShadowAlarmManager alarms, String action, boolean withData) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Comparing the null check with withData selects either test alarms (no data) or
            // reminders (with data) that share an action.
            if (action.equals(intent.getAction()) && (intent.getData() != null) == withData) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm " + action);
    }

    /** The coming pickups below the calendar, as "name dd-MM-yyyy". */
    private static List<String> comingList(BaseActivity activity) {
        GridView list = activity.findViewById(R.id.container_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view builds every row from the adapter, whether or not it
            // is on screen.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tv_waste_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_date)).getText());
        }
        return rows;
    }

    /** The month shown, each cell's day from the Monday on or before the 1st, and each stored pickup's icon. */
    private static void assertGrid(BaseActivity activity, LocalDate firstOfMonth) {
        String[] months = activity.getResources().getStringArray(R.array.months);
        // The months array is zero-based, so month value 1 reads index 0.
        assertEquals(months[firstOfMonth.getMonthValue() - 1] + " " + firstOfMonth.getYear(),
                ((TextView) activity.findViewById(R.id.month_name)).getText().toString());
        TreeMap<LocalDate, String> pickups = new TreeMap<>();
        for (GarbageType type : CalendarLookup.readGarbageDates()) {
            for (Date date : type.pickupDateList) {
                // One code per day: a later type on the same day replaces the earlier one in the
                // map, and only the container1 icon is checked.
                pickups.put(day(date), type.code);
            }
        }
        GridView grid = activity.findViewById(R.id.calendar_content);
        ListAdapter cells = grid.getAdapter();
        // Six weeks of seven days cover any month, whatever weekday it starts on.
        assertEquals(42, cells.getCount());
        // If the 1st is a Thursday, the first cell is the Monday three days earlier, so cells 0 to
        // 2 show the end of the previous month.
        LocalDate day = firstOfMonth.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        for (int i = 0; i < 42; i++, day = day.plusDays(1)) {
            View cell = cells.getView(i, null, grid);
            assertEquals(day.toString(), String.valueOf(day.getDayOfMonth()),
                    ((TextView) cell.findViewById(R.id.day_of_month)).getText().toString());
            ImageView icon = cell.findViewById(R.id.container1);
            // Days without a pickup expect no drawable, which is counted as 0.
            int expected = pickups.containsKey(day) ? Garbage.getGarbageDrawableForCalendarCellResSmall(pickups.get(day)) : 0;
            assertEquals(day.toString(), expected,
                    icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    /** The widget's rows as the home screen shows them, "code dd-MM-yyyy". */
    private static List<String> widgetRows(RemoteViewsService.RemoteViewsFactory factory) {
        Context app = RuntimeEnvironment.getApplication();
        // onDataSetChanged makes the factory reload the stored dates before its count is read.
        factory.onDataSetChanged();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // apply inflates the RemoteViews as a home screen would, so text1 and text2 can be
            // read as plain views.
            View row = factory.getViewAt(i).apply(app, new FrameLayout(app));
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }
}
