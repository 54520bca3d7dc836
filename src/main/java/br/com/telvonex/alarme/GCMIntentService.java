package br.com.telvonex.alarme;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import br.com.telvonex.alarme.push.GcmBroadcastReceiver;
import br.com.telvonex.alarme.push.Payload;
import br.com.telvonex.alarme.utils.Json;
import br.com.telvonex.alarme.utils.ParamBean;
import br.com.telvonex.alarme.utils.Preferences;
import br.com.telvonex.alarme.utils.RestClient;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

/**
 * Handles GCM pushes. Only regular messages whose payload email matches prefs.webEmail, ignoring
 * case, open Alarme with the payload type as "pushOperation".
 */
public class GCMIntentService extends IntentService {
    
	private final static String TAG = "===GCMIntentService===";
	
	public GCMIntentService() {
		super("GCMIntentService");
	}

	Payload payload;
	Preferences prefs;
	
	@SuppressLint("Wakelock")
	@Override
	protected void onHandleIntent(Intent data) {

		prefs = new Preferences(this);
        
        Bundle extras = data.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        try{
        	String messageType = gcm.getMessageType(data);
        	if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
        		// If it's a regular GCM message, do some work.
        		if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        			
        			// The "message" extra must be JSON. Malformed or missing input throws and is
        			// logged, and the receiver's wake lock is still completed in finally.
        			payload = Json.loadPayload(new JSONObject(data.getStringExtra("message")));
        			if(payload != null && payload.getUserEmail() != null && payload.getUserEmail().equalsIgnoreCase(prefs.webEmail)){    					
    					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    					@SuppressWarnings("deprecation")
    					PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
    							| PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getSimpleName());
    					// The screen wake lock keeps Alarme visible. It is held at least 2 s after
    					// the start, and released even when confirmation throws.
    					wakeLock.acquire(); 				
						try {
							//Confirm Message Received
							if(payload.getType() == 0 || payload.getType() == 1){
								// Only types 0 and 1 are confirmed to the server, by message id,
								// before Alarme opens.
								RestClient.executePostRestService("confirmMessage", new ParamBean("messageId", payload.getMessage()));
							}							
							Intent mIntent = new Intent(this,Alarme.class);
							mIntent.putExtra("pushOperation", payload.getType());
							mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_SINGLE_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(mIntent);

						} finally{
		    				try {
								Thread.sleep(2000);
							} catch (Exception e) {}
							wakeLock.release();
						}
        			}
        		}
        	}
        } catch (Exception e) {
			e.printStackTrace();		
        }finally{
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(data);
        }
	}
}
