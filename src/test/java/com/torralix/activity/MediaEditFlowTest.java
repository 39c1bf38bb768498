/*
 * Runs MediaEditActivity from an album Media through its steps: a square clip for photos, the
 * photo or video filter screen, the upload form, and the return to MainActivity. Set-up encodes a
 * two-second red test video once per run with ffmpeg in a temporary directory shared by all tests,
 * and registers its length with ShadowMediaPlayer. Helpers start the activity, run the looper,
 * read the current step's fragment, and reach private fields by reflection for paths, the player
 * and the loading popup. Colors are compared per channel within a tolerance, since JPEG and
 * filters shift them slightly.
 */
package com.torralix.activity;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static com.torralix.view.VideoSurfaceView.VideoState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torralix.Device;
import com.torralix.R;
import com.torralix.backend.WeddingBackend;
import com.torralix.constant.Global;
import com.torralix.fragment.HappilyContentFragment;
import com.torralix.fragment.ImageClipFragment;
import com.torralix.fragment.ImageFilterFragment;
import com.torralix.fragment.UploadFragment;
import com.torralix.fragment.VideoFilterFragment;
import com.torralix.model.Media;
import com.torralix.model.User;
import com.torralix.util.ImageUtil;
import com.torralix.util.ViewUtil;
import com.torralix.view.MenuView;
import com.torralix.view.VideoSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** The media edit steps after the camera: clip, photo and video filters, upload. */
@RunWith(RobolectricTestRunner.class)
public class MediaEditFlowTest {
    /** Red, and what sepia (tile 1) makes of it. */
    private static final int SEPIA_RED = Color.rgb(89, 76, 61);
    /**
     * Static so it outlives each test instance: set once together with video, it holds the video,
     * photos, logs and copies; a null video means set-up has not run yet.
     */
    private static File dir;
    private static String video;
    private Application app;
    private ActivityController<MediaEditActivity> controller;
    private MediaEditActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Global.baseUrl = WeddingBackend.shared().url();
        if (video == null) {
            dir = Files.createTempDirectory("edit").toFile();
            video = new File(dir, "red.mp4").getPath();
            // Two seconds of solid red at 320x240 in H.264, with a sine tone as AAC audio, so the
            // conversion of both picture and sound can be checked.
            run("ffmpeg", "-f", "lavfi", "-i", "color=c=red:s=320x240:d=2", "-f", "lavfi", "-i", "sine=d=2",
                    "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", video);
        }
        // Robolectric's media player does not decode files; it plays this one only with this entry
        // (2000 ms long, no preparation delay), which is registered again for each test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /**
     * Fails unless the tool exits with 0, and returns its stdout and stderr merged, read back from
     * a log file in dir that each call overwrites.
     */
    private static String run(String... cmd) throws Exception {
        File log = new File(dir, "log");
        assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start().waitFor());
        return new String(Files.readAllBytes(log.toPath()));
    }

    /** A 200x100 JPEG, red on its left half, blue on its right. */
    private static String photo() throws Exception {
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLUE);
        // Clipping to the left 100x100 square makes the second fill red only there.
        c.clipRect(0, 0, 100, 100);
        c.drawColor(Color.RED);
        File f = File.createTempFile("photo", ".jpg", dir);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f.getPath();
    }

    /** Opens the flow on an album photo (.jpg) turned by turn degrees, or an album video. */
    private void start(Intent intent, String path, int turn) {
        Media m = new Media();
        m.setMediaPath(path);
        // The extension alone picks the type: only .jpg counts as a photo, anything else as video,
        // even a text file named .mp4.
        m.setMediaType(path.endsWith(".jpg") ? "PHOTO" : "VIDEO");
        m.setOrientation(turn);
        controller = Robolectric.buildActivity(MediaEditActivity.class, intent.putExtra("media", m)).setup();
        activity = controller.get();
        // Runs queued main-thread work so the first step's fragment is in place.
        ShadowLooper.idleMainLooper();
    }

    private void start(String path, int turn) {
        start(new Intent(app, MediaEditActivity.class), path, turn);
    }

    /**
     * The cast is unchecked, so a wrong step fails with a ClassCastException where the caller
     * assigns the result.
     */
    private <T> T shown() {
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return (T) activity.getFragmentManager().findFragmentById(R.id.content_container);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Some steps appear only after background work, so the device keeps running until the content
     * fragment is of the given class.
     */
    private void await(Class<?> step) {
        Device.idleUntil(() -> step.isInstance(shown()));
    }

    /** From the album photo's clip screen, "use" on to the photo filter screen. */
    private ImageFilterFragment toFilter() throws Exception {
        start(photo(), 0);
        click(R.id.image_clip_use_btn);
        await(ImageFilterFragment.class);
        return shown();
    }

    /**
     * Tiles are the children of the effect container's first child; tile 0 leaves the media
     * unfiltered, tile 1 is sepia and tile 4 is labelled Mono.
     */
    private View tile(int i) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.filter_effect_container)).getChildAt(0)).getChildAt(i);
    }

    /**
     * Compares blue, green and red (shifts 0, 8 and 16), each within 12 out of 255, ignoring
     * alpha; e.g. 0x594C3D against 0x5A4A40 passes with gaps of 1, 2 and 3.
     */
    private static void assertNear(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(expected >> shift & 255, actual >> shift & 255, 12);
        }
    }

    private static Bitmap shownBitmap(View photoView) {
        return ((BitmapDrawable) ((ImageView) photoView).getDrawable()).getBitmap();
    }

    private void describe(String text) {
        ((TextView) activity.findViewById(R.id.upload_description)).setText(text);
    }

    /**
     * The video fragment's private videoView is read by reflection.
     */
    private VideoSurfaceView player() {
        return getField(shown(), "videoView");
    }

    private void assertPlayer(VideoSurfaceView.VideoState state, int playButton) {
        assertEquals(state, player().getVideoState());
        assertEquals(playButton, activity.findViewById(R.id.filter_media_play_btn).getVisibility());
    }

    /** What the preview's layer paint makes of red. */
    private int previewOfRed() {
        // Draws one red pixel through the player's private layer paint, which carries the
        // preview's effect.
        Bitmap out = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(Bitmap.createBitmap(new int[] {Color.RED}, 1, 1, Bitmap.Config.ARGB_8888),
                0, 0, (Paint) getField(player(), "mLayerPaint"));
        return out.getPixel(0, 0);
    }

    /** The latest dialog shows that message; it is closed by its button. */
    private void assertDialog(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        // The positive button dismisses the dialog, so later waits on the latest dialog do not see
        // this one still showing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * For each turn the photo is shown rotated and dragged, and the saved clip is compared with
     * the same square cut from a drawing of the view. At 90 degrees the red left half ends on top,
     * at 270 the blue one does, so the corner colors show the turn's direction.
     */
    @Test
    public void clipSavesTheDraggedSquareOfTheTurnedPhoto() throws Exception {
        for (int turn : new int[] {90, 270}) {
            start(photo(), turn);
            View image = activity.findViewById(R.id.image_clip_image);
            // The clip square's side is the view's width, in view pixels.
            int side = image.getWidth();
            for (int action : new int[] {0, 2, 1}) { // down at y 50, move and up at y 400
                image.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, action == 0 ? 50 : 400, 0));
            }
            Bitmap shown = Bitmap.createBitmap(side, image.getHeight(), Bitmap.Config.ARGB_8888);
            image.draw(new Canvas(shown));
            View region = activity.findViewById(R.id.image_clip_region);
            String square = new File(dir, "square.jpg").getPath(); // the photo's own square, saved as the clip is
            ImageUtil.saveBitmap(square, Bitmap.createBitmap(shown, region.getLeft(), region.getTop(), side, side));
            click(R.id.image_clip_use_btn);
            await(ImageFilterFragment.class);
            // The clip's file path comes from the filter fragment's private photoPath.
            Bitmap clip = BitmapFactory.decodeFile(getField(shown(), "photoPath"));
            Bitmap photo = BitmapFactory.decodeFile(square);
            assertEquals(side, clip.getWidth());
            assertEquals(side, clip.getHeight());
            int top = turn == 90 ? Color.RED : Color.BLUE;
            assertNear(top, clip.getPixel(20, 20));
            assertNear(top, clip.getPixel(side - 20, side - 20));
            for (int i = 0; i < side; i++) { // the edges hold the photo's pixels, no guide drawn on them
                assertNear(photo.getPixel(i, 0), clip.getPixel(i, 0));
                assertNear(photo.getPixel(0, i), clip.getPixel(0, i));
                assertNear(photo.getPixel(i, side - 1), clip.getPixel(i, side - 1));
                assertNear(photo.getPixel(side - 1, i), clip.getPixel(side - 1, i));
            }
        }
    }

    /**
     * A second clip screen for the taken photo is put over the album photo's. Back from the filter
     * returns to the second; its cancel deletes both its clip and the taken file and shows the
     * first; cancel there finishes, and destroying the activity keeps the album file.
     */
    @Test
    public void clipCancelStepsBackOrFinishesAndCleansUp() throws Exception {
        String album = photo();
        String taken = photo();
        start(album, 0);
        ImageClipFragment first = shown();
        activity.onShowImageClipView(taken, 0, false);
        ImageClipFragment second = shown();
        click(R.id.image_clip_use_btn);
        await(ImageFilterFragment.class);
        File clip = new File((String) getField(shown(), "photoPath"));
        click(R.id.filter_prev_btn);
        assertSame(second, shown());
        click(R.id.image_clip_cancel_btn);
        assertSame(first, shown());
        assertFalse(activity.isFinishing());
        assertFalse(clip.exists() || new File(taken).exists());
        click(R.id.image_clip_cancel_btn);
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertTrue(new File(album).exists());
    }

    /**
     * Choosing sepia shows the loading popup until the filtered bitmap is shown, and picking the
     * same tile again does nothing. Next saves the filtered photo in the public Pictures folder;
     * tile 0 brings back the very same original bitmap and passes the unfiltered clip path on.
     */
    @Test
    public void photoFilterTiles() throws Exception {
        ImageFilterFragment filter = toFilter();
        String clip = getField(filter, "photoPath");
        assertEquals(5, ((ViewGroup) tile(0).getParent()).getChildCount());
        assertEquals("Mono", ((TextView) ((ViewGroup) tile(4)).getChildAt(1)).getText());
        View photoView = ((ViewGroup) activity.findViewById(R.id.filter_media_container)).getChildAt(0);
        Bitmap original = shownBitmap(photoView);
        PopupWindow loading = getField(filter, "loading");
        tile(1).performClick();
        assertTrue(loading.isShowing());
        Device.idleUntil(() -> !loading.isShowing());
        // The tested pixel lies in the photo's red part, so sepia must turn it into SEPIA_RED.
        assertNear(SEPIA_RED, shownBitmap(photoView).getPixel(80, 160));
        tile(1).performClick();
        assertFalse(loading.isShowing());
        click(R.id.filter_next_btn);
        String filtered = getField(shown(), "photoPath");
        assertNear(SEPIA_RED, BitmapFactory.decodeFile(filtered).getPixel(80, 160));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                new File(filtered).getParentFile());
        click(R.id.upload_prev_btn);
        tile(0).performClick();
        assertSame(original, shownBitmap(photoView));
        click(R.id.filter_next_btn);
        assertEquals(clip, getField(shown(), "photoPath"));
        click(R.id.upload_prev_btn);
        click(R.id.filter_prev_btn);
        assertTrue(shown() instanceof ImageClipFragment);
    }

    /**
     * The preview plays at once; a tap pauses it and the play button resumes it, and once the clip
     * has played out the state is COMPLETE with the button shown. Tile 4, chosen while paused,
     * does not replace the sepia effect in the preview or in the output.
     */
    @Test
    public void videoPlaysFilteredAndNextMakesTheFilteredVideoAndItsThumbnail() throws Exception {
        start(video, 0);
        assertPlayer(PLAYING, INVISIBLE);
        tile(1).performClick();
        assertNear(SEPIA_RED, previewOfRed());
        click(R.id.filter_media_container);
        assertPlayer(PAUSE, VISIBLE);
        tile(4).performClick();
        click(R.id.filter_media_play_btn);
        assertPlayer(PLAYING, INVISIBLE);
        // Three seconds outlast the 2000 ms registered for the file.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertPlayer(COMPLETE, VISIBLE);
        click(R.id.filter_media_play_btn);
        assertPlayer(PLAYING, INVISIBLE);
        assertNear(SEPIA_RED, previewOfRed());
        click(R.id.filter_next_btn);
        await(UploadFragment.class);
        // ffprobe reads the converted video, which must run at 25 frames per second with mono
        // audio at 22050 Hz.
        String out = run("ffprobe", "-v", "error", "-show_entries", "stream=r_frame_rate,channels,sample_rate",
                "-of", "default=nw=1", getField(shown(), "videoPath"));
        assertTrue(out, out.contains("r_frame_rate=25/1") && out.contains("channels=1")
                && out.contains("sample_rate=22050"));
        Bitmap thumb = BitmapFactory.decodeFile(getField(shown(), "photoPath"));
        // The thumbnail is a 240 px square from the filtered video, so its center is sepia red
        // too.
        assertEquals(240, thumb.getWidth());
        assertEquals(240, thumb.getHeight());
        assertNear(SEPIA_RED, thumb.getPixel(120, 120));
    }

    /**
     * A file that is not a video fails to convert: a toast appears and the filter step stays. A
     * taken video opened with onShowVideoFilterView is deleted when its step is left backwards,
     * while the album file survives the activity's destruction.
     */
    @Test
    public void videoConvertFailureAndWhichSourceIsDeleted() throws Exception {
        File notVideo = new File(dir, "not.mp4");
        Files.write(notVideo.toPath(), "text".getBytes());
        start(notVideo.getPath(), 0);
        click(R.id.filter_next_btn);
        Device.idleUntil(() -> "convert failure".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown() instanceof VideoFilterFragment);
        File taken = new File(dir, "taken.mp4");
        Files.copy(new File(video).toPath(), taken.toPath());
        activity.onShowVideoFilterView(taken.getPath(), false);
        shown();
        click(R.id.filter_prev_btn);
        assertFalse(taken.exists());
        controller.destroy();
        assertTrue(notVideo.exists());
    }

    /**
     * Follows a snap from MainActivity: its intent starts the editor, the upload reaches the
     * backend, and the editor's result goes back to main, which shows the success dialog and opens
     * the Happily page.
     */
    @Test
    public void uploadedVideoTakesMainToHappilyEverAfter() throws Exception {
        User user = new User();
        user.setSessionId("S1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("user", user)).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        setStaticField(ViewUtil.class, "lastClickTime", -500L); // no double tap
        main.onMenuItemClick(MenuView.MenuType.SNAP);
        Intent snap = shadowOf(main).getNextStartedActivityForResult().intent;
        // A copy of main's intent is used, so the media extra is not added to the one recorded as
        // started.
        start(new Intent(snap), video, 0);
        click(R.id.filter_next_btn);
        await(UploadFragment.class);
        UploadFragment upload = shown();
        assertNear(Color.RED, shownBitmap(activity.findViewById(R.id.upload_image)).getPixel(9, 9));
        describe("Our day");
        click(R.id.upload_next_btn);
        Device.idleUntil(activity::isFinishing);
        File uploads = WeddingBackend.shared().uploads();
        // The backend names each upload folder by a count, so the folder named after the number of
        // entries is the newest; it holds the description and the photo and video bytes.
        File stored = new File(uploads, String.valueOf(uploads.list().length));
        assertEquals("Our day", new String(Files.readAllBytes(new File(stored, "description.txt").toPath())));
        for (String field : new String[] {"photo", "video"}) {
            assertArrayEquals(Files.readAllBytes(new File((String) getField(upload, field + "Path")).toPath()),
                    Files.readAllBytes(new File(stored, field).toPath()));
        }
        // The editor's result code and intent are given to main as the system would return them.
        shadowOf(main).receiveResult(snap, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertDialog(R.string.upload_success);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fl_main_content_container)
                instanceof HappilyContentFragment);
    }

    /**
     * Checks run in order: no network, then an empty description, then server failures, then a
     * missing file; each dialog appears before any later check is reached.
     */
    @Test
    public void uploadShowsTheFirstFailingCheckOrTheFailure() throws Exception {
        toFilter();
        click(R.id.filter_next_btn);
        String photo = getField(shown(), "photoPath");
        ConnectivityManager net = app.getSystemService(ConnectivityManager.class);
        NetworkInfo info = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        click(R.id.upload_next_btn);
        assertDialog(R.string.network_error);
        shadowOf(net).setActiveNetworkInfo(info);
        click(R.id.upload_next_btn);
        assertDialog(R.string.upload_desc_empty);
        describe("Hi");
        // "login" answers response_code 1 to a form without a wedding ID; "none/upload" is not found
        for (String base : new String[] {"login?", "none/"}) {
            // Pointing the base address at other paths makes the upload fail in two ways while the
            // form stays open.
            Global.baseUrl = WeddingBackend.shared().url() + base;
            click(R.id.upload_next_btn);
            Device.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertDialog(R.string.upload_failure);
            assertFalse(activity.isFinishing());
        }
        // Deleting the photo after the form is filled makes the missing-file check fire.
        new File(photo).delete();
        click(R.id.upload_next_btn);
        assertDialog(R.string.upload_file_not_found);
        // A video upload whose video file does not exist fails with the same message, although its
        // photo exists.
        activity.onShowUploadFormView(photo(), new File(dir, "none.mp4").getPath(), "VIDEO");
        shown();
        describe("Hi");
        click(R.id.upload_next_btn);
        assertDialog(R.string.upload_file_not_found);
    }
}
