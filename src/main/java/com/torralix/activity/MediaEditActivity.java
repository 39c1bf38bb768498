/*
 * Runs the media editing flow inside one fragment container and picks the first screen from the
 * optional "media" extra: a video opens the video filter, a photo opens the image clip screen, and
 * no extra opens the camera. Hosted fragments then call the listener methods to move to clip,
 * filter or upload. Each of those later screens goes on the back stack, so onPopBackFragment
 * returns to the step before it. The first screen does not go on the back stack. The screen size
 * is also written into Global for other code to read.
 */
package com.torralix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;

import com.torralix.R;
import com.torralix.constant.Global;
import com.torralix.fragment.CameraFragment;
import com.torralix.fragment.ImageClipFragment;
import com.torralix.fragment.ImageFilterFragment;
import com.torralix.fragment.UploadFragment;
import com.torralix.fragment.VideoFilterFragment;
import com.torralix.listener.OnMediaEditListener;
import com.torralix.model.Media;
import com.torralix.model.MediaType;

public class MediaEditActivity extends FragmentActivity implements OnMediaEditListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_edit);
        // Global's screen width and height are shared static fields and are overwritten each time
        // this activity is created.
        Display display = this.getWindowManager().getDefaultDisplay();
        Global.screenWidth = display.getWidth();
        Global.screenHeight = display.getHeight();

        Intent intent = getIntent();
        Media media = (Media) intent.getSerializableExtra("media");
        if (media != null) {
            String mediaPath = media.getMediaPath();
            int orientation = media.getOrientation();
            String mediaType = media.getMediaType();
            // A media object whose type is neither video nor photo adds no fragment, so the
            // container stays empty.
            if (MediaType.VIDEO.equals(mediaType)) {
                VideoFilterFragment videoFilterFragment = new VideoFilterFragment(mediaPath, true);
                this.addFragment(videoFilterFragment, false);
            } else if (MediaType.PHOTO.equals(mediaType)) {
                // The first boolean is true here, while onShowImageClipView passes false, so the
                // clip fragment can tell whether it is the first screen of this activity.
                ImageClipFragment imageClipFragment = new ImageClipFragment(mediaPath, orientation,true, true);
                this.addFragment(imageClipFragment, false);
            }
        } else {
            CameraFragment cameraFragment = new CameraFragment();
            this.addFragment(cameraFragment, false);
        }
    }

    /**
     * replace swaps out whatever fragment is in content_container. With addToBackStack, Back
     * brings the replaced fragment back; without it, the old fragment is discarded.
     * commitAllowingStateLoss lets the commit run even after state has been saved, but that
     * transaction can be lost if the activity is later restored.
     */
    private void addFragment(Fragment fragment, boolean addToBackStack) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_container, fragment);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onPopBackFragment() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // Popping is asynchronous, and it does nothing when the back stack is empty, for example
        // on the first screen.
        fragmentManager.popBackStack();
    }

    @Override
    public void onShowUploadFormView(String modifiedMediaPath, String modifiedCover, String mediaType) {
        // Only videos carry a cover into the upload screen, photos pass null, and any other type
        // opens nothing.
        if (MediaType.VIDEO.equals(mediaType)) {
            UploadFragment uploadFragment = new UploadFragment(modifiedMediaPath, modifiedCover, mediaType);
            this.addFragment(uploadFragment, true);
        } else if (MediaType.PHOTO.equals(mediaType)) {
            UploadFragment uploadFragment = new UploadFragment(modifiedMediaPath, null, mediaType);
            this.addFragment(uploadFragment, true);
        }
    }

    @Override
    public void onShowImageFilterView(String imagePath) {
        ImageFilterFragment imageFilterFragment = new ImageFilterFragment(imagePath);
        this.addFragment(imageFilterFragment, true);
    }

    @Override
    public void onShowImageClipView(String imagePath, int orientation,boolean callFromCamera) {
        ImageClipFragment imageClipFragment = new ImageClipFragment(imagePath, orientation, false,callFromCamera);
        this.addFragment(imageClipFragment, true);
    }

    @Override
    public void onShowVideoFilterView(String videoPath, boolean callFromCamera) {
        VideoFilterFragment videoFilterFragment = new VideoFilterFragment(videoPath, callFromCamera);
        this.addFragment(videoFilterFragment, true);
    }
}
