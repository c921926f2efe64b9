/*
 * Reacts to connectivity broadcasts by first checking whether a network is active. If it is, and
 * the stored "RefreshedToken" preference is non-empty, it posts device details and that token to
 * register_device.php. A successful response clears the stored token to an empty string, so later
 * broadcasts skip the post until a new value is stored. A failed request leaves the token in
 * place, so the next connected broadcast tries again. After that check, the connection state is
 * passed to a listener held in a static field, which the one-argument constructor sets.
 */
package com.renvaren.mystatus.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.renvaren.mystatus.Common.API;
import com.renvaren.mystatus.Common.Global;
import com.renvaren.mystatus.Model.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Static, so a listener set through the one-argument constructor is also seen by instances
     * made with the no-argument constructor; it stays until replaced.
     */
    public static ConnectivityReceiverListener mConnectivityReceiverListener;
    Context context;

    public ConnectivityReceiver() {
        super();
    }

    public ConnectivityReceiver(ConnectivityReceiverListener listener) {
        mConnectivityReceiverListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isConnected = isConnected(context);

        this.context = context;
        if (isConnected) {
            if (!Global.getPreference("RefreshedToken", "").equals(""))
                registerDeviceApi(new DeviceInfo(context), Global.getPreference("RefreshedToken", ""));
        }
        // Called whether the network is up or down, and after any registration request has been
        // queued.
        if (mConnectivityReceiverListener != null) {
            mConnectivityReceiverListener.onNetworkConnectionChanged(isConnected);
        }
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network gives false; a network that is still connecting counts as connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }


    private void registerDeviceApi(DeviceInfo deviceInfo, String refreshedToken) {
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());
        // The date and the weekday come from the same Calendar instance, so both describe the same
        // moment in the device's default locale and time zone.
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
        String formattedDate = df.format(c.getTime());
        String dayofweek = String.valueOf(DateFormat.format("EEEE", c.getTime()));
        AndroidNetworking.post(API.MainUrl + "register_device.php")
                .addBodyParameter("deviceUDID", deviceInfo.deviceUDID)
                .addBodyParameter("appVersion", deviceInfo.appVersion)
                .addBodyParameter("deviceToken", refreshedToken)
                .addBodyParameter("deviceName", deviceInfo.deviceName)
                .addBodyParameter("deviceSystemVersion", deviceInfo.deviceSystemVersion)
                .addBodyParameter("deviceModel", deviceInfo.deviceModel)
                .addBodyParameter("platformType", deviceInfo.PlatformType)
                .addBodyParameter("appName", deviceInfo.appName)
                .addBodyParameter("date", formattedDate)
                .addBodyParameter("day", dayofweek)
                .setTag("register_device.php")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("deviceRegistration", "success");
                        Global.storePreference("RefreshedToken", "");
                    }

                    @Override
                    public void onError(ANError anError) {
                    }
                });
    }

}
