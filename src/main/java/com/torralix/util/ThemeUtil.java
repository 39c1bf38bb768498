package com.torralix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The colour theme: a resource name prefix such as "pink_" that themed drawables and colours
 * start with. The chosen prefix is kept across launches.
 */
public class ThemeUtil {

    /**
     * The app's only theme, used until another is set.
     */
    private static final String DEFAULT_THEME = "pink_";

    private static final String KEY_THEME = "theme";

    private static ThemeUtil instance;

    private final Context context;

    private final SharedPreferences preferences;

    private ThemeUtil(Context context) {
        this.context = context;
        // The preferences file is private to the app, so the theme survives restarts.
        preferences = context.getSharedPreferences("theme", Context.MODE_PRIVATE);
    }

    public static synchronized ThemeUtil getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, not the caller's, since the instance lives as long
            // as the process.
            instance = new ThemeUtil(context.getApplicationContext());
        }
        return instance;
    }

    public void setTheme(String prefix) {
        // apply writes to disk in the background; getTheme sees the new value at once.
        preferences.edit().putString(KEY_THEME, prefix).apply();
    }

    public String getTheme() {
        return preferences.getString(KEY_THEME, DEFAULT_THEME);
    }

    /**
     * Shows the drawable named theme prefix + name.
     */
    public void setImageTheme(ImageView imageView, String name) {
        imageView.setImageResource(getResId(name, "drawable"));
    }

    /**
     * Colours the text with the colour named theme prefix + name.
     */
    @SuppressWarnings("deprecation")
    public void setTextColorTheme(TextView textView, String name) {
        textView.setTextColor(context.getResources().getColor(getResId(name, "color")));
    }

    private int getResId(String name, String type) {
        // With the default theme, name "bg" looks up "pink_bg". getIdentifier gives 0 when no
        // resource has that name.
        return context.getResources().getIdentifier(getTheme() + name, type, context.getPackageName());
    }
}
