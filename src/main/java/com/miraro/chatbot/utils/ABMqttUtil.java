/*
 * isNetworkAvailable is true only for a connected active network, and false when the service or
 * the network info is missing; setUrlFormData overwrites a single static string.
 */
package com.miraro.chatbot.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ABMqttUtil {
    /** FAQ页面中最后打开的链接. */
    private static String urlFormData;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void setUrlFormData(String url) {
        urlFormData = url;
    }
}
