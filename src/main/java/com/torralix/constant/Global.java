/*
 * Holds app-wide static values: the service base URL and the screen size, which MediaEditActivity
 * writes in pixels.
 */
package com.torralix.constant;

public class Global {
    public static String baseUrl = "https://api.service.example/";
    public static int screenWidth;
    public static int screenHeight;

    public static String getBaseUrl(){
        return baseUrl;
    }
}
