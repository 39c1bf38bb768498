package com.torralix.view;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import com.torralix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class RatioLayoutTest {

    private static RatioLayout measured(AttributeSetBuilder attrs, int widthMode, int heightMode) {
        RatioLayout layout = new RatioLayout(RuntimeEnvironment.getApplication(), attrs.build());
        layout.measure(makeMeasureSpec(400, widthMode), makeMeasureSpec(300, heightMode));
        return layout;
    }

    @Test
    public void ratioSetsTheFreeSide() {
        AttributeSetBuilder half = Robolectric.buildAttributeSet().addAttribute(R.attr.ratio, "0.5");
        assertEquals(200, measured(half, EXACTLY, UNSPECIFIED).getMeasuredHeight());
        assertEquals(150, measured(half, UNSPECIFIED, EXACTLY).getMeasuredWidth());
        RatioLayout made = new RatioLayout(RuntimeEnvironment.getApplication());
        made.measure(makeMeasureSpec(400, EXACTLY), makeMeasureSpec(300, UNSPECIFIED));
        assertEquals(400, made.getMeasuredHeight());
    }
}
