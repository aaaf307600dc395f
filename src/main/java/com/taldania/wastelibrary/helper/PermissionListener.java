package com.taldania.wastelibrary.helper;

/**
 * Receives the permission results that BaseActivity forwards from onRequestPermissionsResult.
 */
public interface PermissionListener {
    void permissionResultReceived(int requestCode, String[] permissions, int[] grantResults);
}
