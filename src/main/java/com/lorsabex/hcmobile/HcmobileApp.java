/*
 * Stores the Application in a static at onCreate, for code without a Context such as Util;
 * getApplication gives null before that.
 */
package com.lorsabex.hcmobile;

import android.app.Application;

public class HcmobileApp extends Application {

    private static HcmobileApp application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }

    public static HcmobileApp getApplication() {
        return application;
    }
}
