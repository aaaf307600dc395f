// Stand-in for the Google Maps SDK's BitmapDescriptor: keeps the Bitmap it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Not in the real SDK: lets a test look at the image a marker got. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
