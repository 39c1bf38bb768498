/*
 * Abstract base for the filter screens: it builds a horizontal strip of effect thumbnails, and the
 * subclass decides what each one does. onAttach casts the host activity to OnMediaEditListener and
 * loads two parallel arrays, one of thumbnail drawables and one of names. onAttach must therefore
 * run before onCreateView, because createEffectLayout reads both arrays by the same index. Tapping
 * a thumbnail passes its position to the abstract setFilter. The previous button pops back through
 * the listener, while the next button is wired here but handled only by subclasses that override
 * onClick. refreshAlbum asks the media scanner to index a saved file.
 */
package com.torralix.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torralix.R;
import com.torralix.listener.OnMediaEditListener;
import com.torralix.util.ThemeUtil;
import com.torralix.view.LoadingDialog;

public abstract class FilterFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Raw pixel sizes passed straight to LayoutParams with no density scaling; each column is
     * EFFECT_WIDTH wide and EFFECT_HEIGHT tall.
     */
    protected static final int EFFECT_WIDTH = 180;
    protected static final int EFFECT_HEIGHT = 250;
    private final static int EFFECT_CONTENT_WIDTH = 180;
    private final static int EFFECT_CONTENT_HEIGHT = 180;
    private final static int MARGIN = 15;
    protected OnMediaEditListener onMediaEditListener;
    protected View rootView;
    protected LoadingDialog loading;
    private ViewGroup filterContainer;
    private String[] effectNames;
    private TypedArray effectRes;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement OnMediaEditListener.
        onMediaEditListener = (OnMediaEditListener) activity;

        //缩略图资源
        effectRes = getResources().obtainTypedArray(R.array.effect_res);

        //缩略图名字
        effectNames = getResources().getStringArray(R.array.effect_names);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_filter, container, false);
        ThemeUtil themeUtil = ThemeUtil.getInstance(getActivity());

        // 上一步、下一步按钮
        ImageView prevBtn = (ImageView) rootView.findViewById(R.id.filter_prev_btn);
        ImageView nextBtn = (ImageView) rootView.findViewById(R.id.filter_next_btn);
        themeUtil.setImageTheme(nextBtn, "next_btn");

        // 滤镜栏
        filterContainer = (ViewGroup) rootView.findViewById(R.id.filter_media_filter_container);
        // The cast requires the strip's parent in the layout to be a LinearLayout; the strip gets
        // the same fixed height as one thumbnail column.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) filterContainer.getLayoutParams();
        layoutParams.height = EFFECT_HEIGHT;
        filterContainer.setLayoutParams(layoutParams);

        // 布局
        LinearLayout effectContainer = (LinearLayout) rootView.findViewById(R.id.filter_effect_container);
        // Requires effectRes and effectNames, which onAttach has already loaded.
        effectContainer.addView(createEffectLayout());

        // 事件
        prevBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);

        // Created here but shown and dismissed by subclasses while a filter is applied.
        loading = new LoadingDialog(getActivity(), ThemeUtil.getInstance(getActivity()).getTheme());

        return rootView;
    }

    private ViewGroup createEffectLayout() {
        LinearLayout effectLayout = new LinearLayout(getActivity());

        // One vertical column per entry in effectRes, so effectNames must have at least as many
        // entries or effectNames[i] throws. Every column gets a left margin and the last also gets
        // a right one; for 3 effects the row is 3*180 + 4*15 = 600 px wide.
        for (int i = 0; i < effectRes.length(); i++) {
            LinearLayout layout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(EFFECT_WIDTH, EFFECT_HEIGHT);
            layoutParams.leftMargin = MARGIN;

            if (i == effectRes.length() - 1) {
                layoutParams.rightMargin = MARGIN;
            }

            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            layout.setLayoutParams(layoutParams);
            layout.setOrientation(LinearLayout.VERTICAL);

            layoutParams = new LinearLayout.LayoutParams(EFFECT_CONTENT_WIDTH, EFFECT_CONTENT_HEIGHT);
            ImageView effectImg = new ImageView(getActivity());
            // Falls back to R.drawable.effect_pic when entry i is not a resource reference.
            effectImg.setImageResource(effectRes.getResourceId(i, R.drawable.effect_pic));
            effectImg.setLayoutParams(layoutParams);
            layout.addView(effectImg);

            layoutParams = new LinearLayout.LayoutParams(EFFECT_CONTENT_WIDTH, EFFECT_CONTENT_HEIGHT);
            TextView effectName = new TextView(getActivity());
            effectName.setGravity(Gravity.CENTER_HORIZONTAL);
            effectName.setText(effectNames[i]);
            effectName.setTextColor(Color.WHITE);
            effectName.setLayoutParams(layoutParams);
            layout.addView(effectName);

            // The position is stored as a boxed Integer, and the listener unboxes it to recover
            // the index without capturing the loop variable.
            layout.setTag(i);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();

                    setFilter(index);
                }
            });

            effectLayout.addView(layout);
        }

        return effectLayout;
    }

    /**
     * Receives a position from 0 to effectRes.length() - 1, matching the order of the resource
     * arrays.
     */
    public abstract void setFilter(int index);

    @Override
    public void onClick(View v) {
        // Only the previous button is handled here; subclasses call super and then handle their
        // own ids, such as the next button.
        int id = v.getId();

        switch (id) {
            // 上一步
            case R.id.filter_prev_btn:
                onMediaEditListener.onPopBackFragment();
                break;
        }
    }

    protected void refreshAlbum(String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.parse("file://" + path);
        intent.setData(uri);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the TypedArray obtained in onAttach.
        if (effectRes != null) {
            effectRes.recycle();
        }
    }

}
