/*
 * Presents a list of albums and slides a media grid for the chosen album in over it. Construction
 * inflates the layout and starts a background load of albums into the shared albumList. A Handler
 * then wraps that list in the list view's adapter. Tapping an album adds a new detail view to the
 * media frame and animates it in from the right edge. Only after that animation ends does it show
 * the back button and ask the detail view to load its media at the frame's width. The back button
 * slides the current detail view out and removes it, while hideViewAnim plays an exit animation on
 * this whole view.
 */
package com.torralix.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.torralix.R;
import com.torralix.adapter.ChooseAlbumAdapter;
import com.torralix.model.Album;
import com.torralix.service.AlbumService;
import com.torralix.util.AnimUtil;
import com.torralix.util.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

public class ChooseAlbumView extends RelativeLayout implements View.OnClickListener {

	private static final int DURATION = 400;
	private static final int GET_ALBUM_FINISH = 1;

	private boolean isInitAlbum;

	private Context context;
	private ListView listView;
	private FrameLayout mediaLayout;
	private ImageButton backBtn;

	private ChooseAlbumDetailView albumDetailView;
	private ChooseAlbumAdapter albumAdapter;

	private AlbumService albumService;
	private List<Album> albumList;

	public ChooseAlbumView(Context context) {
		super(context);
		this.context = context;

		init();
		setListener();
	}

	private void init() {
		View view = LayoutInflater.from(context).inflate(R.layout.choose_album, this);

		listView = (ListView) view.findViewById(R.id.choose_album_list_view);
		mediaLayout = (FrameLayout) view.findViewById(R.id.choose_album_media_layout);
		backBtn = (ImageButton) view.findViewById(R.id.choose_album_back_btn);

		albumService = new AlbumService(context);
		albumList = new ArrayList<Album>();

		if (!isInitAlbum) {
			final Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					// Runs after the loading thread has filled albumList, so the adapter is built
					// over the finished list.
					albumAdapter = new ChooseAlbumAdapter(context, listView, albumList);
					listView.setAdapter(albumAdapter);
				}
			};

			new Thread() {
				@Override
				public void run() {
					isInitAlbum = true;
					List<Album> temp = albumService.getAlbumList();
					// A null or empty result leaves albumList empty, but the message is still
					// sent, so the list view gets an adapter either way.
					if (temp != null && temp.size() > 0) {
						albumList.addAll(temp);
					}
					handler.sendEmptyMessage(GET_ALBUM_FINISH);
				}
			}.start();
		}

		ThemeUtil.getInstance(context).setImageTheme(backBtn, "prev2_btn");
	}

	private void setListener() {
		backBtn.setOnClickListener(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Album albumVo = (Album) albumAdapter.getItem(position);
				albumDetailView = new ChooseAlbumDetailView(context);
				mediaLayout.addView(albumDetailView);

				// Starting at an x offset equal to the frame's width places the new view just past
				// the right edge before it slides to 0.
				AnimUtil.translateByX(albumDetailView, mediaLayout.getWidth(), 0, DURATION, new AnimUtil.AnimListener() {

					@Override
					public void onAnimEnd() {
						backBtn.setVisibility(VISIBLE);
						// Loading waits until the slide has finished, and the frame width is
						// passed on to size the grid columns.
						albumDetailView.initDatas(mediaLayout.getWidth(), albumVo.getAlbumId());
					}
				});
			}
		});

		// Consume all touches so they don't reach views underneath
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.choose_album_back_btn) {
			backBtn.setVisibility(INVISIBLE);
			if (albumDetailView != null) {
				// The view is removed once it has slid out.
				final View detailView = albumDetailView;
				AnimUtil.translateByX(albumDetailView, 0, mediaLayout.getWidth(), DURATION, new AnimUtil.AnimListener() {

					@Override
					public void onAnimEnd() {
						mediaLayout.removeView(detailView);
					}
				});
			}
		}
	}

	public void hideViewAnim(AnimUtil.AnimListener listener) {
		AnimUtil.animFromRes(context, this, R.anim.from_top_out, listener);
	}
}
