/*
 * Renders cluster items on a Google Map with android-maps-utils, giving each single item its own
 * icon when it has one; cluster decisions and cluster markers keep the base renderer's behavior.
 * The constructor registers the renderer on the given ClusterManager, so building it is enough for
 * it to take effect.
 */
package com.taldania.wastelibrary.model;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class ContainerMarkerRender extends DefaultClusterRenderer<AppClusterItem> {

    private final Context mContext;
    private BitmapDescriptor containerMarkerIconDescriptor;
    private LatLng markerLatLng;
    private float anchorU = 0.5F;
    private float anchorV = 1.0F;
    private String markerTitle = "";

    public ContainerMarkerRender(Context context, GoogleMap map, ClusterManager<AppClusterItem> clusterManager) {
        super(context, map, clusterManager);

        mContext = context;
        clusterManager.setRenderer(this);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<AppClusterItem> cluster) {
        return super.shouldRenderAsCluster(cluster);
    }

    @Override
    protected void onBeforeClusterItemRendered(AppClusterItem item, MarkerOptions markerOptions) {
        // Items without an icon keep the default marker icon.
        if(item.getIcon() != null)
            markerOptions.icon(item.getIcon());
        markerOptions.visible(true);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<AppClusterItem> cluster, MarkerOptions markerOptions) {
        super.onBeforeClusterRendered(cluster, markerOptions);
    }

    public void setBitmapAndIdOfContainer(BitmapDescriptor markerIconDescriptor, String snippetText, LatLng pos) {
        markerTitle = snippetText;
        containerMarkerIconDescriptor = markerIconDescriptor;
        // pos must be non-null; its coordinates are copied into a new LatLng.
        markerLatLng = new LatLng(pos.latitude, pos.longitude);
    }
}
