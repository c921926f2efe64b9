/*
 * Collects, once at construction, the device's ANDROID_ID, the app's version name and label, and
 * the manufacturer, Android release and model from Build. All fields are public strings set from
 * the given context.
 */
package com.renvaren.mystatus.Model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.renvaren.mystatus.R;

/**
 * What the server is told about this device when it registers for push.
 */
public class DeviceInfo {

    public String deviceUDID;
    /**
     * Stays "" if the package lookup fails, because the exception is only printed.
     */
    public String appVersion = "";
    public String deviceName;
    public String deviceSystemVersion;
    public String deviceModel;
    public String PlatformType = "Android";
    public String appName;

    public DeviceInfo(Context context) {
        // The tests set this to "device-1" through Device.prepare.
        deviceUDID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // This holds the manufacturer from Build, not a name the user chose.
        deviceName = Build.MANUFACTURER;
        deviceSystemVersion = Build.VERSION.RELEASE;
        deviceModel = Build.MODEL;
        appName = context.getString(R.string.app_name);
    }
}
