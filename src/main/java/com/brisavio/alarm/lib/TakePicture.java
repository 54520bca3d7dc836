package com.brisavio.alarm.lib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.telvonex.alarme.AlarmeService;

import java.util.List;

import unnamed.AlarmSettings;
import br.com.telvonex.alarme.R;

/**
 * Opens a camera once its surface exists and takes one picture a second after the preview starts.
 * It then releases the camera, binds AlarmeService and hands it the image bytes.
 */
public class TakePicture extends Activity implements SurfaceHolder.Callback {

    private SurfaceHolder mSurfHolder;
    private SurfaceView mView;
    private Camera mCamera;
    private Camera.Parameters mParams;
    private boolean frontCamera;

    byte[] pictureData;
    boolean bound = false;
    private AlarmeService alarmService;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AlarmeService.LocalBinder binder = (AlarmeService.LocalBinder) service;
            alarmService = binder.getServerInstance();
            // The activity finishes before the hand-off, and the binding is released in onDestroy.
            // pictureData was stored before binding, so it is ready here.
            finish();
            alarmService.onPictureTakenGlobal(pictureData);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            alarmService = null;
        }
    };

    /**
     * Picks the supported size whose ratio is within 0.01 of width/height and whose height is
     * nearest. If none matches the ratio, the nearest height wins. Example: a 1280x720 target
     * (1.778) picks 1280x720 over 1920x1080 and skips 640x480 (1.333). Returns null when the
     * camera lists no sizes.
     */
    private Camera.Size choosePreviewSize(Camera.Parameters parameters, int mWidth, int mHeight) {
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        double targetRatio = (double) mWidth / mHeight;
        if (supportedPreviewSizes == null) return null;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = mHeight;

        // Try to find an size match aspect ratio and size
        double minMatchedDiff = Double.MAX_VALUE;
        for (Camera.Size size : supportedPreviewSizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > 0.01) continue;
            if (Math.abs(size.height - targetHeight) < minMatchedDiff) {
                optimalSize = size;
                minMatchedDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            for (Camera.Size size : supportedPreviewSizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }

    /**
     * Picks the tallest picture size within 0.01 of the preview ratio, or else the tallest size
     * overall. The 0x0 start value marks "no match yet"; an empty list returns it unchanged.
     */
    private Camera.Size choosePictureSize(Camera.Size previewSize) {
        if (mCamera == null) return null;
        List<Camera.Size> deviceSupportedSizes = mCamera.getParameters().getSupportedPictureSizes();
        Camera.Size choosen = mCamera.new Size(0, 0);

        double previewRatio = (double) previewSize.width / previewSize.height;
        for (Camera.Size deviceSupportedSize: deviceSupportedSizes) {
            double ratio = (double) deviceSupportedSize.width / deviceSupportedSize.height;
            if (Math.abs(ratio - previewRatio) <= 0.01f && deviceSupportedSize.height > choosen.height) {
                choosen = deviceSupportedSize;
            }
        }
        if (choosen.height == 0) {
            for (Camera.Size deviceSupportedSize: deviceSupportedSizes) {
                if (deviceSupportedSize.height > choosen.height) {
                    choosen = deviceSupportedSize;
                }
            }
        }
        return choosen;
    }

    /**
     * The front camera is tried only when settings.useFrontCamera is 1. Otherwise, or if it fails
     * to open, Camera.open() takes the default camera. Returns null when no camera opens.
     */
    private Camera openCamera() {
        Camera camera = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        AlarmSettings settings = new AlarmSettings(this);
        if (cameraCount > 0) {
            for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
                Camera.getCameraInfo(camIdx, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                        && settings.useFrontCamera == 1) {
                    try {
                        camera = Camera.open(camIdx);
                        frontCamera = true;
                    } catch (RuntimeException e) {
                        Log.e("TakePicture", "Camera failed to open: " + e.getLocalizedMessage());
                    }
                    if (camera != null) {
                        break;
                    }
                }
            }
            if (camera == null) {
                try {
                    camera = Camera.open();
                    frontCamera = false;
                } catch (RuntimeException e) {
                    Log.e("TakePicture", "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }

        return camera;
    }

    void bindAlarmService() {
        Intent intent = new Intent(this, AlarmeService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        // bound is set regardless of bindService's result. unbindAlarmService checks it, so
        // unbinding happens at most once.
        bound = true;
    }

    void unbindAlarmService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_alert);
        mView = (SurfaceView) findViewById(R.id.surface);
        TextView placeholder = (TextView) findViewById(R.id.placeholder);
        Display display = getWindowManager().getDefaultDisplay();
        int displayWidth = display.getWidth();
        int displayHeight = display.getHeight();
        // The placeholder fills the display, while the surface gets height and width swapped to
        // match the swapped preview target in surfaceCreated.
        placeholder.setLayoutParams(new LinearLayout.LayoutParams(displayWidth, displayHeight));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(displayHeight, displayWidth);
        mView.setLayoutParams(layoutParams);

        mSurfHolder = mView.getHolder();
        mSurfHolder.addCallback(this);
        mSurfHolder.setFormat(PixelFormat.TRANSPARENT);
        // PUSH_BUFFERS is needed for camera preview on old Android versions and is ignored on
        // newer ones.
        mSurfHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindAlarmService();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // surfaceDestroyed releases and nulls the camera, so a recreated surface opens a new one.
        if(mCamera == null) mCamera = openCamera();
        if(mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
                mParams = mCamera.getParameters();
                Display display = getWindowManager().getDefaultDisplay();
                int displayWidth = display.getWidth();
                int displayHeight = display.getHeight();
                // Height and width are passed swapped, so a 720x1280 portrait display targets a
                // 1280x720 preview. A null size throws into the catch below.
                Camera.Size optsize = choosePreviewSize(mParams, displayHeight, displayWidth);
                mParams.setPreviewSize(optsize.width, optsize.height);
                Camera.Size pictureSize = choosePictureSize(optsize);
                mParams.setPictureSize(pictureSize.width, pictureSize.height);
                mCamera.setParameters(mParams);
                mCamera.startPreview();
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // The capture waits 1000 ms so the preview runs before the shot.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Camera.PictureCallback mCall = new Camera.PictureCallback() {
                            @Override
                            public void onPictureTaken(byte[] data, Camera camera) {
                                pictureData = data;
                                try {
                                    // The surface may have been destroyed meanwhile, which already
                                    // released the camera.
                                    if (mCamera != null) {
                                        mCamera.stopPreview();
                                        mCamera.release();
                                        mCamera = null;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Binding happens only after the camera is released.
                                bindAlarmService();
                            }
                        };
                        if (mCamera != null) {
                            mCamera.takePicture(null, null, mCall);
                        }
                    }
                }, 1000);
            } catch(Throwable t) {
                if(mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
                Toast.makeText(this, "Unable to open camera", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
