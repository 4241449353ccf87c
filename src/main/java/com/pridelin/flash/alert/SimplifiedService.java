/*
 * Flashes the camera torch as background work. Each queued intent reads FLASH_COUNT and
 * FLASH_INTERVAL from FLASH_PREF, then toggles the torch twice per flash, sleeping that many
 * milliseconds after each toggle. From Android M the torch is switched through CameraManager on
 * the first listed camera, and earlier versions open the legacy Camera and set its flash mode with
 * a preview. torchOn holds the current state so toggleTorch alternates, and onDestroy turns the
 * torch off or releases the camera.
 */
package com.pridelin.flash.alert;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import androidx.core.app.JobIntentService;

public class SimplifiedService extends JobIntentService {
    int flashCount;
    int flashInterval;
    Camera camera;
    Parameters cameraParams;
    SharedPreferences prefs;
    CameraManager cameraManager;
    String cameraId;
    boolean torchOn = false;

    public static void startWork(Context context, Intent intent) {
        // Every caller uses job id 1. JobIntentService handles the queued intents one after
        // another on a background thread.
        enqueueWork(context, SimplifiedService.class, 1, intent);
    }

    private void loadSettings() {
        prefs = this.getSharedPreferences("FLASH_PREF", Context.MODE_PRIVATE);
        // Both default to 0, and a count of 0 runs no toggles at all.
        flashCount = prefs.getInt("FLASH_COUNT", 0);
        flashInterval = prefs.getInt("FLASH_INTERVAL", 0);
    }

    /**
     * Legacy path only. Either branch releases the camera and sets it to null, so the next work
     * item opens it again.
     */
    private void turnOffTorch() {
        if(camera != null) {
            cameraParams = camera.getParameters();
            if (cameraParams.getFlashMode().equals(Parameters.FLASH_MODE_TORCH)) {
                cameraParams.setFlashMode(Parameters.FLASH_MODE_OFF);
                camera.setParameters(cameraParams);
                camera.stopPreview();
                camera.release();
                camera = null;
                stopSelf();
            } else {
                camera.release();
                camera = null;
            }
        }
    }

    private void startFlashSequence() {
        // Flashing runs on its own thread, and onHandleWork waits for it, so the service lives until
        // the sequence ends and one work flashes at a time.
        Thread flashThread = new Thread(){
            public void run(){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cameraManager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
                    try {
                        // If there is no camera manager or no camera, the thread returns without
                        // flashing. An exception from the camera calls or from sleep is printed
                        // and ends the sequence.
                        if(cameraManager != null && cameraManager.getCameraIdList().length > 0) {
                            cameraId = cameraManager.getCameraIdList()[0];
                        } else {
                            return;
                        }

                        if (cameraId != null) {
                            // Toggles twice per flash, for example a count of 8 and an interval of
                            // 50 give 16 toggles and 800 ms. Starting from off, an even number of
                            // toggles ends with the torch off.
                            for(int i = 0; i < (flashCount * 2); i++) {
                                toggleTorch();
                                Thread.sleep(flashInterval);
                            } // end for loop
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                } //end if build statement
                else { // below Marshmallow sdk
                    // If Camera.open throws, camera stays null, so each toggle returns early and
                    // the loop only sleeps.
                    if(camera == null) {
                        try {
                            camera = Camera.open();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        for(int i = 0; i < (flashCount * 2); i++) {
                            toggleTorch();
                            Thread.sleep(flashInterval);
                        } // end for loop
                        // turnOffTorch releases the camera, and switches the torch off if it is still on.
                        turnOffTorch();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            } //end run statement
        };
        flashThread.start();
        try {
            flashThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onHandleWork(Intent intent) {
        loadSettings();
        startFlashSequence();
    }

    @Override
    public boolean onStopCurrentWork() {
        return super.onStopCurrentWork();
    }

    public void turnTorchOff() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // torchOn becomes false only after the switch succeeds. An early return or an
                // exception leaves it unchanged.
                if (cameraId == null) return;
                cameraManager.setTorchMode(cameraId, false);
            } else {
                if(camera == null) return;

                //Initialise the Parameters
                cameraParams = camera.getParameters();

                if (cameraParams.getFlashMode().equals(Parameters.FLASH_MODE_TORCH)) {
                    cameraParams.setFlashMode(Parameters.FLASH_MODE_OFF);
                    camera.setParameters(cameraParams);
                    camera.stopPreview();
                }
            }
            torchOn = false;
        } catch (Exception e) { e.printStackTrace(); }
    } //end turnTorchOff statement

    public void turnTorchOn() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (cameraId == null) return;
                // Marks the torch on only after the call succeeds, so toggleTorch tries to turn it
                // on again after a failure.
                cameraManager.setTorchMode(cameraId, true);
            } else {
                if(camera == null) return;

                //Initialise the Parameters
                cameraParams = camera.getParameters();
                cameraParams.setFlashMode(Parameters.FLASH_MODE_TORCH);
                camera.setParameters(cameraParams);
                camera.startPreview();
            }
            torchOn = true;
        } catch (Exception e) { e.printStackTrace(); }
    } //end turnTorchOn statement

    @Override
    public void onDestroy() {
        // Turns the torch off on the modern path when a camera id was found. The legacy path stops
        // the preview and releases any camera still held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (cameraId != null) {
                    cameraManager.setTorchMode(cameraId, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (camera != null) {
            //Release the camera resource
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        stopSelf();
        super.onDestroy();
    } //end of onDestroy statement

    public void toggleTorch() {
        // Chooses the action from torchOn rather than asking the camera.
        if (!torchOn) {
            turnTorchOn();
        } else {
            turnTorchOff();
        }
    } //end of toggleTorch method
}
