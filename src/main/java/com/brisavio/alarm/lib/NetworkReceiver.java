package com.brisavio.alarm.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import br.com.telvonex.alarme.AlarmSendService;

public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either lookup may return null on devices that lack that network type.
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Connecting counts too, so the service can start before data flows.
        boolean isWifiConn = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
        boolean isMobileConn = mobileInfo != null && mobileInfo.isConnectedOrConnecting();

        if (isWifiConn || isMobileConn) {
            // we have network connection...
            Intent serviceIntent = new Intent(context, AlarmSendService.class);
            // startService can throw when background starts are refused; that failure is only
            // logged.
            try {
                context.startService(serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
