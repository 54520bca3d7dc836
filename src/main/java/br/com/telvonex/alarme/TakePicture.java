/*
 * Takes one photo without user input and passes the JPEG bytes to AlarmeService. surfaceCreated
 * opens a camera, front-facing if possible, sets its picture size and attaches the preview.
 * surfaceChanged starts the preview and calls takePicture at once. The picture callback stores the
 * bytes in imageData, releases the camera and binds to AlarmeService. When the connection arrives,
 * the activity finishes and hands imageData to onPictureTakenGlobal; onDestroy unbinds.
 */
package br.com.telvonex.alarme;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import br.com.telvonex.alarme.utils.Util;

import java.io.IOException;
import java.util.List;

public class TakePicture extends Activity implements SurfaceHolder.Callback {

	private Camera mCamera;
	/**
	 * Lets doUnbindService skip unbindService when no bind was made, e.g. if the activity is
	 * destroyed before a picture arrives.
	 */
	boolean mIsBound = false;
	private SurfaceHolder sHolder;
	private SurfaceView sv;
	private Camera.Parameters parameters;
	private Bitmap bmp;
	private AlarmeService mBoundService;
	/**
	 * Filled by the picture callback before binding starts, so the bytes are ready when
	 * onServiceConnected uses them.
	 */
	byte[] imageData;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_alert);
		sv = (SurfaceView) findViewById(R.id.surface);
		sHolder = sv.getHolder();
		sHolder.addCallback(this);
		// Push buffers are needed for camera previews on older Android versions; newer ones ignore
		// this setting.
		sHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Nothing happens when surfaceCreated could not obtain or configure a camera.
		if (mCamera != null) {
			parameters = mCamera.getParameters();
			mCamera.setParameters(parameters);
			Camera.Parameters cp = mCamera.getParameters();
			List<Camera.Size> sizes = cp.getSupportedPictureSizes();
			if(sizes!=null){
				// The index chosen by Util.getResoluction800600 selects one of the sizes the
				// camera reports as supported.
				Camera.Size cs = sizes.get(Util.getResoluction800600(sizes));
				cp.setPictureSize(cs.width, cs.height);
			}				
			mCamera.setParameters(cp);			
			mCamera.startPreview();
			Camera.PictureCallback mCall = new Camera.PictureCallback() {

				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					imageData = data;
					try {
						// The camera may already have been released by surfaceDestroyed, hence the
						// null check.
						if (mCamera != null) {
							mCamera.stopPreview();
							mCamera.release();
							mCamera = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					doBindService();
				}
			};
			// takePicture needs a running preview, so it follows startPreview directly. Only the
			// third callback, which receives the JPEG data, is supplied.
			mCamera.takePicture(null, null, mCall);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera == null) {
			// The camera is opened only if none is held yet.
			mCamera = openCameraFrontOrBack();
		}
		if (mCamera != null) {
			try {
				Camera.Parameters cp = mCamera.getParameters();
				List<Camera.Size> sizes = cp.getSupportedPictureSizes();
				if(sizes!=null){
					Camera.Size cs = sizes.get(Util.getResoluction800600(sizes));
					cp.setPictureSize(cs.width, cs.height);
				}				
				mCamera.setParameters(cp); 
				mCamera.setPreviewDisplay(holder);							
			} catch (IOException e) {
				// If the preview display can't be set, the camera is released and nulled, so
				// surfaceChanged will not try to capture.
				if (mCamera != null) {
					mCamera.release();
					mCamera = null;
				}
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Frees the camera when the surface goes away before a picture is taken.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((AlarmeService.LocalBinder) service)
					.getServerInstance();
			// The service reference is already held, so the hand-off below still runs after
			// finish(). The unbind happens later in onDestroy.
			finish();		
			mBoundService.onPictureTakenGlobal(imageData);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};
	
	/**
	 * Tries each front-facing camera in index order and keeps the first that opens. If none opens,
	 * it falls back to Camera.open(), the first back-facing camera. Returns null when there are no
	 * cameras or every attempt fails.
	 */
	private Camera openCameraFrontOrBack() {
		Camera cam = null;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		if(cameraCount > 0){
			for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
				Camera.getCameraInfo(camIdx, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					try {
						cam = Camera.open(camIdx);
					} catch (RuntimeException e) {
						Log.e("TakePicture",
								"Camera failed to open: "
										+ e.getLocalizedMessage());
					}
					if (cam != null) {
						break;
					}
				}
			}
			if (cam == null) {
				try {
					cam = Camera.open();
				} catch (RuntimeException e) {
					Log.e("TakePicture", "Camera failed to open: "
							+ e.getLocalizedMessage());
				}
			}
		}
		return cam;
	}
	
	void doBindService() {
		bindService(new Intent(this, AlarmeService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		// Recorded immediately so onDestroy unbinds even if the connection has not arrived yet.
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbindService();
	}

}
