/*
 * Square crop screen for a captured or picked photo. The constructor records the source path, a
 * rotation in degrees and two flags. isCloseActivity decides whether cancel finishes the activity
 * or pops back. isFromAlbum decides whether the source file is deleted in onDestroy. onCreateView
 * inflates once and reuses the cached view on later calls. After layout, showImage decodes and
 * rotates the photo into the DragImageView, and calcClipRegion shrinks the region view to a square
 * of the shorter side. The use button snapshots the container as drawn, cuts out the region
 * rectangle in the background, saves it to a cache file and passes that path to
 * onShowImageFilterView.
 */
package com.torralix.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torralix.R;
import com.torralix.listener.OnMediaEditListener;
import com.torralix.model.MediaType;
import com.torralix.util.FileUtil;
import com.torralix.util.ImageUtil;
import com.torralix.util.ThemeUtil;
import com.torralix.view.DragImageView;
import com.torralix.view.LoadingDialog;

import java.io.File;
import java.io.FileWriter;

public class ImageClipFragment extends BaseFragment implements View.OnClickListener {
    private OnMediaEditListener mediaEditListener;
    private DragImageView photoView;
    private View rootView;
    private String srcPhotoPath, clipPhotoPath;
    private ImageView region;
    private int orientation;
    /**
     * isCloseActivity picks finish() over popping back on cancel; isFromAlbum is checked in
     * onDestroy.
     */
    private boolean isCloseActivity, isFromAlbum;
    private FrameLayout clipImageContainer;
    private LoadingDialog loading;
    /**
     * Reused on every showImage call and reset before each rotation.
     */
    private Matrix matrix;

    public ImageClipFragment(String srcPhotoPath, int orientation, boolean isCloseActivity, boolean isFromAlbum) {
        this.srcPhotoPath = srcPhotoPath;
        this.orientation = orientation;
        this.isCloseActivity = isCloseActivity;
        this.isFromAlbum = isFromAlbum;
        this.matrix = new Matrix();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mediaEditListener = (OnMediaEditListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a second call the photo, region and clip path from the first inflation are kept, so
        // only the stale parent is detached.
        if (rootView != null) {
            //缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_image_clip, container, false);
            // 取消按钮
            ImageView cancelBtn = (ImageView) rootView.findViewById(R.id.image_clip_cancel_btn);
            ImageView useBtn = (ImageView) rootView.findViewById(R.id.image_clip_use_btn);
            // 裁切区域
            region = (ImageView) rootView.findViewById(R.id.image_clip_region);
            // 裁切图片布局
            clipImageContainer = (FrameLayout) rootView.findViewById(R.id.image_clip_image_container);
            // 图片
            photoView = (DragImageView) rootView.findViewById(R.id.image_clip_image);
            photoView.setmActivity(getActivity());

            loading = new LoadingDialog(getActivity(), ThemeUtil.getInstance(getActivity()).getTheme());

            // 显示图片
            showImage();
            // 界定裁切区域
            calcClipRegion();
            // 事件
            cancelBtn.setOnClickListener(this);
            useBtn.setOnClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            // 取消
            case R.id.image_clip_cancel_btn:
                if (isCloseActivity) {
                    getActivity().finish();
                } else {
                    mediaEditListener.onPopBackFragment();
                }
                break;
            // 使用
            case R.id.image_clip_use_btn:
                clipImage();
                break;
        }
    }

    // 计算裁切区域(按照长边匹配短边，剪切区域为正方形)
    private void calcClipRegion() {
        // Posted so it runs after layout, when the region has real sizes. A 1080x1500 region gets
        // height 1080; if the sides are equal, setting height = width changes nothing.
        region.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) region.getLayoutParams();
                int width = region.getWidth();
                int height = region.getHeight();

                if (width > height) {
                    layoutParams.width = height;
                } else {
                    layoutParams.height = width;
                }

                region.setLayoutParams(layoutParams);
            }
        });
    }

    // 显示旋转过的图片
    private void showImage() {
        photoView.post(new Runnable() {
            @Override
            public void run() {
                // The offset centres the square viewport on the longer side: a 1080x1920 view
                // scrolls by y = (1920 - 1080) / 2 = 420, and a square view gets no offset.
                if (photoView.getWidth() > photoView.getHeight()) {
                    int x = (photoView.getWidth() - photoView.getHeight()) / 2;

                    photoView.setScrollOffset(x, 0);
                } else if (photoView.getWidth() < photoView.getHeight()) {
                    int y = (photoView.getHeight() - photoView.getWidth()) / 2;

                    photoView.setScrollOffset(0, y);
                }

                photoView.setViewportSize(photoView.getWidth(), photoView.getHeight());

                // 生成图片
                 Bitmap bitmap = BitmapFactory.decodeFile(srcPhotoPath);
                // 判断是否生成成功
                if (bitmap != null) {
                    matrix.reset();
                    // Only 90 and 270 are applied; any other value, 180 included, shows the bitmap
                    // as decoded.
                    if (orientation == 90) {
                        matrix.postRotate(90f);
                    } else if (orientation == 270) {
                        matrix.postRotate(270f);
                    }

                    // Builds a rotated copy from the whole source bitmap; false turns off
                    // filtering during the transform.
                    Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    // 显示图片
                    photoView.setImageBitmap(b);
                }
            }
        });
    }

    // 裁切图片并保存
    private void clipImage() {
        // Shown centred over the whole window and dismissed in onPostExecute, whatever the
        // outcome.
        loading.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // The view is drawn here on the UI thread; only the cut and the save run in the background.
        clipImageContainer.setDrawingCacheEnabled(true);
        // 记录当前缓存
        clipImageContainer.buildDrawingCache();
        // 获取当前缓存图片
        final Bitmap bitmap = clipImageContainer.getDrawingCache();

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // 以短边为基准参照长边
                int width = clipImageContainer.getWidth();
                int height = clipImageContainer.getHeight();
                int x = 0, y = 0;

                // Mirrors calcClipRegion: in a wide container the region is offset horizontally by
                // its left edge, otherwise vertically by its top, and the other axis stays 0. For
                // example, a 1080x1500 container with the region at top 210 is cut at (0, 210,
                // 1080, 1080).
                if (width > height) {
                    x = region.getLeft();
                } else {
                    y = region.getTop();
                }

                try {
                    // 实现裁切图片
                    Bitmap clipBitmap = Bitmap.createBitmap(bitmap, x, y, region.getWidth(),
                            region.getHeight());

                    // The cache path is built once, so repeated taps on use overwrite the same
                    // file, which onDestroy deletes.
                    if (TextUtils.isEmpty(clipPhotoPath)) {
                        clipPhotoPath = FileUtil.buildCacheMediaPath(getActivity(),
                                MediaType.PHOTO);
                    }

                    // 保存裁切图片
                    ImageUtil.saveBitmap(clipPhotoPath, clipBitmap);
                    return true;
                } catch (Exception e) {
                    // The clip screen stays, so no missing or earlier clip is passed on.
                    e.printStackTrace();
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                super.onPostExecute(saved);
                // 消除记录缓存
                clipImageContainer.destroyDrawingCache();

                loading.dismiss();
                // 显示图片滤镜界面
                if (saved) {
                    mediaEditListener.onShowImageFilterView(clipPhotoPath);
                }
            }
        }.execute();
    }

    /**
     * Writes the string to the file, replacing what was there. Write errors are printed, and
     * errors on close are ignored.
     */
    public static void saveFile(String fileConent, File file) {
        FileWriter fw = null;
        try {
            fw = new FileWriter(file);
            fw.write(fileConent);
            fw.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // FromAlbum直接操作原文件,故不删除
        if (!isFromAlbum) {
            FileUtil.deleteFile(srcPhotoPath);
        }

        // 删除缓存
        FileUtil.deleteFile(clipPhotoPath);
    }
}
