package com.torralix.model;

/**
 * A folder of media: its id, size and the file that stands for it in the album list.
 */
public class Album {

	/**
	 * Id of the folder in the media index; its files carry it as their parent.
	 */
	private int albumId;

	/**
	 * Number of files in the folder; the album's size.
	 */
	private int fileNum;

	/**
	 * Path of the file shown as the album's cover.
	 */
	private String filePath;

	/**
	 * The folder's name; the cover file's path is kept in filePath.
	 */
	private String folderName;

	/**
	 * MediaType string of the cover file.
	 */
	private String mediaType;

	public int getAlbumId() {
		return albumId;
	}

	public void setAlbumId(int albumId) {
		this.albumId = albumId;
	}

	public void setFileNum(int fileNum) {
		this.fileNum = fileNum;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

}
