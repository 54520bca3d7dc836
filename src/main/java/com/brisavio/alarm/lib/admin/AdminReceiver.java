package com.brisavio.alarm.lib.admin;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin component (declared with @xml/device_admin).
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
