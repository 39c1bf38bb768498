/*
 * Distinct integer codes that tell media-edit and permission results apart when they come back.
 */
package com.torralix.constant;

public class RequestCode {
    public static final int RQ_MEDIA_EDIT = 1;
    public static final int RQ_PERMISSION_MEDIA = 2;
    public static final int RQ_PERMISSION_WRITE_STORAGE = 3;
}
