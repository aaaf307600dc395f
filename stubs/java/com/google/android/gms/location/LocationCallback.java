// Stand-in for Play services' LocationCallback: hears fixes asked for through a FusedLocationProviderClient.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
