package com.torralix.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView whose picture the user drags with a finger inside its viewport.
 * Rule: the picture covers the short-side square at the scroll offset, centred at first, always.
 */
public class DragImageView extends ImageView {

	private Activity mActivity;
	private int scrollOffsetX, scrollOffsetY, viewportWidth, viewportHeight;
	private float scale, translateX, translateY, lastX, lastY;

	public DragImageView(Context context) {
		this(context, null);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX makes the view use the image matrix set below exactly as given.
		setScaleType(ScaleType.MATRIX);
	}

	/** The activity whose window is the viewport until setViewportSize is called. */
	public void setmActivity(Activity activity) {
		this.mActivity = activity;
	}

	public void setScrollOffset(int x, int y) {
		scrollOffsetX = x;
		scrollOffsetY = y;
		fitImage();
	}

	public void setViewportSize(int w, int h) {
		viewportWidth = w;
		viewportHeight = h;
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	private int clipSide() {
		// Until a viewport size is set, the window's short side is used. With neither set, the
		// side is 0 and nothing is fitted.
		if (viewportWidth <= 0 && mActivity != null) {
			View decor = mActivity.getWindow().getDecorView();
			return Math.min(decor.getWidth(), decor.getHeight());
		}
		return Math.min(viewportWidth, viewportHeight);
	}

	/** Scales the picture to cover the clip square and centres it there, once both are known. */
	private void fitImage() {
		Drawable d = getDrawable();
		int side = clipSide();
		// 0 marks the picture as not fitted; onTouchEvent then passes touches on.
		scale = 0;
		if (d == null || side <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		// max makes the picture cover the square: 800x600 in a 300 square gets 0.5, which gives
		// 400x300.
		scale = Math.max((float) side / d.getIntrinsicWidth(), (float) side / d.getIntrinsicHeight());
		// Centres the picture in the square; in that example X moves by -50 plus the offset and Y
		// by 0.
		translateX = scrollOffsetX + (side - d.getIntrinsicWidth() * scale) / 2;
		translateY = scrollOffsetY + (side - d.getIntrinsicHeight() * scale) / 2;
		applyMatrix();
	}

	/** Keeps the clip square covered, then shows the picture at its scale and translation. */
	private void applyMatrix() {
		int side = clipSide();
		// Reached only when scale is non-zero, which fitImage sets only with a drawable present.
		Drawable d = getDrawable();
		// Clamps so no gap opens inside the square. In the example, X stays between -100 and 0
		// plus the offset.
		translateX = Math.max(scrollOffsetX + side - d.getIntrinsicWidth() * scale,
				Math.min(scrollOffsetX, translateX));
		translateY = Math.max(scrollOffsetY + side - d.getIntrinsicHeight() * scale,
				Math.min(scrollOffsetY, translateY));
		Matrix matrix = new Matrix();
		// Scale first, then translate, so translateX and translateY are in view pixels.
		matrix.setScale(scale, scale);
		matrix.postTranslate(translateX, translateY);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (scale == 0) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				// Moves by the change since the last point; the first move after DOWN measures
				// from the DOWN point.
				translateX += event.getX() - lastX;
				translateY += event.getY() - lastY;
				applyMatrix();
				// fall through: the move's point is where the next one is measured from
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
		}
		// Returning true on DOWN is what keeps the MOVE events coming.
		return true;
	}
}
