/*
 * Wraps a list of locations; isEmpty treats a null list the same as an empty one.
 */
package com.taldania.wastelibrary.model;

import java.util.List;

public class LocationLookup {

    public List<Location> locationList;

    public LocationLookup(List<Location> locationList) {
        this.locationList = locationList;
    }

    public boolean isEmpty() {
        return locationList == null || locationList.size() == 0;
    }

}
