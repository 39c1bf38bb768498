/*
 * Login screen that validates the wedding ID, name, email and consent checkbox, sends them through
 * UserService, and on success opens MainActivity with the returned user. When started with a
 * "user" extra, it fills the fields from it and logs in once automatically when the window first
 * gains focus. A loading overlay covers each attempt and is dismissed on every exit path. A
 * successful reply without a wedding date keeps the user here and offers a link to the website
 * instead.
 */
package com.torralix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import com.torralix.R;
import com.torralix.constant.Global;
import com.torralix.model.User;
import com.torralix.service.DataCallback;
import com.torralix.service.UserService;
import com.torralix.util.InputMethodUtil;
import com.torralix.util.NetUtil;
import com.torralix.util.StringUtil;
import com.torralix.util.ThemeUtil;
import com.torralix.view.LoadingDialog;
import com.torralix.view.PopupDialog;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";

    private boolean isUat = true;

    private ImageButton loginBtn;

    private EditText weddingIDText, nameText, emailText;

    private CheckBox acceptCkb;

    /**
     * Mirrors the checkbox state; it is sent with the login request and picks the checkbox
     * drawable.
     */
    private boolean isAccept;

    /**
     * Ensures the automatic login runs only on the first focus gain, not each time the window
     * regains focus after a dialog or a return.
     */
    private boolean isFirstShow = true;

    private LoadingDialog loading;

    private UserService userService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        init();
        setListener();
    }

    private void init() {
        loginBtn = (ImageButton) findViewById(R.id.login_btn);
        weddingIDText = (EditText) findViewById(R.id.login_wedding_id_text);
        nameText = (EditText) findViewById(R.id.login_name_text);
        emailText = (EditText) findViewById(R.id.login_email_text);
        acceptCkb = (CheckBox) findViewById(R.id.login_accept_ckb);
        // Uses the same "pink_" prefix that a successful login later sets through ThemeUtil.
        loading = new LoadingDialog(this, "pink_");
        userService = new UserService(this);
    }

    private void setListener() {
        loginBtn.setOnClickListener(this);
        // Each check change updates isAccept and swaps the checkbox background between the checked
        // and unchecked images.
        acceptCkb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAccept = isChecked;
                setAccept();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on focus rather than in onCreate, so the loading overlay that login() anchors to
        // the decor view has a shown window to attach to.
        if (hasFocus && isFirstShow){
            isFirstShow = false;
            Intent intent = getIntent();
            // Without this extra the fields stay empty and no request is sent until the button is
            // pressed.
            final User user = (User) intent.getSerializableExtra("user");
            if (user !=null){
                weddingIDText.setText(user.getWeddingID());
                nameText.setText(user.getName());
                emailText.setText(user.getEmail());
                isAccept = user.isAccept();
                // Only a true flag touches the checkbox; setChecked(true) also fires the listener
                // when the state changes, and the explicit setAccept repeats the same drawable
                // update.
                if (isAccept){
                    acceptCkb.setChecked(true);
                    setAccept();
                }
                login();
            }
        }
    }

    private void setAccept() {
        if (isAccept) {
            acceptCkb.setBackgroundResource(R.drawable.checkbox_check);
        } else {
            acceptCkb.setBackgroundResource(R.drawable.checkbox_uncheck);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                login();
                break;
            default:
                break;
        }
    }

    private void login(){
        // The overlay goes up before any check, so every early return below must dismiss it.
        loading.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // Checks run in order: network, wedding ID, name, empty email, email format; the first
        // failure shows its message and stops.
        if (!NetUtil.hasNetwork(this)){
            loading.dismiss();
            showErrorMsg(getString(R.string.network_error));
            return;
        }
        // Inputs are trimmed, so a field of only spaces counts as empty.
        String weddingID = weddingIDText.getText().toString().trim();
        String name = nameText.getText().toString().trim();
        String email = emailText.getText().toString().trim();
        if (TextUtils.isEmpty(weddingID)){
            loading.dismiss();
            showErrorMsg(getString(R.string.login_wedding_id_empty));
            return;
        }
        if (TextUtils.isEmpty(name)){
            loading.dismiss();
            showErrorMsg(getString(R.string.login_name_empty));
            return;
        }
        if (TextUtils.isEmpty(email)){
            loading.dismiss();
            showErrorMsg(getString(R.string.login_email_empty));
            return;
        }
        if (!StringUtil.isEmail(email)){
            loading.dismiss();
            showErrorMsg(getString(R.string.login_email_incorrect));
            return;
        }
        InputMethodUtil.hideInputMethod(this);
        // The user built from the form, not the reply, is what gets saved locally on success.
        final User user = new User();
        user.setWeddingID(weddingID);
        user.setName(name);
        user.setEmail(email);
        user.setAccept(isAccept);
        userService.login(user, new DataCallback<User>() {
            @Override
            public void onSuccess(User data) {
                // A null reply is reported as a wrong wedding ID.
                if (data != null) {
                    loading.dismiss();
                    // 设置主题色
                    ThemeUtil.getInstance(LoginActivity.this).setTheme("pink_");
                    // A missing date, empty or the literal string "null", stops the flow here:
                    // nothing is saved and this screen stays open.
                    if (TextUtils.isEmpty(data.getWeddingDate())
                            || "null".equals(data.getWeddingDate())) {
                        // The message ends with the wedding-day URL formatted with the base URL;
                        // OK opens that same URL in a browser and Cancel does nothing more.
                        PopupDialog.showDialog(LoginActivity.this, null, null,
                                getString(R.string.login_input_wedding_day) + getString(R.string.login_input_wedding_day_url, Global.getBaseUrl()),
                                getString(R.string.common_ok),
                                getString(R.string.common_cancel),
                                new PopupDialog.PopupDialogListener() {

                            @Override
                            public void onConfirmClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(String.format(getString(R.string.login_input_wedding_day_url), Global.getBaseUrl())));
                                startActivity(intent);
                            }

                            @Override
                            public void onCancelClick(View v) {
                            }
                        });
                    } else {
                        // Saves the form's user, then copies its wedding ID onto the reply,
                        // because MainActivity reads the wedding ID from this object for token
                        // upload and logout.
                        userService.saveUserInfo(user, getApplicationContext());
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        data.setWeddingID(user.getWeddingID());
                        intent.putExtra("user", data);
                        LoginActivity.this.startActivity(intent);
                        // Finishing removes the login screen, so pressing back from MainActivity
                        // does not return here.
                        finish();
                    }
                } else {
                    loading.dismiss();
                    showErrorMsg(getString(R.string.login_error_wedding_id));
                }
            }
            @Override
            public void onFailure(String message) {
                // The failure text only goes to the log; the user sees the generic network error.
                Log.e(TAG, message);
                loading.dismiss();
                showErrorMsg(getString(R.string.network_error));
            }
        });
    }

    private void showErrorMsg(String msg){
        PopupDialog.showDialog(this, null, null, msg, getString(R.string.common_ok), null, null);
    }
}
