/*
 * Photo version of the filter screen. It inflates once through FilterFragment, puts a full-size
 * ImageView into the media container and shows the original photo. A thumbnail tap goes to
 * setFilter: index 0 puts the original bitmap back at once. Any other index decodes the file
 * again, filters it through MediaService in the background, saves it to a single output path and
 * displays it. The next button hands either the original or the filtered path to
 * onShowUploadFormView and then asks the media scanner to index the filtered file. onDestroy
 * recycles the original bitmap.
 */
package com.torralix.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torralix.R;
import com.torralix.model.MediaType;
import com.torralix.service.MediaService;
import com.torralix.util.FileUtil;
import com.torralix.util.ImageUtil;

public class ImageFilterFragment extends FilterFragment {
    private ImageView photoView;
    private String photoPath, filterPhotoPath;

    private MediaService mediaService;
    private Bitmap oriBitmap;
    /**
     * Starts at 0 as a field default, so the original counts as selected and a first tap on
     * thumbnail 0 does nothing.
     */
    private int filterIndex;

    /**
     * Leaves photoPath null; only the one-argument constructor sets the photo.
     */
    public ImageFilterFragment() {

    }

    public ImageFilterFragment(String photoPath) {
        this.photoPath = photoPath;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            //缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            // The base class inflates rootView, builds the thumbnail strip and creates the loading
            // dialog used by setFilter.
            super.onCreateView(inflater, container, savedInstanceState);

            mediaService = new MediaService(getContext());

            photoView = new ImageView(getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            photoView.setLayoutParams(layoutParams);

            RelativeLayout mediaContainer = (RelativeLayout) rootView.findViewById(R.id.filter_media_container);
            // Clears whatever the layout placed in the container, so photoView is its only child.
            mediaContainer.removeAllViews();
            mediaContainer.addView(photoView);
            oriBitmap = ImageUtil.getImageFromLocal(photoPath);
            photoView.setImageBitmap(oriBitmap);
        }

        return rootView;
    }

    @Override
    public void setFilter(int index) {
        // A tap on the thumbnail already applied returns at once, without the loading dialog or
        // any work.
        if (this.filterIndex == -1 || this.filterIndex == index) {
            return;
        }

        // Dismissed right away for index 0, otherwise in onPostExecute once the filtered bitmap is
        // shown.
        loading.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        this.filterIndex = index;

        if (this.filterIndex == 0) {
            photoView.setImageBitmap(oriBitmap);
            loading.dismiss();
        } else {
            addImageFilter();
        }
    }

    private void addImageFilter() {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // Built on the first filter and then reused, so each new filter overwrites the
                // previous output file.
                if (TextUtils.isEmpty(filterPhotoPath)) {
                    filterPhotoPath = FileUtil.buildMediaPath(MediaType.PHOTO);
                }

                // Decoding the original file each time makes filters replace one another instead
                // of stacking.
                Bitmap srcBitmap = BitmapFactory.decodeFile(photoPath);
                Bitmap bitmap = mediaService.addImageFilter(srcBitmap, filterIndex);
                FileUtil.saveBitmap(bitmap, filterPhotoPath);

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                loading.dismiss();
                photoView.setImageBitmap(bitmap);
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();

        // 下一步
        if (id == R.id.filter_next_btn) {
            // Index 0 sends the untouched photoPath; any other index sends the last saved filter
            // output.
            onMediaEditListener.onShowUploadFormView(
                    filterIndex == 0 ? photoPath : filterPhotoPath, null, MediaType.PHOTO);
            refreshAlbum(filterPhotoPath);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (oriBitmap != null) {
            oriBitmap.recycle();
        }
    }
}
