// Stand-in for android-maps-utils' DefaultClusterRenderer (0.x): draws each group of a
// ClusterManager on the map. A group of at least 5 items becomes one marker, with a round icon
// showing the count, in the manager's cluster collection; a smaller group becomes one marker per
// item in the manager's marker collection, the item's title and snippet copied in before the
// onBeforeClusterItemRendered hook. Each regroup replaces all markers it drew before. Marker and
// info window clicks are handed to the manager's listeners with the item or cluster behind them.
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Unlike the library's DefaultClusterRenderer, this stub does not implement a ClusterRenderer
 * interface, and it draws each regroup at once, without animation.
 */
public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final int MIN_CLUSTER_SIZE = 5;

    private final Context context;
    private final ClusterManager<T> clusterManager;
    private final Map<Marker, T> itemOf = new HashMap<>();
    private final Map<Marker, Cluster<T>> clusterOf = new HashMap<>();
    private ClusterManager.OnClusterClickListener<T> clusterClickListener;
    private ClusterManager.OnClusterItemClickListener<T> clusterItemClickListener;
    private ClusterManager.OnClusterItemInfoWindowClickListener<T> clusterItemInfoWindowClickListener;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.context = context;
        this.clusterManager = clusterManager;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(clusterIcon(cluster.getSize()))).anchor(0.5f, 0.5f);
    }

    /** Called by ClusterManager when it starts using this renderer: takes over the collections' clicks. */
    public void onAdd() {
        // The library's onAdd also sends info window clicks on cluster markers to a cluster info
        // window listener; this stub leaves those clicks unhandled.
        clusterManager.getMarkerCollection().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                T item = itemOf.get(marker);
                return item != null && clusterItemClickListener != null && clusterItemClickListener.onClusterItemClick(item);
            }
        });
        clusterManager.getMarkerCollection().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                T item = itemOf.get(marker);
                if (item != null && clusterItemInfoWindowClickListener != null) {
                    clusterItemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
                }
            }
        });
        clusterManager.getClusterMarkerCollection().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Cluster<T> cluster = clusterOf.get(marker);
                return cluster != null && clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
            }
        });
    }

    /** Called by ClusterManager when it stops using this renderer. */
    public void onRemove() {
        clusterManager.getMarkerCollection().setOnMarkerClickListener(null);
        clusterManager.getMarkerCollection().setOnInfoWindowClickListener(null);
        clusterManager.getClusterMarkerCollection().setOnMarkerClickListener(null);
    }

    public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener) {
        clusterItemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(ClusterManager.OnClusterItemInfoWindowClickListener<T> listener) {
        clusterItemInfoWindowClickListener = listener;
    }

    /**
     * The library keeps markers whose place did not change, animates the rest and computes the
     * update off the main thread; this stub removes every marker it drew and adds new ones, all on
     * the calling thread.
     */
    public void onClustersChanged(Set<Cluster<T>> clusters) {
        for (Marker marker : itemOf.keySet()) {
            clusterManager.getMarkerCollection().remove(marker);
        }
        for (Marker marker : clusterOf.keySet()) {
            clusterManager.getClusterMarkerCollection().remove(marker);
        }
        itemOf.clear();
        clusterOf.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                clusterOf.put(clusterManager.getClusterMarkerCollection().addMarker(options), cluster);
                continue;
            }
            for (T item : cluster.getItems()) {
                MarkerOptions options = new MarkerOptions().position(item.getPosition());
                if (item.getTitle() != null) {
                    options.title(item.getTitle());
                }
                if (item.getSnippet() != null) {
                    options.snippet(item.getSnippet());
                }
                onBeforeClusterItemRendered(item, options);
                itemOf.put(clusterManager.getMarkerCollection().addMarker(options), item);
            }
        }
    }

    /** A blue disc with the item count in white. */
    private Bitmap clusterIcon(int count) {
        float density = context.getResources().getDisplayMetrics().density;
        int size = Math.round(40 * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        // The exact count is drawn, while the library's renderer groups counts of 10 and more into
        // buckets shown as labels such as "10+" or "50+".
        canvas.drawText(String.valueOf(count), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }
}
