/*
 * Plays a source video in a filter screen, lets the user switch filters during playback, then
 * renders the filtered video and a thumbnail photo on a worker thread. The playback state reported
 * by VideoSurfaceView decides what clicks and filter changes do: a finished video is rebuilt from
 * scratch, and a playing one is paused or refiltered in place. The worker reports back through a
 * Handler, which hides the loading dialog and then either passes the photo and filtered video
 * paths on as a VIDEO upload or shows a toast. onDestroy removes the thumbnail, and also the
 * source file unless it came from the album.
 */
package com.torralix.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torralix.R;
import com.torralix.model.MediaType;
import com.torralix.service.MediaService;
import com.torralix.service.MediaService.MediaProcessCallback;
import com.torralix.util.FileUtil;
import com.torralix.view.VideoSurfaceView;
import com.torralix.view.VideoSurfaceView.OnVideoStateChangedListener;
import com.torralix.view.VideoSurfaceView.VideoState;

import java.io.File;

public class VideoFilterFragment extends FilterFragment implements
		OnVideoStateChangedListener {

	private static final String TAG = "VideoFilterFragment";

	private static final int ADD_FILTER_SUCCESS = 1;

	private static final int ADD_FILTER_FAILURE = 2;

	private MediaService mediaService;

	private VideoSurfaceView videoView;

	private String srcVideoPath;

	private String photoPath;
	
	/**
	 * When false, onDestroy deletes the source video.
	 */
	private boolean isFromAlbum;

	private String filterVideoPath;

	private ImageButton playBtn;

	/**
	 * The last chosen filter; each new VideoSurfaceView starts with it and addVideoFilter renders
	 * with it. It starts at 0.
	 */
	private int filterIndex;

	private RelativeLayout videoContainer;

	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
	 * the fragment; this lets the worker thread in addVideoFilter post results that touch views
	 * and dialogs. Every message dismisses the loading dialog first.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			loading.dismiss();
			switch (msg.what) {
			case ADD_FILTER_SUCCESS:
				onMediaEditListener.onShowUploadFormView(photoPath,
						filterVideoPath, MediaType.VIDEO);
				break;
			case ADD_FILTER_FAILURE:
				Toast.makeText(getActivity(), "convert failure",
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	public VideoFilterFragment(String srcVideoPath, boolean isFromAlbum) {
		this.srcVideoPath = srcVideoPath;
		this.isFromAlbum = isFromAlbum;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		videoContainer = (RelativeLayout) rootView
				.findViewById(R.id.filter_media_container);
		videoContainer.setOnClickListener(this);
		final LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
		videoContainer.post(new Runnable() {
			@Override
			public void run() {
				// Shrinks the container by the effect strip's height once its laid-out height is
				// known. For example, 1200 becomes 950.
				containerParams.height = videoContainer.getHeight()-EFFECT_HEIGHT;				
				videoContainer.setLayoutParams(containerParams);
			}
		});
		createVideoView();
		playBtn = (ImageButton) rootView
				.findViewById(R.id.filter_media_play_btn);
		playBtn.setVisibility(View.INVISIBLE);
		playBtn.setOnClickListener(this);
		mediaService = new MediaService(getActivity());
		return rootView;
	}

	/**
	 * Replaces the current view with a new one on the same source and the current filter, which
	 * restarts playback from the beginning. Adding it at index 0 puts it beneath any other
	 * children of the container.
	 */
	private void createVideoView() {
		if (videoView != null) {
			videoView.stop();
		}
		videoContainer.removeView(videoView);
		RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		videoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoView = new VideoSurfaceView(getActivity(), srcVideoPath, this,
				filterIndex);
		videoView.setLayoutParams(videoViewParams);
		videoContainer.addView(videoView, 0);
	}

	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.filter_media_container:
			// A tap on the video pauses it only while it is playing; after that, the play button
			// is the way to resume.
			if (videoView.getVideoState() == VideoState.PLAYING) {
				videoView.pause();
				playBtn.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.filter_media_play_btn:
			playBtn.setVisibility(View.INVISIBLE);
			// A finished video cannot resume, so it is rebuilt to play again from the start.
			if (videoView.getVideoState() == VideoState.COMPLETE) {
				createVideoView();
			} else {
				videoView.resume();
			}
			break;
		case R.id.filter_next_btn:
			// A completed video is not paused; the render reads srcVideoPath and does not depend
			// on the on-screen playback.
			if (videoView.getVideoState() != VideoState.COMPLETE) {
				videoView.pause();
			}
			addVideoFilter();
			break;
		}

	}

	@Override
	public void onStateChanged(VideoState videoState) {
		if (videoState == VideoState.COMPLETE) {
			playBtn.setVisibility(View.VISIBLE);
		}
	}

	public void setFilter(int filterIndex) {
		// While the video is paused the filter choice is dropped entirely, filterIndex included,
		// so resuming keeps the old filter. A playing video applies the new filter live, a
		// completed one is rebuilt with it, and in any other state the index is only stored for
		// the next rebuild.
		if(videoView.getVideoState() == VideoState.PAUSE) {
			return;
		}
		this.filterIndex = filterIndex;
		if (videoView.getVideoState() == VideoState.PLAYING) {
			videoView.setFilter(filterIndex);
		} else if (videoView.getVideoState() == VideoState.COMPLETE) {
			createVideoView();
			playBtn.setVisibility(View.INVISIBLE);
		}
	}

	private void addVideoFilter() {
		loading.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		new Thread() {
			@Override
			public void run() {
				try {
					File file = new File(srcVideoPath);
					// A missing source file reports failure without calling the service.
					if (file.exists()) {
						// These fields are written on the worker thread and read later by the
						// Handler and onDestroy; photoPath is a cache path for the thumbnail.
						filterVideoPath = FileUtil
								.buildMediaPath(MediaType.VIDEO);
						photoPath = FileUtil.buildCacheMediaPath(getActivity(),
								MediaType.PHOTO);
						mediaService.filterVideoAndCreateThum(srcVideoPath,
								filterVideoPath, photoPath, filterIndex,
								new MediaProcessCallback() {
									@Override
									public void onProcess(boolean success,
											int rotate) {
										if (success) {
											refreshAlbum(filterVideoPath);
											handler.sendEmptyMessage(ADD_FILTER_SUCCESS);
										} else {
											handler.sendEmptyMessage(ADD_FILTER_FAILURE);
										}
									}
								});
					} else {
						handler.sendEmptyMessage(ADD_FILTER_FAILURE);
					}
				} catch (Exception e) {
					Log.e(TAG, String.valueOf(e.getMessage()), e);
					handler.sendEmptyMessage(ADD_FILTER_FAILURE);
				}
			}
		}.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(videoView != null) {
			videoView.pause();
			// The video stays paused when the screen returns, with the play button shown for a
			// manual resume.
			playBtn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (videoView != null) {
			videoView.stop();
		}
		if(!isFromAlbum) {
			FileUtil.deleteFile(srcVideoPath);
		}
		// Runs whether or not a render happened, so photoPath may still be null here.
		FileUtil.deleteFile(photoPath);
	}
}
