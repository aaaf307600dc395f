package com.taldania.wastelibrary.model;

/**
 * Base64 text of binary data, such as the report photo sent to AddReport.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
