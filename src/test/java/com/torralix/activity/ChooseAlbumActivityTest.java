/*
 * Builds a small media library on simulated storage, opens the album picker from
 * MediaEditActivity's select-media button, and checks what the picker shows and hands back. Each
 * file is written to disk, dated by its modification time and registered in MediaIndexProvider,
 * which the picker reads. Helpers wait for lists and thumbnails filled off the main thread, open
 * an album's grid, and deliver a pick back to the camera activity as its result. The tests then
 * check the albums, the newest-first grid, the editing fragment a photo or video leads to, and a
 * cancelled pick.
 */
package com.torralix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torralix.Device;
import com.torralix.R;
import com.torralix.fragment.ImageClipFragment;
import com.torralix.fragment.VideoFilterFragment;
import com.torralix.host.MediaIndexProvider;
import com.torralix.host.PhoneCamera;
import com.torralix.host.PhoneRecorder;
import com.torralix.host.PhoneRetriever;
import com.torralix.model.Media;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneCamera.class, PhoneRetriever.class})
public class ChooseAlbumActivityTest {

    private MediaIndexProvider index;
    private File storage = Environment.getExternalStorageDirectory();
    private MediaEditActivity camera;
    private ChooseAlbumActivity picker;

    // Type 3 writes a 320 by 240 video through PhoneRecorder; any other type writes a 200 by 100
    // JPEG filled with one colour. seconds becomes the modification time, e.g. 3000 gives
    // 3,000,000 ms, which orders items within an album.
    private void add(String path, int type, int orientation, int color, long seconds) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        if (type == 3) {
            PhoneRecorder.video(file, 320, 240, 1000);
        } else {
            Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        file.setLastModified(seconds * 1000);
        index.add(file, type, orientation);
    }

    @Before
    public void setUp() throws Exception {
        PhoneCamera.fit(RuntimeEnvironment.getApplication());
        // Registers the provider under the authority "media", so queries from the app reach this
        // index.
        index = Robolectric.setupContentProvider(MediaIndexProvider.class, "media");
        add("DCIM/Camera/a.jpg", 1, 0, Color.RED, 1000);
        add("DCIM/Camera/v.mp4", 3, 0, 0, 2000);
        add("DCIM/Camera/b.jpg", 1, 0, Color.BLUE, 3000);
        // Only this photo has orientation 90, which the clip fragment must later receive.
        add("Pictures/Wedding/w.jpg", 1, 90, Color.GREEN, 4000);
        add("Movies/Clips/c.mp4", 3, 0, 0, 5000);
        camera = Robolectric.setupActivity(MediaEditActivity.class);
        camera.findViewById(R.id.camera_select_media_btn).performClick();
        // Peeking leaves the request queued, so pick can later take it with
        // getNextStartedActivityForResult and answer it.
        Intent request = shadowOf(camera).peekNextStartedActivityForResult().intent;
        assertEquals(ChooseAlbumActivity.class.getName(), request.getComponent().getClassName());
        // Built from the same request intent, so the picker sees whatever extras the camera sent.
        picker = Robolectric.buildActivity(ChooseAlbumActivity.class, request).setup().get();
    }

    private AbsListView list(int id) {
        AbsListView list = picker.findViewById(id);
        // Rows are laid out only once the adapter exists and every item has a child, so getChildAt
        // can then reach each row.
        Device.idleUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
        return list;
    }

    private Bitmap thumbnail(View row) {
        ImageView image = row.findViewById(R.id.choose_album_item_icon);
        // Thumbnails start as the empty_photo placeholder and are swapped in by a background
        // loader.
        Device.idleUntil(() -> image.getDrawable() != null
                && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.empty_photo);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** Opens the album in that row, waits for its grid. */
    private GridView open(int row) {
        AbsListView albums = list(R.id.choose_album_list_view);
        albums.performItemClick(albums.getChildAt(row), row, 0);
        // Gives the switch to the album's grid 500 ms of looper time before waiting for its rows.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return (GridView) list(R.id.choose_album_detail_grid_view);
    }

    /** Picks the first item of the album in that row and hands it to the camera. */
    private Fragment pick(int row) {
        GridView grid = open(row);
        // Position 0 is the album's newest item; the Wedding and Clips albums each hold one file.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Pairs the picker's result with the camera's pending request, as the framework would on
        // return.
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Lets the camera commit the fragment it shows for the picked file.
        ShadowLooper.idleMainLooper();
        return camera.getFragmentManager().findFragmentById(R.id.content_container);
    }

    @Test
    public void albumsGridAndAPickedPhotoGoToTheClipScreen() {
        AbsListView albums = list(R.id.choose_album_list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < albums.getChildCount(); i++) {
            names.add(((TextView) albums.getChildAt(i).findViewById(R.id.choose_album_item_folder_name)).getText().toString());
        }
        // One row per folder holding media, named by the folder's last path segment.
        assertEquals(Arrays.asList("Camera", "Wedding", "Clips"), names);
        // Row 1 is Wedding, whose only photo was filled green, so its thumbnail keeps a high green
        // channel after JPEG.
        assertTrue(Color.green(thumbnail(albums.getChildAt(1)).getPixel(5, 5)) > 200);
        // Row 2's thumbnail comes from the 320-wide video c.mp4, so it is a frame at the video's
        // width.
        assertEquals(320, thumbnail(albums.getChildAt(2)).getWidth());
        GridView grid = open(0);
        assertEquals(4, grid.getNumColumns());
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Media media = (Media) grid.getAdapter().getItem(i);
            items.add(new File(media.getMediaPath()).getName());
            items.add(shadowOf(grid.getChildAt(i).findViewById(R.id.choose_album_detail_media_type_icon)
                    .getBackground()).getCreatedFromResId());
        }
        // Newest first by modification time: b.jpg at 3000 s, v.mp4 at 2000 s, a.jpg at 1000 s,
        // each with the small icon for its type.
        assertEquals(Arrays.asList("b.jpg", R.drawable.icon_photo_s, "v.mp4", R.drawable.icon_video_s,
                "a.jpg", R.drawable.icon_photo_s), items);
        picker.findViewById(R.id.choose_album_back_btn).performClick();
        // The back button hides at once; the grid leaves the media layout only after the looper
        // runs.
        assertEquals(View.INVISIBLE, picker.findViewById(R.id.choose_album_back_btn).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // slid out
        assertEquals(0, ((ViewGroup) picker.findViewById(R.id.choose_album_media_layout)).getChildCount());
        Fragment clip = pick(1);
        assertTrue(clip instanceof ImageClipFragment);
        // The clip screen gets the photo's full path, its registered orientation of 90 and a flag
        // that it came from an album.
        assertEquals(Arrays.asList(new File(storage, "Pictures/Wedding/w.jpg").getPath(), 90, true), Arrays.asList(
                ReflectionHelpers.getField(clip, "srcPhotoPath"), ReflectionHelpers.getField(clip, "orientation"),
                ReflectionHelpers.getField(clip, "isFromAlbum")));
    }

    @Test
    public void aPickedVideoGoesToTheVideoFilter() {
        Fragment filter = pick(2);
        assertTrue(filter instanceof VideoFilterFragment);
        // A picked video skips clipping and carries its path and the album flag.
        assertEquals(Arrays.asList(new File(storage, "Movies/Clips/c.mp4").getPath(), true), Arrays.asList(
                ReflectionHelpers.getField(filter, "srcVideoPath"), ReflectionHelpers.getField(filter, "isFromAlbum")));
    }

    @Test
    public void backClosesThePickerWithNoResult() {
        // With no album open, back finishes the picker as cancelled and with no result data.
        picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertNull(shadowOf(picker).getResultIntent());
    }
}
