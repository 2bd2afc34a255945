package com.taldetia.college.libs;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.taldetia.college.common.PreferenceHelper;

import java.util.UUID;

/**
 * Connectivity checks, the ids the server keys a device by, and the system download of a file.
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The phone's IMEI where the app may read it, else the Android id.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getDeviceId(Context context) {
        try {
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (imei != null)
                return imei;
        } catch (Exception e) {
            // newer systems keep the IMEI from apps
        }
        return getAndroidId(context);
    }

    /**
     * Settings.Secure.ANDROID_ID; a device without one gets a random id, made once and kept.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) {
            id = PreferenceHelper.getString(context, "androidId");
            if (id == null) {
                id = UUID.randomUUID().toString();
                PreferenceHelper.setString(context, "androidId", id);
            }
        }
        return id;
    }

    /**
     * Hands the url to the system DownloadManager, saved as fileName in the public Downloads folder.
     */
    public static long download(Context context, String url, String fileName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        return manager.enqueue(request);
    }
}
