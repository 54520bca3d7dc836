package com.brisavio.alarm.lib;

import android.app.Application;

public class AlarmApplication extends Application {
    @Override
    public void onCreate() {
        // No app-wide setup happens here; only the default Application start runs.
        super.onCreate();
    }
}
