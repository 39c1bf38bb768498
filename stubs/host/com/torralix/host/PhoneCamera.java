package com.torralix.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stands in for the phone's cameras (android.hardware.Camera), on Robolectric's ShadowCamera, whose
 * pictures are empty: a back camera (id 0) with a flash and a front one (id 1) without, and a
 * picture that is the scene in front of the lens at the camera's picture size, handed to the JPEG
 * callback on the main thread as a camera does.
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {

    /** What the lens sees. */
    public static Bitmap scene;

    /** Set while another app holds the cameras, so that opening one fails. */
    public static boolean busy;

    @RealObject
    private Camera camera;

    /** Fits the phone with its two cameras, mounted turned as most phones' are. */
    public static void fit(Context context) {
        busy = false;
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            addCameraInfo(id, info);
        }
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
    }

    /** Each opening starts with the flash off; the front camera has none. */
    @Implementation
    protected static Camera open(int cameraId) {
        if (busy) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        ShadowParameters flash = Shadow.extract(parameters);
        if (cameraId == 0) {
            flash.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON,
                    Camera.Parameters.FLASH_MODE_OFF);
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else {
            flash.setSupportedFlashModes();
        }
        return camera;
    }

    /** There is no raw picture, as on most cameras. */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        Camera.Size size = camera.getParameters().getPictureSize();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createScaledBitmap(scene, size.width, size.height, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
        final byte[] picture = out.toByteArray();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                jpeg.onPictureTaken(picture, camera);
            }
        });
    }
}
