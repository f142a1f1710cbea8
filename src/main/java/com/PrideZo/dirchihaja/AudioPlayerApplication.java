/*
 * Calls ConnectivityUtil.init with the Application object when the process starts, before any
 * activity or service of the app is created.
 */
package com.PrideZo.dirchihaja;

import android.app.Application;

public class AudioPlayerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtil.init(this);
    }
}
