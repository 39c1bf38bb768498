/*
 * Shows a ChooseAlbumView and hands the picked media back to the caller as the "media" extra with
 * RESULT_OK. Back finishes with no result set, which the caller receives as RESULT_CANCELED.
 */
package com.torralix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.torralix.model.Media;
import com.torralix.view.ChooseAlbumDetailView;
import com.torralix.view.ChooseAlbumView;

/**
 * 选择专辑
 */
public class ChooseAlbumActivity extends Activity implements ChooseAlbumDetailView.OnMediaChoosedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ChooseAlbumView(this));
    }

    @Override
    public void onMediaChoosed(Media media) {
        // The launching intent is reused as the result, so extras the caller sent come back
        // alongside the chosen media.
        Intent intent = getIntent();
        intent.putExtra("media", media);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
