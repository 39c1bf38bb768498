/*
 * Runs LoginActivity against WeddingBackend, with Global.baseUrl pointed at it, filling the three
 * form fields and pressing login as a user would. Success is seen through the MainActivity intent,
 * the user that UserService stores, and the guest record the backend keeps per wedding. Failures
 * are seen through the alert each check raises, which confirm reads and dismisses before the next
 * attempt. The backend is shared, so its guest records can outlast a single test.
 */
package com.torralix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.torralix.Device;
import com.torralix.R;
import com.torralix.backend.WeddingBackend;
import com.torralix.constant.Global;
import com.torralix.model.User;
import com.torralix.service.UserService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Order matches the values logIn takes: wedding id, name, email.
     */
    private static final int[] FORM = {R.id.login_wedding_id_text, R.id.login_name_text, R.id.login_email_text};

    private Application app;

    private WeddingBackend backend;

    @Before
    public void setUp() {
        backend = WeddingBackend.shared();
        Global.baseUrl = backend.url();
        app = RuntimeEnvironment.getApplication();
    }

    private static ActivityController<LoginActivity> open(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().visible();
    }

    /**
     * Sets each field in FORM order, so a call must pass at least three values.
     */
    private static void logIn(LoginActivity login, String... form) {
        for (int i = 0; i < FORM.length; i++) {
            ((EditText) login.findViewById(FORM[i])).setText(form[i]);
        }
        login.findViewById(R.id.login_btn).performClick();
    }

    /** Logs a guest in through the form; returns the intent that opens MainActivity. */
    static Intent logIn(String weddingId) {
        LoginActivity login = open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).get();
        logIn(login, weddingId, "Kim Lee", "kim@example.com");
        // The backend's answer arrives through work posted to the main looper, so the looper is
        // run until the activity finishes.
        Device.idleUntil(login::isFinishing);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    /**
     * Builds the record the backend is expected to keep for a guest; receive_info is "Y" when the
     * guest accepted and empty otherwise, as the tests below show.
     */
    private static Map<String, String> guest(String name, String email, String receiveInfo) {
        Map<String, String> guest = new HashMap<>();
        guest.put("name", name);
        guest.put("email", email);
        guest.put("receive_info", receiveInfo);
        return guest;
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog already dismissed counts as none, so a wait cannot pass on the message from an
        // earlier attempt.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The popup shows the message with the loading popup gone; OK closes it. */
    private static void confirm(LoginActivity login, String message) {
        Device.idleUntil(() -> shownDialog() != null);
        AlertDialog dialog = shownDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertFalse(((PopupWindow) ReflectionHelpers.getField(login, "loading")).isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the dismissal so the next attempt starts with no dialog showing.
        ShadowLooper.idleMainLooper();
    }

    private void assertBackground(int drawable, CheckBox box) {
        // Checkbox state is read from the drawable its background was built from.
        assertEquals(drawable, shadowOf(box.getBackground()).getCreatedFromResId());
    }

    @Test
    public void loginStoresTheGuestAndOpensMain() {
        LoginActivity login = open(new Intent(app, LoginActivity.class)).get();
        CheckBox accept = login.findViewById(R.id.login_accept_ckb);
        accept.performClick();
        assertBackground(R.drawable.checkbox_check, accept);
        accept.performClick();
        assertBackground(R.drawable.checkbox_uncheck, accept);
        // The third click leaves the box checked, which later shows as accept true and
        // receive_info "Y".
        accept.performClick();
        // Spaces around the wedding id are trimmed before sending, as the stored id shows.
        logIn(login, " W1001 ", "Kim Lee", "kim@example.com");
        Device.idleUntil(login::isFinishing);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        User user = (User) main.getSerializableExtra("user");
        // The groom name and background URL come from the backend's reply for W1001.
        assertEquals(Arrays.asList("W1001", "Tom", backend.url() + "backgrounds/W1001.png"),
                Arrays.asList(user.getWeddingID(), user.getGroomName(), user.getBackgroundImage()));
        User stored = new UserService(app).getUserInfo();
        assertEquals(Arrays.asList("W1001", "Kim Lee", "kim@example.com", true),
                Arrays.asList(stored.getWeddingID(), stored.getName(), stored.getEmail(), stored.isAccept()));
        assertEquals(guest("Kim Lee", "kim@example.com", "Y"), backend.guest("W1001"));
    }

    @Test
    public void eachCheckStopsTheLoginWithItsMessage() {
        ActivityController<LoginActivity> controller = open(new Intent(app, LoginActivity.class));
        logIn(controller.get(), " ", "", "");
        // The first blank submit leaves a dialog open across the recreate below.
        Window open = shownDialog().getWindow();
        LoginActivity login = controller.recreate().get(); // turned with the message open,
        open.getWindowManager().removeViewImmediate(open.getDecorView()); // which goes with the activity
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // Removing the active network makes the attempt fail with network_error; the saved network
        // info is put back afterwards.
        shadowOf(network).setActiveNetworkInfo(null);
        logIn(login, "W1003", "Nobody Sent", "nobody@example.com");
        confirm(login, login.getString(R.string.network_error));
        shadowOf(network).setActiveNetworkInfo(online);
        // The trailing "?" turns whatever path the app appends into a query, so the backend
        // returns the PNG.
        Global.baseUrl = backend.url() + "backgrounds/W1001.png?"; // an answer that is no JSON
        logIn(login, "W1003", "Nobody Sent", "nobody@example.com");
        confirm(login, login.getString(R.string.network_error));
        Global.baseUrl = backend.url();
        // The remaining attempts walk the checks in order: empty id, empty name, empty email, an
        // email without a domain suffix, then an id the backend does not know.
        logIn(login, " ", "", "");
        confirm(login, login.getString(R.string.login_wedding_id_empty));
        logIn(login, "W1003", "", "");
        confirm(login, login.getString(R.string.login_name_empty));
        logIn(login, "W1003", "Nobody Sent", "");
        confirm(login, login.getString(R.string.login_email_empty));
        logIn(login, "W1003", "Nobody Sent", "nobody@example");
        confirm(login, login.getString(R.string.login_email_incorrect));
        logIn(login, "W0000", "Nobody Sent", "nobody@example.com");
        confirm(login, login.getString(R.string.login_error_wedding_id));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(new UserService(app).getUserInfo());
        Map<String, String> guest = backend.guest("W1003");
        // The record may be null or left by another test, since the backend is shared; either way
        // this guest must not be in it.
        assertNotEquals("Nobody Sent", guest == null ? null : guest.get("name"));
    }

    @Test
    public void weddingWithoutDateSendsTheGuestToTheSite() {
        LoginActivity login = open(new Intent(app, LoginActivity.class)).get();
        logIn(login, "W1002", "Kim Lee", "kim@example.com");
        // W1002 has no wedding day, so the backend points the guest at this page, which is
        // appended to the message.
        String site = backend.url() + "wedding_day";
        confirm(login, login.getString(R.string.login_input_wedding_day) + site);
        // OK on that message opens the page through a view intent rather than logging in.
        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(site), view.getData());
        assertNull(new UserService(app).getUserInfo());
        assertFalse(login.isFinishing());
    }

    @Test
    public void storedGuestLogsInOnceTheWindowHasFocus() {
        User stored = new User();
        stored.setWeddingID("W1003");
        stored.setName("Jo Park");
        stored.setEmail("jo@example.com");
        new UserService(app).saveUserInfo(stored, app);
        // The splash screen sees the stored user and starts LoginActivity, which the next line
        // opens from the started intent.
        Robolectric.buildActivity(SplashActivity.class).create();
        ActivityController<LoginActivity> controller = open(shadowOf(app).getNextStartedActivity());
        LoginActivity login = controller.get();
        EditText weddingId = login.findViewById(R.id.login_wedding_id_text);
        // Fields stay empty until the window gains focus.
        assertEquals("", weddingId.getText().toString());
        // Gaining focus fills the form from the stored user and logs in without a click.
        controller.windowFocusChanged(true);
        assertEquals("W1003", weddingId.getText().toString());
        Device.idleUntil(login::isFinishing);
        User user = (User) shadowOf(login).getNextStartedActivity().getSerializableExtra("user");
        // A login made from stored data is marked CLIENT.
        assertEquals(Arrays.asList("W1003", "CLIENT"), Arrays.asList(user.getWeddingID(), user.getLoginType()));
        // The stored user never accepted, so receive_info is sent empty.
        assertEquals(guest("Jo Park", "jo@example.com", ""), backend.guest("W1003"));
    }
}
