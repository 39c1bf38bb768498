package com.torralix.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * Plays one video through MediaPlayer on a TextureView. setDataSource prepares the player at once,
 * play() starts it as soon as it is prepared, and the surface is attached whenever the texture is
 * available. A source that fails, to load or to play, ends the video.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	private static final String TAG = TextureVideoView.class.getSimpleName();

	/** CENTER_CROP fills the view and crops the video; with none set the video is stretched. */
	public enum ScaleType {
		CENTER_CROP
	}

	public interface MediaPlayerListener {
		void onVideoPrepared();

		void onVideoEnd();
	}

	private MediaPlayer mediaPlayer;
	private Surface surface;
	private ScaleType scaleType;
	private MediaPlayerListener listener;
	private boolean isPrepared, isPlayRequested;

	public TextureVideoView(Context context) {
		this(context, null);
	}

	public TextureVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	public void setDataSource(Context context, Uri uri) {
		// Any earlier player is freed first; only one exists at a time.
		release();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		// With no error listener, MediaPlayer reports an error as completion.
		mediaPlayer.setOnCompletionListener(this);
		try {
			mediaPlayer.setDataSource(context, uri);
			// If the surface is not there yet, onSurfaceTextureAvailable attaches it later.
			if (surface != null) {
				mediaPlayer.setSurface(surface);
			}
			// Prepares in the background; onPrepared follows.
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "cannot play " + uri, e);
			release();
			// Posted so the listener, set after this call, hears of the end.
			post(new Runnable() {
				@Override
				public void run() {
					onCompletion(null);
				}
			});
		}
	}

	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
		// Takes effect now only if prepared and laid out; otherwise onPrepared or the surface
		// callbacks apply it.
		updateTransform();
	}

	public void setListener(MediaPlayerListener listener) {
		this.listener = listener;
	}

	public void play() {
		// Remembered, so onPrepared starts the player when play is called first.
		isPlayRequested = true;
		if (isPrepared) {
			mediaPlayer.start();
		}
	}

	/** Frees the player; safe to call more than once. */
	public void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// isPlayRequested is not cleared, so a later source also starts as soon as it is prepared.
		isPrepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		isPrepared = true;
		updateTransform();
		if (listener != null) {
			listener.onVideoPrepared();
		}
		if (isPlayRequested) {
			// mp is the player that finished preparing.
			mp.start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (listener != null) {
			listener.onVideoEnd();
		}
	}

	/**
	 * The texture is stretched to the view; for CENTER_CROP it is scaled back about the centre to
	 * the video's aspect ratio at the size that covers the view.
	 */
	private void updateTransform() {
		int w = getWidth();
		int h = getHeight();
		if (scaleType != ScaleType.CENTER_CROP || !isPrepared || w == 0 || h == 0) {
			return;
		}
		int videoWidth = mediaPlayer.getVideoWidth();
		int videoHeight = mediaPlayer.getVideoHeight();
		if (videoWidth > 0 && videoHeight > 0) {
			// A 1920x1080 video in a 1080x1080 view gives 1.0.
			float scale = Math.max((float) w / videoWidth, (float) h / videoHeight);
			Matrix matrix = new Matrix();
			// The texture starts stretched to w x h, so each axis is rescaled by video over view
			// size: X by 1920/1080 ≈ 1.78 about the centre, which crops the sides.
			matrix.setScale(scale * videoWidth / w, scale * videoHeight / h, w / 2f, h / 2f);
			setTransform(matrix);
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		// Kept so a player set up later can attach to it.
		surface = new Surface(surfaceTexture);
		if (mediaPlayer != null) {
			mediaPlayer.setSurface(surface);
		}
		updateTransform();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
		updateTransform();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		if (mediaPlayer != null) {
			// The player is detached before the surface it draws to is released.
			mediaPlayer.setSurface(null);
		}
		surface.release();
		surface = null;
		// true lets TextureView release the SurfaceTexture too.
		return true;
	}

	/** Each new frame is drawn by TextureView itself. */
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}
}
