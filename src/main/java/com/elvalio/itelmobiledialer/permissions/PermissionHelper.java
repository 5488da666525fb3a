/*
 * Static helpers for runtime permissions. Each getUngranted method checks a fixed set of
 * permissions in a fixed order and returns those not reported as granted. The result is an array
 * that can be passed straight to ActivityCompat.requestPermissions, and it is empty rather than
 * null when everything is granted. allGranted reads the result array that the platform hands back
 * after such a request. The class is abstract and holds only static members, so it is used without
 * an instance.
 */
package com.elvalio.itelmobiledialer.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import app.logging.AppLogger;

public abstract class PermissionHelper {

    /**
     * Example: {GRANTED, DENIED} stops at the second entry and returns false. An empty array also
     * returns false, which is what the platform delivers when a permission request is interrupted.
     */
    public static boolean allGranted(int[] grantResults) {
        boolean granted = true;
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        } else {
            granted = false;
        }
        return granted;
    }

    public static String[] getUngrantedStartupPermissions(Context context) {
        List<String> permissionsNotGranted = new ArrayList<>();
        // READ_EXTERNAL_STORAGE is only checked from API 16 onward, the release that introduced
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNotGranted.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        // The checks add entries in this order, so the returned array keeps it too: storage,
        // accounts, boot, Wi-Fi, network, phone state, calling, contacts and audio.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNotGranted.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNotGranted.add(android.Manifest.permission.GET_ACCOUNTS);
        }
        // RECEIVE_BOOT_COMPLETED and the two network-state permissions are normal permissions,
        // granted at install when declared in the manifest, so they are listed here only if they
        // are not declared.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.RECEIVE_BOOT_COMPLETED)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNotGranted.add(android.Manifest.permission.RECEIVE_BOOT_COMPLETED);
        }
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_WIFI_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNotGranted.add(android.Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNotGranted.add(android.Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNotGranted.add(android.Manifest.permission.READ_PHONE_STATE);
        }
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNotGranted.add(android.Manifest.permission.CALL_PHONE);
        }
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNotGranted.add(android.Manifest.permission.READ_CONTACTS);
        }
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNotGranted.add(android.Manifest.permission.WRITE_CONTACTS);
        }
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNotGranted.add(android.Manifest.permission.RECORD_AUDIO);
        }

        // The same log text is used by every method in this class, whichever set it checked.
        AppLogger.info("Ungranted Startup permissions size: " + permissionsNotGranted.size());

        // Presizing the target array lets toArray fill it in place; with nothing missing the
        // result has length zero.
        return permissionsNotGranted.toArray(new String[permissionsNotGranted.size()]);
    }

    /**
     * Coarse location is checked before fine location, and each is added on its own.
     */
    public static String[] getUngrantedLocationPermissions(Context context) {
        List<String> permissionsNotGranted = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNotGranted.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNotGranted.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        AppLogger.info("Ungranted Startup permissions size: " + permissionsNotGranted.size());

        return permissionsNotGranted.toArray(new String[permissionsNotGranted.size()]);
    }

    /**
     * Same storage checks as getUngrantedStoragePermissions, with CAMERA added last.
     */
    public static String[] getUngrantedCameraStoragePermissions(Context context) {
        List<String> permissionsNotGranted = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNotGranted.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNotGranted.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNotGranted.add(android.Manifest.permission.CAMERA);
        }
        AppLogger.info("Ungranted Startup permissions size: " + permissionsNotGranted.size());

        return permissionsNotGranted.toArray(new String[permissionsNotGranted.size()]);
    }

    /**
     * Storage only: read access from API 16 onward, and write access on every release.
     */
    public static String[] getUngrantedStoragePermissions(Context context) {
        List<String> permissionsNotGranted = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNotGranted.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNotGranted.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        AppLogger.info("Ungranted Startup permissions size: " + permissionsNotGranted.size());

        return permissionsNotGranted.toArray(new String[permissionsNotGranted.size()]);
    }

    /**
     * No version check here; returns RECORD_AUDIO and then CAMERA, for whichever of the two is
     * missing.
     */
    public static String[] getUngrantedCallVideoPermissions(Context context) {
        List<String> permissionsNotGranted = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNotGranted.add(android.Manifest.permission.RECORD_AUDIO);
        }
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNotGranted.add(android.Manifest.permission.CAMERA);
        }


        AppLogger.info("Ungranted Startup permissions size: " + permissionsNotGranted.size());

        return permissionsNotGranted.toArray(new String[permissionsNotGranted.size()]);
    }
}
