package com.taldania.meerlanden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.model.BulkLitterOrder;
import com.taldania.wastelibrary.task.AbstractTask;
import com.taldania.wastelibrary.task.Receiver;
import com.taldania.wastelibrary.task.SendNewBulkLitterOrderTask;
import com.taldania.wastelibrary.task.TaskController;
import com.taldania.wastelibrary.view.BaseActivity;
import com.taldania.wastelibrary.view.BasePhoneActivity;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Orders, bulky waste, textile, card and container requests with payment, and the information
 * pages, each tried from the start as a new user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.FreshApp.class, shadows = OrderJobsTest.DeviceWithoutGeocoder.class)
public class OrderJobsTest {

    /**
     * The device's geocoding service: Robolectric answers the blocking name lookup only after a
     * long timeout, so here the device has none and says so at once, as the app allows.
     */
    @Implements(Geocoder.class)
    public static class DeviceWithoutGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
            throw new IOException("no geocoding service");
        }
    }

    @BeforeClass
    public static void server() {
        Host.portal();
    }

    /** The order types of the address; a bag order, a container pickup, days left, back and close. */
    @Test
    public void ordersBagAndContainerPickup() {
        BaseActivity activity = Host.startWithAddress("1234AB", "10");
        activity.openFragmentAdvanced(R.string.tag_order);
        Host.run(1000);
        clickInDialogs("OK");   // the one-time help
        assertEquals(List.of("PMD-zakken", "Hondenpoepzakken", "Mijn container ledigen"), rowTexts(activity));

        // A bag order: the name, then the confirmation; OK returns to the refreshed list.
        clickRow(activity, "PMD-zakken");
        assertTrue(Host.texts(activity).contains("Aanvragen PMD-zakken"));
        ((EditText) activity.findViewById(R.id.et_name)).setText("J. de Vries");
        activity.findViewById(R.id.button_send).performClick();
        clickInDialogs("Versturen");
        assertTrue(Host.runUntil(() -> dialogTexts().contains("Uw aanvraag is verstuurd."), 5000));
        JsonObject sent = last(Host.portal().received("SendOrderRequest"));
        assertEquals("ADR-1001", sent.get("uniqueID").getAsString());
        assertEquals("71", sent.get("orderType").getAsString());
        assertTrue(sent.toString().contains("J. de Vries"));
        clickInDialogs("OK");
        Host.run(500);
        clickRow(activity, "PMD-zakken");
        assertTrue(dialogTexts().contains("Nog 30 dagen"));
        clickInDialogs("OK");

        // Back (the home button) and close return from a form to the list.
        clickRow(activity, "Hondenpoepzakken");
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Host.run(500);
        assertEquals(3, rowTexts(activity).size());
        clickRow(activity, "Mijn container ledigen");
        assertEquals(List.of("REST", "GFT", "OPK"), rowTexts(activity));
        activity.findViewById(R.id.btn_map_close).performClick();
        Host.run(500);
        assertTrue(rowTexts(activity).contains("PMD-zakken"));

        // A container pickup for one of the address's containers; OK leads to the calendar.
        clickRow(activity, "Mijn container ledigen");
        clickRow(activity, "REST");
        clickInDialogs("Nu aanvragen");
        assertTrue(Host.runUntil(() -> dialogTexts().contains("Uw aanvraag is verstuurd."), 5000));
        sent = last(Host.portal().received("SendOrderRequest"));
        assertEquals("73", sent.get("orderType").getAsString());
        assertEquals("GREY", sent.get("wasteType").getAsString());
        clickInDialogs("OK");
        Host.run(500);
        assertEquals(R.string.tag_container_calendar, activity.getActiveFragmentTagRes());

        // Turned (the activity made anew) on the container form: the form comes back and still sends a pickup.
        activity.openFragmentAdvanced(R.string.tag_order);
        Host.run(1000);
        clickRow(activity, "Mijn container ledigen");
        activity.recreate();
        Host.run(1000);
        BaseActivity turned = (BaseActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .stream().filter(a -> a instanceof BasePhoneActivity).findFirst().orElseThrow();
        assertEquals(List.of("REST", "GFT", "OPK"), rowTexts(turned));
        clickRow(turned, "GFT");
        clickInDialogs("Nu aanvragen");
        assertTrue(Host.runUntil(() -> dialogTexts().contains("Uw aanvraag is verstuurd."), 5000));
        assertEquals("73", last(Host.portal().received("SendOrderRequest")).get("orderType").getAsString());
    }

    /** Bulk litter, first page: item and quantity, a pickup date from the service, terms, position, send. */
    @Test
    public void bulkLitterFirstPage() {
        BaseActivity activity = Host.startWithAddress("1234AB", "10");
        String date = twoMattressesOnFirstPage(activity);

        // Sent without a spot on the map, where no position is known: told, and nothing is sent.
        int orders = Host.portal().orders().size();
        ((CheckBox) activity.findViewById(R.id.acceptTermsCheckBox)).setChecked(true);
        details(activity, R.id.et_phone_number);
        activity.findViewById(R.id.nextbtn).performClick();
        assertTrue(Host.runUntil(() -> dialogTexts().contains(activity.getString(R.string.failed_send_report_because_of_location)), 3000));
        assertEquals(orders, Host.portal().orders().size());
        clickInDialogs("OK");

        sendWithTermsAndSpot(activity);
        assertTrue(Host.runUntil(() -> dialogTexts().contains("Uw melding is verstuurd. Bedankt!"), 5000));
        JsonObject order = last(Host.portal().orders());
        assertEquals("SaveBulkLitterOrder", order.get("_action").getAsString());
        JsonObject line = order.getAsJsonArray("orderDetails").get(0).getAsJsonObject();
        assertEquals("BLK-302", line.get("itemUniqueID").getAsString());
        assertEquals(2, line.get("quantity").getAsInt());
        assertEquals("WO-BULK-" + date.substring(6) + date.substring(3, 5) + date.substring(0, 2), line.get("workOrderID").getAsString());
        assertEquals(52.2613, order.get("latitude").getAsDouble(), 1e-6);
        clickInDialogs("OK");
        assertEquals(R.string.tag_container_calendar, activity.getActiveFragmentTagRes());
    }

    /** Bulk litter, second page: two items from the list, each a pickup date in the calendar, position, send. */
    @Test
    public void bulkLitterSecondPage() {
        BaseActivity activity = Host.startWithAddress("1234AB", "10");
        activity.openFragmentAdvanced(R.string.tag_new_bulklitter2);
        Host.run(1000);
        clickInDialogs("OK");   // the one-time help
        ListView items = activity.findViewById(R.id.subcat_lv);
        for (int item : new int[]{1, 2}) {   // Bank, Matras, Kast, Snoeiafval
            items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        }
        activity.findViewById(R.id.nextbtn).performClick();
        ListView rows = activity.findViewById(R.id.determinequantitieslv);
        Host.runUntil(() -> rows.getChildCount() == 2, 5000);
        String[] dates = {firstOfferedDay(activity, rows.getChildAt(0)), firstOfferedDay(activity, rows.getChildAt(1))};
        activity.findViewById(R.id.nextbtn).performClick();
        Host.run(300);

        sendWithTermsAndSpot(activity);
        assertTrue(Host.runUntil(() -> dialogTexts().contains("Uw melding is verstuurd. Bedankt!"), 5000));
        JsonArray lines = last(Host.portal().orders()).getAsJsonArray("orderDetails");
        for (int i = 0; i < 2; i++) {
            JsonObject line = lines.get(i).getAsJsonObject();
            assertEquals(i == 0 ? "BLK-302" : "BLK-303", line.get("itemUniqueID").getAsString());
            assertEquals("WO-BULK-" + dates[i].replace("-", ""), line.get("workOrderID").getAsString());
        }
    }

    /** Opens the row's calendar and takes the first day it enables, from the service's dates; returns it. */
    private static String firstOfferedDay(BaseActivity activity, View row) {
        row.findViewById(R.id.pickup_dates_spinner).performClick();
        Host.run(300);
        View wrapper = activity.findViewById(R.id.fl_date_select_wrapper);
        for (int month = 0; month < 3 && wrapper.getVisibility() == View.VISIBLE; month++) {
            ViewGroup cells = activity.findViewById(R.id.calendar_content);
            for (int i = 0; i < cells.getChildCount() && wrapper.getVisibility() == View.VISIBLE; i++) {
                cells.getChildAt(i).performClick();
            }
            if (wrapper.getVisibility() == View.VISIBLE) {
                activity.findViewById(R.id.calendar_next_button).performClick();
                Host.run(300);
            }
        }
        Host.run(300);
        return ((TextView) row.findViewById(R.id.spinner_selected_text)).getText().toString();
    }

    /**
     * A date, the personal details and the bag; the address geocoded by the stand-in; sent.
     * A geocoding failure shows a message and leaves the button working.
     */
    @Test
    public void textilePickup() {
        BaseActivity activity = Host.startWithAddress("1234AB", "10");
        activity.openFragmentAdvanced(R.string.tag_textile);
        Host.run(1500);
        details(activity, R.id.et_phone);
        activity.findViewById(R.id.cb_textile_bag).performClick();
        String date = pickFirst(activity.findViewById(R.id.pickupdates));
        View proceed = activity.findViewById(R.id.btn_proceed);
        assertTrue(proceed.isEnabled());

        String geocodeUrl = AbstractConfigurator.getInstance().GEOCODE_URL;
        AbstractConfigurator.getInstance().GEOCODE_URL = unreachable(geocodeUrl);
        proceed.performClick();
        assertTrue(Host.runUntil(() -> dialogTexts().contains("De melding kon niet verstuurd worden. Probeert u het later nogmaals."), 5000));
        clickInDialogs("OK");
        assertTrue(proceed.isClickable());

        AbstractConfigurator.getInstance().GEOCODE_URL = geocodeUrl;
        proceed.performClick();
        assertTrue(Host.runUntil(() -> dialogTexts().contains("Bedankt voor het melden!"), 5000));
        JsonObject order = last(Host.portal().orders());
        assertEquals("SendTextileOrder", order.get("_action").getAsString());
        assertEquals(52.2612, order.get("latitude").getAsDouble(), 1e-6);
        assertEquals(date.substring(6) + date.substring(2, 6) + date.substring(0, 2), order.get("pickupDate").getAsString());
        assertEquals("jdevries@mail.example", order.getAsJsonObject("owner").get("email").getAsString());
        clickInDialogs("OK");
        assertEquals(R.string.tag_container_calendar, activity.getActiveFragmentTagRes());
    }

    /**
     * A reason from the service, the price, personal details; the paid order goes to payment
     * and the return link shows the order's status from the stand-in, which as billing says unpaid.
     */
    @Test
    public void cardRequestPaidAndReturn() throws Exception {
        BaseActivity activity = Host.startWithAddress("1234AB", "10");
        activity.openFragmentAdvanced(R.string.tag_card_request);
        Host.run(1500);
        activity.findViewById(R.id.bringpoint_card_request_btn).performClick();
        pick(activity.findViewById(R.id.selected_category_spinner), "Pas kwijt");
        clickInDialogs("OK");
        activity.findViewById(R.id.nextbtn).performClick();
        Host.run(300);
        assertEquals("Totaalbedrag van uw aanvraag: \u20AC  7.50", text(activity, R.id.totalpricetxt));
        details(activity, R.id.et_phone_number);
        activity.findViewById(R.id.sendbtn).performClick();
        clickInDialogs("Ja");

        // The payment page opens in the browser; its link back to the app is the return.
        assertTrue(Host.runUntil(() -> nextStarted() != null && nextStarted().getDataString().contains("/pages/pay/"), 5000));
        JsonObject order = last(Host.portal().orders());
        assertEquals("CARD_REQUEST", order.get("orderType").getAsString());
        assertEquals(order.get("ID").getAsInt(), last(Host.portal().received("CallMollie")).get("BulkLitterOrdersID").getAsInt());
        assertEquals(order.get("mollieID").getAsString(), last(Host.portal().received("UpdateMollieID")).get("mollieID").getAsString());
        String returnLink = returnLink(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertEquals("com.taldania.meerlanden://payment/card?ExternalOrderCode=" + order.get("externalOrderCode").getAsString(), returnLink);

        BaseActivity returned = open(returnLink);
        Host.runUntil(() -> !text(returned, R.id.tv_statuspayment).isEmpty(), 5000);
        assertEquals("De betaling is niet gelukt!", text(returned, R.id.tv_statuspayment));
        assertTrue(returned.findViewById(R.id.repaybtn).isShown());
    }

    /**
     * The containers and volumes of the address, an action, a date, personal details; a free
     * order is saved. A failed send shows its message.
     */
    @Test
    public void containerChangeFree() {
        BaseActivity activity = Host.startWithAddress("1234AB", "10");
        activity.openFragmentAdvanced(R.string.tag_change_container_request);
        Host.run(1500);
        assertEquals(List.of("240 L.", "240 L.", "140 L."), Host.texts(activity).subList(0, 3));
        activity.findViewById(R.id.restContainer).performClick();
        Host.run(300);
        assertTrue(click(activity.findViewById(R.id.changeableContianersLV), "Container 240L. is kapot"));
        Host.run(300);
        String date = pickFirst(activity.findViewById(R.id.pickupdates));
        details(activity, R.id.et_phone_number);

        // The service cannot be reached: the failure is told.
        String service = AbstractConfigurator.getInstance().WEBSERVICE_URL_LIVE;
        AbstractConfigurator.getInstance().WEBSERVICE_URL_LIVE = unreachable(service);
        activity.findViewById(R.id.sendbtn).performClick();
        clickInDialogs("Ja");
        assertTrue(Host.runUntil(() -> dialogTexts().contains("Uw melding kon niet worden verstuurd. Probeer het later opnieuw."), 5000));
        clickInDialogs("OK");

        AbstractConfigurator.getInstance().WEBSERVICE_URL_LIVE = service;
        activity.findViewById(R.id.sendbtn).performClick();
        clickInDialogs("Ja");
        assertTrue(Host.runUntil(() -> text(activity, R.id.tv_statuspayment).startsWith("De aanvraag is voltooid."), 5000));
        JsonObject order = last(Host.portal().orders());
        assertEquals("CHANGE_CONTAINER_REQUEST", order.get("orderType").getAsString());
        assertEquals("WO-CC-" + date.substring(6) + date.substring(3, 5) + date.substring(0, 2), order.get("workOrderID").getAsString());
        JsonObject line = order.getAsJsonArray("orderDetails").get(0).getAsJsonObject();
        assertEquals("BROKEN", line.get("categoryName").getAsString());
        assertEquals(0, line.get("price").getAsDouble(), 0);
    }

    /** The community's desk, the links and the call to the number shown. */
    @Test
    public void information() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        BaseActivity activity = Host.startWithAddress("1234AB", "10");
        activity.openFragmentAdvanced(R.string.tag_information);
        Host.run(500);
        List<String> texts = Host.texts(activity);
        assertTrue(texts.toString(), texts.containsAll(List.of("Gemeentehuis Heidebeek", "Raadhuisplein 1, 1234 AA Heidebeek", "Versie: 1.1.14")));
        while (nextStarted() != null) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        activity.findViewById(R.id.teltxt).performClick();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + text(activity, R.id.teltxt), call.getDataString());
        assertEquals("0321-654 321", text(activity, R.id.teltxt));
        activity.findViewById(R.id.link_common_info).performClick();
        assertEquals(AbstractConfigurator.getInstance().COMMON_INFO_LINK, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    /** The service's HTML with the version; when the service gives nothing, the information page instead. */
    @Test
    public void dynamicInformation() {
        BaseActivity activity = Host.startWithAddress("1234AB", "10");
        activity.openFragmentAdvanced(R.string.tag_dynamic_information);
        assertTrue(Host.runUntil(() -> activity.findViewById(R.id.wv_content) != null
                && shadowOf((WebView) activity.findViewById(R.id.wv_content)).getLastLoadDataWithBaseURL() != null, 5000));
        String html = shadowOf((WebView) activity.findViewById(R.id.wv_content)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h2>Afvalbrengstation</h2>") && html.contains("Versie: 1.1.14"));

        activity.openFragmentAdvanced(R.string.tag_container_calendar);
        AbstractConfigurator.getInstance().WEBSERVICE_URL_LIVE = unreachable(AbstractConfigurator.getInstance().WEBSERVICE_URL_LIVE);
        activity.openFragmentAdvanced(R.string.tag_dynamic_information);
        assertTrue(Host.runUntil(() -> activity.getActiveFragmentTagRes() == R.string.tag_information, 5000));
    }

    /** The reservation site, asked for this address. */
    @Test
    public void reservations() {
        BaseActivity activity = Host.startWithAddress("1234AB", "10");
        activity.openFragmentAdvanced(R.string.tag_reservation_fragment);
        Host.run(300);
        assertEquals("https://www.afvalregio.example/reserveren?ADR-1001&Dorpsstraat---10---1234AB---Heidebeek---Heidebeek",
                shadowOf((WebView) activity.findViewById(R.id.wv_content)).getLastLoadedUrl());
    }

    /** A web page in the app's web view, or, when so configured, in the browser after a question. */
    @Test
    public void webBrowserPage() {
        BaseActivity activity = Host.startWithAddress("1234AB", "10");
        activity.openFragmentAdvanced(R.string.tag_neighborhood_page);
        Host.run(300);
        assertEquals(Host.portal().neighbourhoodUrl(), shadowOf((WebView) activity.findViewById(R.id.wv_content)).getLastLoadedUrl());

        AbstractConfigurator.WebBrowserPage page = (AbstractConfigurator.WebBrowserPage) AbstractConfigurator.getInstance().pages.byStringRes(R.string.tag_neighborhood_page);
        page.external = true;
        page.alertText = "Deze pagina opent in uw browser.";
        activity.openFragmentAdvanced(R.string.tag_container_calendar);
        activity.openFragmentAdvanced(R.string.tag_neighborhood_page);
        Host.run(300);
        while (nextStarted() != null) {
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        clickInDialogs("Ja");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Host.portal().neighbourhoodUrl(), browser.getDataString());
        assertEquals(Host.portal().neighbourhoodUrl(), text(activity, R.id.tv_web_url));
    }

    /**
     * Prices: a bulk order past the year's free ones is refused (-100), not saved, and the page
     * tells that it must be paid; a card request costs, and sends with each row, the price of each
     * reason's kind.
     */
    @Test
    public void priceRules() throws Exception {
        BaseActivity activity = Host.startWithAddress("1235CD", "3");
        BulkLitterOrder order = new BulkLitterOrder();
        order.addressUniqueID = "ADR-2001";
        JSONArray items = new JSONArray("[{\"itemUniqueID\": \"BLK-304\", \"categoryName\": \"Snoeiafval\", \"quantity\": 1}]");
        assertEquals(List.of("1", "1", "-100"), List.of(sendBulk(order, items), sendBulk(order, items), sendBulk(order, items)));
        twoMattressesOnFirstPage(activity);
        sendWithTermsAndSpot(activity);
        assertTrue(Host.runUntil(() -> dialogTexts().stream().anyMatch(t -> t.startsWith("Voor de aangegeven grofvuil-items dient te worden betaald")), 5000));
        assertEquals(2, Host.portal().orders().stream().filter(o -> o.toString().contains("ADR-2001")).count());
        clickInDialogs("OK");

        activity.openFragmentAdvanced(R.string.tag_card_request);
        Host.run(1500);
        activity.findViewById(R.id.bringpoint_card_request_btn).performClick();
        pick(activity.findViewById(R.id.selected_category_spinner), "Pas kwijt");
        clickInDialogs("OK");
        activity.findViewById(R.id.district_card_request_btn).performClick();
        pick(activity.findViewById(R.id.selected_category_spinner), "Pas defect");
        clickInDialogs("OK");
        activity.findViewById(R.id.nextbtn).performClick();
        assertEquals("Totaalbedrag van uw aanvraag: \u20AC  20.00", text(activity, R.id.totalpricetxt));

        // Sent, each row carries the price key of its own kind.
        details(activity, R.id.et_phone_number);
        activity.findViewById(R.id.sendbtn).performClick();
        clickInDialogs("Ja");
        assertTrue(Host.runUntil(() -> nextStarted() != null && nextStarted().getDataString().contains("/pages/pay/"), 5000));
        JsonArray rows = last(Host.portal().orders()).getAsJsonArray("orderDetails");
        assertEquals("CARD_PICKING_UP_FROM_OFFICE_PRICE", rows.get(0).getAsJsonObject().get("categoryName").getAsString());
        assertEquals("CARD_DELIVERY_PRICE", rows.get(1).getAsJsonObject().get("categoryName").getAsString());
    }

    /**
     * Payment status: a paid container change goes to payment; its return shows unpaid while the
     * stand-in says so, and paid once the order's status is 6.
     */
    @Test
    public void paymentStatusRules() throws Exception {
        BaseActivity activity = Host.startWithAddress("1234AB", "10");
        activity.openFragmentAdvanced(R.string.tag_change_container_request);
        Host.run(1500);
        activity.findViewById(R.id.restContainer).performClick();
        Host.run(300);
        assertTrue(click(activity.findViewById(R.id.changeableContianersLV), "Wisselen van 240L. naar 140L."));
        Host.run(300);
        pickFirst(activity.findViewById(R.id.pickupdates));
        details(activity, R.id.et_phone_number);
        activity.findViewById(R.id.sendbtn).performClick();
        clickInDialogs("Ja");
        assertTrue(Host.runUntil(() -> nextStarted() != null && nextStarted().getDataString().contains("/pages/pay/"), 5000));
        JsonObject order = last(Host.portal().orders());
        assertEquals(25, order.get("_total").getAsDouble(), 0);   // CONTAINER_SMALLER_PRICE
        String returnLink = returnLink(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(returnLink, returnLink.startsWith("com.taldania.meerlanden://payment/containerchange?"));

        BaseActivity unpaid = open(returnLink);
        assertTrue(Host.runUntil(() -> text(unpaid, R.id.tv_statuspayment).equals("De betaling is niet gelukt!"), 5000));
        order.addProperty("status", 6);   // paid, by the test alone
        BaseActivity paid = open(returnLink);
        assertTrue(Host.runUntil(() -> text(paid, R.id.tv_statuspayment).startsWith("De betaling is voltooid."), 5000));
        assertTrue(paid.findViewById(R.id.donebtn).isShown());
    }

    // ------------------------------------------------------------------ the user's hands

    /** Sends a bulk order as the page's task does and returns its result. */
    private static String sendBulk(BulkLitterOrder order, JSONArray items) {
        String[] result = new String[1];
        TaskController.getInstance().register(new Receiver() {
            @Override
            public void onResponseReceive(Object data, Class<? extends AbstractTask> taskClass) {
                result[0] = (String) data;
                TaskController.getInstance().unregister(this);
            }
        }, SendNewBulkLitterOrderTask.class);
        SendNewBulkLitterOrderTask.run(order, items);
        Host.runUntil(() -> result[0] != null, 5000);
        return result[0];
    }

    /** The URL on a port where nothing listens: the service cannot be reached. */
    private static String unreachable(String url) {
        try (ServerSocket socket = new ServerSocket(0)) {
            return url.replaceFirst(":\\d+/", ":" + socket.getLocalPort() + "/");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(BaseActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** What the browser shows at the payment URL: its link back to the app. */
    private static String returnLink(String paymentUrl) throws Exception {
        try (InputStream in = new URL(paymentUrl).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            int start = page.indexOf("href=\"") + 6;
            return page.substring(start, page.indexOf('"', start));
        }
    }

    /** Follows a link as the system does: to the activity whose filter takes it. */
    private static BaseActivity open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        BaseActivity activity = (BaseActivity) Robolectric.buildActivity(BasePhoneActivity.class, intent).setup().get();
        Host.run(500);
        return activity;
    }

    /** On the first bulk-litter page: two mattresses on the first pickup date offered, which it returns. */
    private static String twoMattressesOnFirstPage(BaseActivity activity) {
        activity.openFragmentAdvanced(R.string.tag_new_bulklitter);
        Host.run(1000);
        clickInDialogs("OK");   // the one-time help
        pick(activity.findViewById(R.id.selected_category), "Grofvuil");
        pick(activity.findViewById(R.id.selected_subcategory), "Matras");
        activity.findViewById(R.id.nextbtn).performClick();
        Host.runUntil(() -> ((ListView) activity.findViewById(R.id.determinequantitieslv)).getChildCount() > 0, 5000);

        View row = ((ListView) activity.findViewById(R.id.determinequantitieslv)).getChildAt(0);
        ((EditText) row.findViewById(R.id.amount_txt)).setText("2");
        row.findViewById(R.id.amount_txt).requestFocus();
        String date = pickFirst(row.findViewById(R.id.pickup_dates_spinner));
        activity.findViewById(R.id.nextbtn).performClick();
        Host.run(300);
        return date;
    }

    /** The last bulk-litter step: terms, personal details and the spot on the map, then send. */
    private static void sendWithTermsAndSpot(BaseActivity activity) {
        ((CheckBox) activity.findViewById(R.id.acceptTermsCheckBox)).setChecked(true);
        details(activity, R.id.et_phone_number);
        map(activity, "google_map").clickMap(new LatLng(52.2613, 5.1696));
        activity.findViewById(R.id.nextbtn).performClick();
    }

    /** Name, e-mail and phone, as a new user types them. */
    private static void details(BaseActivity activity, int phoneId) {
        type(activity, R.id.et_name, "J. de Vries");
        type(activity, R.id.et_email, "jdevries@mail.example");
        type(activity, phoneId, "0612345678");
    }

    /** Types into a field and leaves it, as the user moves on. */
    private static void type(BaseActivity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
    }

    /** The stand-in map of the page's map fragment with this tag. */
    private static GoogleMap map(BaseActivity activity, String tag) {
        GoogleMap[] map = new GoogleMap[1];
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            Fragment child = page.isAdded() ? page.getChildFragmentManager().findFragmentByTag(tag) : null;
            if (child instanceof SupportMapFragment) {
                ((SupportMapFragment) child).getMapAsync(m -> map[0] = m);
            }
        }
        Host.run(100);
        return map[0];
    }

    /** Opens a spinner and picks the entry with this text. */
    private static void pick(View spinner, String text) {
        Host.runUntil(() -> dialogTexts().contains(text) || !spinner.performClick(), 5000);
        clickInDialogs(text);
    }

    /** Opens a spinner of dates once they are loaded, and picks the first. */
    private static String pickFirst(View spinner) {
        Host.runUntil(() -> dialogTexts().size() > 1 || !spinner.performClick(), 5000);
        String first = dialogTexts().get(1);   // after the dialog's title
        clickInDialogs(first);
        return first;
    }

    private static JsonObject last(List<JsonObject> list) {
        return list.get(list.size() - 1);
    }

    /** The texts of the shown list's rows, as its adapter makes them (first text of each row). */
    private static List<String> rowTexts(BaseActivity activity) {
        Host.runUntil(() -> activity.findViewById(R.id.listView) != null
                && ((ListView) activity.findViewById(R.id.listView)).getAdapter() != null, 5000);
        ListView list = activity.findViewById(R.id.listView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> row = new ArrayList<>();
            Host.collect(list.getAdapter().getView(i, null, list), row);
            texts.add(row.isEmpty() ? "" : row.get(0));
        }
        return texts;
    }

    private static void clickRow(BaseActivity activity, String text) {
        ListView list = activity.findViewById(R.id.listView);
        int position = rowTexts(activity).indexOf(text);
        assertTrue("no row " + text + " in " + rowTexts(activity), position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Host.run(500);
    }

    /** On screen: showing, with its window attached (a dialog shown off the main thread is not). */
    private static boolean onScreen(Dialog dialog) {
        return dialog.isShowing() && dialog.getWindow().getDecorView().isAttachedToWindow();
    }

    /** Texts of the dialogs on screen. */
    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (onScreen(dialog)) {
                Host.collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }

    /** Taps the view showing this text in the newest dialog that has one. */
    private static void clickInDialogs(String text) {
        Host.runUntil(() -> dialogTexts().contains(text), 3000);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (onScreen(dialogs.get(i)) && click(dialogs.get(i).getWindow().getDecorView(), text)) {
                Host.run(300);
                return;
            }
        }
        throw new AssertionError("no dialog shows " + text + ": " + dialogTexts());
    }

    private static boolean click(View view, String text) {
        View target = Host.withText(view, text);
        if (target == null) {
            return false;
        }
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        return target.performClick();
    }
}
