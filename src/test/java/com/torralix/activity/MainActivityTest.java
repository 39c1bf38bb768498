/*
 * Runs MainActivity under Robolectric against the shared local wedding backend, logged in as a
 * guest of wedding W1001. Set-up points Global.baseUrl at that backend, builds the activity and
 * reads the Firebase instance token the device should register. One test checks the home screen's
 * date, names, font and background, and that the token reaches the backend. The other logs out
 * through the menu and checks the stored user, the next screen and that the backend drops the
 * token.
 */
package com.torralix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.torralix.Device;
import com.torralix.R;
import com.torralix.backend.WeddingBackend;
import com.torralix.constant.Global;
import com.torralix.service.UserService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private WeddingBackend backend;

    private MainActivity main;

    private String token;

    @Before
    public void setUp() {
        backend = WeddingBackend.shared();
        // Set before the activity is built, so that what it loads at start-up comes from the
        // shared backend.
        Global.baseUrl = backend.url();
        main = Robolectric.buildActivity(MainActivity.class, LoginActivityTest.logIn("W1001")).setup().visible().get();
        token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    @Test
    public void showsTheWeddingAndSendsTheDeviceToken() {
        TextView time = main.findViewById(R.id.tv_main_time);
        TextView names = main.findViewById(R.id.tv_main_name);
        assertEquals("2027-06-12", time.getText().toString());
        assertEquals("Tom & Ann", names.getText().toString());
        // The font is checked by text width: a paint with the bundled bold font must measure each
        // text as the view's paint does, within 0.01 px, and the default typeface must not, so a
        // view left on the default font fails.
        Typeface font = Typeface.createFromAsset(main.getAssets(), "fonts/WSansNew-Bold.ttf");
        for (TextView view : new TextView[] {time, names}) {
            String text = view.getText().toString();
            Paint paint = new Paint(view.getPaint());
            paint.setTypeface(font);
            float width = paint.measureText(text);
            assertEquals(width, view.getPaint().measureText(text), 0.01f);
            paint.setTypeface(Typeface.DEFAULT);
            assertNotEquals(width, paint.measureText(text), 0.01f);
        }
        ImageView background = main.findViewById(R.id.iv_main_bg_image);
        // The background arrives asynchronously, so the test waits until the image view holds a
        // drawable before reading pixels.
        Device.idleUntil(() -> background.getDrawable() != null);
        // The first pixel of the file the backend serves is the reference for the shown bitmap's
        // first pixel.
        int sent = BitmapFactory.decodeStream(WeddingBackend.class.getResourceAsStream("backgrounds/W1001.png"))
                .getPixel(0, 0);
        // shown as RGB 565
        assertEquals(sent & 0xf8fcf8, ((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(0, 0) & 0xf8fcf8);
        // Sending the token is asynchronous too; idleUntil keeps the device running until the
        // backend lists the token for W1001.
        Device.idleUntil(() -> backend.tokens("W1001").contains(token));
    }

    @Test
    public void logOutForgetsTheGuestAndTheToken() {
        // Waits for registration first, so the last check sees the token removed rather than never
        // sent.
        Device.idleUntil(() -> backend.tokens("W1001").contains(token));
        main.findViewById(R.id.iv_main_menu).performClick();
        ArrayList<View> found = new ArrayList<>();
        // The row is found by its label, and the click goes to the label's parent view, which
        // takes the tap.
        main.getWindow().getDecorView().findViewsWithText(found, "LOG OUT", View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        // After logout no user is stored, MainActivity finishes and LoginActivity is the next
        // activity started.
        assertNull(new UserService(main).getUserInfo());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        Device.idleUntil(() -> !backend.tokens("W1001").contains(token));
    }
}
