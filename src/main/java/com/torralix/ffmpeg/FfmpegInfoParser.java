package com.torralix.ffmpeg;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills clip.rotate from the rotation ffmpeg reports for the input's video stream. Older ffmpeg
 * prints a clockwise "rotate : 90" tag, newer a counter-clockwise "displaymatrix: rotation of
 * -90.00 degrees", so the latter's sign is inverted. Lines from "Output #0" on are ignored.
 */
public class FfmpegInfoParser implements FfmpegController.ShellCallback {
	private static final Pattern ROTATE_TAG = Pattern.compile("^\\s*rotate\\s*:\\s*(-?\\d+)");
	private static final Pattern DISPLAY_MATRIX = Pattern.compile("rotation of (-?[\\d.]+) degrees");

	private final Clip clip;
	private boolean isVideoStream, isOutput;

	public FfmpegInfoParser(Clip clip) {
		this.clip = clip;
	}

	@Override
	public void shellOut(String shellLine) {
		// Once "Output #" is seen, isOutput stays true, so streams of the output file never change
		// rotate.
		if (isOutput || shellLine.startsWith("Output #")) {
			isOutput = true;
		} else if (shellLine.contains("Stream #")) {
			// Each Stream line resets the flag, so tags are read only under a video stream.
			isVideoStream = shellLine.contains("Video:");
		} else if (isVideoStream) {
			Matcher m = ROTATE_TAG.matcher(shellLine);
			if (m.find()) {
				clip.rotate = normalize(Integer.parseInt(m.group(1)));
			} else if ((m = DISPLAY_MATRIX.matcher(shellLine)).find()) {
				// Math.round gives a long, and the sign is flipped to clockwise: "rotation of
				// -90.00 degrees" gives 90.
				clip.rotate = normalize(-Math.round(Double.parseDouble(m.group(1))));
			}
		}
	}

	/** Nothing to finish here: clip.rotate is filled as the lines come; subclasses act on it. */
	@Override
	public void processComplete(boolean isComplete) {
	}

	private static int normalize(long degrees) {
		// Adding 360 before the second % lifts Java's negative remainders: -90 gives 270, and 450
		// gives 90.
		return (int) ((degrees % 360 + 360) % 360);
	}
}
