// Stand-in for android-maps-utils' ClusterManager (0.x, which still listens to camera changes):
// keeps the items, groups them at the map's zoom and has its renderer draw the groups. cluster()
// regroups on the main looper, so all items added in the same pass are included. Items closer
// than 100 dp at that zoom (in both directions from the first unassigned item, in the order
// they were added) share one cluster. Camera changes regroup only when the zoom changed, or on
// the first change after construction.
package com.google.maps.android.clustering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    private static final int MAX_DISTANCE_DP = 100;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final GoogleMap map;
    private final MarkerManager markerManager;
    private final MarkerManager.Collection markers;
    private final MarkerManager.Collection clusterMarkers;
    private final Set<T> items = new LinkedHashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable clusterTask = new Runnable() {
        @Override
        public void run() {
            renderer.onClustersChanged(group(map.getCameraPosition().zoom));
        }
    };
    private DefaultClusterRenderer<T> renderer;
    private CameraPosition previousCamera;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> clusterItemClickListener;
    private OnClusterItemInfoWindowClickListener<T> clusterItemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        markerManager = new MarkerManager(map);
        markers = markerManager.newCollection();
        clusterMarkers = markerManager.newCollection();
        renderer = new DefaultClusterRenderer<>(context, map, this);
        renderer.onAdd();
    }

    public MarkerManager getMarkerManager() {
        return markerManager;
    }

    /** The collection holding the markers of single items. */
    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    /** The collection holding the markers of clusters. */
    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    /** Drops the old renderer's markers, hands the listeners on and regroups. */
    public void setRenderer(DefaultClusterRenderer<T> view) {
        renderer.onRemove();
        markers.clear();
        clusterMarkers.clear();
        renderer = view;
        renderer.onAdd();
        renderer.setOnClusterClickListener(clusterClickListener);
        renderer.setOnClusterItemClickListener(clusterItemClickListener);
        renderer.setOnClusterItemInfoWindowClickListener(clusterItemInfoWindowClickListener);
        cluster();
    }

    public void addItem(T item) {
        items.add(item);
    }

    /** Removes the item equal to the given one. */
    public void removeItem(T item) {
        items.remove(item);
    }

    public void clearItems() {
        items.clear();
    }

    public void cluster() {
        handler.removeCallbacks(clusterTask);
        handler.post(clusterTask);
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
        renderer.setOnClusterClickListener(listener);
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        clusterItemClickListener = listener;
        renderer.setOnClusterItemClickListener(listener);
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        clusterItemInfoWindowClickListener = listener;
        renderer.setOnClusterItemInfoWindowClickListener(listener);
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        CameraPosition now = map.getCameraPosition();
        if (previousCamera != null && previousCamera.zoom == now.zoom) {
            return;
        }
        previousCamera = now;
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return markerManager.onMarkerClick(marker);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        markerManager.onInfoWindowClick(marker);
    }

    private Set<Cluster<T>> group(float zoom) {
        double half = MAX_DISTANCE_DP / (256 * Math.pow(2, zoom)) / 2;
        List<T> list = new ArrayList<>(items);
        double[][] points = new double[list.size()][];
        for (int i = 0; i < points.length; i++) {
            points[i] = toWorld(list.get(i).getPosition());
        }
        boolean[] taken = new boolean[points.length];
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        for (int i = 0; i < points.length; i++) {
            if (taken[i]) {
                continue;
            }
            Cluster<T> cluster = new Cluster<>(list.get(i).getPosition());
            for (int j = i; j < points.length; j++) {
                if (!taken[j] && Math.abs(points[j][0] - points[i][0]) <= half
                        && Math.abs(points[j][1] - points[i][1]) <= half) {
                    taken[j] = true;
                    cluster.add(list.get(j));
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    /** Web-Mercator world coordinates from 0 to 1, as the stand-in map uses. */
    private static double[] toWorld(LatLng point) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
        return new double[] {(point.longitude + 180) / 360, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
    }
}
