package com.torralix.ffmpeg;

/**
 * A media file and the ffmpeg settings to read or write it with; fields left unset (null or 0)
 * are not passed to ffmpeg.
 */
public class Clip {
	public String path;
	/** Seconds to keep from the start. */
	public double duration;
	/**
	 * Passed to ffmpeg as -r as written, so it can be any rate string ffmpeg accepts.
	 */
	public String videoFps;
	public int audioChannels;
	/**
	 * Passed as -b:a; ffmpeg reads a bare number as bits per second.
	 */
	public int audioBitrate;
	public int audioSampleRate;
	/** Clockwise rotation in degrees (0, 90, 180 or 270), as FfmpegInfoParser reads it. */
	public int rotate;
	/** An ffmpeg -vf filter graph. */
	public String videoFilter;
}
