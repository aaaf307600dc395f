package com.taldania.meerlanden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.database.SettingDAO;
import com.taldania.wastelibrary.fragment.ContainerLocationsFragment;
import com.taldania.wastelibrary.fragment.ContainerPickerFragment;
import com.taldania.wastelibrary.fragment.NewContainerGridPickerFragment;
import com.taldania.wastelibrary.view.BaseActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The container locations on the map (three pages), the waste sorting guide (two pages) and the
 * transfer point page, each tried from the start as a new user at 1234AB 10 (Heidebeek, whose
 * containers are GL-501, TX-502, PA-503, RS-504 in the village and GL-508 at the sports hall).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.FreshApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest {

    private static final LatLng HERE = new LatLng(52.2615, 5.1700);

    @BeforeClass
    public static void server() {
        Host.portal();
    }

    @Before
    public void shortSplash() {
        AbstractConfigurator.getInstance().SPLASH_TIME = 300;
    }

    /** Container map, older page: the permission asked and used, types switched on and off, navigation. */
    @Test
    public void containerLocationsByTypeWithNavigation() {
        BaseActivity activity = Host.startWithAddress("1234AB", "10");
        activity.openFragmentAdvanced(R.string.tag_container_locations);
        GoogleMap map = map(activity);

        // No position known yet: the map centres on the configured default, with only the own marker.
        assertEquals(52.26, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(5.17, map.getCameraPosition().target.longitude, 1e-4);
        assertEquals(List.of("me"), titles(map));

        // The location permission is asked; once granted, the device's fix moves the own marker.
        grantLocation(activity);
        deviceAt(HERE);
        assertTrue(Host.runUntil(() -> map.getMarkers().get(0).getPosition().equals(HERE), 2000));
        // A tap on one's own position opens no window.
        map.clickMarker(map.getMarkers().get(0));
        assertNull(map.getInfoWindowMarker());

        // Glass on: the glass container in view; off again: gone.
        activity.findViewById(R.id.iv_glass).performClick();
        awaitTitles(map, List.of("me", "GL-501"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_glass_unselect).getVisibility());
        activity.findViewById(R.id.iv_glass).performClick();
        activity.findViewById(R.id.iv_grey).performClick();
        awaitTitles(map, List.of("me", "RS-504"));

        // The marker's window tells what and where; a tap on it offers navigation there.
        map.clickMarker(marker(map, "RS-504"));
        assertEquals(List.of("REST", "(RS-504)\nMarktplein 1", "Pas nodig"), Host.texts(map.getInfoWindowView()));
        assertTrue(map.clickInfoWindow());
        AlertDialog dialog = navigationDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(100);
        Intent navigation = started(Intent.ACTION_VIEW);
        assertTrue(navigation.getDataString(), navigation.getDataString().startsWith("http://maps.google.com/maps?daddr=52.2601"));

        // Turned (the activity made anew) before the new page's map is ready: the page and its own marker come back.
        activity.recreate();
        Host.run(300);
        BaseActivity turned = (BaseActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .stream().filter(a -> a.getClass() == activity.getClass()).findFirst().orElseThrow();
        assertTrue(page(turned) instanceof ContainerLocationsFragment);
        assertTrue(titles(map(turned)).contains("me"));
    }

    /** Container map, new page: the home address, the picker's filter, the device's position. */
    @Test
    public void newContainerLocationsWithPickerAndHome() {
        BaseActivity activity = Host.startWithAddress("1234AB", "10");
        deviceAt(HERE);
        activity.openFragmentAdvanced(R.string.tag_new_container_locations);
        GoogleMap map = map(activity);

        // The home marker, where the camera stays; the first type (grey) is on at first.
        awaitTitles(map, List.of("Mijn locatie", "RS-504"));
        assertEquals(52.2612, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(18f, map.getCameraPosition().zoom, 0f);

        // The user turns glass on and grey off in the picker.
        ContainerPickerFragment picker = picker(activity);
        tapChoice(picker, "GLASS");
        tapChoice(picker, "GREY");
        assertEquals(List.of("Mijn locatie", "GL-501", "GL-508"), titles(map));

        // Once the permission is granted, the device's position is marked as well.
        grantLocation(activity);
        awaitTitles(map, List.of("Mijn locatie", "GL-501", "GL-508", "Mijn locatie"));
        List<LatLng> own = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            if ("Mijn locatie".equals(marker.getTitle())) {
                own.add(marker.getPosition());
            }
        }
        assertEquals(List.of(new LatLng(52.2612, 5.1695), HERE), own);
        assertEquals(52.2612, map.getCameraPosition().target.latitude, 1e-6);
    }

    /** Container map, clustering page: the containers group when zoomed out and split as the camera zooms in. */
    @Test
    public void clusteredContainersSplitWhenZoomingIn() {
        BaseActivity activity = Host.startWithAddress("1234AB", "10");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        deviceAt(HERE);
        activity.openFragmentAdvanced(R.string.tag_new_container_locations_with_clustering);
        GoogleMap map = map(activity);
        awaitTitles(map, List.of("Mijn locatie", "RS-504"));
        assertEquals(HERE, map.getCameraPosition().target);
        assertEquals(18f, map.getCameraPosition().zoom, 0f);

        ContainerPickerFragment picker = picker(activity);
        for (String code : new String[]{"GLASS", "PAPER", "TEXTILE"}) {
            tapChoice(picker, code);
        }
        Host.run(100);
        assertEquals(List.of("GL-501", "GL-508", "Mijn locatie", "PA-503", "RS-504", "TX-502"), sorted(titles(map)));

        // Zoomed out, the five form one cluster; a tap on it zooms in until they are apart.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(HERE, 11));
        Host.run(100);
        assertEquals(List.of("Mijn locatie", "cluster"), sorted(titles(map, "cluster")));
        map.clickMarker(marker(map, "cluster"));
        Host.run(100);
        assertTrue(map.getCameraPosition().zoom > 13);
        assertEquals(6, titles(map).size());

        // A type switched off leaves the map.
        tapChoice(picker, "GLASS");
        Host.run(100);
        assertEquals(List.of("Mijn locatie", "PA-503", "RS-504", "TX-502"), sorted(titles(map)));

        // The window of a container, and at the first tap on it the offer to navigate there.
        map.clickMarker(marker(map, "TX-502"));
        assertEquals(List.of("Textiel", "(TX-502)\nDorpsstraat 2", "Bij de kerk"), Host.texts(map.getInfoWindowView()));
        assertTrue(map.clickInfoWindow());
        navigationDialog();
    }

    /** Offline after a restart, the map shows the locations stored by the last fetch. */
    @Test
    public void offlineMapShowsStoredLocations() {
        BaseActivity activity = Host.startWithAddress("1234AB", "10");
        activity.openFragmentAdvanced(R.string.tag_container_locations);
        assertTrue(Host.runUntil(() -> new SettingDAO().getItemOrNew("container_locations").value != null, 3000));

        // A restart keeps only the stored copy; the device is offline.
        ApplicationController.getInstance().containerLocation = null;
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.openFragmentAdvanced(R.string.tag_container_calendar);
        Host.run(500);
        activity.openFragmentAdvanced(R.string.tag_container_locations);
        GoogleMap map = map(activity);
        activity.findViewById(R.id.iv_paper).performClick();
        awaitTitles(map, List.of("me", "PA-503"));
    }

    /** The types of the guide, a type's texts, a search in the waste ABC that picks the fraction. */
    @Test
    public void wasteSortingGuideWithSearch() {
        BaseActivity activity = Host.startWithAddress("1234AB", "10");
        activity.openFragmentAdvanced(R.string.tag_new_container_info);
        Host.run(100);
        TextView text = activity.findViewById(R.id.tv_waste_text);
        assertEquals("Zet uw container voor 07:00 uur aan de weg, met de klep naar de straat.", text.getText().toString());

        // Only the types the configuration describes are offered.
        ViewGroup icons = activity.findViewById(R.id.ll_waste_container);
        assertEquals(8, icons.getChildCount());

        icons.getChildAt(0).performClick();
        assertEquals("REST", ((TextView) activity.findViewById(R.id.tv_waste_title)).getText().toString());
        assertTrue(text.getText().toString().startsWith("Restafval\n\nRestafval gaat in de grijze container."));

        ((EditText) activity.findViewById(R.id.et_search)).setText("fles");
        ViewGroup results = activity.findViewById(R.id.ll_search_results);
        assertEquals(1, results.getChildCount());
        results.getChildAt(0).performClick();
        assertEquals("Wijnfles", ((TextView) activity.findViewById(R.id.tv_waste_title)).getText().toString());
        assertTrue(text.getText().toString().startsWith("Zonder dop in de glasbak.\n\nGlas\n\nGlazen potten"));
    }

    /** Sorting guide, grid page: the header texts, the grid of described types, a type's texts. */
    @Test
    public void wasteSortingGuideGrid() {
        BaseActivity activity = Host.startWithAddress("1234AB", "10");
        activity.openFragmentAdvanced(R.string.tag_container_info_grid);
        Host.run(100);
        assertTrue(Host.texts(activity).containsAll(List.of("Welk afval hoort waar?", "Selecteer je afval voor meer informatie")));
        GridView grid = activity.findViewById(R.id.container_information_grid_picker_grid_view);
        assertEquals(8, grid.getAdapter().getCount());
        int paper = 0;
        while (!"PAPER".equals(((NewContainerGridPickerFragment.ContainerInformationItem) grid.getAdapter().getItem(paper)).type.code)) {
            paper++;
        }
        grid.performItemClick(null, paper, 0);
        assertEquals("OPK", ((TextView) activity.findViewById(R.id.tv_waste_title)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.tv_waste_text)).getText().toString()
                .startsWith("Papier\n\nPapier en karton gaan in de blauwe container."));
    }

    /** The transfer point text from the configuration; its links open the browser and the dialer. */
    @Test
    public void transferPointTextAndLinks() {
        BaseActivity activity = Host.startWithAddress("1234AB", "10");
        activity.openFragmentAdvanced(R.string.tag_point);
        Host.run(100);
        WebView web = activity.findViewById(R.id.wv_contact);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Afvalbrengpunt Heidebeek"));

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.afvalregio.example/afvalbrengpunt"));
        Intent browser = started(Intent.ACTION_VIEW);
        assertEquals("https://www.afvalregio.example/afvalbrengpunt", browser.getDataString());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:0900-1234567"));
        Intent dialer = started(Intent.ACTION_DIAL);
        assertEquals("tel:0900-1234567", dialer.getDataString());
    }

    /**
     * The rules the maps rest on: each type's marker image, 30 dp high; the older page shows only
     * the containers in view and rebuilds them when the camera has moved past the zoom's threshold.
     */
    @Test
    public void markerImagesAndContainersInView() {
        BaseActivity activity = Host.startWithAddress("1234AB", "10");
        Bitmap glass = ContainerLocationsFragment.getContainerMarkerBitmap(activity, "GLASS");
        Bitmap paper = ContainerLocationsFragment.getContainerMarkerBitmap(activity, "PAPER");
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals((int) (30 * density), glass.getHeight());
        assertEquals((int) (20 * density), glass.getWidth());
        assertEquals(Color.rgb(0x00, 0x97, 0xA7), glass.getPixel(glass.getWidth() / 2, glass.getHeight() / 3));
        assertEquals(Color.rgb(0x15, 0x65, 0xC0), paper.getPixel(paper.getWidth() / 2, paper.getHeight() / 3));

        activity.openFragmentAdvanced(R.string.tag_container_locations);
        GoogleMap map = map(activity);
        activity.findViewById(R.id.iv_glass).performClick();
        awaitTitles(map, List.of("me", "GL-501"));
        Marker shown = marker(map, "GL-501");
        Bitmap icon = shown.getIcon().getBitmap();
        assertEquals(glass.getPixel(glass.getWidth() / 2, glass.getHeight() / 3), icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 3));

        // 45 m at zoom 16 is under its 70 m threshold: the markers stay; 1.5 km on: the sports hall's.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(52.2604, 5.1700)));
        Host.run(100);
        assertEquals(shown.getId(), marker(map, "GL-501").getId());
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(52.2715, 5.1815)));
        Host.run(100);
        assertEquals(List.of("me", "GL-508"), titles(map));
    }

    // ---- the device's and the user's part

    /** The system's part once the user allows the location the app asked for. */
    private static void grantLocation(BaseActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission asked", request);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private static void deviceAt(LatLng position) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(position.latitude);
        fix.setLongitude(position.longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    /** The next activity the app started with this action, as the system would see it. */
    private static Intent started(String action) {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && !action.equals(next.getAction()));
        assertNotNull("nothing started for " + action, next);
        return next;
    }

    private static Fragment page(BaseActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(activity.getFragmentContainerId());
    }

    /** The map of the page's map fragment, once the page has it. */
    private static GoogleMap map(BaseActivity activity) {
        Host.run(100);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) page(activity).getChildFragmentManager().findFragmentByTag("google_map")).getMapAsync(m -> map[0] = m);
        assertTrue(Host.runUntil(() -> map[0] != null && !map[0].getMarkers().isEmpty(), 3000));
        return map[0];
    }

    private static void awaitTitles(GoogleMap map, List<String> expected) {
        Host.runUntil(() -> titles(map).equals(expected), 3000);
        assertEquals(expected, titles(map));
    }

    private static AlertDialog navigationDialog() {
        Host.run(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Navigeer", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static ContainerPickerFragment picker(BaseActivity activity) {
        return (ContainerPickerFragment) page(activity).getChildFragmentManager().findFragmentByTag(activity.getString(R.string.tag_container_picker));
    }

    /** A tap on the type's image in the picker. */
    private static void tapChoice(ContainerPickerFragment picker, String code) {
        for (ContainerPickerFragment.Choice choice : picker.getChoices()) {
            if (choice.definition.code.equals(code)) {
                ((ViewGroup) ((ViewGroup) choice.view).getChildAt(0)).getChildAt(0).performClick();
                return;
            }
        }
        throw new AssertionError("no choice " + code);
    }

    /** Each marker as the user tells it apart: a container by its number, else its title or "me" (the old page's own marker). */
    private static List<String> titles(GoogleMap map) {
        return titles(map, "me");
    }

    private static List<String> titles(GoogleMap map, String untitled) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            String title = marker.getTitle();
            String[] parts = title == null ? null : title.split("\\+");
            titles.add(title == null ? untitled : parts.length > 4 ? parts[4] : title);
        }
        return titles;
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        java.util.Collections.sort(copy);
        return copy;
    }

    private static Marker marker(GoogleMap map, String name) {
        return map.getMarkers().get(titles(map, "cluster").indexOf(name));
    }
}
