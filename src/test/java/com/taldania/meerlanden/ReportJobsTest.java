/*
 * Robolectric tests that drive the app's problem-report pages on a simulated device and check what
 * the stub web service receives. Each test starts the app through device(), moves through the
 * pages with taps, typing and fake camera or gallery results, then sends with send() and checks
 * the stored JSON report and the dialog the app shows. Device state lives in static settings that
 * the shadows read, such as permissions, the GPS fix and DeviceGeocoder's locality and failing
 * flag. Server state is the PortalServer's live data, which tests change through portalData().
 * Host waits between steps so that posted work and dialogs can appear before the next check.
 */
package com.taldania.meerlanden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.database.SettingDAO;
import com.taldania.wastelibrary.fragment.report2.ReportForgottenContainerFragment;
import com.taldania.wastelibrary.fragment.report2.ReportFullContainerFragment2;
import com.taldania.wastelibrary.fragment.report2.ReportLitterFragment2;
import com.taldania.wastelibrary.view.BaseActivity;
import com.taldania.wastelibrary.widget.CustomSpinner;
import com.taldania.wastelibrary.widget.GridMenuView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import stub.portal.PortalServer;

/**
 * Reporting a problem: each job from the app's start as a new user, through the report
 * pages, to the report the web service stored and the app's success message; then the rules the
 * pages share (mandatory fields, the photo, the report's JSON).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.FreshApp.class, shadows = ReportJobsTest.DeviceGeocoder.class)
public class ReportJobsTest {

    @BeforeClass
    public static void server() {
        // Host.portal() is called once before any test runs, and its result is not kept here.
        Host.portal();
        // A device's spinner tells its listener of a new selection after layout, not at once.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void spinners() {
        // Clearing the property keeps spinner behaviour at Robolectric's default for test classes
        // that run later in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    // ---- the entry pages

    @Test
    public void entryPagesOpenEachReportPageAndReturn() {
        // The postcode and house number are entered at start, so the app's address comes from the
        // service's data and not from the geocoder.
        BaseActivity main = device("1234AB", "10");
        main.openFragmentAdvanced(R.string.tag_report_picker);
        Host.run(300);
        // The first time the picker opens it shows a help dialog, and that dialog must be
        // dismissed before the buttons underneath can be touched.
        assertEquals(main.getString(R.string.melding_help), Host.dialogTexts().get(0));
        tapDialog("OK");
        // The pages and buttons arrays run in parallel: index i of each belongs to the same report
        // kind, and both hold three entries.
        Class<?>[] pages = {ReportFullContainerFragment2.class, ReportForgottenContainerFragment.class, ReportLitterFragment2.class};
        int[] buttons = {R.id.itb_report_full_container, R.id.itb_report_forgotten_container, R.id.itb_report_litter};
        for (int i = 0; i < pages.length; i++) {
            // touch() sends a real down/up pair to the decor view instead of calling performClick,
            // so the test also checks that the button receives screen touches.
            touch(main, main.findViewById(buttons[i]));
            assertEquals(pages[i], reportPage(main).getClass());
            reportPage(main).getView().findViewById(R.id.backbtn).performClick();
            Host.run(300);
            // After the back button the report container holds no child, so reportPage returns
            // null.
            assertNull(reportPage(main));
        }

        // The menu of tiles: the public-space categories that have a tile, and the citizen types.
        AbstractConfigurator.getInstance().reportCategorySelectionPage.enableOptionalCitizenReports = true;
        // The flag is set before the page opens, because the request for citizen types is made
        // when the page loads. The count taken here lets the later check prove that exactly one
        // more request arrived.
        int asked = Host.portal().received("FetchCitizenReportTypes").size();
        main.openFragmentAdvanced(R.string.tag_report_category_selection);
        // The tiles come in asynchronously, so the test waits for all seven before comparing their
        // order.
        Host.runUntil(() -> tiles(main).size() == 7, 3000);
        assertEquals(List.of("Bomen", "Openbare verlichting", "Straten en wegen", "Volle container melden",
                "Niet geleegde container melden", "Zwerfafval melden", "Overige"), tiles(main));
        assertEquals(asked + 1, Host.portal().received("FetchCitizenReportTypes").size());
        // "Overige" offers the sub-categories of its category; one of them opens a web page.
        tapTile(main, "Overige");
        View page = reportPage(main).getView();
        assertEquals("Overige", ((TextView) page.findViewById(R.id.back_holder_title)).getText().toString());
        select(page, "Parkeren");
        tap(page, "Openen");
        // The web page URL is the service base with its "/api/" part swapped for "/pages/parking",
        // and it comes from the last intent the app started.
        assertEquals(Host.portal().baseUrl().replace("/api/", "/pages/parking"), lastStarted(main).getDataString());
        page.findViewById(R.id.back_button).performClick();
        Host.run(300);
        assertNull(reportPage(main));

        // The older page: the picker inside it opens the same report pages.
        main.openFragmentAdvanced(R.string.tag_report_2);
        // The older page needs a longer pause than the other pages before its inner picker can be
        // tapped.
        Host.run(500);
        // The search starts at the decor view because the picker's buttons sit inside the older
        // page's own container, not in a report page.
        tap(main.getWindow().getDecorView(), "Zwerfafval");
        Host.run(500);
        assertEquals(ReportLitterFragment2.class, reportPage(main).getClass());
        reportPage(main).getView().findViewById(R.id.backbtn).performClick();
        Host.run(300);
        assertNull(reportPage(main));
    }

    // ---- full or broken container

    @Test
    public void fullContainerChosenOnTheMap() throws Exception {
        BaseActivity main = device("1234AB", "10");
        main.openFragmentAdvanced(R.string.tag_report_category_selection);
        tapTile(main, "Volle container melden");
        View page = reportPage(main).getView();
        GoogleMap map = map(reportPage(main));
        // The marker titles begin with the fraction code and the place name, and tapContainer
        // matches only on that prefix.
        tapContainer(map, "GREY+Marktplein");
        // The info window text shows the fraction in upper case followed by the container code in
        // brackets.
        assertEquals("REST (RS-504)", ((TextView) map.getInfoWindowView().findViewById(R.id.tv_waste)).getText().toString());
        map.clickInfoWindow();
        // The first step is shown only after the app has handled the tap on the info window, so
        // the test waits for it to become visible.
        Host.runUntil(() -> page.findViewById(R.id.ll_step_1_layout).getVisibility() == View.VISIBLE, 3000);
        // Opens with the card? Yes. Can the waste go in? Not at all. Then the contact details.
        assertTrue(Host.texts(page).contains("Kunt u de container openen met uw pas?"));
        // A tap on the page's title bar where a tile of the menu lies below stays on the page.
        Fragment shown = reportPage(main);
        GridMenuView grid = main.findViewById(R.id.gmv_main_menu);
        // The touch lands where the page title's row overlaps the first grid tile. touch() asserts
        // that the two views overlap, and the page must take the tap rather than the menu behind
        // it.
        touch(main, (View) Host.withText(page, "Volle container melden").getParent(), grid.getChildAt(0));
        assertEquals(shown, reportPage(main));
        tap(page, "Volgende >");
        assertTrue(Host.texts(page).contains("Kunt u uw afval kwijt?"));
        tap(page, "Volgende >");
        type(page, R.id.et_email, "jan@example.nl");
        type(page, R.id.et_phone_number, "0612345678");
        tap(page, "Nu melden");
        // The count is taken after "Nu melden" but before the confirm dialog, so the later wait
        // proves that only the "Ja, melden" confirmation stores the report.
        int before = Host.portal().reports().size();
        tapDialog("Ja, melden");
        assertTrue(Host.runUntil(() -> Host.portal().reports().size() > before, 3000));
        Host.runUntil(() -> Host.dialogTexts().contains("OK"), 3000);
        // getDialogTexts lists the title, the message and the button, in that order.
        assertEquals(List.of("MELDEN", main.getString(R.string.sent_full_report_successfully), "OK"), Host.dialogTexts());
        JsonObject report = Host.portal().reports().get(before);
        assertEquals("FULL", report.get("subReportType").getAsString());
        assertEquals("RS-504", report.get("containerCode").getAsString());
        // The zipCode is the container's own postcode, not the user's 1234AB.
        assertEquals("1234AE", report.get("zipCode").getAsString());
        // The fraction and the "not at all" answer are sent as extraData keys, and the container's
        // external ID is sent next to them.
        assertEquals("GREY", report.getAsJsonObject("extraData").get("tg_FractionCode").getAsString());
        assertEquals("helemaalniet", report.getAsJsonObject("extraData").get("tg_TrommelTeOpenen").getAsString());
        assertEquals("EXT-504", report.getAsJsonObject("extraData").get("ContainerExternalID").getAsString());
        tapDialog("OK");
        assertNull(reportPage(main));
    }

    @Test
    public void fullContainerOnTheNewMapPage() throws Exception {
        BaseActivity main = device("1234AB", "10");
        // The flag only takes effect because it is set before openFromPicker builds the page.
        AbstractConfigurator.getInstance().reportPickerPage.useNewFullReportPage = true;
        View page = openFromPicker(main, "Volle container");
        GoogleMap map = map(reportPage(main));
        tapContainer(map, "GREY+Marktplein");
        // Each container has one marker, though the page shows its type both when loaded and when picked.
        assertEquals(1, map.getMarkers().stream().filter(m -> m.getTitle().startsWith("GREY+Marktplein")).count());
        assertEquals("REST (RS-504)", ((TextView) map.getInfoWindowView().findViewById(R.id.tv_waste)).getText().toString());
        map.clickInfoWindow();
        // The description combines the container's kind and its code, and it appears once the info
        // window tap has been handled.
        assertTrue(Host.runUntil(() -> Host.texts(page).contains("Grijze container RS-504"), 3000));
        page.findViewById(R.id.tb_full).performClick();
        type(page, R.id.et_email, "jan@example.nl");
        type(page, R.id.et_phone_number, "0612345678");
        // A photo is taken because the full-container page will not send without one.
        takePhoto(main, page);

        JsonObject report = send(main, page);
        assertEquals(main.getString(R.string.sent_full_report_successfully), Host.dialogTexts().get(0));
        assertEquals("FULL", report.get("subReportType").getAsString());
        assertEquals("RS-504", report.get("containerCode").getAsString());
        assertEquals("1234AE", report.get("zipCode").getAsString());
        // Comparing whole JsonElements means any extra or missing extraData key fails the test.
        // Gson's lenient parser accepts the unquoted names and values, and the quoted '1' keeps
        // CommunityId a string.
        assertEquals(JsonParser.parseString("{CommunityId: '1', tg_FractionCode: GREY, tg_ReasonFull: Vol,"
                + " AddressUnique: ADR-1001, LocationRemark: 'Pas nodig', ContainerExternalID: EXT-504}"), report.get("extraData"));
        assertEquals("jan@example.nl", report.get("userEmail").getAsString());
        assertEquals("0612345678", report.get("userPhoneNumber").getAsString());
        tapDialog("OK");
        assertNull(reportPage(main));
    }

    @Test
    public void brokenContainerOnTheOlderPage() throws Exception {
        BaseActivity main = device("1234AB", "10");
        View page = openFromPicker(main, "Volle container");
        // Turning the location toggle on makes the app offer a street dialog and then a container
        // dialog.
        page.findViewById(R.id.tb_location_ready).performClick();
        Host.runUntil(() -> Host.dialogTexts().contains("Dorpsstraat"), 3000);
        tapDialog("Dorpsstraat");
        // The container dialog lists each container as its type followed by its code.
        tapDialog("Glasbak GL-501");
        page.findViewById(R.id.tb_malfunctioning).performClick();
        type(page, R.id.et_email, "jan@example.nl");
        type(page, R.id.et_phone_number, "0612345678");
        pickPhoto(main, page);
        // The location off and on again clears the street and container: send waits for them anew.
        page.findViewById(R.id.tb_location_ready).performClick();
        page.findViewById(R.id.tb_location_ready).performClick();
        Host.runUntil(() -> Host.dialogTexts().contains("Dorpsstraat"), 3000);
        assertFalse(page.findViewById(R.id.button_send).isEnabled());
        tapDialog("Dorpsstraat");
        tapDialog("Glasbak GL-501");

        JsonObject report = send(main, page);
        assertEquals(main.getString(R.string.sent_full_report_successfully), Host.dialogTexts().get(0));
        assertEquals("GL-501", report.get("containerCode").getAsString());
        // The "malfunctioning" toggle is sent as the reason "Storing", where the full toggle sends
        // "Vol".
        assertEquals("Storing", report.getAsJsonObject("extraData").get("tg_ReasonFull").getAsString());
        assertEquals("GLASS", report.getAsJsonObject("extraData").get("tg_FractionCode").getAsString());
        // The latitude is the simulated GPS fix set in device(), sent as text.
        assertEquals("52.2612", report.get("latitude").getAsString());
    }

    // ---- forgotten container

    @Test
    public void forgottenContainer() throws Exception {
        // The schedule and address must be in the service data before the app starts with 1236EF
        // 5, because the app looks the address up when it starts.
        collectedYesterdayAndToday();
        BaseActivity main = device("1236EF", "5");
        View page = openFromPicker(main, "Container niet geleegd");
        // The container icons appear only after the schedule is loaded. The "OK" check then proves
        // that no error or notice dialog was raised.
        assertTrue(Host.runUntil(() -> page.findViewById(R.id.iv_container_type_1).getVisibility() == View.VISIBLE, 3000));
        assertFalse(Host.dialogTexts().contains("OK"));
        page.findViewById(R.id.iv_container_type_1).performClick();
        // Which label appears depends on the hour, so it is read back instead of fixed; the
        // containerCode check uses it later.
        String chosen = ((TextView) page.findViewById(R.id.conatinerlbl)).getText().toString();
        // The remainder container has its label too; chosen and chosen again it is left out.
        page.findViewById(R.id.iv_container_type_2).performClick();
        assertEquals(chosen + "\nRestgoed", ((TextView) page.findViewById(R.id.conatinerlbl)).getText().toString());
        // The second click on the remainder icon removes it again, so the report carries only the
        // first container.
        page.findViewById(R.id.iv_container_type_2).performClick();
        page.findViewById(R.id.btn_call).performClick();
        // The call button starts an intent whose data is the number's tel: URI.
        assertEquals("tel:0900-1234567", lastStarted(main).getDataString());
        type(page, R.id.et_email, "jan@example.nl");
        type(page, R.id.et_phone_number, "0612345678");

        JsonObject report = send(main, page);
        assertEquals(main.getString(R.string.sent_forgotten_report_successfully), Host.dialogTexts().get(0));
        assertEquals("FORGOTTEN", report.get("subReportType").getAsString());
        // Before 16:00 yesterday's grey container counts, from 16:00 today's green one.
        assertEquals(chosen.equals("Restafvalcontainer") ? "GREY" : "GREEN", report.get("containerCode").getAsString());
        // AddressUnique is the unique ID of the address that collectedYesterdayAndToday added.
        assertEquals("ADR-3001", report.getAsJsonObject("extraData").get("AddressUnique").getAsString());
    }

    // ---- litter

    @Test
    public void litter() throws Exception {
        BaseActivity main = device("1234AB", "10");
        View page = openFromPicker(main, "Zwerfafval");
        type(page, R.id.et_report_what, "Glas en blikjes");
        type(page, R.id.et_report_how, "Een vuilniszak vol");
        type(page, R.id.et_report_where, "Naast het bankje");
        type(page, R.id.et_email, "jan@example.nl");
        type(page, R.id.et_phone_number, "0612345678");
        takePhoto(main, page);

        JsonObject report = send(main, page);
        assertEquals(main.getString(R.string.sent_litter_report_successfully), Host.dialogTexts().get(0));
        assertEquals("LITTER", report.get("subReportType").getAsString());
        // categoryID comes from the service's litter category list, and city comes from the
        // geocoder's locality.
        assertEquals("LIT-100", report.get("categoryID").getAsString());
        assertEquals("Heidebeek", report.get("city").getAsString());
        assertEquals(JsonParser.parseString("{CommunityId: '1', tg_WhatIsFound: 'Glas en blikjes',"
                + " tg_HowMuch: 'Een vuilniszak vol', tg_Location: 'Naast het bankje', AddressUnique: ADR-1001}"), report.get("extraData"));
        // The camera's 800 x 600 photo goes out as a JPEG of at most 640 pixels a side.
        byte[] photo = Base64.getMimeDecoder().decode(report.get("pictureBase64").getAsString());
        Bitmap sent = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // 800 x 600 scaled so the longer side is 640 gives a factor of 0.8, so 600 becomes 480 and
        // the aspect ratio is kept.
        assertEquals(640, sent.getWidth());
        assertEquals(480, sent.getHeight());
        // The first two bytes are checked to prove that the photo was sent as a JPEG and not some
        // other format.
        assertEquals((byte) 0xFF, photo[0]);
        assertEquals((byte) 0xD8, photo[1]);
    }

    // ---- public space by sub-category

    @Test
    public void publicSpaceBySubCategory() throws Exception {
        BaseActivity main = device("1234AB", "10");
        main.openFragmentAdvanced(R.string.tag_report_category_selection);
        tapTile(main, "Bomen");
        View page = reportPage(main).getView();
        // The first sub-category asks to call instead of reporting.
        assertTrue(Host.texts(page).contains("Omgewaaide boom"));
        // The call notice belongs to the first sub-category, which is shown by default, so it can
        // be tapped before anything is selected.
        tap(page, "Bij gevaar belt u direct met de gemeente.");
        assertEquals("tel:0123456789", lastStarted(main).getDataString());
        // select() changes the spinner's selection, and the listener runs only after layout
        // because of the property set in server().
        select(page, "Overhangende takken");
        type(page, R.id.et_report_where, "Naast het bankje");
        type(page, R.id.et_report_what, "Tak hangt over het fietspad");
        type(page, R.id.et_email, "jan@example.nl");
        type(page, R.id.et_phone_number, "0612345678");
        takePhoto(main, page);

        JsonObject report = send(main, page);
        assertEquals(main.getString(R.string.sent_report_successfully), Host.dialogTexts().get(0));
        assertEquals("PUBLICSPACE", report.get("reportType").getAsString());
        assertEquals("Bomen", report.get("category").getAsString());
        assertEquals("Overhangende takken", report.get("subCategory").getAsString());
        // categoryID is the service's ID for the chosen sub-category.
        assertEquals("PSR-202", report.get("categoryID").getAsString());
        assertEquals("Heidebeek", report.get("city").getAsString());
        assertEquals("Tak hangt over het fietspad", report.getAsJsonObject("extraData").get("tg_WhatIsFound").getAsString());
        tapDialog("OK");
        assertNull(reportPage(main));
    }

    // ---- neighbourhood maintenance

    @Test
    public void neighbourhoodMaintenanceReturnsToTheCalendar() throws Exception {
        BaseActivity main = device("1234AB", "10");
        View page = maintenance(main);
        JsonObject report = send(main, page);
        assertEquals(main.getString(R.string.sent_report_successfully), Host.dialogTexts().get(0));
        assertEquals("Openbare verlichting", report.get("category").getAsString());
        assertEquals("Lantaarnpaal", report.get("subCategory").getAsString());
        // The key SubSubCategory is capitalised, unlike category and subCategory, so the assertion
        // uses that exact spelling.
        assertEquals("Lamp defect", report.get("SubSubCategory").getAsString());
        assertEquals("PSR-2111", report.get("categoryID").getAsString());
        assertEquals("De lamp brandt niet meer", report.getAsJsonObject("extraData").get("tg_WhatIsFound").getAsString());
        tapDialog("OK");
        Host.run(300);
        // On a phone, closing the success dialog opens the container calendar. The tablet test
        // below expects the home page instead.
        assertEquals(R.string.tag_container_calendar, main.getActiveFragmentTagRes());
    }

    /**
     * The qualifiers give an 800dp-wide landscape screen, which the app treats as a tablet.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void neighbourhoodMaintenanceReturnsHomeOnATablet() throws Exception {
        BaseActivity main = device("1234AB", "10");
        View page = maintenance(main);
        send(main, page);
        tapDialog("OK");
        Host.run(300);
        assertEquals(R.string.tag_home, main.getActiveFragmentTagRes());
    }

    // ---- the rules the pages rest on

    @Test
    public void missingMandatoryFieldsSendNothing() throws Exception {
        BaseActivity main = device("1234AB", "10");
        AbstractConfigurator config = AbstractConfigurator.getInstance();
        // Every later check compares against this AddReport count, so none of the failed attempts
        // may reach the service.
        int sent = Host.portal().received("AddReport").size();
        // A photo is mandatory: without one the full-container page does not send.
        View page = openFromPicker(main, "Volle container");
        page.findViewById(R.id.tb_location_ready).performClick();
        Host.runUntil(() -> Host.dialogTexts().contains("Dorpsstraat"), 3000);
        tapDialog("Dorpsstraat");
        tapDialog("Glasbak GL-501");
        // Street and container are chosen but no photo is taken, so the button stays disabled.
        assertFalse(page.findViewById(R.id.button_send).isEnabled());
        // Going back closes the full-container page, so openFromPicker can open the litter page
        // next.
        page.findViewById(R.id.backbtn).performClick();
        Host.run(300);

        page = openFromPicker(main, "Zwerfafval");
        type(page, R.id.et_report_what, "Glas");
        type(page, R.id.et_report_where, "Bij de kerk");
        type(page, R.id.et_email, "jan@example.nl");
        // How much and where are mandatory.
        assertFalse(page.findViewById(R.id.button_send).isEnabled());
        type(page, R.id.et_report_how, "Veel");
        // The phone field is cleared after the button became enabled. The click then passes the
        // button's own check and the dialog reports the missing contact details.
        type(page, R.id.et_phone_number, "");
        // The contact details are mandatory.
        page.findViewById(R.id.button_send).performClick();
        assertEquals(List.of(main.getString(R.string.fill_your_all_info), "OK"), Host.dialogTexts());
        tapDialog("OK");
        type(page, R.id.et_phone_number, "0612345678");
        // The location is mandatory: a new spot the geocoder can't name keeps no earlier address.
        map(reportPage(main)).clickMap(new LatLng(52.2650, 5.1750));
        // failing is set only around this one click and reset at once, so that later steps can
        // geocode again.
        DeviceGeocoder.failing = true;
        page.findViewById(R.id.button_send).performClick();
        DeviceGeocoder.failing = false;
        assertEquals(List.of(main.getString(R.string.not_determined_location), "OK"), Host.dialogTexts());
        tapDialog("OK");
        // Nor is a place the geocoder knows no locality of.
        DeviceGeocoder.locality = null;
        page.findViewById(R.id.button_send).performClick();
        // This message appears asynchronously, unlike the immediate one above, so the test waits
        // for the OK button.
        Host.runUntil(() -> Host.dialogTexts().contains("OK"), 3000);
        assertEquals(main.getString(R.string.failed_send_report_because_of_location), Host.dialogTexts().get(0));
        tapDialog("OK");
        // Restoring the locality lets the litter-type check fail for its own reason only.
        DeviceGeocoder.locality = "Heidebeek";
        // So is a litter type: a place whose types are none for litter is not sent either.
        JsonObject data = portalData();
        JsonElement types = data.get("litterCategories");
        data.add("litterCategories", JsonParser.parseString("[{Description: 'Illegale dumping', Unique: LIT-101},"
                + " {Description: Grofvuil, Unique: LIT-102}]"));
        // The try/finally restores the original list even if the wait or the click fails, because
        // the service data is shared with later requests.
        try {
            // The previous failed attempt disabled the button, and it comes back only after three
            // seconds.
            waitForSendButton(page);
            page.findViewById(R.id.button_send).performClick();
            Host.runUntil(() -> Host.dialogTexts().contains("OK"), 3000);
        } finally {
            data.add("litterCategories", types);
        }
        assertEquals(main.getString(R.string.failed_send_report_because_of_location), Host.dialogTexts().get(0));
        tapDialog("OK");
        assertEquals(sent, Host.portal().received("AddReport").size());

        // Without these rules a bare report goes out: no photo, no amount, the app's own e-mail.
        config.HOW_AND_WHERE_IS_MANDATORY = false;
        config.PERSONALINFO_IS_MANDATORY = false;
        type(page, R.id.et_report_how, "");
        type(page, R.id.et_phone_number, "");
        type(page, R.id.et_email, "");
        waitForSendButton(page);
        JsonObject report = send(main, page);
        // With no photo taken, pictureBase64 holds a fixed short value rather than an image;
        // trimming removes any trailing line break.
        assertEquals("AA==", report.get("pictureBase64").getAsString().trim());
        // The e-mail falls back to the tempEmail setting stored on the device.
        assertEquals(new SettingDAO().getItemOrNew("tempEmail").value, report.get("userEmail").getAsString());
        assertTrue(report.get("userEmail").getAsString().endsWith("@mail.example"));
        assertEquals("", report.getAsJsonObject("extraData").get("tg_HowMuch").getAsString());
    }

    // ---- the device's and the user's part

    /**
     * A phone (or tablet) that grants what the app asks, knows where it is and has a camera and a
     * gallery app; then the app's start with the address.
     */
    private static BaseActivity device(String postcode, String houseNumber) {
        // Permissions are granted up front, so the app never shows a permission request during a
        // test.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both the GPS provider and a fresh fix are needed, so that a location read returns this
        // point rather than null.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2612);
        here.setLongitude(5.1695);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
        // Registering an activity for both the image-capture and the pick action makes the app
        // find a camera and a gallery app, so both choices can be offered.
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_PICK}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "device.camera";
            info.activityInfo.name = "device.camera.Main";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        }
        // The locality is reset on each start, because a test may have changed the static field.
        DeviceGeocoder.locality = "Heidebeek";
        return Host.startWithAddress(postcode, houseNumber);
    }

    /** The device's geocoder: every place is Dorpsstraat 10 in the given locality. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * locality and failing are static and so shared across all geocoder instances; tests set
         * them directly, and device() resets locality.
         */
        static String locality;
        static boolean failing;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            if (failing) {
                throw new IOException("no network");
            }
            Address address = new Address(new Locale("nl", "NL"));
            address.setThoroughfare("Dorpsstraat");
            address.setSubThoroughfare("10");
            address.setFeatureName("10");
            address.setPostalCode("1234 AB");
            address.setLocality(locality);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setAddressLine(0, "Dorpsstraat 10, 1234 AB " + locality);
            List<Address> list = new ArrayList<>();
            list.add(address);
            return list;
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
            // The method ignores the name and resolves every search to the same fixed point as the
            // simulated GPS fix.
            return getFromLocation(52.2612, 5.1695, maxResults);
        }
    }

    /**
     * The web service's schedule for 1236EF 5: grey waste collected yesterday, green waste today,
     * so a container counts as forgotten at any hour (before 16:00 yesterday's, after it today's);
     * and remainder waste on the day that counts now.
     */
    private static void collectedYesterdayAndToday() throws Exception {
        JsonObject data = portalData();
        LocalDate today = LocalDate.now();
        // This is the day whose collection counts now: at 15:59 it is yesterday, and from 16:00 it
        // is today. Remainder waste is put on this day.
        LocalDate counting = LocalTime.now().getHour() >= 16 ? today : today.minusDays(1);
        // JsonObject.add replaces an existing key, so each call rebuilds the route with the dates
        // for the current day.
        data.getAsJsonObject("routes").add("YESTERDAY_TODAY", JsonParser.parseString(
                "[{code: GREY, dates: ['" + today.minusDays(1) + "']}, {code: GREEN, dates: ['" + today + "']},"
                + " {code: REMAINDER, dates: ['" + counting + "']}]"));
        // The address list is checked by its JSON text, because the service data can already hold
        // ADR-3001 from an earlier call and must not get it twice.
        if (data.getAsJsonArray("addresses").toString().contains("ADR-3001")) {
            return;
        }
        data.getAsJsonArray("addresses").add(JsonParser.parseString("{UniqueId: ADR-3001, Street: Beekstraat,"
                + " HouseNumber: '5', HouseLetter: '', HouseNumberAddition: '', HouseNumberIndication: '', ZipCode: 1236EF,"
                + " City: Heidebeek, Community: Heidebeek, AddressType: WON, route: YESTERDAY_TODAY, neighbourhood: true,"
                + " lat: 52.2612, lng: 5.1695, containers: [{id: CNT-3001-1, code: GREY, volume: '240', placed: '2019-03-12'},"
                + " {id: CNT-3001-2, code: GREEN, volume: '140', placed: '2019-03-12'},"
                + " {id: CNT-3001-3, code: REMAINDER, volume: '240', placed: '2019-03-12'}]}"));
    }

    /** The web service's data, for a test to set what the service knows. */
    private static JsonObject portalData() throws Exception {
        // The service keeps its data in a private field, which is read by reflection. The object
        // returned is live, so changes alter the service's answers at once.
        Field field = PortalServer.class.getDeclaredField("data");
        field.setAccessible(true);
        return (JsonObject) field.get(Host.portal());
    }

    /** Opens the report menu as the drawer does, lets the help go and taps a report button. */
    private static View openFromPicker(BaseActivity main, String button) {
        main.openFragmentAdvanced(R.string.tag_report_picker);
        Host.run(300);
        // The help dialog appears only on the first opening, so it is dismissed only when a dialog
        // is showing.
        if (dialog() != null) {
            tapDialog("OK");
        }
        tap(main.getWindow().getDecorView(), button);
        // The longer pause lets the chosen page finish loading before its view is returned.
        Host.run(1000);
        return reportPage(main).getView();
    }

    /** Neighbourhood maintenance up to a filled-in report: category, sub- and sub-sub-category, comment, contact, photo. */
    private static View maintenance(BaseActivity main) throws Exception {
        main.openFragmentAdvanced(R.string.tag_public_report);
        Host.run(1500);
        // Maintenance reports open as the activity's main fragment, not inside a report container,
        // so reportPage() is not used.
        View page = main.getSupportFragmentManager().findFragmentById(main.getFragmentContainerId()).getView();
        tap(page, "Nieuwe melding");
        pick(page.findViewById(R.id.selected_category), "Openbare verlichting");
        pick(page.findViewById(R.id.selected_subcategory), "Lantaarnpaal");
        pick(page.findViewById(R.id.selected_subsubcategory), "Lamp defect");
        // The help dialog appears only after the third, sub-sub-category choice, and it must be
        // closed before typing.
        assertEquals(main.getString(R.string.psr_help), Host.dialogTexts().get(0));
        tapDialog("OK");
        Host.run(500);
        type(page, R.id.et_report_what, "De lamp brandt niet meer");
        type(page, R.id.et_email, "jan@example.nl");
        type(page, R.id.et_phone_number, "0612345678");
        takePhoto(main, page);
        return page;
    }

    /** Taps send and waits for the web service to store the report and the app to answer. */
    private static JsonObject send(BaseActivity main, View page) {
        int before = Host.portal().reports().size();
        page.findViewById(R.id.button_send).performClick();
        // The assertion message lists the dialogs on screen, so a failed send shows which error
        // the app gave.
        assertTrue("no report stored; shown: " + Host.dialogTexts(),
                Host.runUntil(() -> Host.portal().reports().size() > before, 3000));
        // The wait ends when a dialog shows that is not the "Verzenden gegevens" progress dialog,
        // so the app's answer is on screen when the method returns.
        Host.runUntil(() -> dialog() != null && !Host.dialogTexts().contains("Verzenden gegevens"), 3000);
        // Index before is the first report stored after the click, even if more arrive later.
        return Host.portal().reports().get(before);
    }

    /** The send button comes back three seconds after an answer. */
    private static void waitForSendButton(View page) {
        // The main looper is advanced three seconds so that the button's delayed re-enabling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(page.findViewById(R.id.button_send).isEnabled());
    }

    private static Fragment reportPage(BaseActivity main) {
        Fragment menu = main.getSupportFragmentManager().findFragmentById(main.getFragmentContainerId());
        // The page is found by its tag in the menu fragment's children, and null is returned when
        // no report page is open.
        Fragment page = menu.getChildFragmentManager().findFragmentByTag("report_container");
        if (page == null && menu.getView().findViewById(R.id.fl_report_fragment_container) != null) {
            // The older page holds the report menu in its own container.
            for (Fragment child : menu.getChildFragmentManager().getFragments()) {
                Fragment inner = child.getChildFragmentManager().findFragmentByTag("report_container");
                // Each child is searched in turn, and a later child that holds a page replaces an
                // earlier one.
                page = inner != null ? inner : page;
            }
        }
        return page;
    }

    private static GoogleMap map(Fragment page) {
        SupportMapFragment mapFragment = (SupportMapFragment) page.getChildFragmentManager().findFragmentByTag("google_map");
        // The one-element array lets the callback store the map, since a lambda cannot assign to a
        // local variable.
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(ready -> map[0] = ready);
        // If the map is not ready within the wait, the method returns null.
        Host.runUntil(() -> map[0] != null, 1000);
        return map[0];
    }

    /** Taps the container's marker, which opens its info window. */
    private static void tapContainer(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            // Every marker whose title has the prefix is clicked, so with several matches the last
            // click opens the info window.
            if (marker.getTitle().startsWith(title)) {
                map.clickMarker(marker);
            }
        }
        assertNotNull(map.getInfoWindowMarker());
    }

    /** Taps the field and types, as a user would: the field keeps the focus. */
    private static void type(View page, int id, String text) {
        EditText field = page.findViewById(id);
        // Focus is asserted before setting the text, so listeners that depend on focus act as they
        // would for a user typing.
        assertTrue(field.requestFocus());
        field.setText(text);
    }

    /** The camera app writes its photo where the intent says and answers OK. */
    private static void takePhoto(BaseActivity main, View page) throws Exception {
        page.findViewById(R.id.btn_take_photo).performClick();
        Host.run(100);
        tapDialog(main.getString(R.string.camera));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The file name is taken from the last segment of the Uri the app passed, and the file is
        // written to the app's external pictures folder so the app finds it.
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePhoto(new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()));
        // The result carries no data Intent, because the camera's photo is in the output file.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        Host.run(200);
    }

    /** The gallery app answers with a picture the user picked. */
    private static void pickPhoto(BaseActivity main, View page) throws Exception {
        page.findViewById(R.id.btn_take_photo).performClick();
        Host.run(100);
        tapDialog(main.getString(R.string.gallery));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The picture goes in the cache folder and is returned as a file Uri in the result's data,
        // as a gallery answer would carry it.
        File picked = new File(main.getCacheDir(), "picked.jpg");
        writePhoto(picked);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Host.run(200);
    }

    private static void writePhoto(File file) throws Exception {
        // 800 x 600 is larger than 640 on its long side, so the app has to scale the photo down.
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // try-with-resources closes the stream, so the whole JPEG is on disk before the app reads
        // it.
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The newest activity the app started. */
    private static Intent lastStarted(BaseActivity main) {
        Intent last = null;
        // The queue of started activities is drained and the last one kept, so older intents do
        // not count; afterwards the queue is empty.
        for (Intent next = shadowOf(main).getNextStartedActivity(); next != null; next = shadowOf(main).getNextStartedActivity()) {
            last = next;
        }
        assertNotNull(last);
        return last;
    }

    /** Opens the spinner's list and taps the item. */
    private static void pick(CustomSpinner spinner, String item) {
        // A CustomSpinner shows its list as a dialog, so the item is tapped there once the list
        // has had time to open.
        spinner.performClick();
        Host.run(100);
        tapDialog(item);
    }

    /** Chooses the item of the sub-category spinner. */
    private static void select(View page, String item) {
        Spinner spinner = page.findViewById(R.id.subcategory_spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            // If no item matches, the selection is left as it was; the method does not assert a
            // match.
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        Host.run(300);
    }

    private static List<String> tiles(BaseActivity main) {
        List<String> tiles = new ArrayList<>();
        GridMenuView grid = main.findViewById(R.id.gmv_main_menu);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Titles are read from the adapter, not the views, so tiles scrolled out of sight are
            // counted too.
            tiles.add(((GridMenuView.GridMenuItem) grid.getAdapter().getItem(i)).title);
        }
        return tiles;
    }

    /** Scrolls the report menu to the tile, once it is there, and taps it. */
    private static void tapTile(BaseActivity main, String title) {
        // The title is used as the assertion message, which names the tile that never appeared.
        assertTrue(title, Host.runUntil(() -> tiles(main).contains(title), 3000));
        GridMenuView grid = main.findViewById(R.id.gmv_main_menu);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (title.equals(((GridMenuView.GridMenuItem) grid.getAdapter().getItem(i)).title)) {
                // Selecting the position scrolls the grid, so the tile's view exists for tap(),
                // which searches views by their text.
                grid.setSelection(i);
            }
        }
        Host.run(100);
        tap(grid, title);
        Host.run(1000);
    }

    /** A finger's tap on the screen at the middle of the view. */
    private static void touch(BaseActivity main, View target) {
        touch(main, target, target);
    }

    /** A finger's tap on the screen where the two views lie over each other. */
    private static void touch(BaseActivity main, View upper, View lower) {
        // Both rectangles are in window coordinates. intersect() replaces where with the overlap,
        // and the assertion fails when there is none.
        android.graphics.Rect where = onScreen(upper);
        assertTrue(where.intersect(onScreen(lower)));
        // For the overlap (0,40)-(100,50), the tap lands at (50,45).
        float x = where.exactCenterX();
        float y = where.exactCenterY();
        long now = SystemClock.uptimeMillis();
        View screen = main.getWindow().getDecorView();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is given a time 50 ms after the down event, so the pair reads as a tap and
        // not a long press.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.run(500);
    }

    private static android.graphics.Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new android.graphics.Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private static void tap(View root, String text) {
        View view = Host.withText(root, text);
        assertNotNull(text + " not in " + Host.texts(root), view);
        // The text is often on a label inside a button, so the search climbs the parents until it
        // reaches a view that takes clicks.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        Host.run(100);
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The most recent dialog counts only while it is still showing, so a closed dialog gives
        // null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void tapDialog(String text) {
        Dialog dialog = dialog();
        assertNotNull("no dialog to tap " + text, dialog);
        // The text is searched in the dialog's own window, because the app's window does not
        // contain the dialog's views.
        tap(dialog.getWindow().getDecorView(), text);
    }
}
