// Stand-in for Play services' FusedLocationProviderApi (the GoogleApiClient way to ask for
// fixes): hands each LocationListener the fixes of a stand-in FusedLocationProviderClient, on
// the main looper.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, FusedLocationProviderClient> clients = new HashMap<>();
    private final Map<LocationListener, LocationCallback> callbacks = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        FusedLocationProviderClient fused = new FusedLocationProviderClient(client.getContext());
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                for (Location location : result.getLocations()) {
                    listener.onLocationChanged(location);
                }
            }
        };
        clients.put(listener, fused);
        callbacks.put(listener, callback);
        // This stub always delivers fixes on the main looper; Play services delivers them on the
        // calling thread's looper.
        fused.requestLocationUpdates(request, callback, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        FusedLocationProviderClient fused = clients.remove(listener);
        if (fused != null) {
            fused.removeLocationUpdates(callbacks.remove(listener));
        }
    }
}
