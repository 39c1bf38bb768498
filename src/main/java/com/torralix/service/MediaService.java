/*
 * Applies colour filters to videos through an ffmpeg controller and to bitmaps pixel by pixel,
 * using one filter index for both. filterVideoAndCreateThum chains three asynchronous steps:
 * filter the video, pull a frame of the filtered output into a photo file, then turn and
 * square-crop that photo and save it over itself. Each step reports through a
 * MediaProcessCallback, and a text trace of the run is appended to a log file when the chain ends.
 */
package com.torralix.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

import com.torralix.ffmpeg.Clip;
import com.torralix.ffmpeg.FfmpegController;
import com.torralix.ffmpeg.FfmpegInfoParser;
import com.torralix.util.ImageUtil;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MediaService {
	private static final String TAG = MediaService.class.getSimpleName();
	private Context context;
	private FfmpegController ffmpeg;
	/**
	 * Index 0 holds null, meaning no video filter; 1 to 4 follow the same order as the cases in
	 * addImageFilter.
	 */
	private List<String> filterList;

	public MediaService(Context context) {
		super();
		this.context = context;
		filterList = new ArrayList<>();
		ffmpeg = new FfmpegController(context);
		initFilters();
	}

	/**
	 * The output is re-encoded at 25 fps with mono audio at a fixed bitrate and sample rate. A
	 * filterType outside 0 to 4 throws IndexOutOfBoundsException before ffmpeg runs. callback must
	 * not be null, and it always gets rotate 0.
	 */
	public void filterVideo(String oriVideoPath, String destVideoPath, int filterType,
	                        final MediaProcessCallback callback) throws Exception {
		Clip oriClip = new Clip();
		oriClip.path = oriVideoPath;
		Clip destClip = new Clip();
		destClip.path = destVideoPath;
		destClip.videoFps = "25";
		destClip.audioChannels = 1;
		destClip.audioBitrate = 48000;
		destClip.audioSampleRate = 22050;
		destClip.videoFilter = filterList.get(filterType);
		ffmpeg.processVideo(oriClip, destClip, true, new FfmpegController.ShellCallback() {
			@Override
			public void shellOut(String shellLine) {
				Log.i("FF", shellLine);
			}

			@Override
			public void processComplete(boolean isComplete) {
				callback.onProcess(isComplete, 0);
			}
		});

	}

	public void filterVideoAndCreateThum(String srcVideo, final String destVideoPath,
	                                     final String destPhoto, int filterIndex,
	                                     final MediaProcessCallback callback) throws Exception {
		// Shared by the nested callbacks to gather one trace of the whole run; it is written out
		// only at the ends of the chain.
		final StringBuffer sb = new StringBuffer();
		File oriVideoFile = new File(srcVideo);
		boolean isExist = oriVideoFile.exists();
		Date date = new Date();
		sb.append("\n\n" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) + "\n")
				.append("oriVideoFile = " + srcVideo + ", isExist = " + isExist + "\n")
				.append("destVideoPath = " + destVideoPath + "\n");

		filterVideo(srcVideo, destVideoPath, filterIndex, new MediaProcessCallback() {
			@Override
			public void onProcess(boolean isSuccess, int rotate) {
				sb.append("convert video result-->>" + (isSuccess) + "\n");
				if (isSuccess) {
					try {
						extractImage(destVideoPath, destPhoto, new MediaProcessCallback() {
							@Override
							public void onProcess(boolean isSuccess, int rotate) {
								sb.append("extract image result-->>isSuccess = " + isSuccess + "\n");
								if (isSuccess) {
									Matrix matrix = new Matrix();
									int[] imageSize = ImageUtil.getImageSize(context, destPhoto);
									int w = imageSize[0];
									int h = imageSize[1];
									// edge is the shorter side, so a 1280x720 frame gives 720.
									int edge = w <= h ? w : h;

									// A rotate of 270 is applied as -90, which is the same turn; 0
									// or any other value leaves the image unturned.
									if(rotate == 90){
										matrix.postRotate(rotate);
									}else if(rotate == 270){
										matrix.postRotate(-90);
									}else if(rotate == 180){
										matrix.postRotate(rotate);
									}

									// The top-left edge×edge square is cut from the loaded photo
									// and then turned by the matrix, so a 1280x720 frame with
									// rotate 90 becomes a 720x720 square turned a quarter.
									Bitmap cropBitmap = Bitmap.createBitmap(ImageUtil.getImageFromLocal(destPhoto,
											imageSize[0], imageSize[1]),
											0, 0,
											edge, edge,
											matrix, false);
									try {
										ImageUtil.saveBitmap(destPhoto, cropBitmap);
										sb.append("save image success\n");
										log(sb.toString());
									} catch (Exception e) {
										callback.onProcess(false, 0);
										sb.append("save image fail--->>errorMs = " + e.getMessage() + "\n");
										log(sb.toString());
										e.printStackTrace();
										return;
									}
									callback.onProcess(true, 0);
								} else {
									callback.onProcess(false, 0);
									log(sb.toString());
								}
							}
						});
					} catch (Exception e) {
						Log.e(TAG, e.getMessage());
						callback.onProcess(false, 0);
						sb.append("extract image fail-->>errorMsg : " + e.getMessage() + "\n");
						log(sb.toString());
					}
				} else {
					sb.append("convert video fail.......\n");
					callback.onProcess(false, 0);
					log(sb.toString());
				}
			}
		});

	}


	/**
	 * Appends content to a fixed file in a fixed folder, creating both on first use. Any error is
	 * printed and dropped, so logging does not interrupt the media chain.
	 */
	private void log(String content){
		try {
			String sdtFilePath = "/sdcard/wlovelog";
			File logDir = new File(sdtFilePath);
			if(!logDir.exists()){
				logDir.mkdirs();
			}
			String fileName = "log-20190506.txt";
			File logFile = new File(logDir, fileName);
			if(!logFile.exists()){
				logFile.createNewFile();
			}
			try (FileWriter fileWriter = new FileWriter(logFile, true)) {
				fileWriter.write(content);
				fileWriter.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes one frame of the video to photoPath. callback receives the completion flag and the
	 * rotate value oriClip holds when the command ends.
	 */
	public void extractImage(String oriVideoPath, String photoPath,
	                         final MediaProcessCallback callback) throws Exception {
		Clip oriClip = new Clip();
		oriClip.path = oriVideoPath;
		oriClip.duration = 0.001;
		ffmpeg.convertToMPEG(oriClip, photoPath, new FfmpegInfoParser(oriClip) {
			@Override
			public void shellOut(String shellLine) {
				super.shellOut(shellLine);
			}
			@Override
			public void processComplete(boolean isComplete) {
				callback.onProcess(isComplete, oriClip.rotate);
			}
		});

	}

	/**
	 * The colour weights in each mixer string match those addImageFilter uses for the same index,
	 * so photos and videos filtered with one index get the same colour mix.
	 */
	private void initFilters() {
		filterList.add(null);
		// sepia
		filterList.add("colorchannelmixer=0.35:0.7044:0.1368:0.0:0.2990:0.5870:0.1140:0.0:0.2392:0.4696:0.0912:0.0:0:0:0:1.0");
		// ivory
		filterList.add("colorchannelmixer=1.0:1:0.1368:0.0:0.2990:1.0:0.1140:0.0:0.2392:0.4696:1:0.0:0:0:0:1.0");
		// blue
		filterList.add("colorchannelmixer=0.6:0.0:1.0:0.0:0.299:0.587:1.0:0.0:0.2392:0.4696:1.0:0.0:0:0:0:1.0");
		// mono
		filterList.add("colorchannelmixer=0.5:0.5:0.5:0.0:0.5:0.5:0.5:0.0:0.5:0.5:0.5:0.0:0:0:0:1.0");
	}

	/**
	 * Builds a new ARGB_8888 bitmap in which each pixel is a weighted sum of the source red, green
	 * and blue, clamped to 0–255. Any index other than 1 to 4 gives black pixels. Two int arrays
	 * of width×height are held at once.
	 */
	public Bitmap addImageFilter(Bitmap src, int index){
		int width = src.getWidth();
		int height = src.getHeight();
		int[] pixels = new int[width * height];
		int[] newPixels = new int[pixels.length];
		src.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++){
			int pixel = pixels[i];
			int red = Color.red(pixel);
			int green = Color.green(pixel);
			int blue = Color.blue(pixel);

			double dblRed = 0, dblBlue = 0, dblGreen = 0;
			switch (index){
				case 1:
					// sepia
					dblRed = 0.35 * red + 0.7044 * green + 0.1368 * blue;
					dblGreen = 0.299 * red + 0.587 * green + 0.114 * blue;
					dblBlue = 0.2392 * red + 0.4696 * green + 0.0912 * blue;
					break;
				case 2:
					// ivory
					dblRed = red * 1 + green + 0.1368 * blue;
					dblGreen = 0.299 * red + green * 1 + 0.114 * blue;
					dblBlue = red * 0.2392 + green * 0.4696 + blue;
					break;
				case 3:
					//blue
					dblRed = 0.6 * red + 0 * green + blue;
					dblGreen = red * 0.299 + green * 0.587 + blue;
					dblBlue = red * 0.2392 + green * 0.4696 + blue;
					break;
				case 4:
					// mono
					dblRed = 0.5 * red + 0.5 * green + 0.5 * blue;
					dblGreen = 0.5 * red + 0.5 * green + 0.5 * blue;
					dblBlue = 0.5 * red + 0.5 * green + 0.5 * blue;
					break;
				default:
					dblRed = 0;
					dblGreen = 0;
					dblBlue = 0;
					break;
			}
			// Clamping example: sepia on white (255,255,255) gives a red of 303.8, cut to 255,
			// with green 255 and blue 204.
			if(dblRed < 0){
				dblRed = 0;
			}
			if(dblRed > 255){
				dblRed = 255;
			}
			if(dblGreen < 0){
				dblGreen = 0;
			}
			if(dblGreen > 255){
				dblGreen = 255;
			}
			if (dblBlue < 0) {
				dblBlue = 0;
			}

			if (dblBlue > 255) {
				dblBlue = 255;
			}

			// Color.rgb sets alpha to 255, so source transparency is not kept, and the casts drop
			// the fraction.
			newPixels[i] = Color.rgb((int) dblRed, (int) dblGreen, (int) dblBlue);
		}
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.setPixels(newPixels, 0, width, 0, 0, width, height);
		return bmp;
	}

	public interface MediaProcessCallback{
		/**
		 * rotate is in degrees (0, 90, 180 or 270), from extractImage.
		 */
		void onProcess(boolean isSuccess, int rotate);
	}

}
