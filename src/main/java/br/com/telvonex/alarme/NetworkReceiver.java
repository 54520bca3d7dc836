/*
 * Starts AlarmSendService on any broadcast it receives, but only while Wi-Fi or mobile data is
 * connected or connecting.
 */
package br.com.telvonex.alarme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		// Either network is enough; getNetworkInfo returns null for a network type the device
		// lacks, hence the null checks.
		if ((wifi != null && wifi.isConnectedOrConnecting())
				|| (mobile != null && mobile.isConnectedOrConnecting())) {
			Intent i = new Intent(context, AlarmSendService.class);		
			// A failure to start the service is only printed, so onReceive never throws.
			try{
				context.startService(i);
			}catch(Exception e){
				e.printStackTrace();
			}			
		}
	}

}
