package com.torralix.view;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * Plays a video at once through MediaPlayer on a TextureView, sized to the video's aspect ratio,
 * and previews it through one of MediaService's colour filters, set as the TextureView's layer
 * paint. The state follows the player's events and each change is reported.
 */
public class VideoSurfaceView extends TextureView implements TextureView.SurfaceTextureListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnVideoSizeChangedListener {

	/**
	 * Used as the tag of every log line from this view.
	 */
	private static final String TAG = VideoSurfaceView.class.getSimpleName();

	/**
	 * Red, green and blue rows of the colour matrices of MediaService.addImageFilter, in its filter
	 * order: none, sepia, ivory, blue, mono.
	 */
	private static final float[][] FILTERS = {
			null,
			{0.35f, 0.7044f, 0.1368f, 0.299f, 0.587f, 0.114f, 0.2392f, 0.4696f, 0.0912f},
			{1f, 1f, 0.1368f, 0.299f, 1f, 0.114f, 0.2392f, 0.4696f, 1f},
			{0.6f, 0f, 1f, 0.299f, 0.587f, 1f, 0.2392f, 0.4696f, 1f},
			{0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.5f}
	};

	public enum VideoState {
		PLAYING, PAUSE, COMPLETE
	}

	public interface OnVideoStateChangedListener {
		void onStateChanged(VideoState state);
	}

	private final OnVideoStateChangedListener listener;
	private MediaPlayer mediaPlayer;
	private Surface surface;
	/** Null until the player starts or is paused. */
	private VideoState videoState;
	private boolean isPrepared;
	private int videoWidth, videoHeight;

	public VideoSurfaceView(Context context, String videoPath, OnVideoStateChangedListener listener,
	                        int filterIndex) {
		super(context);
		this.listener = listener;
		setSurfaceTextureListener(this);
		setFilter(filterIndex);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		// With no error listener, MediaPlayer reports an error as completion.
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		try {
			mediaPlayer.setDataSource(videoPath);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "cannot play " + videoPath, e);
			// Posted so the caller has finished building its views when it hears of the end.
			post(new Runnable() {
				@Override
				public void run() {
					onCompletion(null);
				}
			});
		}
	}

	/** Index 0 shows the video as it is; 1 to 4 are sepia, ivory, blue and mono. */
	public void setFilter(int filterIndex) {
		// filterIndex must be 0 to 4; any other value throws ArrayIndexOutOfBoundsException before
		// the paint changes.
		float[] m = FILTERS[filterIndex];
		Paint paint = null;
		if (m != null) {
			paint = new Paint();
			// Each three-value row fills the red, green and blue columns with no offset; the last
			// row passes alpha through unchanged.
			paint.setColorFilter(new ColorMatrixColorFilter(new float[]{
					m[0], m[1], m[2], 0, 0,
					m[3], m[4], m[5], 0, 0,
					m[6], m[7], m[8], 0, 0,
					0, 0, 0, 1, 0}));
		}
		// A TextureView ignores the layer type but draws its frames with this paint.
		setLayerType(LAYER_TYPE_HARDWARE, paint);
	}

	public VideoState getVideoState() {
		return videoState;
	}

	/** Pauses a playing video; before it is prepared, keeps it from starting. */
	public void pause() {
		// A null state means not yet started, so a pause before preparing still records PAUSE and
		// onPrepared then leaves the player stopped.
		if (videoState == null || videoState == VideoState.PLAYING) {
			// MediaPlayer may only be paused once prepared; before that only the state changes.
			if (isPrepared) {
				mediaPlayer.pause();
			}
			changeState(VideoState.PAUSE);
		}
	}

	/** Plays on a paused video (once prepared, if it is not yet). */
	public void resume() {
		if (videoState == VideoState.PAUSE) {
			if (isPrepared) {
				mediaPlayer.start();
			}
			changeState(VideoState.PLAYING);
		}
	}

	/** Stops and frees the player; safe to call more than once. */
	public void stop() {
		if (mediaPlayer != null) {
			if (isPrepared) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
			isPrepared = false;
		}
	}

	private void changeState(VideoState state) {
		// A repeated state is not reported again, so a second completion or pause reaches the
		// listener once.
		if (videoState != state) {
			videoState = state;
			if (listener != null) {
				listener.onStateChanged(state);
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		isPrepared = true;
		// Starts unless pause() came first; in that case resume() starts it later.
		if (videoState != VideoState.PAUSE) {
			mp.start();
			changeState(VideoState.PLAYING);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		changeState(VideoState.COMPLETE);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		videoWidth = width;
		videoHeight = height;
		// Layout is redone so onMeasure fits the new video size.
		requestLayout();
	}

	/** Fits the video inside the space given, keeping its aspect ratio. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Until a size is known videoWidth and videoHeight are 0, so an unspecified spec measures
		// 0 and the fit below is skipped.
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		if (videoWidth > 0 && videoHeight > 0) {
			// Compares the aspect ratios by cross-multiplying. A 320x240 video in 1080x1920:
			// 320*1920 > 1080*240, so height becomes 1080*240/320 = 810.
			if (videoWidth * height > width * videoHeight) {
				height = width * videoHeight / videoWidth;
			} else {
				width = height * videoWidth / videoHeight;
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		// The texture may arrive before or after the player is ready; once stopped the player is
		// null and gets no surface.
		surface = new Surface(surfaceTexture);
		if (mediaPlayer != null) {
			mediaPlayer.setSurface(surface);
		}
	}

	/** The texture is drawn at the view's size whatever its own. */
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		if (mediaPlayer != null) {
			// Detached first so the player never draws into the released surface.
			mediaPlayer.setSurface(null);
		}
		surface.release();
		surface = null;
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	/** Each new frame is drawn by TextureView itself. */
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}
}
