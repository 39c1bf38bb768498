/*
 * Drives MainActivity's menu and the content pages it opens, using a user built in each test
 * instead of a login. start builds the activity from an Intent carrying that User and takes the
 * MenuView out of its container. Helpers click views, pick menu rows by label, read the current
 * page fragment and check which of menu, home header and menu button are shown. Tests cover
 * opening and closing the menu, the rows each kind of user sees, page addresses with the session
 * ID, links inside pages, the photo buttons and the permission requests they raise.
 */
package com.torralix.activity;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mmin18.widget.RealtimeBlurView;
import com.torralix.R;
import com.torralix.backend.WeddingBackend;
import com.torralix.constant.Global;
import com.torralix.fragment.ContentFragment;
import com.torralix.fragment.HappilyContentFragment;
import com.torralix.model.Media;
import com.torralix.model.User;
import com.torralix.util.ViewUtil;
import com.torralix.view.MenuView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * The three permissions the snap action asks for; tests grant them up front or answer the
     * request for them in this order.
     */
    private static final String[] SNAP = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private MenuView menu;

    @Before
    public void setUp() {
        // Pages load from Global.baseUrl plus a path, so the expected addresses below are built
        // from the same backend address.
        Global.baseUrl = WeddingBackend.shared().url();
        app = RuntimeEnvironment.getApplication();
        // Taps are timed by a clock that restarts with each test.
        ReflectionHelpers.setStaticField(ViewUtil.class, "lastClickTime", -500L);
    }

    /**
     * hide and loginType decide the menu's rows; the other fields are fixed, and the session ID S1
     * is what page addresses carry. Calling start again replaces controller, main and menu with a
     * fresh activity.
     */
    private void start(boolean hide, String loginType) {
        User user = new User();
        user.setWeddingID("W1001");
        user.setSessionId("S1");
        user.setGroomName("Tom");
        user.setBridalName("Ann");
        user.setWeddingDate("2027-06-12");
        user.setHidePreWeddingPhoto(hide);
        user.setLoginType(loginType);
        user.setBackgroundImage(Global.baseUrl + "backgrounds/W1001.png");
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("user", user)).setup().visible();
        main = controller.get();
        // The casts assume the MenuView is the first child of its container.
        menu = (MenuView) ((ViewGroup) main.findViewById(R.id.fl_main_menu_container)).getChildAt(0);
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    /**
     * Clicks the parent of the first view showing the label, which is the row that handles the
     * tap; a label not found fails with an index error.
     */
    private void item(String text) {
        ArrayList<View> found = new ArrayList<>();
        menu.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
    }

    /**
     * Pending fragment transactions are run first, so a page opened by the last click is already
     * attached; null means no page is open, which is home.
     */
    private ContentFragment page() {
        main.getFragmentManager().executePendingTransactions();
        return (ContentFragment) main.getFragmentManager().findFragmentById(R.id.fl_main_content_container);
    }

    /**
     * A down and an up at (5,5) on the activity, away from the buttons; the tests expect this tap
     * to close an open menu.
     */
    private void touchMenu() {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            main.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        }
    }

    /**
     * Each argument is a View visibility constant; the home header counts as logo, names and date
     * together.
     */
    private void assertScreen(int menuShown, int homeShown, int buttonShown) {
        assertEquals(menuShown, menu.getVisibility());
        for (int id : new int[]{R.id.im_main_logo, R.id.tv_main_name, R.id.tv_main_time}) {
            assertEquals(homeShown, main.findViewById(id).getVisibility());
        }
        assertEquals(buttonShown, main.findViewById(R.id.iv_main_menu).getVisibility());
    }

    /** Labels, with "|" for a white divider beside an item, "-" for one below a row. */
    private static void describe(View view, StringBuilder text) {
        // Walks the menu depth first: text views add their label, groups recurse, image views are
        // skipped, and any other view must be a white divider.
        if (view instanceof TextView) {
            text.append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), text);
            }
        } else if (!(view instanceof ImageView)) {
            assertEquals(Color.WHITE, ((ColorDrawable) view.getBackground()).getColor());
            // A divider 2 px wide stands beside an item and adds "|"; any other width is taken as
            // a row divider and adds "-".
            text.append(view.getLayoutParams().width == 2 ? "|" : "-");
        }
    }

    private String menuItems() {
        StringBuilder text = new StringBuilder();
        describe(menu.findViewById(R.id.menu_container), text);
        return text.toString();
    }

    /**
     * Covers each way to close the menu (close icon, a tap anywhere, choosing an item) on home and
     * on a page. On home, closing brings back the header and button; on a page the header stays
     * hidden and the main button stays gone, since the page's own menu button opens the menu.
     */
    @Test
    public void menuOpensAndClosesEachWay() {
        start(false, "GUEST");
        // The menu's first layer is a live blur view behind the items.
        assertTrue(((ViewGroup) menu.getChildAt(0)).getChildAt(0) instanceof RealtimeBlurView);
        assertEquals(INVISIBLE, menu.getVisibility());
        click(R.id.iv_main_menu);
        assertTrue(menu.getAnimation() instanceof AlphaAnimation);
        assertScreen(VISIBLE, INVISIBLE, INVISIBLE);
        click(menu, R.id.img_close);
        assertScreen(GONE, VISIBLE, VISIBLE);
        click(R.id.iv_main_menu);
        // A tap while the menu is open closes it just as the close icon does.
        touchMenu();
        assertScreen(GONE, VISIBLE, VISIBLE);

        click(R.id.iv_main_menu);
        item("SEATING PLAN");
        assertScreen(GONE, INVISIBLE, GONE);
        click(page().getView(), R.id.content_menu_btn);
        assertScreen(VISIBLE, INVISIBLE, INVISIBLE);
        touchMenu();
        assertScreen(GONE, INVISIBLE, GONE);
        click(page().getView(), R.id.content_menu_btn);
        click(menu, R.id.img_close);
        assertScreen(GONE, INVISIBLE, GONE);
        click(page().getView(), R.id.content_menu_btn);
        // Choosing HOME removes the page, so page() returns null and the home header returns.
        item("HOME");
        assertNull(page());
        assertScreen(GONE, VISIBLE, VISIBLE);
    }

    /**
     * Each start builds a new activity, so each string reflects only that user.
     */
    @Test
    public void menuItemsFollowTheUser() {
        start(false, "GUEST");
        // Read as rows: for a guest, "ONCE UPON A TIME|HAPPILY EVER AFTER" is the first row,
        // "SNAP|WHERE & WHEN" the next, and so on. Clients gain PREPPING UP, and hiding the
        // pre-wedding photo drops ONCE UPON A TIME, which shifts how the rest pair into rows.
        assertEquals("ONCE UPON A TIME|HAPPILY EVER AFTER-SNAP|WHERE & WHEN-SEATING PLAN|HOME-LOG OUT", menuItems());
        start(true, "CLIENT");
        assertEquals("HAPPILY EVER AFTER|SNAP-PREPPING UP|WHERE & WHEN-SEATING PLAN|HOME-LOG OUT", menuItems());
        start(false, "CLIENT");
        assertEquals("ONCE UPON A TIME|HAPPILY EVER AFTER-SNAP|PREPPING UP-WHERE & WHEN|SEATING PLAN-HOME|LOG OUT",
                menuItems());
    }

    /**
     * pages holds label and path pairs, so the loop steps by two; only i == 2 must be a
     * HappilyContentFragment. For example, HAPPILY EVER AFTER must load baseUrl +
     * "happily_ever_after?session_id=S1" with JavaScript and DOM storage on.
     */
    @Test
    public void eachPageLoadsItsAddressWithTheSession() {
        start(false, "CLIENT");
        InputMethodManager keyboard = app.getSystemService(InputMethodManager.class);
        String[] pages = {"ONCE UPON A TIME", "once_upon_a_time", "HAPPILY EVER AFTER", "happily_ever_after",
                "PREPPING UP", "prepping_up", "WHERE & WHEN", "where_when", "SEATING PLAN", "seating_plan"};
        click(R.id.iv_main_menu);
        for (int i = 0; i < pages.length; i += 2) {
            item(pages[i]);
            ContentFragment page = page();
            assertEquals(i == 2, page instanceof HappilyContentFragment);
            assertEquals(pages[i], ((TextView) page.getView().findViewById(R.id.content_title)).getText());
            WebView web = page.getView().findViewById(R.id.content_web_view);
            assertEquals(Global.baseUrl + pages[i + 1] + "?session_id=S1", shadowOf(web).getLastLoadedUrl());
            assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
            // The keyboard is shown on the web view before each menu press, so the test proves
            // that the page's menu button hides it.
            keyboard.showSoftInput(web, 0);
            click(page.getView(), R.id.content_menu_btn);
            assertFalse(shadowOf(keyboard).isSoftInputVisible());
            // The menu stays open after each check, so the next item() picks from it without
            // another click on the main button.
            assertEquals(VISIBLE, menu.getVisibility());
        }
    }

    /**
     * Asks the page's WebViewClient to handle url, requires it to be consumed, and returns the
     * intent it started after checking its action.
     */
    private Intent opened(WebViewClient client, WebView web, String url, String action) {
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }

    /**
     * Share links open a chooser wrapping an ACTION_SEND; the shared text is returned for
     * comparison.
     */
    private String shared(WebViewClient client, WebView web, String query) {
        Intent chooser = opened(client, web, Global.baseUrl + "share?" + query, Intent.ACTION_CHOOSER);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void pageLinksAndLoading() {
        start(false, "GUEST");
        click(R.id.iv_main_menu);
        item("WHERE & WHEN");
        View view = page().getView();
        WebView web = view.findViewById(R.id.content_web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();

        String mail = "mailto:ann@example.com";
        assertEquals(mail, opened(client, web, mail, Intent.ACTION_SENDTO).getDataString());
        assertEquals("tel:123", opened(client, web, "tel:123", Intent.ACTION_DIAL).getDataString());
        // With checkActivities on, Robolectric throws when no activity resolves an intent; the
        // calls below must still neither throw nor return false.
        shadowOf(app).checkActivities(true); // no mail app or dialer
        assertTrue(client.shouldOverrideUrlLoading(web, mail) && client.shouldOverrideUrlLoading(web, "tel:123"));
        shadowOf(app).checkActivities(false);
        // The shared text is the decoded text, a newline, then the video if given, else the
        // picture; with both present, v.mp4 is used rather than p.jpg.
        assertEquals("Hi all\nv.mp4", shared(client, web, "text=Hi%20all&video=v.mp4&picture=p.jpg"));
        assertEquals("Hi all\np.jpg", shared(client, web, "text=Hi%20all&picture=p.jpg"));
        String other = Global.baseUrl + "gallery";
        // Any other address is loaded in the same web view, and no activity is started.
        client.shouldOverrideUrlLoading(web, other);
        assertEquals(other, shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(main).getNextStartedActivity());

        View loading = view.findViewById(R.id.loading_container);
        AnimationDrawable frames = (AnimationDrawable) view.findViewById(R.id.loading_image).getBackground();
        // onPageFinished hides the loading overlay and stops its frame animation; onPageStarted
        // shows it and starts the animation again.
        client.onPageFinished(web, other);
        assertEquals(INVISIBLE, loading.getVisibility());
        assertFalse(frames.isRunning());
        client.onPageStarted(web, other, null);
        assertEquals(VISIBLE, loading.getVisibility());
        assertTrue(frames.isRunning());
    }

    /**
     * Pops the next activity started for a result and checks its class and request code: 0 for the
     * album picker, 1 for the media editor.
     */
    private void assertStarted(Class<? extends Activity> activity, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(activity.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
    }

    /**
     * Lets 500 ms pass first so the tap is not taken as a repeat of the last one; the test below
     * shows that a tap right after it is ignored.
     */
    private void snap(View page) {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        click(page, R.id.content_snap_btn);
    }

    /**
     * Refresh hides itself and reloads once; upload opens the album picker, whose result is passed
     * on to the media editor with the same Media; snap and the SNAP item open the editor directly;
     * and after recreation the Happily page is back.
     */
    @Test
    public void happilyPageButtons() {
        shadowOf(app).grantPermissions(SNAP);
        start(false, "GUEST");
        click(R.id.iv_main_menu);
        item("HAPPILY EVER AFTER");
        View view = page().getView();
        click(view, R.id.content_refresh);
        assertEquals(INVISIBLE, view.findViewById(R.id.content_refresh).getVisibility());
        assertEquals(1, shadowOf((WebView) view.findViewById(R.id.content_web_view)).getReloadInvocations());

        click(view, R.id.content_upload_photo_btn);
        // The intent is peeked rather than popped, so assertStarted can still pop it while the
        // result is sent for the same intent.
        Intent album = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertStarted(ChooseAlbumActivity.class, 0);
        Media media = new Media();
        media.setMediaPath("/sdcard/a.jpg");
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("media", media));
        assertEquals("/sdcard/a.jpg", ((Media) shadowOf(main).peekNextStartedActivityForResult().intent
                .getSerializableExtra("media")).getMediaPath());
        assertStarted(MediaEditActivity.class, 1);

        snap(view);
        // Tapped again at once, the button does nothing: one editor start is recorded, then the
        // queue is empty.
        click(view, R.id.content_snap_btn);
        assertStarted(MediaEditActivity.class, 1);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        click(page().getView(), R.id.content_menu_btn);
        // The menu click also counted as a tap, so time passes again before the SNAP item.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        item("SNAP");
        assertStarted(MediaEditActivity.class, 1);
        main = controller.recreate().get(); // turned: the system builds the page anew
        assertTrue(page() instanceof HappilyContentFragment);
    }

    /** Checks the last permission request and answers it through the system's dialog. */
    private void answer(int requestCode, String[] permissions, int... results) {
        // The request must match both code and names, and results are given in the order of
        // permissions, so they line up index by index.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * Request code 2 is used for the snap permissions and 3 for storage before the album. A denial
     * starts nothing, and a retry asks again; once everything is granted the matching activity
     * starts. The partial grant from the SNAP item still leaves snap asking for all three.
     */
    @Test
    public void happilyPageAsksForMissingPermissions() {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int yes = PackageManager.PERMISSION_GRANTED, no = PackageManager.PERMISSION_DENIED;
        start(false, "GUEST");
        click(R.id.iv_main_menu);
        item("SNAP");
        answer(2, SNAP, yes, no, yes);
        item("HAPPILY EVER AFTER");
        View view = page().getView();
        click(view, R.id.content_upload_photo_btn);
        answer(3, storage, no);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        click(view, R.id.content_upload_photo_btn);
        answer(3, storage, yes);
        assertStarted(ChooseAlbumActivity.class, 0);
        snap(view);
        answer(2, SNAP, yes, yes, yes);
        assertStarted(MediaEditActivity.class, 1);
    }
}
