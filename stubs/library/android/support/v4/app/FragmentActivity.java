// Stand-in for android.support.v4.app.FragmentActivity (Android support library).
package android.support.v4.app;

import android.app.Activity;

/**
 * An activity whose support fragment manager wraps the platform one.
 */
public class FragmentActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public FragmentManager getSupportFragmentManager() {
        // A new wrapper on each call.
        return new FragmentManager(getFragmentManager());
    }
}
