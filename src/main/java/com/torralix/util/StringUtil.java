package com.torralix.util;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class StringUtil {

    /**
     * @return whether the text looks like name@domain.tld
     */
    public static boolean isEmail(String email) {
        return email != null && email.matches("[\\w.%+-]+@([\\w-]+\\.)+[A-Za-z]{2,}");
    }

    /**
     * @return the url's query parameters, decoded, the first value of each name; null when there
     * are none
     */
    public static Map<String, String> getParams(String url) {
        Uri uri = Uri.parse(url);
        // Opaque URIs such as mailto:x have no query to read.
        if (uri.isOpaque()) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        for (String name : uri.getQueryParameterNames()) {
            // For a repeated name only the first value is kept, already decoded.
            params.put(name, uri.getQueryParameter(name));
        }
        return params.isEmpty() ? null : params;
    }
}
