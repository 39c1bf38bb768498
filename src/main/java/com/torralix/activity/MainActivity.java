/*
 * Home screen for a logged-in wedding: it takes the User passed by LoginActivity, shows the
 * wedding date, the couple's names and the background image, and registers the device's Firebase
 * token with the wedding ID. A fading menu overlay lets the user open URL-backed content fragments
 * in the main container, start media capture behind a permission check, return home or log out.
 * Two fields drive the layout: isShowMenu says whether the overlay shows and must be set before
 * changeMenu reads it, and a non-null contentFragment means a page is open. A successful capture
 * result opens the Happily Ever After page.
 */
package com.torralix.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.torralix.R;
import com.torralix.constant.Global;
import com.torralix.constant.RequestCode;
import com.torralix.fragment.ContentFragment;
import com.torralix.fragment.HappilyContentFragment;
import com.torralix.model.User;
import com.torralix.service.UploadService;
import com.torralix.service.UserService;
import com.torralix.util.AnimUtil;
import com.torralix.util.ImageUtil;
import com.torralix.util.ViewUtil;
import com.torralix.view.MenuView;
import com.torralix.view.PopupDialog;

/**
 * MainActivity
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener,
        ContentFragment.OnMainMenuClickListener, MenuView.OnMenuItemClickListener {

    /**
     * True while the menu overlay is meant to be visible; changeMenu only animates to whatever
     * this holds.
     */
    private boolean isShowMenu = false;

    private FrameLayout menuContainerFL;

    private ImageView mainBGIV, mainMenuIV, mainlogoIV;

    private TextView timeTV, nameTV,txt;

    /**
     * The page in the content container, or null on the home view; replaced on each page choice
     * and set back to null only by HOME.
     */
    private ContentFragment contentFragment;

    private MenuView menuView;

    private User user;

    private UserService userService;
    private UploadService uploadService;

    /**
     * Filled asynchronously by initFCM; stays null until the token request succeeds, and is passed
     * as it is to logout.
     */
    private String deviceToken;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        init();
        setListener();
    }

    private void init() {
        userService = new UserService(this);
        uploadService  = new UploadService(this);
        Intent intent = getIntent();
        // The "user" extra must be present, since the lines below use it without a null check.
        user = (User) intent.getSerializableExtra("user");
        menuContainerFL = (FrameLayout) findViewById(R.id.fl_main_menu_container);
        mainBGIV = (ImageView) findViewById(R.id.iv_main_bg_image);
        mainMenuIV = (ImageView) findViewById(R.id.iv_main_menu);
        mainlogoIV = (ImageView) findViewById(R.id.im_main_logo);
        timeTV = (TextView) findViewById(R.id.tv_main_time);
        nameTV = (TextView) findViewById(R.id.tv_main_name);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/WSansNew-Bold.ttf");
        timeTV.setTypeface(typeface);
        timeTV.setText(user.getWeddingDate());
        Typeface typeface2 = Typeface.createFromAsset(getAssets(), "fonts/WSansNew-Bold.ttf");
        nameTV.setTypeface(typeface2);
        // Shows, for example, "A & B" from the groom and bride names; a null name would appear as
        // the text "null".
        nameTV.setText(user.getGroomName() + " & " + user.getBridalName());
        // The menu is built from the user before the background loads and before the token request
        // starts.
        initMenu();
        ImageUtil.displayImage(user.getBackgroundImage(), mainBGIV);
        initFCM();
    }

    private void initFCM(){
        // Runs on each creation of this screen; a failed task skips the upload with no retry.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                deviceToken = task.getResult().getToken();
                // Registers the token under this user's wedding ID; LOGOUT later sends the same
                // pair.
                uploadService.uploadToken(user.getWeddingID(),deviceToken);
            }
        });
    }

    private void initMenu() {
        menuView = new MenuView(this);
        menuView.init(user);
        // Added at index 0 so it is drawn beneath the container's other children, and starts
        // hidden until the first changeMenu.
        menuContainerFL.addView(menuView, 0);
        menuView.setVisibility(View.INVISIBLE);
        menuView.setOnMenuItemClickListener(this);
    }

    /**
     * 为组件注册事件
     */
    private void setListener() {
        mainMenuIV.setOnClickListener(this);
        // While the menu shows, this consumes every touch on the container so nothing underneath
        // reacts, and closes the menu when the finger lifts; otherwise touches pass through.
        menuContainerFL.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isShowMenu) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (contentFragment != null) {
                            // With a page open, closing leaves the home content hidden and the
                            // menu button gone, so only the page remains.
                            hideMenuAndMenuBtn();
                        } else {
                            isShowMenu = false;
                            changeMenu();
                            showMainContent(true);
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onMenuItemClick(MenuView.MenuType menuType) {
        switch (menuType) {
            // Same closing behaviour as lifting a finger on the container.
            case CLOSE:
                if (contentFragment != null) {
                    hideMenuAndMenuBtn();
                } else {
                    isShowMenu = false;
                    changeMenu();
                    showMainContent(true);
                }
                break;
            // HOME is the only path back to the home view: showMainContent(true) makes the menu
            // button visible again after hideMenuAndMenuBtn removed it, the blur source returns to
            // the background image, and the page fragment is removed.
            case HOME:
                isShowMenu = false;
                changeMenu();
                showMainContent(true);
                menuView.setBlurringView(mainBGIV);
                if (contentFragment != null) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.remove(contentFragment);
                    transaction.commit();
                    contentFragment = null;
                }
                break;
            // Each page item closes the menu, hides the home content and opens a new fragment
            // built from the session ID, the base URL plus the page's path resource, and its
            // title, replacing any previous page.
            case ONCE_UPON_A_TIME:
                isShowMenu = false;
                changeMenu();
                showMainContent(false);
                contentFragment = new ContentFragment(user.getSessionId(),
                        Global.getBaseUrl() + getString(R.string.once_upon_a_time_url),
                        getString(R.string.main_menu_once_upon_a_time));
                showContentFragment();
                break;
            case HAPPILY_EVER_AFTER:
                isShowMenu = false;
                changeMenu();
                showMainContent(false);
                // Happily Ever After uses its own fragment subclass; the same one opens after a
                // successful capture.
                contentFragment = new HappilyContentFragment(user.getSessionId(),
                        Global.getBaseUrl() + getString(R.string.happily_ever_after_url),
                        getString(R.string.main_menu_happily_ever_after));
                showContentFragment();
                break;
            case SNAP:
                // Capture starts only when ViewUtil.checkClickable() returns true.
                if (ViewUtil.checkClickable()) {
                    startSnap();
                }
                break;
            case PREPPING_UP:
                isShowMenu = false;
                changeMenu();
                showMainContent(false);
                contentFragment = new ContentFragment(user.getSessionId(),
                        Global.getBaseUrl() + getString(R.string.predding_wedding_url),
                        getString(R.string.main_menu_prepping_up));
                showContentFragment();
                break;
            case WHERE_AND_WHEN:
                isShowMenu = false;
                changeMenu();
                showMainContent(false);
                contentFragment = new ContentFragment(user.getSessionId(),
                        Global.getBaseUrl() + getString(R.string.where_when_url),
                        getString(R.string.main_menu_where_when));
                showContentFragment();
                break;
            case SEATING_PLAN:
                isShowMenu = false;
                changeMenu();
                showMainContent(false);
                contentFragment = new ContentFragment(user.getSessionId(),
                        Global.getBaseUrl() + getString(R.string.seating_plan_url),
                        getString(R.string.main_menu_seating_plan));
                showContentFragment();
                break;
            case LOGOUT:
                // Logs out with the wedding ID and whatever token is held, possibly null, then
                // opens LoginActivity with no "user" extra, so no automatic login happens there.
                userService.logout(user.getWeddingID(),deviceToken);
                finish();
                startActivity(new Intent(this, LoginActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Closes the menu without restoring the home content.
            case R.id.fl_main_menu_container:
                if (isShowMenu) {
                    isShowMenu = false;
                    changeMenu();
                }
                break;
            case R.id.iv_main_menu:
                // With a page open, this hides the menu and the button itself; on the home view it
                // toggles the menu, and the home content is shown exactly when the menu is not.
                if (contentFragment != null) {
                    hideMenuAndMenuBtn();
                } else {
                    isShowMenu = !isShowMenu;
                    changeMenu();
                    showMainContent(!isShowMenu);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 启动照功能
     */
    private void startSnap() {
        // Runtime permissions apply only from Android M; RQ_PERMISSION_MEDIA is handled in
        // onRequestPermissionsResult, and RQ_MEDIA_EDIT marks the capture screen's result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // All three permissions must already be granted to go straight to capture; if any is
            // missing, all three are requested together.
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(new Intent(MainActivity.this, MediaEditActivity.class), RequestCode.RQ_MEDIA_EDIT);
            } else {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO}, RequestCode.RQ_PERMISSION_MEDIA);
            }
        } else {
            // Before Android M these permissions are granted at install time, so capture starts
            // directly.
            startActivityForResult(new Intent(this, MediaEditActivity.class), RequestCode.RQ_MEDIA_EDIT);
        }
    }

    /**
     * 显示内容界面
     */
    private void showContentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // replace drops whichever page was in the container; the commit is applied asynchronously.
        transaction.replace(R.id.fl_main_content_container, contentFragment);
        transaction.commit();
        // Ends with the menu closed and the menu button removed, leaving the page in place.
        hideMenuAndMenuBtn();
    }

    @Override
    public void onShowMenu() {
        // Called when the open page asks for the menu; opens it and hides the home content.
        isShowMenu = true;
        changeMenu();
        showMainContent(false);
    }

    @Override
    public void onShowBlurringView(View blurView) {
        // Lets the open page supply the view the menu blurs; HOME sets it back to the background
        // image.
        menuView.setBlurringView(blurView);
    }

    /**
     * show / hide menu
     */
    private void changeMenu() {
        if (isShowMenu) {
            // The fade starts before the visibility change; closing uses GONE, while initMenu
            // started the menu as INVISIBLE.
            AnimUtil.animFromRes(this, menuView, R.anim.fade_in, null);
            menuView.setVisibility(View.VISIBLE);
        } else {
            AnimUtil.animFromRes(this, menuView, R.anim.fade_out, null);
            menuView.setVisibility(View.GONE);
        }
    }

    /**
     * 显示 / 隐藏 主要界面
     *
     * @param show 是否显示
     */
    private void showMainContent(boolean show) {
        if (show) {
            mainlogoIV.setVisibility(View.VISIBLE);
            mainMenuIV.setVisibility(View.VISIBLE);
            timeTV.setVisibility(View.VISIBLE);
            nameTV.setVisibility(View.VISIBLE);
        } else {
            mainlogoIV.setVisibility(View.INVISIBLE);
            mainMenuIV.setVisibility(View.INVISIBLE);
            timeTV.setVisibility(View.INVISIBLE);
            nameTV.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * 隐藏Menu
     */
    private void hideMenuAndMenuBtn() {
        isShowMenu = false;
        // GONE also takes the button out of layout; only showMainContent(true) brings it back.
        mainMenuIV.setVisibility(View.GONE);
        changeMenu();
    }

    /**
     * [生命周期] on activity comeback
     *
     * @param requestCode code
     * @param resultCode  code
     * @param resultIntent intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // Only a successful capture counts; a cancelled one or any other request code does nothing
        // here.
        if (resultCode == RESULT_OK && requestCode == RequestCode.RQ_MEDIA_EDIT) {
            PopupDialog.showDialog(this, null, null, getString(R.string.upload_success),
                    getString(R.string.common_ok), null, null);
            // After the success message, the Happily Ever After page opens, replacing any page
            // that was showing.
            contentFragment = new HappilyContentFragment(user.getSessionId(),
                    Global.getBaseUrl() + getString(R.string.happily_ever_after_url),
                    getString(R.string.main_menu_happily_ever_after));
            showContentFragment();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The open page receives every permission result first, whatever the request code.
        if(contentFragment != null){
            contentFragment.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
        switch (requestCode) {
            case RequestCode.RQ_PERMISSION_MEDIA:
                // An empty result array, such as after a cancelled request, grants nothing.
                boolean permit = grantResults.length > 0;
                // Any single denial blocks capture; for example, results {GRANTED, GRANTED,
                // DENIED} set permit to false and nothing starts.
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        permit = false;
                        break;
                    }
                }
                // With all three granted, capture starts straight away, just as in startSnap.
                if (permit) {
                    startActivityForResult(new Intent(MainActivity.this, MediaEditActivity.class), RequestCode.RQ_MEDIA_EDIT);
                }
                break;
            default:
                break;
        }
    }
}
