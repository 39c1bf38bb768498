package com.torralix.ffmpeg;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Runs the ffmpeg binary that FFmpeg.loadBinary installs in the app's files folder, one process a
 * call. The process starts on the calling thread (so a missing binary throws there); its output is
 * read on a background thread, line by line into the callback, which then gets the exit result.
 */
public class FfmpegController {
	private final String ffmpegPath;

	public FfmpegController(Context context) {
		ffmpegPath = new File(context.getFilesDir(), "ffmpeg").getAbsolutePath();
	}

	/** Transcodes in.path to out.path with out's video filter, frame rate and audio settings. */
	public void processVideo(Clip in, Clip out, boolean enableExperimental, ShellCallback callback)
			throws IOException {
		// Every option added below comes after -i, so it applies to the output, not the input.
		List<String> cmd = command(in);
		if (enableExperimental) {
			Collections.addAll(cmd, "-strict", "experimental");
		}
		if (out.videoFilter != null) {
			Collections.addAll(cmd, "-vf", out.videoFilter);
		}
		if (out.videoFps != null) {
			Collections.addAll(cmd, "-r", out.videoFps);
		}
		if (out.audioChannels > 0) {
			Collections.addAll(cmd, "-ac", String.valueOf(out.audioChannels));
		}
		if (out.audioBitrate > 0) {
			Collections.addAll(cmd, "-b:a", String.valueOf(out.audioBitrate));
		}
		if (out.audioSampleRate > 0) {
			Collections.addAll(cmd, "-ar", String.valueOf(out.audioSampleRate));
		}
		// The output path must be the last argument; the options before it belong to this output.
		cmd.add(out.path);
		execute(cmd, callback);
	}

	/**
	 * Writes the first in.duration seconds of in.path to outPath; a .jpg outPath gets the first
	 * frame only.
	 */
	public void convertToMPEG(Clip in, String outPath, ShellCallback callback) throws IOException {
		List<String> cmd = command(in);
		if (in.duration > 0) {
			// Locale.US keeps a dot as the decimal mark: 2.5 gives "2.500000". A comma locale
			// would give "2,500000", which ffmpeg cannot read as a time.
			Collections.addAll(cmd, "-t", String.format(Locale.US, "%f", in.duration));
		}
		if (outPath.endsWith(".jpg")) {
			Collections.addAll(cmd, "-frames:v", "1");
		}
		cmd.add(outPath);
		execute(cmd, callback);
	}

	/** The start of every command line: overwrite the output, read in.path. */
	private List<String> command(Clip in) {
		List<String> cmd = new ArrayList<>();
		// -y overwrites an existing output. Without it, ffmpeg asks on standard input, and nothing
		// here answers.
		Collections.addAll(cmd, ffmpegPath, "-y", "-i", in.path);
		return cmd;
	}

	private void execute(List<String> cmd, final ShellCallback callback) throws IOException {
		// Standard error is merged into the one stream read below, so ffmpeg's log (written to
		// standard error) is drained by a single reader and the process cannot stall on a full
		// pipe.
		final Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		new Thread() {
			@Override
			public void run() {
				boolean isComplete = false;
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(process.getInputStream()));
					String line;
					while ((line = reader.readLine()) != null) {
						callback.shellOut(line);
					}
					// Reached only at end of stream, so every line goes to shellOut before
					// processComplete is called.
					isComplete = process.waitFor() == 0;
				} catch (Exception e) {
					// Any failure, including one thrown by shellOut, kills the process;
					// processComplete still runs, with false.
					process.destroy();
				}
				// Called once per execute, on this reader thread rather than the caller's thread.
				callback.processComplete(isComplete);
			}
		}.start();
	}

	public interface ShellCallback {
		/** One line that ffmpeg printed (standard output and error together). */
		void shellOut(String shellLine);

		/** True when ffmpeg exited with 0. */
		void processComplete(boolean isComplete);
	}
}
