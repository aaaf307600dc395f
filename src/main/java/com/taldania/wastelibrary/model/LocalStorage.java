/*
 * Tells, through a private check, whether external storage is in Environment's mounted state.
 */
package com.taldania.wastelibrary.model;

import android.os.Environment;

public class LocalStorage {

    private static boolean isSDCardPresent() {
        return Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
    }

    public static void store(String fileName, Object data) {
    }

}
