package com.taldania.wastelibrary.model;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * One clustered container marker: its "+"-joined marker text as title, its position and its icon.
 * Two items are equal when their positions are, so a new AppClusterItem(latLng) finds the item
 * at that position in ClusterManager.removeItem.
 */
public class AppClusterItem implements ClusterItem {

    private final String title;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;

    public AppClusterItem(String title, LatLng position, BitmapDescriptor icon, float anchorU, float anchorV) {
        this.title = title;
        this.position = position;
        this.icon = icon;
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public AppClusterItem(LatLng position) {
        this(null, position, null, 0.5F, 1.0F);
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppClusterItem && position.equals(((AppClusterItem) o).position);
    }

    @Override
    public int hashCode() {
        return position.hashCode();
    }
}
