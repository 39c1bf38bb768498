package com.torralix.model;

/**
 * Media types as strings, compared with equals() against values passed between screens.
 */
public class MediaType {
	
	public static final String AUDIO = "AUDIO";
	public static final String PHOTO = "PHOTO";
	public static final String VIDEO = "VIDEO";
	
	/**
	 * Maps 1 to PHOTO, 2 to AUDIO and 3 to VIDEO. Any other code returns null.
	 */
	public static String getMediaTypeStr(int type) {
		if(type == 2) {
			return AUDIO;
		} else if(type == 1) {
			return PHOTO;
		} else if(type == 3) {
			return VIDEO;
		} else {
			return null;
		}
	}
	
}
