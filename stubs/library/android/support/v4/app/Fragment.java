// Stand-in for android.support.v4.app.Fragment (Android support library): the framework Fragment.
package android.support.v4.app;

/**
 * The support fragment is the platform's own fragment here, so its life cycle, host and
 * permission callbacks come from {@link android.app.Fragment}.
 */
public class Fragment extends android.app.Fragment {
}
