package com.renvaren.mystatus;

import android.app.Application;

import com.renvaren.mystatus.Common.Global;

public class MyStatusApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Global's preferences are read by the push service and the receiver, which hold no
        // context of their own to pass.
        Global.context = getApplicationContext();
    }
}
