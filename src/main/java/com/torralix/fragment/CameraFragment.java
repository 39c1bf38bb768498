/*
 * Shows a live camera preview and captures either a still photo or a video clip of about fifteen
 * seconds, then passes the saved file to the host activity through OnMediaEditListener.
 * onCreateView builds a CameraPreview and keeps its Camera in the camera field; onStop releases it
 * and clears the field, and onResume reopens it. A photo goes through takePhoto into
 * TakePictureCallback, which resizes and rotates the JPEG by cameraOrientation on a background
 * task. A video goes through startRecord, and handler then ticks once a second until stopRecord
 * ends it. setOrientation keeps cameraOrientation current from an OrientationEventListener that is
 * enabled in onResume and disabled in onPause.
 */
package com.torralix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torralix.R;
import com.torralix.activity.ChooseAlbumActivity;
import com.torralix.listener.OnMediaEditListener;
import com.torralix.model.Media;
import com.torralix.model.MediaType;
import com.torralix.util.DeviceUtil;
import com.torralix.util.FileUtil;
import com.torralix.util.ImageUtil;
import com.torralix.util.ThemeUtil;
import com.torralix.view.CameraPreview;
import com.torralix.view.LoadingDialog;

import java.io.IOException;

/**
 * 照相Fragment
 *
 */
public class CameraFragment extends BaseFragment implements
        View.OnClickListener, View.OnTouchListener {

    /**
     * Message code for the once-a-second recording tick handled by handler.
     */
    private static final int UPDATE_RECORD = 1;
    private static final int UPDATE_RECORD_DELAY = 1000;
    /**
     * Number of ticks before a recording stops itself; with the 1000 ms delay this is about
     * fifteen seconds, and it is also the starting value of the countdown text.
     */
    private static final int TOTAL_RECORD_TIMES = 15;
    /**
     * Tolerance in degrees around 0, 90 and 180 used by setOrientation; for example, with 15 any
     * reading from 75 to 105 counts as 90.
     */
    private static final int OFFSET_DEGREE = 15;

    private Camera camera;
    private CameraPreview cameraPreview;

    private FrameLayout cameraPreviewContainer;
    private ViewGroup topContainer;
    private ViewGroup bottomContainer;

    private ImageView gridBtn;
    private ImageView swapFrontBackBtn;
    private ImageView flashBtn;
    private ImageView selectBtn;
    private ImageView takeBtn;
    private ImageView swapTakeTypeBtn;
    private ImageView gridView;
    private ImageView closeBtn;

    private TextView recordTimesText;

    /**
     * Package-private; toggled only by swapFrontBackCamera, where it selects camera id 1 when true
     * and 0 otherwise.
     */
    boolean isFrontCamera;
    private boolean isTakePhoto = true;
    private boolean isRecording;
    /**
     * Ticks counted since the recording started; stopRecord resets it to 0, and onClick ignores a
     * stop tap until it is above 1.
     */
    private int recordTimes;

    /**
     * Rotation in degrees applied to a saved photo and passed as the recording's orientation hint;
     * it is read at the moment it is used, not when the shutter fires.
     */
    private int cameraOrientation = 0;

    private MediaRecorder mediaRecorder;

    /**
     * Output path of the latest recording, built in startRecord and deleted in onDestroy.
     */
    private String videoPath;

    protected LoadingDialog loading;

    private OrientationEventListener orientationEventListener;

    /**
     * Each UPDATE_RECORD message blinks the take button, queues the next tick, counts up and
     * either stops the recording or shows the remaining seconds.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_RECORD:
                    // Even counts dim the button and odd counts restore it, so it blinks once a
                    // second while recording.
                    if (recordTimes % 2 == 0) {
                        takeBtn.setAlpha(0.5f);
                    } else {
                        takeBtn.setAlpha(1.0f);
                    }
                    // The next tick is queued before the limit check; stopRecord calls
                    // removeMessages, so the tick queued here does not fire after the last one.
                    handler.sendEmptyMessageDelayed(UPDATE_RECORD, UPDATE_RECORD_DELAY);
                    recordTimes++;
                    // For example, on the fifteenth tick recordTimes becomes 15, so recording
                    // stops and the clip goes to the video filter view; earlier ticks show 14 down
                    // to 1.
                    if (TOTAL_RECORD_TIMES - recordTimes == 0) {
                        stopRecord();
                        mediaEditListener.onShowVideoFilterView(videoPath, false);
                    } else {
                        recordTimesText.setText((TOTAL_RECORD_TIMES - recordTimes) + "");
                    }
                    break;
            }
        }
    };

    private OnMediaEditListener mediaEditListener;

    private ThemeUtil themeUtil;

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnMediaEditListener, or this cast throws
        // ClassCastException when the fragment attaches.
        mediaEditListener = (OnMediaEditListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);
        themeUtil = ThemeUtil.getInstance(getActivity());
        initView(view);
        setTheme();
        setListener();

        // Starts with camera id 0; adding at index 0 draws the preview first, beneath the
        // container's other children such as the grid overlay.
        cameraPreview = new CameraPreview(getActivity(), 0);
        cameraPreviewContainer.addView(cameraPreview, 0);
        camera = cameraPreview.getCamera();

        // The swap button is hidden when DeviceUtil.checkCameraHardware reports false.
        if (!DeviceUtil.checkCameraHardware(getActivity())) {
            swapFrontBackBtn.setVisibility(View.INVISIBLE);
        }

        loading = new LoadingDialog(getActivity(), ThemeUtil.getInstance(getActivity()).getTheme());

        // Sets the countdown's visibility for the initial photo mode.
        updateTakeType();

        return view;
    }

    private void initView(View view) {
        topContainer = (ViewGroup) view.findViewById(R.id.camera_top_container);
        bottomContainer = (ViewGroup) view.findViewById(R.id.camera_bottom_container);
        cameraPreviewContainer = (FrameLayout) view.findViewById(R.id.camera_preview_container);
        gridBtn = (ImageView) view.findViewById(R.id.camera_grid_btn);
        swapFrontBackBtn = (ImageView) view.findViewById(R.id.camera_swap_front_back_btn);
        flashBtn = (ImageView) view.findViewById(R.id.camera_flash_btn);
        selectBtn = (ImageView) view.findViewById(R.id.camera_select_media_btn);
        recordTimesText = (TextView) view.findViewById(R.id.camera_record_times);
        takeBtn = (ImageView) view.findViewById(R.id.camera_take_btn);
        swapTakeTypeBtn = (ImageView) view.findViewById(R.id.camera_swap_take_type_btn);
        gridView = (ImageView) view.findViewById(R.id.camera_preview_grid);
        closeBtn = (ImageView) view.findViewById(R.id.camera_close_btn);
    }

    private void setTheme() {
        themeUtil.setImageTheme(takeBtn, "camera_take_btn");
    }

    private void setListener() {
        gridBtn.setOnClickListener(this);
        swapFrontBackBtn.setOnClickListener(this);
        flashBtn.setOnClickListener(this);
        selectBtn.setOnClickListener(this);
        takeBtn.setOnClickListener(this);
        swapTakeTypeBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        // Both bars consume every touch, because onTouch returns true, so touches there never
        // reach the views behind them.
        topContainer.setOnTouchListener(this);
        bottomContainer.setOnTouchListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Calls the same changeFlashMode(true) used when switching to the front camera, then
        // refreshes the flash icon from the preview's resulting state.
        cameraPreview.changeFlashMode(true);
        updateFlashMode();
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new listener is created on each resume; the previous one was disabled in onPause.
        orientationEventListener = new OrientationEventListener(getActivity()) {

            @Override
            public void onOrientationChanged(int orientation) {
                setOrientation(orientation);
            }
        };
        if (orientationEventListener != null) {
            orientationEventListener.enable();
        }
        // camera is null only after onStop, so the preview is reopened when returning; the first
        // resume after onCreateView reuses the camera it already has.
        if (this.camera == null) {
            cameraPreview.openCamera();
            cameraPreview.startPreview();
        }
        this.camera = cameraPreview.getCamera();
        // In video mode the countdown is reset to the full value, because stopRecord cleared
        // recordTimes during onStop.
        if (!isTakePhoto) {
            recordTimesText.setText("" + TOTAL_RECORD_TIMES);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends any recording, frees the recorder and the preview's camera, clears camera so
        // onResume reopens it, and drops any pending tick.
        stopRecord();
        releaseMediaRecorder();
        cameraPreview.release();
        camera = null;
        handler.removeMessages(UPDATE_RECORD);
    }

    /**
     * Maps the sensor reading in degrees to a rotation, using separate tables for tablets and
     * phones. An unknown reading (-1) falls into the near-zero branch, as does anything within 15
     * degrees of 0 or 360.
     */
    private void setOrientation(int orientation) {
        if (DeviceUtil.isTabletDevice(getActivity())) {
            // Tablet: near 0 gives 0; near 90 gives 270 on the front camera and 90 on the back;
            // near 180 gives 180; any other reading, such as 270 or 50, gives 90 on the front and
            // 270 on the back.
            if (orientation > OFFSET_DEGREE && orientation < 360 - OFFSET_DEGREE) {
                if (orientation >= 90 - OFFSET_DEGREE && orientation <= 90 + OFFSET_DEGREE) {
                    if (cameraPreview.isFrontCamera()) {
                        cameraOrientation = 270;
                    } else {
                        cameraOrientation = 90;
                    }
                } else if (orientation >= 180 - OFFSET_DEGREE && orientation <= 180 + OFFSET_DEGREE) {
                    cameraOrientation = 180;
                } else {
                    if (cameraPreview.isFrontCamera()) {
                        cameraOrientation = 90;
                    } else {
                        cameraOrientation = 270;
                    }
                }
            } else {
                cameraOrientation = 0;
            }
        } else {
            // Phone: near 90 gives 180; near 180 gives 90 on the front and 270 on the back; any
            // other reading away from 0, such as 270 or 50, gives 0; near 0 gives 270 on the front
            // and 90 on the back.
            if (orientation > OFFSET_DEGREE && orientation < 360 - OFFSET_DEGREE) {
                if (orientation >= 90 - OFFSET_DEGREE && orientation <= 90 + OFFSET_DEGREE) {
                    cameraOrientation = 180;
                } else if (orientation >= 180 - OFFSET_DEGREE && orientation <= 180 + OFFSET_DEGREE) {
                    if (cameraPreview.isFrontCamera()) {
                        cameraOrientation = 90;
                    } else {
                        cameraOrientation = 270;
                    }
                } else {
                    cameraOrientation = 0;
                }
            } else {
                if (cameraPreview.isFrontCamera()) {
                    cameraOrientation = 270;
                } else {
                    cameraOrientation = 90;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_grid_btn:
                // Toggles the grid overlay drawn over the preview.
                if (gridView.getVisibility() == View.VISIBLE) {
                    gridView.setVisibility(View.INVISIBLE);
                } else {
                    gridView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.camera_swap_front_back_btn:
                swapFrontBackCamera();
                break;
            case R.id.camera_flash_btn:
                cameraPreview.changeFlashMode(false);
                updateFlashMode();
                break;
            case R.id.camera_select_media_btn:
                selectFromAlbum();
                break;
            case R.id.camera_take_btn:
                // The album and swap buttons are locked as soon as a capture starts.
                selectBtn.setEnabled(false);
                swapFrontBackBtn.setEnabled(false);
                swapTakeTypeBtn.setEnabled(false);
                if (isTakePhoto) {
                    // Disabled until onPictureTaken, or until takePhoto finds no camera, so a
                    // second tap cannot start another capture.
                    takeBtn.setEnabled(false);
                    takePhoto();
                } else {
                    if (isRecording) {
                        // A stop tap works only after more than one tick, that is, at least two
                        // seconds in; earlier taps are ignored and the recording continues.
                        if (recordTimes > 1) {
                            stopRecord();
                            mediaEditListener.onShowVideoFilterView(videoPath, false);
                        }
                    } else {
                        startRecord();
                    }
                }
                break;
            case R.id.camera_swap_take_type_btn:
                // Switching the mode only updates the countdown text; no camera state changes
                // here.
                isTakePhoto = !isTakePhoto;
                updateTakeType();
                break;
            case R.id.camera_close_btn:
                getActivity().finish();
                break;
        }
    }

    private void selectFromAlbum() {
        Intent intent = new Intent(getActivity(), ChooseAlbumActivity.class);
        // Request code 0; onActivityResult does not check it.
        startActivityForResult(intent, 0);
    }

    private void updateTakeType() {
        if (isTakePhoto) {
            recordTimesText.setVisibility(View.INVISIBLE);
        } else {
            recordTimesText.setVisibility(View.VISIBLE);
            recordTimesText.setText("" + TOTAL_RECORD_TIMES);
        }
    }

    /**
     * The old preview's camera is released before a new preview opens id 1 (front) or 0 (back),
     * and camera is taken from the new preview. The front camera hides the flash button and calls
     * changeFlashMode(true) before the icon is refreshed.
     */
    private void swapFrontBackCamera() {
        isFrontCamera = !isFrontCamera;
        cameraPreview.release();
        cameraPreviewContainer.removeView(cameraPreview);
        cameraPreview = new CameraPreview(getContext(), isFrontCamera ? 1 : 0);
        cameraPreviewContainer.addView(cameraPreview, 0);
        camera = cameraPreview.getCamera();
        cameraPreview.setFrontCamera(isFrontCamera);
        if (isFrontCamera) {
            flashBtn.setVisibility(View.INVISIBLE);
            cameraPreview.changeFlashMode(true);
        } else {
            flashBtn.setVisibility(View.VISIBLE);
        }
        updateFlashMode();
    }

    private void updateFlashMode() {
        CameraPreview.CameraFlashState state = cameraPreview.getFlashState();
        if (state == CameraPreview.CameraFlashState.AUTO) {
            flashBtn.setImageResource(R.drawable.camera_flash_auto_btn);
        } else if (state == CameraPreview.CameraFlashState.ON) {
            flashBtn.setImageResource(R.drawable.camera_flash_on_btn);
        } else if (state == CameraPreview.CameraFlashState.OFF) {
            flashBtn.setImageResource(R.drawable.camera_flash_off_btn);
        }
    }

    /**
     * Receives the JPEG bytes from takePicture; onShutter does nothing.
     */
    private final class TakePictureCallback implements Camera.PictureCallback, Camera.ShutterCallback {
        @Override
        public void onShutter() {
        }

        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            try {
                // Stops the preview so the captured frame stays on screen while the photo is
                // processed, and re-enables the take button.
                camera.stopPreview();
                takeBtn.setEnabled(true);
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        loading.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    }

                    @Override
                    protected String doInBackground(Void... params) {
                        // File work runs off the main thread, with the loading dialog shown in
                        // onPreExecute and dismissed in onPostExecute.
                        String path = FileUtil.buildCacheMediaPath(getActivity(), MediaType.PHOTO);
                        // Decodes the JPEG to a square the width of the preview on both sides.
                        Bitmap splitBitmap = ImageUtil.getResizeBitmap(data, cameraPreview.getWidth(), cameraPreview.getWidth());
						/*旋转*/
                        Matrix matrix = new Matrix();
                        // Rotates by the current cameraOrientation; for example, 90 turns the
                        // bitmap a quarter turn and swaps its width and height.
                        matrix.postRotate(cameraOrientation);
                        splitBitmap = Bitmap.createBitmap(splitBitmap, 0, 0, splitBitmap.getWidth(), splitBitmap.getHeight(), matrix, true);
                        // A failed save is only logged; the path is still returned and handed on.
                        try {
                            ImageUtil.saveBitmap(path, splitBitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return path;
                    }

                    @Override
                    protected void onPostExecute(String path) {
                        super.onPostExecute(path);
                        loading.dismiss();
                        // Passes orientation 0 and false, whereas a photo picked from the album
                        // passes its stored orientation and true.
                        mediaEditListener.onShowImageClipView(path, 0, false);
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on RESULT_OK with a Media under the "media" extra: a video opens the video
        // filter view and a photo opens the clip view with its own orientation.
        if (resultCode == Activity.RESULT_OK) {
            Media media = (Media) data.getSerializableExtra("media");
            if (media != null) {
                if (MediaType.VIDEO.equals(media.getMediaType())) {
                    mediaEditListener.onShowVideoFilterView(media.getMediaPath(), true);
                } else if (MediaType.PHOTO.equals(media.getMediaType())) {
                    mediaEditListener.onShowImageClipView(media.getMediaPath(),
                            media.getOrientation(), true);
                }
            }
        }
    }

    private void takePhoto() {
        // Tries once more to get the camera from the preview before giving up.
        if (camera == null) {
            camera = cameraPreview.getCamera();
            Log.e("camerFragment", "camera is null");
        }
        // A camera that could not be opened takes nothing; the take button works again.
        if (camera == null) {
            takeBtn.setEnabled(true);
            return;
        }
        // An empty shutter callback and no raw callback; the JPEG goes to TakePictureCallback.
        camera.takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
            }
        }, null, new TakePictureCallback());
    }

    private void startRecord() {
        // A camera that could not be opened records nothing.
        if (camera == null) {
            return;
        }
        try {
            // Any earlier recorder is released first.
            releaseMediaRecorder();
            mediaRecorder = new MediaRecorder();
            cameraPreview.setCameraDisplayOrientation();
            // The camera must be unlocked before the recorder can use it. The calls below follow
            // MediaRecorder's required order: camera, then sources, then output format, then
            // encoders and sizes, then output and preview, and finally prepare and start.
            camera.unlock();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            Camera.Size size = cameraPreview.getPreviewSize();
            // The bit rate is twice the preview's pixel count; for example, a 1280x720 preview
            // gives 1,843,200 bits per second, while the encoded size stays fixed at 640x480.
            mediaRecorder.setVideoEncodingBitRate(size.width * 2 * size.height);
            mediaRecorder.setVideoSize(640, 480);

            videoPath = FileUtil.buildCacheMediaPath(getActivity(), MediaType.VIDEO);
            mediaRecorder.setOutputFile(videoPath);
            mediaRecorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());
            // Uses the rotation in effect when recording starts; turning the device later does not
            // change it.
            mediaRecorder.setOrientationHint(cameraOrientation);
            mediaRecorder.prepare();
            mediaRecorder.start();
            // The first tick arrives one second after recording starts.
            handler.sendEmptyMessageDelayed(UPDATE_RECORD, UPDATE_RECORD_DELAY);

            isRecording = true;
        } catch (IOException e) {
            // Reached when prepare fails: the recorder is freed and the preview restarted so a
            // photo or a new recording can follow.
            isRecording = false;
            releaseMediaRecorder();
            cameraPreview.release();
            // The camera went to the recorder, so a fresh one is opened for the next capture.
            cameraPreview.openCamera();
            cameraPreview.startPreview();
            camera = cameraPreview.getCamera();
            e.printStackTrace();
        }
    }

    private void stopRecord() {
        // Also called from onStop when nothing is recording; mediaRecorder is then null and only
        // the preview's camera is released and ticks cleared.
        isRecording = false;
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // Thrown when nothing was recorded yet, as when the screen is left right after
                // the start.
                e.printStackTrace();
            }
        }
        recordTimes = 0;
        // Releases the preview's camera after a recording, so the next capture needs onStop and
        // onResume or a camera swap to reopen it.
        cameraPreview.release();
        releaseMediaRecorder();
        handler.removeMessages(UPDATE_RECORD);
    }

    private void releaseMediaRecorder() {
        // Does nothing if already released, so it can be called more than once.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deletes the last recording's cache file when the fragment is destroyed.
        FileUtil.deleteFile(videoPath);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch on the top and bottom bars.
        return true;
    }
}
