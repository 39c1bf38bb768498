/*
 * Fills a GridView with square cells of columnWidth pixels, one per Media, each with a thumbnail
 * and a small badge for photo or video. Photos are handed to ImageUtil.displayLocalImage with the
 * cell's ImageView. Video frames arrive through a callback that finds the cell by its path tag in
 * the grid, so a cell recycled for other media keeps its new content. The caller supplies
 * columnWidth, which is used for both the cell and its image.
 */
package com.torralix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torralix.R;
import com.torralix.model.Media;
import com.torralix.model.MediaType;
import com.torralix.util.ImageUtil;

import java.util.List;

public class ChooseAlbumDetailAdapter extends BaseAdapter {
    private List<Media> mediaList;
    private Context context;
    private GridView gridView;
    private int columnWidth;

    public ChooseAlbumDetailAdapter(Context context, List<Media> mediaList
            , GridView gridView, int columnWidth) {
        this.context = context;
        this.mediaList = mediaList;
        this.gridView = gridView;
        this.columnWidth = columnWidth;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        return this.mediaList == null ? 0 : this.mediaList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mediaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every cell reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.choose_album_detail_grid_item, null);
            // Only newly inflated cells get the square size here; recycled cells keep the params
            // they already have.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(this.columnWidth, this.columnWidth);
            convertView.setLayoutParams(layoutParams);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.choose_album_detail_grid_view_image);
        ImageView mediaIcon = (ImageView) convertView.findViewById(R.id.choose_album_detail_media_type_icon);
        // The image view gets fresh RelativeLayout params on every bind, which also drops any
        // layout rules it had from the XML. For example, a columnWidth of 240 makes the image 240
        // by 240 pixels.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(this.columnWidth, this.columnWidth);
        imageView.setLayoutParams(lp);
        Media media = mediaList.get(position);
        if (MediaType.PHOTO.equals(media.getMediaType())) {
            mediaIcon.setBackgroundResource(R.drawable.icon_photo_s);
        } else if (MediaType.VIDEO.equals(media.getMediaType())) {
            mediaIcon.setBackgroundResource(R.drawable.icon_video_s);
        }

        imageView.setImageResource(R.drawable.empty_photo);
        // The tag is the media path that the video callback later uses to find the cell.
        imageView.setTag(media.getMediaPath());
        if (MediaType.VIDEO.equals(media.getMediaType())) {
            ImageUtil.loadImageFromVideo(media.getMediaPath(), true, new ImageUtil.ImageCallback() {
                @Override
                public void loadImage(Bitmap bitmap, String imagePath) {
                    // The cell is looked up in the grid instead of using imageView, because by the
                    // time the frame arrives that view may have been recycled for another
                    // position.
                    ImageView iv = (ImageView) gridView.findViewWithTag(imagePath);
                    if (iv != null) {
                        iv.setImageBitmap(bitmap);
                    }
                }
            });
        } else if (MediaType.PHOTO.equals(media.getMediaType())) {
            ImageUtil.displayLocalImage(media.getMediaPath(), imageView);
        }
        return convertView;
    }
}
