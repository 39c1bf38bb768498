package com.torralix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torralix.Device;
import com.torralix.R;
import com.torralix.activity.MediaEditActivity;
import com.torralix.host.PhoneCamera;
import com.torralix.host.PhoneRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneCamera.class, PhoneRecorder.class})
public class CameraFragmentTest {

    private ActivityController<MediaEditActivity> controller;
    private MediaEditActivity activity;

    @Before
    public void setUp() {
        PhoneCamera.fit(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MediaEditActivity.class).setup();
        activity = controller.get();
    }

    private Fragment shown() {
        return activity.getFragmentManager().findFragmentById(R.id.content_container);
    }

    private <T> T field(String name) {
        return ReflectionHelpers.getField(shown(), name);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private String label() {
        return ((TextView) view(R.id.camera_record_times)).getText().toString();
    }

    @Test
    public void photoIsCutSquareTurnedAndOpensInTheClipScreen() {
        Bitmap scene = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(scene).drawRect(0, 0, 320, 240, red);
        PhoneCamera.scene = scene;
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        int width = ((View) field("cameraPreview")).getWidth();
        ((OrientationEventListener) field("orientationEventListener")).onOrientationChanged(90);
        click(R.id.camera_take_btn);
        Device.idleUntil(() -> shown() instanceof ImageClipFragment
                && ((ImageView) view(R.id.image_clip_image)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((String) field("srcPhotoPath")).startsWith(activity.getCacheDir().getPath()));
        Bitmap photo = ((BitmapDrawable) ((ImageView) view(R.id.image_clip_image)).getDrawable()).getBitmap();
        int s = width / 4;
        assertEquals(Arrays.asList(width, width, false, true), Arrays.asList(photo.getWidth(), photo.getHeight(),
                Color.red(photo.getPixel(s, s)) > 128, Color.red(photo.getPixel(3 * s, 3 * s)) > 128));
    }

    private void assertTable(String cases) {
        OrientationEventListener listener = field("orientationEventListener");
        for (String c : cases.split(" ")) {
            String[] degrees = c.split(">");
            listener.onOrientationChanged(Integer.parseInt(degrees[0]));
            assertEquals(c, Integer.parseInt(degrees[1]), (int) field("cameraOrientation"));
        }
    }

    @Test
    public void orientationTableForPhoneAndTabletBackAndFront() {
        assertTable("0>90 350>90 100>180 180>270 270>0");
        click(R.id.camera_swap_front_back_btn);
        assertTable("0>270 10>270 90>180 190>90 260>0");
        RuntimeEnvironment.setQualifiers("+large");
        activity = Robolectric.setupActivity(MediaEditActivity.class);
        assertTable("10>0 350>0 80>90 180>180 270>270");
        click(R.id.camera_swap_front_back_btn);
        assertTable("0>0 90>270 180>180 270>90");
    }

    @Test
    public void gridFlashSwapAndClose() {
        View grid = view(R.id.camera_preview_grid);
        ImageView flash = view(R.id.camera_flash_btn);
        click(R.id.camera_grid_btn);
        assertEquals(View.VISIBLE, grid.getVisibility());
        click(R.id.camera_grid_btn);
        assertEquals(View.INVISIBLE, grid.getVisibility());
        Camera back = field("camera");
        for (String mode : new String[]{"auto", "on", "off", "auto"}) {
            assertEquals(mode, back.getParameters().getFlashMode());
            assertEquals(activity.getResources().getIdentifier("camera_flash_" + mode + "_btn", "drawable",
                    activity.getPackageName()), shadowOf(flash.getDrawable()).getCreatedFromResId());
            flash.performClick();
        }
        click(R.id.camera_swap_front_back_btn);
        assertTrue(((ShadowCamera) Shadow.extract(back)).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.INVISIBLE, flash.getVisibility());
        assertEquals(R.drawable.camera_flash_off_btn, shadowOf(flash.getDrawable()).getCreatedFromResId());
        assertNull(((Camera) field("camera")).getParameters().getFlashMode());
        click(R.id.camera_swap_front_back_btn);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, flash.getVisibility());
        assertEquals("auto", ((Camera) field("camera")).getParameters().getFlashMode());
        assertEquals(R.drawable.camera_flash_auto_btn, shadowOf(flash.getDrawable()).getCreatedFromResId());
        click(R.id.camera_close_btn);
        assertTrue(activity.isFinishing());
    }

    private PhoneRecorder record() {
        click(R.id.camera_swap_take_type_btn);
        assertEquals(View.VISIBLE, view(R.id.camera_record_times).getVisibility());
        assertEquals("15", label());
        click(R.id.camera_take_btn);
        PhoneRecorder recorder = Shadow.extract(field("mediaRecorder"));
        assertSame(field("camera"), recorder.getCamera());
        assertEquals(Arrays.asList(MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                MediaRecorder.AudioEncoder.AAC, 640, 480, activity.getCacheDir()), Arrays.asList(
                recorder.getOutputFormat(), recorder.getVideoEncoder(), recorder.getAudioEncoder(),
                recorder.getVideoWidth(), recorder.getVideoHeight(), new File(recorder.getOutputPath()).getParentFile()));
        return recorder;
    }

    private void assertFiltering(PhoneRecorder recorder) {
        assertTrue(shown() instanceof VideoFilterFragment);
        assertEquals(recorder.getOutputPath(), field("srcVideoPath"));
        assertEquals(false, field("isFromAlbum"));
        assertTrue(new File(recorder.getOutputPath()).length() > 0);
    }

    private void tick(String left, float alpha) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(left, label());
        assertEquals(alpha, view(R.id.camera_take_btn).getAlpha(), 0);
    }

    @Test
    public void videoCountsDownAndASecondTakeStopsItAfterTwoTicks() {
        PhoneRecorder recorder = record();
        tick("14", 0.5f);
        click(R.id.camera_take_btn);
        tick("13", 1f);
        assertEquals(PhoneRecorder.STATE_RECORDING, recorder.getState());
        click(R.id.camera_take_btn);
        ShadowLooper.idleMainLooper();
        assertFiltering(recorder);
    }

    @Test
    public void videoStopsItselfAtZero() {
        PhoneRecorder recorder = record();
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertEquals("1", label());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFiltering(recorder);
    }

    @Test
    public void leavingAsARecordStartsThenABusyCameraTakesNothing() {
        record();
        controller.pause().stop();
        assertNull(field("mediaRecorder"));
        PhoneCamera.busy = true;
        controller.restart().resume();
        click(R.id.camera_take_btn);
        assertNull(field("mediaRecorder"));
        click(R.id.camera_swap_take_type_btn);
        click(R.id.camera_take_btn);
        assertTrue(view(R.id.camera_take_btn).isEnabled());
    }
}
