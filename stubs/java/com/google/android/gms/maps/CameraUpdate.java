// Stand-in for the Google Maps SDK's CameraUpdate: a described camera move that GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    /** The whole new position, or null. */
    final CameraPosition position;
    /** A new target, zoom NaN keeps the current zoom. */
    final LatLng target;
    final float zoom;
    /** Bounds to fit, in width x height pixels (0 = the map's size) less padding on each side. */
    final LatLngBounds bounds;
    final int width, height, padding;

    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }
}
