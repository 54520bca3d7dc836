package br.com.telvonex.alarme;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import br.com.telvonex.alarme.common.AppProperties;
import br.com.telvonex.alarme.utils.MandrillMailSender;
import br.com.telvonex.alarme.utils.PhotoStore;
import br.com.telvonex.alarme.utils.Preferences;
import br.com.telvonex.alarme.utils.Util;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.AlarmCallback;
import unnamed.BroadcastActions;

/**
 * Anti-theft alarm service. Once armed it watches the accelerometer and, with chargerLock on, the
 * charger state. A trigger raises the music volume and shows a notification. After fireTime
 * seconds it plays a looping sound and takes photos to mail. alarmOFF resets all state.
 */
public class AlarmeService extends Service implements SensorEventListener {

	// Alarm Flag on Off
	public boolean alarmEnabled= false;
	/**
	 * alarmStarted is set when the activation sound ends, or at once when muted. alarmEnabled is
	 * set only after the activationTime delay. alarmFired keeps one firing from starting twice
	 * until alarmOFF.
	 */
	public boolean alarmStarted = false;
	public boolean alarmFired = false;
	
	private NotificationManager notificationManager;
	private MediaPlayer mediaPlayer = null;
	private AudioManager audioManager;
	private SensorManager sensorMgr;
	private Sensor sensor;
	/**
	 * This is the same object as this. It is the monitor that onSensorChanged notifies and the
	 * paranoic timer task waits on.
	 */
	private final SensorEventListener sensorEventListener = this;
	PowerManager powerManager;
	boolean isCharging;
    /**
     * Time of the last accepted trigger, or of arming. Triggers need at least 200 ms after it.
     */
    private long lastUpdate;
    LocalBinder mBinder = new LocalBinder();
    Preferences prefs;
    Camera myCamera;
    Timer timer = new Timer();
    /**
     * Index of the next photo in the current firing. It is compared with prefs.numberPhoto to
     * decide whether to shoot again.
     */
    int numberPhoto = 0;
    AlarmCallback alarmCallback;
    
    
        
    @Override
	public void onCreate() {
        // Get the notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        prefs = new Preferences(this);
        // ACTION_BATTERY_CHANGED is sticky, so registering also delivers the current status right
        // away.
        registerReceiver(batteryChargerReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
    
    /**
     * Registers at game rate. Events are ignored until the alarm is enabled or charger lock
     * applies (see onSensorChanged).
     */
    private void registerSensor(){
    	sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
    	sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    	sensorMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }
        
    /**
     * Arming registers the listener at once. alarmEnabled waits activationTime seconds, so the
     * user can put the device down first. While alarmStarted is true, a repeat call only
     * re-registers the sensor.
     */
    public void alarmON() {
    	audioManager =(AudioManager) getSystemService(Context.AUDIO_SERVICE);
    	 
    	registerSensor();
    	
        if(!alarmStarted){
        	// Get notified when screen turns off. Registered on each arming and unregistered in alarmOFF.
        	registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        	// When muted no player is created, and the else branch starts the delay directly.
        	mediaPlayer = prefs.mute?null:MediaPlayer.create(this, R.raw.ativando);
        	if(mediaPlayer != null){
	        	mediaPlayer.start();
	        	mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {				
					@Override
					public void onCompletion(MediaPlayer mp) {
						// The delay counts from the end of the activation sound. For example,
						// activationTime "10" arms 10 s after the sound finishes.
						alarmStarted = true;
		        		// activationTime is a numeric string parsed here. A non-numeric value
		        		// throws NumberFormatException.
		        		alarmONHandler.sendMessageDelayed(new Message(), Integer.valueOf(prefs.activationTime)*1000);	
		        		
		        		if(mediaPlayer != null){
		        			mediaPlayer.release();
		        			mediaPlayer = null;
		        		}
					}
				});			
        	}else{
        		alarmStarted = true;
        		alarmONHandler.sendMessageDelayed(new Message(), Integer.valueOf(prefs.activationTime)*1000);	
        	}
        }
        if (alarmCallback != null) {
        	alarmCallback.onStateChanged(true);
        }
    }

    public void setAlarmCallback(AlarmCallback alarmCallback) {
    	this.alarmCallback = alarmCallback;
    }
    
    /**
     * Manual trigger. The alarmFired guard makes repeated calls do nothing until alarmOFF.
     */
    public void forceAlarm() {
    	if(!alarmFired) {
    		
        	alarmFired = true;	
            if (audioManager == null) audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            showNotification(getText(R.string.alarme_service_disparado).toString());
            alarmFiredHandler.sendMessageDelayed(new Message(), Integer.valueOf(prefs.fireTime)*1000);
    	}
    }
    
    
    /**
     * Called when the battery status is neither charging nor full. It fires only if charging was
     * seen earlier, the alarm is enabled and it has not fired yet. isCharging is cleared either
     * way, so one unplug fires at most once.
     */
    private void chargerLockAlarm(){
    	if(this.isCharging && alarmEnabled && !alarmFired){
    		
        	alarmFired = true;    		
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            showNotification(getText(R.string.alarme_service_disparado).toString());
            alarmFiredHandler.sendMessageDelayed(new Message(), Integer.valueOf(prefs.fireTime)*1000);
    	}
    	this.isCharging = false;
    }
    
    
    /**
     * Lets clients bound in the same process call the service directly.
     */
    public class LocalBinder extends Binder {
        public AlarmeService getServerInstance() {
            return AlarmeService.this;
        }
    }  

    /**
     * Runs fireTime seconds after a trigger. If alarmOFF ran meanwhile, alarmFired is false and
     * nothing plays or shoots.
     */
    Handler alarmFiredHandler = new Handler(){
		public void handleMessage(Message msg)  {		
			try {		
	        	if(alarmFired){
	        		//Define SoundAlm Fired
	        		switch (prefs.firedSoundOption) {
						// Options 0 to 2 are bundled sounds. Option 3 is a user-chosen URI, with
						// the default alarm used if it can't be played. Any other value
						// leaves mediaPlayer as it was.
						case 0:
							mediaPlayer = MediaPlayer.create(AlarmeService.this, R.raw.alarme);
							break;
						case 1:
							mediaPlayer = MediaPlayer.create(AlarmeService.this, R.raw.sirene);
							break;
						case 2:
							mediaPlayer = MediaPlayer.create(AlarmeService.this, R.raw.tornado);
							break;				
						case 3:
							try{
								mediaPlayer = MediaPlayer.create(AlarmeService.this, Uri.parse(prefs.firedSound));
							}catch (Exception e2) {
								mediaPlayer = MediaPlayer.create(AlarmeService.this, R.raw.alarme);
							}
							if (mediaPlayer == null) {
								mediaPlayer = MediaPlayer.create(AlarmeService.this, R.raw.alarme);
							}
							break;
					}
	                if(mediaPlayer != null){
	                	mediaPlayer.setLooping(true);
	                	mediaPlayer.start();
	                }
	                
	                // Are Sending Photo via Mail?
	                if(AppProperties.getInteger(prefs.numberPhoto,-1) == -1){
	                	// An unset or non-numeric photo count defaults to one photo.
	                	prefs.numberPhoto = "1";
	                }	               
		            
	                String email = prefs.email;
	                if (TextUtils.isEmpty(email)){
	                	// With no stored address, the device's account is used.
	                	email = Util.getUserGoogleAccount(AlarmeService.this);
	                }		
	                
	                // Schedule the first picture one second later
	                if(email != null && Util.isEmailValid(email) && Integer.valueOf(prefs.numberPhoto) > 0){
	                	// A count of "0" disables photos. The counter resets so each firing takes
	                	// the full count.
	                	numberPhoto = 0;
	                	Message message = Message.obtain();
	                	message.obj = email;
	                	photoONHandler.sendMessageDelayed(message, 1000);

	                }
	            }	            
			} catch (Exception e) {
				e.printStackTrace();
			}					
		}
	};
    
    
    // Receiver to detect when the user press the power button and rewrite the accelerometer listener.
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {  
        @Override
        public void onReceive(Context context, Intent intent) {        	
        	if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {   
        		try {
        			// Until registerSensor has run, sensorMgr is null and the exception is
        			// swallowed.
        			sensorMgr.unregisterListener(sensorEventListener, sensor);
                    sensorMgr.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
				} catch (Exception e) {}

            }
        }
    };
    
    /**
     * Acts only when chargerLock is on. Charging or full marks isCharging. Any other status goes
     * to chargerLockAlarm.
     */
    BroadcastReceiver batteryChargerReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {		
					if(prefs.chargerLock){
						int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
						if(status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL){
							isCharging = true;							
						}else{
							chargerLockAlarm();
						}					
					}		
		    }			
		}
	};
    
    
    /**
     * The old camera path needs a preview display before takePicture, so an unattached SurfaceView
     * supplies the holder. On failure the camera is released so later opens are not blocked.
     */
    Handler previewHandler = new Handler(){
		public void handleMessage(Message msg) {
			SurfaceView dummy = new SurfaceView(AlarmeService.this);
			try {
				if (myCamera != null) {
		             myCamera.setPreviewDisplay(dummy.getHolder());	
		             myCamera.startPreview();
		             System.gc();
		             myCamera.takePicture(null,null,getJpegCallback());	     
	            }
			}catch (Exception e) {
				try{			
					if (myCamera != null) {
						myCamera.stopPreview();
						myCamera.release();
			            myCamera = null;			     			          
		            }
				}catch (Exception e2) {}			
			}
		}
	};	
    
	/**
	 * Runs activationTime seconds after arming. The alarmStarted check lets an alarmOFF in between
	 * cancel the arming.
	 */
	Handler alarmONHandler = new Handler(){
		public void handleMessage(Message msg)  {
	        if(alarmStarted){
	        	// Paranoic mode keeps re-registering the sensor
	        	if(prefs.paranoic) startWaldi();	        	
	        	alarmEnabled = true;
	        	// Start Accelerometer
	        	sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
	            // Starts the 200 ms trigger spacing from the moment of arming.
	            lastUpdate = System.currentTimeMillis();
	            Toast.makeText(AlarmeService.this,getText(R.string.alarme_service_ativado), Toast.LENGTH_SHORT).show();
	            
	            //Start light Blink in Alarm
	            sendBroadcast(new Intent(BroadcastActions.getUpdateLightAction(AlarmeService.this)).putExtra("on", true));
	            if (Alarme.ctx != null && ((Alarme)Alarme.ctx).light != null){
	            	((Alarme)Alarme.ctx).animationLight.setVisible(true, true);
	            	((Alarme)Alarme.ctx).animationLight.start();
	            	((Alarme)Alarme.ctx).light.setVisibility(View.VISIBLE);
	            }
	        }
		}
	};
	
	/**
	 * msg.obj carries the address but is not read. sendEmail picks its own target.
	 */
	Handler photoONHandler = new Handler(){
		public void handleMessage(Message msg)  {
			
			takePictureNoPreview(AlarmeService.this);
		}
	};  
    
    public void updatePrefs(){
    	prefs.load();
    }
	
    /**
     * From Honeycomb on, photos come from the TakePicture activity. Older versions open the camera
     * here on a background thread.
     */
    @SuppressWarnings("deprecation")
	public void takePictureNoPreview(Context context) {
        try{           
            if(alarmFired){
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            		Intent dialogIntent = new Intent(getBaseContext(), TakePicture.class);
            		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
            		getApplication().startActivity(dialogIntent);  	
            	}else{        		
            		new Thread(new Runnable() {
            			@Override
            			public void run() {						
            				try {
            					// Uses camera index 1 when a front camera exists and there is more
            					// than one camera. Any open failure falls back to the default
            					// camera.
            					boolean frontCam = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
            					if (frontCam){ 
            						try {
            							if (Camera.getNumberOfCameras() > 1){
            								myCamera = Camera.open(1);
            							}else{
            								myCamera = Camera.open(0);
            							}
            						} catch (Exception e) {
            							myCamera=Camera.open();
            						}           		                	
            					}else{	
            						try{
            							// Without a front camera, a failed open leaves myCamera
            							// null and no photo is taken.
            							myCamera=Camera.open();       
            						}catch (Exception e2) {
            							myCamera=null;
            						}          		                
            					}
            					// SetPictureSize
		                	    if(myCamera != null){			                	    	
		                	    	Camera.Parameters cp = myCamera.getParameters();
		                	    	List<Camera.Size> sizes = cp.getSupportedPictureSizes();
		                	    	if(sizes != null ){
		                	    		Camera.Size cs = sizes.get(Util.getResoluction800600(sizes));
		                	    		cp.setPictureSize(cs.width, cs.height);
		                	    	}		         			                	      
		                	    	myCamera.setParameters(cp);		                	    	
		                	    	// Preview and capture run on previewHandler's thread, not on
		                	    	// this background thread.
		                	    	previewHandler.sendMessage(new Message());				
		                	    }
            				} catch (Exception e) {
            					try{			
            						if (myCamera != null) {
            							myCamera.stopPreview();
            							myCamera.release();
            							myCamera = null;			     			          
            						}
            					}catch (Exception e2) {}		               				    				  
            				}		        
            			}	
            		}).start();		        
            	}                  
            }       
        } catch (Exception e) {
        	if (myCamera != null) {
            	myCamera.stopPreview();
            	myCamera.release();
            	myCamera = null;			     			          
            }		                
        }
    }
    
    

    /**
     * Each JPEG is saved and mailed on its own thread, then the camera either shoots again or is
     * released. Shooting stops when the count is reached or alarmOFF clears alarmFired. For
     * example, a count of "3" gives shots 0, 1 and 2.
     */
    private Camera.PictureCallback getJpegCallback() {
 	  Camera.PictureCallback jpeg = new Camera.PictureCallback() {		  
	    public void onPictureTaken(byte[] data, Camera camera) {
	    	try {
	    	  final Bitmap finalBitmap = createFinalBitmap(data);	    	  	  
	    	  if(finalBitmap != null){    		  	    		  
			      // Save the photo and mail it in the background
			    	final String name = "Alarm"+numberPhoto+"_"+System.currentTimeMillis();    	    	
			      new Thread(new Runnable() {
					@Override
					public void run() {
						PhotoStore.getInstance().savePhotoFile(AlarmeService.this, name, finalBitmap);
						sendEmail(name,finalBitmap);
					}
				}).start();	
			      
			      // Incremented after the name is built, so the first file is Alarm0_<time>.
			      numberPhoto ++;
			      if((numberPhoto < Integer.valueOf(prefs.numberPhoto) && alarmFired)){
					  new Thread(new Runnable() {					
						@Override
						public void run() {
							// Restarts the preview before the next shot; a camera released by alarmOFF is skipped.
							previewHandler.sendMessage(new Message());
						}
					}).start();
			      }else{	        		    		  
			    	  // Also reached when alarmOFF ran mid-sequence. Releasing frees the camera
			    	  // for later opens.
			    	  if(myCamera != null){        	    		
						myCamera.stopPreview();
						myCamera.release();
						myCamera = null;        	    		
			    	  }
			      }
	    	  }
		    } catch (Exception e) {}    	  
	      	
	    }
 	  };
 	  return jpeg;
 	}
    
    
    /**
     * Sends "<filename>.jpg" to Util.getAlertTargetEmail. It blocks the calling thread, so callers
     * run it on background threads.
     */
    public void sendEmail(String filename, Bitmap bitmap){    	
    	MandrillMailSender.getSender(getString(R.string.mandrill_key)).sendAlert(this, Util.getAlertTargetEmail(this), filename+".jpg", bitmap);
    }


    /**
     * Paranoic mode starts after 1 s and runs every 500 ms. Each run re-registers the listener
     * (unregister, then register, so it stays on between runs) and holds a partial wake lock while
     * it waits up to 500 ms for onSensorChanged. Fixed-rate runs are serial, so a wait delays the
     * next one.
     */
    public void startWaldi(){

    	// A new Timer is needed because a cancelled Timer cannot schedule tasks. Both alarmOFF and
    	// a trigger cancel it.
    	timer = new Timer();
    	timer.scheduleAtFixedRate(new TimerTask() {        	
			@Override
			public void run() {
				try {
			        if(sensorMgr != null){
			             System.out.println("---Paranoic MODE---");	             
			             sensorMgr.unregisterListener(sensorEventListener, sensor);
			             sensorMgr.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
			             PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AlarmeService.class.getSimpleName());
			 	        wl.acquire();
			 	        // Wait until onSensorChanged delivers an event
			 	        synchronized (sensorEventListener) {
			 	        	// A notify from onSensorChanged ends this wait early. The listener was
			 	        	// registered just above, so its next event releases it; with no event
			 	        	// (alarmOFF unregistered it) the wait ends after 500 ms.
			 	        	sensorEventListener.wait(500);
						}
			 	        wl.release();
			         }	        
				} catch (Exception e) {}		
			}
		},1000L,500L);    	        
    }
        
    /**
     * Disarm. The flags are cleared before the camera is released, so a running photo sequence
     * sees alarmFired false and stops.
     */
    public void alarmOFF() {	
		// Stop Sound Alm
		notificationManager.cancel(R.string.alarme_service_disparado);
		if(mediaPlayer != null && mediaPlayer.isPlaying()){	
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		// Reset Flag, and drop an arming still waiting for its delay
		alarmONHandler.removeCallbacksAndMessages(null);
		alarmStarted = false;
		alarmEnabled = false;
		alarmFired = false;
		
		//Reset Light Blink in Alarm
		try {
			if (((Alarme)Alarme.ctx).animationLight != null){
				if(((Alarme)Alarme.ctx).animationLight.isVisible()){					
					((Alarme)Alarme.ctx).animationLight.setVisible(false, true);
					((Alarme)Alarme.ctx).light.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception e) {}
		sendBroadcast(new Intent(BroadcastActions.getUpdateLightAction(this)).putExtra("on", false));
		if (alarmCallback != null) {
			alarmCallback.onStateChanged(false);
		}
		
		mediaPlayer = prefs.mute?null:MediaPlayer.create(this, R.raw.desativanto);
		if(mediaPlayer != null){
	    	 mediaPlayer.start();
	    	 mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {	
				@Override
				public void onCompletion(MediaPlayer mp) {
					if(mediaPlayer != null){
						mediaPlayer.release();
						mediaPlayer = null;
					}
				}
		    });
		}		
    	// Stop listening to the accelerometer
    	if(sensorMgr != null){
        	sensorMgr.unregisterListener(this);
        	sensorMgr = null;
    	}
    	// Cancelling an already-cancelled Timer is allowed, so repeated disarms are harmless here.
    	timer.cancel();
    	// unReciver Screen off
        if (mReceiver != null) {
        	try {
        		// Unregistering a receiver that is not registered throws IllegalArgumentException.
        		// Swallowing it lets alarmOFF run more than once.
        		unregisterReceiver(mReceiver);
			} catch (Exception e) {}        	
        }
        
        try {
	    	if(myCamera != null ) {
	    		myCamera.release();	
	    		myCamera = null;
	    		
	    	}
		} catch (Exception e) {}
    	Toast.makeText(this,getText(R.string.alarme_service_desativado), Toast.LENGTH_SHORT).show();
    }
    
    
    /**
     * Brings Alarme to the front and posts a vibrating, light-flashing notification that reopens
     * it. The id matches the cancel in alarmOFF.
     */
    private void showNotification(String text) {
        Notification notification = new Notification(R.drawable.logo_free, text,System.currentTimeMillis());
        Intent i = new Intent(this, Alarme.class);    
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
        		| Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notification.defaults |= Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        
        Intent mIntent = new Intent(this,Alarme.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mIntent);
        // Request code 0 with no flags, so a matching existing PendingIntent is reused.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);
        notification.setLatestEventInfo(this, "Alarm",text, contentIntent);
        notificationManager.notify(R.string.alarme_service_disparado, notification);
    }
    
	/**
	 * Notifies before any filtering, so the paranoic task wakes on every event. Motion counts
	 * while armed, or while charger lock is on and the device is charging.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Wake the paranoic mode timer task
		synchronized (sensorEventListener) {
        	sensorEventListener.notify();
		}
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			if((alarmStarted && alarmEnabled) || (prefs.chargerLock && isCharging)) getAccelerometer(event);
        }
	}
	
    private void getAccelerometer(SensorEvent event) {
        float[] values = event.values;
        // Movement
        float x = values[0], y = values[1], z = values[2];
        // Squared magnitude divided by g², so a device at rest gives about 1.0. A total of 20 m/s²
        // gives 400/96.17 ≈ 4.16.
        float magnitude = (x * x + y * y + z * z)/96.17039f;//96.17039f = gravity squared
        long actualTime = System.currentTimeMillis();

        // The threshold is 1.01 + sensibility/10. Sensibility "5" needs at least 1.51, about 1.23
        // g. Once fired, further motion is ignored until alarmOFF.
        if (!alarmFired && magnitude >= 1.01+Double.valueOf(prefs.sensibility)/10 && (actualTime - lastUpdate) >= 200) {
            lastUpdate = actualTime;
            
            alarmFired = true;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            // Stops the paranoic timer once the alarm has fired.
            timer.cancel();
            showNotification(getText(R.string.alarme_service_disparado).toString());
            alarmFiredHandler.sendMessageDelayed(new Message(), Integer.valueOf(prefs.fireTime)*1000);
            
        }
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public IBinder onBind(Intent intent) {		
		return mBinder;
	}
	
	/**
	 * Releases the camera, the receivers, the sensor listener, the paranoic timer and the sound.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();	
		System.out.println("+++++++ ALARM SERVICE DESTROYED ++++++++++++");

		try {
			if(myCamera != null) {
				myCamera.release();	
				myCamera = null;
			}
		} catch (Exception e) {}

		try {
			unregisterReceiver(batteryChargerReceiver);    
		} catch (Exception e) {}	
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {}
		timer.cancel();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
    	if(sensorMgr != null){
        	sensorMgr.unregisterListener(this);
        	sensorMgr = null;
    	}
	}
	
    
	/**
	 * Handles photos from TakePicture with the same naming and counting as the JPEG callback. The
	 * next shot relaunches the activity instead of reusing a camera.
	 */
	public void onPictureTakenGlobal(byte[] data){
    	try {
    	  final Bitmap finalBitmap = createFinalBitmap(data);	    	  	  
    	  if(finalBitmap != null){    		  	    		  
		      // Save the photo and mail it in the background
		    	final String name = "Alarm"+numberPhoto+"_"+System.currentTimeMillis();    	    	
		      	new Thread(new Runnable() {
					@Override
					public void run() {
						PhotoStore.getInstance().savePhotoFile(AlarmeService.this, name, finalBitmap);
						sendEmail(name,finalBitmap);
					}
				}).start();
		      	
		      
		      	numberPhoto ++;
		      	if((numberPhoto < Integer.valueOf(prefs.numberPhoto) && alarmFired)){
		    		new Thread(new Runnable() {
					@Override
					public void run() {
						Intent dialogIntent = new Intent(getBaseContext(), TakePicture.class);
	            		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	            		getApplication().startActivity(dialogIntent);
						}
					}).start();
		      	}
    	   	}
	    } catch (Exception e) {e.printStackTrace();}    	      	
    }
 	  
    /**
     * Decodes the JPEG, rotates portrait shots 270°, and draws the marcadagua drawable at (10, 10)
     * on a mutable copy. It returns null on any failure. Intermediate bitmaps are recycled in
     * finally, and only the returned copy survives.
     */
    private Bitmap createFinalBitmap(byte[] data){    	
    	Bitmap originalPicture = null;
    	Bitmap finalBitmap = null;
    	Bitmap pin = null;
    	
    	try {
    		System.gc();
    		Runtime.getRuntime().gc();
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		// Downsample pictures larger than 2 MB
    		if(data.length > 2097152) options.inSampleSize = 2;
    		// inSampleSize 2 halves each side. A 3264×2448 picture decodes at 1632×1224, a quarter
    		// of the pixels.
    		originalPicture = BitmapFactory.decodeByteArray(data, 0, data.length,options);
    		
    		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
    			Matrix mtx = new Matrix();
    	        mtx.postRotate(270);
    	        Bitmap temp = originalPicture;
    	        originalPicture = Bitmap.createBitmap(originalPicture, 0, 0, originalPicture.getWidth(), originalPicture.getHeight(), mtx, true);
    	        // The unrotated bitmap is recycled only after the rotated one exists.
    	        temp.recycle();
    		}
    		
			pin = BitmapFactory.decodeResource(getResources(), R.drawable.marcadagua);

			// The copy is mutable because Canvas needs a mutable bitmap.
			finalBitmap = originalPicture.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(finalBitmap);
			float left = 10;
			float top = 10;
			
			canvas.drawBitmap(pin, left, top, null);
			return finalBitmap;	    	  
    	} catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally{
			if(originalPicture != null) originalPicture.recycle();
			if(pin != null) pin.recycle();
		}
    	
    }
}
