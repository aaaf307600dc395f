// Stand-in for the Google Maps SDK's GoogleMap: a map without tiles. It keeps its markers, camera,
// map type, UI settings and listeners, fires the camera listener on the main looper after each
// camera move, and works out the visible region from camera target and zoom (Web-Mercator, a
// 256 * 2^zoom dp world, a viewport the size of the SupportMapFragment's view, or 360 x 640 dp
// before layout; tilt and bearing are kept but not drawn). Taps have no screen here: tests call
// clickMap, longClickMap, clickMarker and clickInfoWindow, which take the SDK's listener paths.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;
    private static final int DEFAULT_WIDTH_DP = 360, DEFAULT_HEIGHT_DP = 640;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final SupportMapFragment host;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int nextMarkerId;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;

    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;

    private Marker infoWindowMarker;
    private View infoWindowView;

    /** host gives the viewport size; null means the default size. */
    GoogleMap(SupportMapFragment host) {
        this.host = host;
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
        hideInfoWindow();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /** Jumps at once; the camera listener still hears of it afterwards. */
    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Projection getProjection() {
        float[] size = viewportDp();
        double world = 256 * Math.pow(2, camera.zoom);
        double[] center = toWorld(camera.target);
        double halfW = size[0] / 2 / world, halfH = size[1] / 2 / world;
        double north = fromWorldY(Math.max(0, center[1] - halfH));
        double south = fromWorldY(Math.min(1, center[1] + halfH));
        double west, east;
        if (halfW >= 0.5) {
            west = -180;
            east = Math.nextDown(180.0);
        } else {
            west = (center[0] - halfW) * 360 - 180;
            east = (center[0] + halfW) * 360 - 180;
        }
        LatLng nearLeft = new LatLng(south, west), nearRight = new LatLng(south, east);
        LatLng farLeft = new LatLng(north, west), farRight = new LatLng(north, east);
        return new Projection(new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight)));
    }

    // ---- Called by Marker.

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker) {
            hideInfoWindow();
        }
    }

    /**
     * As the SDK: the adapter's getInfoWindow view, else its getInfoContents view, else the default
     * window, which shows only for a marker with a title.
     */
    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (view == null && marker.getTitle() == null) {
            return;
        }
        infoWindowMarker = marker;
        infoWindowView = view;
    }

    // ---- Test drivers and getters (not in the real SDK): they stand for a user's taps.

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** The adapter's view of the open info window; null for the default window. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    /** A tap on the map away from markers: closes the info window, then tells the listener. */
    public void clickMap(LatLng point) {
        hideInfoWindow();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    public void longClickMap(LatLng point) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(point);
        }
    }

    /** A tap on a marker: unless the listener returns true, the camera centres on it and its info window opens. */
    public void clickMarker(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
        }
    }

    /** A tap on the open info window; false when none is open. */
    public boolean clickInfoWindow() {
        if (infoWindowMarker == null) {
            return false;
        }
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
        }
        return true;
    }

    // ---- Camera.

    private void hideInfoWindow() {
        infoWindowMarker = null;
        infoWindowView = null;
    }

    private void applyCamera(CameraUpdate update) {
        CameraPosition next;
        if (update.position != null) {
            next = update.position;
        } else if (update.bounds != null) {
            next = fitBounds(update);
        } else {
            float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
            next = new CameraPosition(update.target, zoom, camera.tilt, camera.bearing);
        }
        camera = new CameraPosition(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)), next.tilt, next.bearing);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                }
            }
        });
    }

    private CameraPosition fitBounds(CameraUpdate update) {
        float density = density();
        float width, height;
        if (update.width > 0 || update.height > 0) {
            width = update.width / density;
            height = update.height / density;
        } else {
            View view = host == null ? null : host.getView();
            if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
                throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet. "
                        + "Use newLatLngBounds(LatLngBounds, int, int, int) to give the size.");
            }
            width = view.getWidth() / density;
            height = view.getHeight() / density;
        }
        width -= 2 * update.padding / density;
        height -= 2 * update.padding / density;
        double[] sw = toWorld(update.bounds.southwest), ne = toWorld(update.bounds.northeast);
        double spanX = ne[0] - sw[0];
        if (spanX < 0) {
            spanX += 1;
        }
        double spanY = sw[1] - ne[1];
        double scale = Math.min(width / spanX, height / spanY) / 256;
        float zoom = width <= 0 || height <= 0 ? MIN_ZOOM : (float) (Math.log(scale) / Math.log(2));
        LatLng center = new LatLng(fromWorldY((sw[1] + ne[1]) / 2), (sw[0] + spanX / 2) * 360 - 180);
        return new CameraPosition(center, zoom, 0, 0);
    }

    private float[] viewportDp() {
        View view = host == null ? null : host.getView();
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return new float[] {DEFAULT_WIDTH_DP, DEFAULT_HEIGHT_DP};
        }
        float density = density();
        return new float[] {view.getWidth() / density, view.getHeight() / density};
    }

    private float density() {
        View view = host == null ? null : host.getView();
        return view != null ? view.getResources().getDisplayMetrics().density
                : android.content.res.Resources.getSystem().getDisplayMetrics().density;
    }

    /** Web-Mercator: x from 0 (180 W) to 1, y from 0 (north edge) to 1. */
    private static double[] toWorld(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return new double[] {(point.longitude + 180) / 360, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
    }

    private static double fromWorldY(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
