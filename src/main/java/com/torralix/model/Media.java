package com.torralix.model;

import java.io.Serializable;

/**
 * A photo or video picked or made by the user. It is Serializable so it can be passed in intents.
 */
public class Media implements Serializable {

	/**
	 * Fixed so that serialized instances passed in intents still read back after compatible
	 * changes to the class.
	 */
	private static final long serialVersionUID = 4513202869133574913L;

	private String mediaPath;

	/**
	 * One of the MediaType strings, "PHOTO" or "VIDEO".
	 */
	private String mediaType;

	/**
	 * Rotation in degrees as the media index records it.
	 */
	private int orientation;

	public String getMediaPath() {
		return mediaPath;
	}

	public void setMediaPath(String mediaPath) {
		this.mediaPath = mediaPath;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public int getOrientation() {
		return orientation;
	}

	/**
	 * Stored as given; no range is enforced here.
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

}
