/*
 * Queries the external media store for images and videos. getAlbumList groups them into one row
 * per parent folder with a file count, and getMediaList lists one folder's items newest first;
 * both return null when the resolver gives no cursor. saveMediaToAlbum has the media scanner index
 * a file and reports its content URI, and scanner keeps the latest connection.
 */
package com.torralix.service;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.torralix.model.Album;
import com.torralix.model.Media;
import com.torralix.model.MediaType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumService {
	private Context context;
	private static final String IMAGE_MIME_TYPE = "image/png";
	private static final String NUM_OF_FILES = "numOfFiles";
	private MediaScannerConnection scanner;

	public AlbumService(Context context) {
		super();
		this.context = context;
	}

	public List<Album> getAlbumList() {
		// Naming the count NUM_OF_FILES lets the loop read it back by that name. With the grouping
		// below it counts the matching files per folder, while _ID, DATA and MEDIA_TYPE come from
		// one row of that folder as SQLite picks it.
		String[] projection = new String[] {
				MediaStore.Files.FileColumns._ID,
				MediaStore.Files.FileColumns.DATA,
				MediaStore.Files.FileColumns.MEDIA_TYPE,
				MediaStore.Files.FileColumns.PARENT,
				"count(" + MediaStore.Files.FileColumns.PARENT + ") as " + NUM_OF_FILES
		};
		Uri uri = MediaStore.Files.getContentUri("external");
		// The resolver wraps the selection in parentheses, so the ") group by (" closes that wrap
		// and turns the tail into GROUP BY PARENT, giving one row per folder that holds images or
		// videos.
		String selection = MediaStore.Files.FileColumns.MEDIA_TYPE
				+ " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
				+ " or " + MediaStore.Files.FileColumns.MEDIA_TYPE
				+ " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
				+ ") group by (" + MediaStore.Files.FileColumns.PARENT;

		Cursor cursor = context.getContentResolver().query(
				uri,
				projection,
				selection,
				null,
				null);
		List<Album> albumList = null;
		if(cursor != null){
			albumList = new ArrayList<>();
			while (cursor.moveToNext()){
				Album album = new Album();
				int parentFolderId = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT));
				album.setAlbumId(parentFolderId);
				int numOfMedia = cursor.getInt(cursor.getColumnIndex(NUM_OF_FILES));
				album.setFileNum(numOfMedia);
				String data = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
				album.setFilePath(data);
				// For DATA "/storage/DCIM/Camera/a.jpg", directoryPath is "/storage/DCIM/Camera"
				// and folderName is "Camera".
				String directoryPath = data.substring(0, data.lastIndexOf(File.separator));
				String folderName = directoryPath.substring(directoryPath.lastIndexOf(File.separator) + 1);
				album.setFolderName(folderName);
				int mediaType = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
				// The album's type comes from the one file its row describes, not from all the
				// files in the folder.
				album.setMediaType(MediaType.getMediaTypeStr(mediaType));
				albumList.add(album);
			}
			cursor.close();
		}
		// Null when the provider returns no cursor, an empty list when nothing matches.
		return albumList;
	}

	public List<Media> getMediaList(int albumId){
		String[] args = new String[]{
				"" + albumId,
				MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + "",
				MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ""
		};
		Uri uri = MediaStore.Files.getContentUri("external");
		// Written to sit inside the resolver's own parentheses, giving (PARENT=?) and
		// (MEDIA_TYPE=? or MEDIA_TYPE=?); the three args fill the placeholders in that order.
		String selection = MediaStore.Files.FileColumns.PARENT + "=?) and ("
				+ MediaStore.Files.FileColumns.MEDIA_TYPE + "=? or "
				+ MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
		Cursor cursor = context.getContentResolver().query(
				uri,
				null,
				selection,
				args,
				MediaStore.Images.Media.DATE_ADDED + " DESC"
		);
		List<Media> mediaList = null;
		if(cursor != null){
			mediaList = new ArrayList<>();
			while (cursor.moveToNext()){
				Media media = new Media();
				media.setMediaPath(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)));
				media.setMediaType(MediaType.getMediaTypeStr(cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE))));
				media.setOrientation(cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION)));
				mediaList.add(media);
			}
			cursor.close();
		}
		return mediaList;
	}

	/**
	 * Connecting triggers onMediaScannerConnected, which starts the scan; onScanCompleted then
	 * hands the URI to the listener and disconnects. A null mime type lets the scanner judge the
	 * file type itself.
	 */
	public void saveMediaToAlbum(final String filePath, final OnMediaSaveListener listener){
		// Each call's callbacks reach their own connection, so a second call before the first scan
		// ends leaves the first one alone.
		final MediaScannerConnection[] connection = new MediaScannerConnection[1];
		scanner = connection[0] = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
			@Override
			public void onMediaScannerConnected() {
				connection[0].scanFile(
						filePath,
						null);
			}

			@Override
			public void onScanCompleted(String path, Uri uri) {
				if(listener != null){
					listener.onSaveMedia(uri);
				}
				connection[0].disconnect();
			}
		});
		scanner.connect();
	}

	public interface OnMediaSaveListener{
		void onSaveMedia(Uri uri);
	}

}
