/*
 * Shows one album's media as a four-column grid and reports the tapped item to the hosting
 * context. The constructor inflates the layout and wires the listeners. initDatas must then be
 * called with the available width and the album id: it sizes the columns and loads the media list
 * on a background thread. That thread passes the list to the Handler, which builds the adapter and
 * attaches it, so the grid stays empty until the load finishes.
 */
package com.torralix.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.torralix.R;
import com.torralix.adapter.ChooseAlbumDetailAdapter;
import com.torralix.model.Media;
import com.torralix.service.AlbumService;

import java.util.List;

public class ChooseAlbumDetailView extends RelativeLayout {

	private static final String TAG = ChooseAlbumDetailView.class.getSimpleName();

	private static int COLUMN_COUNT = 4;
	private static int SPACE = 11;

	private int columnWidth;

	private Context context;
	private AlbumService albumService;
	private GridView gridView;
	private ChooseAlbumDetailAdapter albumDetailAdapter;
	private OnMediaChoosedListener onMediaChoosedListener;

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the view, so the
	 * adapter is built and set there rather than on the loading thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			@SuppressWarnings("unchecked")
			List<Media> mediaList = (List<Media>) msg.obj;
			albumDetailAdapter = new ChooseAlbumDetailAdapter(context, mediaList, gridView, columnWidth);
			gridView.setAdapter(albumDetailAdapter);
		}
	};

	public ChooseAlbumDetailView(Context context) {
		super(context);

		try {
			// The listener is set only when the context implements the interface; otherwise the
			// cast fails, the error is logged and taps are ignored.
			onMediaChoosedListener = (OnMediaChoosedListener) context;
		} catch (ClassCastException e) {
			Log.e(TAG, e.getMessage());
		}

		this.context = context;
		this.albumService = new AlbumService(context);

		init();
		setListener();
	}

	private void init() {
		View view = LayoutInflater.from(context).inflate(R.layout.choose_album_detail, this);
		gridView = (GridView) view.findViewById(R.id.choose_album_detail_grid_view);
		gridView.setNumColumns(COLUMN_COUNT);
		gridView.setVerticalSpacing(SPACE);
		gridView.setHorizontalSpacing(SPACE);
	}

	private void setListener() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Media vo = (Media) albumDetailAdapter.getItem(position);
				if (onMediaChoosedListener != null) {
					onMediaChoosedListener.onMediaChoosed(vo);
				}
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

	public void initDatas(final int parentWidth, final int albumId) {
		// Subtracts the spacing before the first column, between columns and after the last, then
		// splits the rest with integer division; for parentWidth 1080, (1080 - 11 * 5) / 4 = 256.
		columnWidth = (parentWidth - SPACE * (COLUMN_COUNT + 1)) / COLUMN_COUNT;
		gridView.setColumnWidth(columnWidth);

		new Thread() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				msg.obj = albumService.getMediaList(albumId);
				handler.sendMessage(msg);
			}
		}.start();
	}

	public static interface OnMediaChoosedListener {
		public void onMediaChoosed(Media vo);
	}
}
