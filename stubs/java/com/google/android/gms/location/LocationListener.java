// Stand-in for Play services' location LocationListener: hears fixes asked for through
// LocationServices.FusedLocationApi.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
