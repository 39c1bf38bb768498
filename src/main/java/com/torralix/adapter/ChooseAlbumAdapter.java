/*
 * Fills a ListView with one row per Album, showing the folder name and a thumbnail. Photo
 * thumbnails go straight to ImageUtil.displayLocalImage with the row's ImageView. Video thumbnails
 * arrive later through a callback, which finds its target by looking up the file-path tag in the
 * ListView, so a recycled row now showing another album is not overwritten.
 */
package com.torralix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torralix.R;
import com.torralix.model.Album;
import com.torralix.model.MediaType;
import com.torralix.util.ImageUtil;

import java.util.List;

public class ChooseAlbumAdapter extends BaseAdapter {
    private List<Album> albumList;
    private Context context;
    private ListView listView;

    public ChooseAlbumAdapter(Context context, ListView listView, List<Album> albumList) {
        this.context = context;
        this.listView = listView;
        this.albumList = albumList;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the list shows no rows.
        return this.albumList == null ? 0 : this.albumList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.albumList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell albums apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this.context);
            // Inflating with a null parent means the root layout params from the XML are not
            // applied.
            convertView = layoutInflater.inflate(R.layout.choose_album_item, null);
        }
        Album album = this.albumList.get(position);
        ImageView itemImage = (ImageView) convertView.findViewById(R.id.choose_album_item_icon);
        TextView itemFolderName = (TextView) convertView.findViewById(R.id.choose_album_item_folder_name);
        // The path tag is set before the load starts so the video callback can find this row only
        // while it still shows this album. If two albums share a path, findViewWithTag returns the
        // first match.
        itemImage.setTag(album.getFilePath());
        // The placeholder clears any bitmap left over from the album this recycled row showed
        // before.
        itemImage.setImageResource(R.drawable.empty_photo);
        if (MediaType.VIDEO.equals(album.getMediaType())) {
            ImageUtil.loadImageFromVideo(album.getFilePath(), true, new ImageUtil.ImageCallback() {
                @Override
                public void loadImage(Bitmap bitmap, String imagePath) {
                    ImageView iv = (ImageView) listView.findViewWithTag(imagePath);
                    if (iv != null) {
                        iv.setImageBitmap(bitmap);
                    }
                }
            });
        } else if (MediaType.PHOTO.equals(album.getMediaType())) {
            ImageUtil.displayLocalImage(album.getFilePath(), itemImage);
        }

        itemFolderName.setText(album.getFolderName());
        return convertView;
    }
}
