package com.torralix.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * Opens one android.hardware.Camera and shows its preview while the surface exists. The flash
 * state is kept here and set on the camera whenever the camera supports that mode.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = CameraPreview.class.getSimpleName();

	public enum CameraFlashState {
		AUTO, ON, OFF
	}

	private final int cameraId;
	private Camera camera;
	private CameraFlashState flashState = CameraFlashState.AUTO;
	private boolean isFrontCamera;

	public CameraPreview(Context context, int cameraId) {
		super(context);
		this.cameraId = cameraId;
		// Registered before the camera opens, so a surface created later starts the preview.
		getHolder().addCallback(this);
		// A failure leaves camera null, and most methods here then return without acting.
		openCamera();
	}

	/** Null when the camera could not be opened or has been released. */
	public Camera getCamera() {
		return camera;
	}

	/** Opens the camera unless it is open already. */
	public void openCamera() {
		if (camera == null) {
			try {
				camera = Camera.open(cameraId);
				// The kept flash state carries over to a newly opened camera.
				applyFlashMode();
			} catch (RuntimeException e) {
				Log.e(TAG, "cannot open camera " + cameraId, e);
			}
		}
	}

	public void startPreview() {
		if (camera == null) {
			return;
		}
		try {
			// The display and the orientation are both set before startPreview.
			camera.setPreviewDisplay(getHolder());
			setCameraDisplayOrientation();
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "cannot start preview", e);
		}
	}

	/** Stops and frees the camera; safe to call more than once. */
	public void release() {
		if (camera != null) {
			// Nulled after release, so later calls do nothing and openCamera can open the camera
			// again.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** Moves the flash on AUTO, ON, OFF and round again; forceOff sets OFF. */
	public void changeFlashMode(boolean forceOff) {
		if (forceOff) {
			flashState = CameraFlashState.OFF;
		} else {
			CameraFlashState[] states = CameraFlashState.values();
			// Follows the enum's declared order and wraps, so OFF goes back to AUTO.
			flashState = states[(flashState.ordinal() + 1) % states.length];
		}
		applyFlashMode();
	}

	private void applyFlashMode() {
		if (camera == null) {
			return;
		}
		String mode = flashState == CameraFlashState.AUTO ? Camera.Parameters.FLASH_MODE_AUTO
				: flashState == CameraFlashState.ON ? Camera.Parameters.FLASH_MODE_ON
				: Camera.Parameters.FLASH_MODE_OFF;
		Camera.Parameters parameters = camera.getParameters();
		// A camera without a flash lists no modes, and setting one it lacks would fail.
		List<String> modes = parameters.getSupportedFlashModes();
		// When the mode is unsupported, flashState still changes; only the camera keeps its old
		// mode.
		if (modes != null && modes.contains(mode)) {
			parameters.setFlashMode(mode);
			camera.setParameters(parameters);
		}
	}

	public CameraFlashState getFlashState() {
		return flashState;
	}

	public boolean isFrontCamera() {
		return isFrontCamera;
	}

	public void setFrontCamera(boolean isFrontCamera) {
		this.isFrontCamera = isFrontCamera;
	}

	/** Turns the preview upright for the display's rotation, mirrored for a front camera. */
	public void setCameraDisplayOrientation() {
		if (camera == null) {
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		// Surface.ROTATION_0 to ROTATION_270 are 0 to 3.
		int degrees = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation() * 90;
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front: add the display rotation, then mirror by taking it from 360. Orientation 270
			// gives 90 at rotation 0 and 0 at rotation 90.
			result = (360 - (info.orientation + degrees) % 360) % 360;
		} else {
			// Back: orientation 90 gives 90 at rotation 0 and 0 at rotation 90.
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}

	/**
	 * Needs an open camera; check getCamera first.
	 */
	public Camera.Size getPreviewSize() {
		return camera.getParameters().getPreviewSize();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
	}

	/** The preview follows the surface's size by itself. */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			// Only stopped, not released, so surfaceCreated can restart the preview on a new
			// surface.
			camera.stopPreview();
		}
	}
}
