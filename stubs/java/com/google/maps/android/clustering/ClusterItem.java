// Stand-in for android-maps-utils' ClusterItem (0.5 form): an item a ClusterManager groups. The
// renderer copies its title and snippet into the item's marker.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
