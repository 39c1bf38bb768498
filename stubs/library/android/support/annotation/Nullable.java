// Stand-in for android.support.annotation.Nullable (Android support annotations): a marker only.
package android.support.annotation;

/**
 * Marks a value that may be null.
 */
public @interface Nullable {
}
