/*
 * Callbacks a host activity implements so that the edit fragments can go back or move on to the
 * clip, filter and upload screens.
 */
package com.torralix.listener;

public interface OnMediaEditListener {

	void onPopBackFragment();
	
	void onShowImageClipView(String imagePath, int orientation, boolean isFromAlbum);
	
	void onShowImageFilterView(String imagePath);
	
	void onShowVideoFilterView(String videoPath, boolean isFromAlbum);
	
	void onShowUploadFormView(String photoPath, String videoPath, String mediaType);
	
}
