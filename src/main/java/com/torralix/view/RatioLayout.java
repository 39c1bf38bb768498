/*
 * Extends a FrameLayout that sizes one side from the other using the ratio attribute. When only
 * the width is exact, the height becomes width times ratio. When only the height is exact, the
 * width becomes height times ratio. Both sizes are then passed to FrameLayout as exact.
 */
package com.torralix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.torralix.R;

public class RatioLayout extends FrameLayout {

	private float ratio = 1f;
	
	public RatioLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RatioLayout);
		// The ratio stays 1 when the attribute is absent.
		if (ta.hasValue(R.styleable.RatioLayout_ratio))
			ratio = ta.getFloat(R.styleable.RatioLayout_ratio, 1f);
		ta.recycle();
	}

	public RatioLayout(Context context) {
		// Both shorter constructors chain into the three-argument one so the ratio is always read.
		this(context, null);
	}
	
	public RatioLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		
		// Example: an exact width of 401 with ratio 0.5 gives a height of (int) 200.5 = 200, since
		// the cast truncates.
		if (widthMode == View.MeasureSpec.EXACTLY && heightMode != View.MeasureSpec.EXACTLY)
			height = (int) (width * ratio);
		else if (heightMode == View.MeasureSpec.EXACTLY && widthMode != View.MeasureSpec.EXACTLY)
			width = (int) (height * ratio);
		
		// When both sides are exact or neither is, the sizes pass through unchanged but are forced
		// to exact.
		width = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
		height = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
		
		super.onMeasure(width, height);
	}
}
