/*
 * Answers whether the device has a connected active network, using an application context that
 * init stores once and every later call reuses.
 */
package com.PrideZo.dirchihaja;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityUtil {

    /**
     * The application context, handed over by AudioPlayerApplication.onCreate.
     */
    static Context appContext;

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * init must run first, because appContext starts null; when there is no active network at all,
     * the result is false.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }
}
