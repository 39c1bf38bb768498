// Stand-in for android.support.v4.app.FragmentManager (Android support library).
package android.support.v4.app;

/**
 * Hands on to the platform fragment manager of the activity.
 */
public class FragmentManager {

    private final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    public void popBackStack() {
        manager.popBackStack();
    }
}
