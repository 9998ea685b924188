/*
 * One shared instance keeps whether the torch is on and, before Android 6, the open camera that
 * holds it lit; toggle flips that flag through setTorch, which picks the API by SDK level.
 */
package com.norvevio.smarttouch.controller.torch;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import com.norvevio.smarttouch.log.Logger;

/**
 * The flashlight: the camera flash in torch mode, through CameraManager from Android 6 and the
 * camera parameters before. A device without a flash stays off.
 */
public class TorchController {
    private static TorchController instance;
    private final Context context;
    /**
     * Changes only after a switch completes, so a failed or skipped switch leaves the reported
     * state as it was.
     */
    private boolean on = false;
    private Camera camera = null;

    private TorchController(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TorchController getInstance(Context context) {
        if (instance == null) {
            instance = new TorchController(context);
        }
        return instance;
    }

    public boolean isOn() {
        return on;
    }

    public void toggle() {
        setTorch(!on);
    }

    private void setTorch(boolean enable) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                String cameraId = findFlashCamera(manager);
                // No camera reports a flash: returns before the flag changes, so the torch stays
                // reported off.
                if (cameraId == null) {
                    return;
                }
                manager.setTorchMode(cameraId, enable);
            } else if (enable) {
                // Camera.open() opens the first back-facing camera; it is kept in the field so the
                // off branch can stop and release it.
                camera = Camera.open();
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                camera.startPreview();
            } else if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            on = enable;
        } catch (Exception e) {
            Logger.error("Failed to switch the torch", e);
        }
    }

    private String findFlashCamera(CameraManager manager) throws CameraAccessException {
        for (String id : manager.getCameraIdList()) {
            // The characteristic may be null, so only an explicit true counts; the first such
            // camera is used.
            Boolean flash = manager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (flash != null && flash) {
                return id;
            }
        }
        return null;
    }
}
