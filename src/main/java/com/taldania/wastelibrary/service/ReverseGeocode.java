package com.taldania.wastelibrary.service;

import android.location.Address;

import java.util.List;

/**
 * Callers must treat the null list as no result.
 */
public class ReverseGeocode {

    // Reverse geocoding is disabled; always returns null
    public static List<Address> addresses(double latitude, double longitude, int maxResults) {
        List<Address> addresses = null;

        return addresses;
    }
}
