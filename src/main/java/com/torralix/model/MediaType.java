package com.torralix.model;

import android.provider.MediaStore;

/**
 * Media types as strings, compared with equals() against values passed between screens.
 */
public class MediaType {
	
	public static final String AUDIO = "AUDIO";
	public static final String PHOTO = "PHOTO";
	public static final String VIDEO = "VIDEO";
	
	/**
	 * Maps MediaStore's image, audio and video file types to PHOTO, AUDIO and VIDEO. Any other
	 * code returns null.
	 */
	public static String getMediaTypeStr(int type) {
		if(type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
			return AUDIO;
		} else if(type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
			return PHOTO;
		} else if(type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
			return VIDEO;
		} else {
			return null;
		}
	}
	
}
