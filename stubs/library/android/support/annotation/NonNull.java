// Stand-in for android.support.annotation.NonNull (Android support annotations): a marker only.
package android.support.annotation;

/**
 * Marks a value that is never null.
 */
public @interface NonNull {
}
