/*
 * Declares native lookups for the base URL and for paths keyed by LOGIN or UPLOAD.
 */
package com.torralix.service;

public class PathService {

	public static final int LOGIN = 0;
	public static final int UPLOAD = 1;

	public native String getPath(int pathKey);

	public native String getBaseUrl();

}
