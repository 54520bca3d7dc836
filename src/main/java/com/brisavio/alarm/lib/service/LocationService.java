/*
 * Keeps LocationFinder's static fix current: every start command, and every device-location-update
 * broadcast received while the service exists, makes it rescan all providers for their newest
 * last-known location. The receiver is registered in onCreate and unregistered in onDestroy, so it
 * lives exactly as long as the service.
 */
package com.brisavio.alarm.lib.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import unnamed.BroadcastActions;
import unnamed.LocationFinder;

/**
 * Refreshes LocationFinder's last-known fix when started and on each DeviceLocationUpdateAction
 * broadcast.
 */
public class LocationService extends Service {

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocationFinder.primeLastKnownLocation(context);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The action string comes from BroadcastActions for this context, so senders must use the
        // same call.
        IntentFilter filter = new IntentFilter(BroadcastActions.getDeviceLocationUpdateAction(this));
        registerReceiver(updateReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocationFinder.primeLastKnownLocation(this);
        // START_STICKY asks the system to recreate the service after it is killed; the restart may
        // pass a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
