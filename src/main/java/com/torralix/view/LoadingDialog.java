/*
 * Shows a full-screen, focusable popup with a looping frame animation built from 38 numbered
 * drawables whose names start with the given prefix. The animation plays only while the popup is
 * visible: showAtLocation starts it and dismiss stops it.
 */
package com.torralix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.torralix.R;

public class LoadingDialog extends PopupWindow {

    private AnimationDrawable animDrawable;

    @SuppressLint("NewApi")
    public LoadingDialog(Context ctx, String name) {
        // The popup covers the whole parent window.
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setFocusable(true);
        Resources r = ctx.getResources();
        this.setContentView(LayoutInflater.from(ctx).inflate(R.layout.loading, null));
        ImageView image = (ImageView) getContentView().findViewById(R.id.loading_image);

        animDrawable = new AnimationDrawable();
        // Not one-shot, so the frames loop until dismiss stops them.
        animDrawable.setOneShot(false);
        //add Frame
        for (int i = 1; i <= 38; i++) {
            // Each frame is found by name at run time, so prefix "x" needs drawables "xanimation1"
            // to "xanimation38"; at 27 ms each, one loop takes 38 × 27 = 1026 ms.
            animDrawable.addFrame(r.getDrawable(r.getIdentifier(name + "animation" + i, "drawable", ctx.getPackageName())), 27);
        }
        // Set as the background, not the image source.
        image.setBackground(animDrawable);


    }


    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Started only after the popup is shown, so the animation never runs while the popup is
        // hidden.
        super.showAtLocation(parent, gravity, x, y);
        if (null != animDrawable) {
            animDrawable.start();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (null != animDrawable) {
            animDrawable.stop();
        }

    }
}
