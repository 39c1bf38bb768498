/*
 * Plays a splash video to users with no stored user info, then moves on to the login screen. The
 * move happens when the video ends, when Skip or Back is pressed, or when the activity resumes
 * after being stopped. When UserService already returns a user, the video is skipped and the move
 * happens at once. The isGoToMainPage guard makes sure the move happens only once, even if several
 * of these triggers fire.
 */
package com.torralix.activity;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.torralix.R;
import com.torralix.model.User;
import com.torralix.service.UserService;
import com.torralix.view.TextureVideoView;

public class SplashActivity extends BaseActivity implements View.OnClickListener,
        TextureVideoView.MediaPlayerListener {

    private TextureVideoView videoView;
    /**
     * This is set in onStop and checked in onResume, so a user who leaves the app and comes back
     * goes forward instead of seeing the video again.
     */
    private boolean isActivityStop;
    private boolean isGoToMainPage;
    private User user;
    private UserService userService;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.userService = new UserService(this);
        this.user = userService.getUserInfo();
        // In this branch no layout is set and videoView stays null, which is why onDestroy checks
        // it before release.
        if (null != this.user) {
            this.goToMainPage();
        } else {
            this.setContentView(R.layout.splash);
            this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
            ImageButton skipBtn = (ImageButton) findViewById(R.id.splash_skip_btn);
            videoView = (TextureVideoView) findViewById(R.id.splash_video_view);
            // This android.resource URI points at the raw "start" resource bundled in this
            // package.
            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.start);
            videoView.setDataSource(this, uri);
            videoView.setScaleType(TextureVideoView.ScaleType.CENTER_CROP);
            videoView.play();
            skipBtn.setOnClickListener(this);
            videoView.setListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.splash_skip_btn) {
            SplashActivity.this.goToMainPage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.isActivityStop) {
            goToMainPage();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.isActivityStop = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != this.videoView) {
            this.videoView.release();
        }
    }

    @Override
    public void onVideoEnd() {
        this.goToMainPage();
    }

    @Override
    public void onVideoPrepared() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SplashActivity.this.goToMainPage();
            // Returning true consumes Back so the default finish does not run; goToMainPage
            // finishes the activity instead.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goToMainPage() {
        if (!this.isGoToMainPage) {
            this.isGoToMainPage = true;
            SplashActivity.this.finish();
            Intent intent = new Intent(SplashActivity.this,LoginActivity.class);
            // On the video path user is null, so LoginActivity receives a null "user" extra.
            intent.putExtra("user", this.user);
            startActivity(intent);
        }
    }
}
