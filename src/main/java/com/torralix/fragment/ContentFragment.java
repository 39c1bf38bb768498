/*
 * Shows a titled WebView page whose address is the given url with sessionId appended, and reports
 * menu taps to the host activity, which must implement OnMainMenuClickListener. initWidget binds
 * the views and calls reloadWebView, which enables JavaScript and DOM storage, starts the load and
 * installs a WebViewClient. That client shows a loading animation while a page loads and sends
 * mailto, tel and share links to Android intents. Each time a page finishes loading and each time
 * the menu is tapped, the host gets onShowBlurringView with the root view.
 */
package com.torralix.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torralix.R;
import com.torralix.constant.Global;
import com.torralix.util.InputMethodUtil;
import com.torralix.util.StringUtil;
import com.torralix.util.ThemeUtil;

import java.util.Map;

public class ContentFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Matched only as a prefix of the link, whereas mailto and the share link match anywhere in
     * it.
     */
    private static final String TEL = "tel:";
    private static final String MAIL_TO = "mailto:";
    /**
     * Any link containing Global.baseUrl followed by "share" goes to share instead of loading.
     */
    private static final String SHARE_LINK = Global.baseUrl + "share";

    protected String sessionId;
    protected String url;
    protected String title;

    protected View mainView;
    protected WebView webView;
    private ViewGroup loadingContainer;
    private AnimationDrawable animationDrawable;
    private OnMainMenuClickListener onMainMenuClickListener;

    /**
     * With this constructor url stays null, so reloadWebView returns without loading anything.
     */
    public ContentFragment() {
        super();
    }

    public ContentFragment(String sessionId, String url, String title) {
        super();
        this.sessionId = sessionId;
        this.url = url;
        this.title = title;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnMainMenuClickListener, or this cast throws
        // ClassCastException when the fragment attaches.
        onMainMenuClickListener = (OnMainMenuClickListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_content, container, false);
        initWidget();
        return mainView;
    }

    protected void initWidget() {
        RelativeLayout rlContentBg = (RelativeLayout) mainView.findViewById(R.id.rl_content_bg);
        ImageView contentMenuBtn = (ImageView) mainView.findViewById(R.id.content_menu_btn);
        TextView titleText = (TextView) mainView.findViewById(R.id.content_title);
        webView = (WebView) mainView.findViewById(R.id.content_web_view);
        loadingContainer = (ViewGroup) mainView.findViewById(R.id.loading_container);
        ImageView loadingImage = (ImageView) mainView.findViewById(R.id.loading_image);
        // The loading image's background must be an AnimationDrawable, or this cast throws.
        animationDrawable = (AnimationDrawable) loadingImage.getBackground();

        titleText.setText(title);

        contentMenuBtn.setOnClickListener(this);

        ThemeUtil.getInstance(getActivity()).setTextColorTheme(titleText, "color_main_top_txt");

        // Loading starts only after every view it uses has been bound.
        reloadWebView();
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    public void reloadWebView() {
        // With a null or empty url, nothing is configured and nothing loads.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Remote debugging of web contents is turned on only on KitKat or later and only when the
        // app is built as debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // sessionId is appended as it is; for example, "…?sid=" with "abc" loads "…?sid=abc".
        webView.loadUrl(url.concat(sessionId));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingContainer.setVisibility(View.VISIBLE);
                if (animationDrawable != null) {
                    animationDrawable.start();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Checked in order (mailto, then tel, then share); returning true keeps the
                // WebView from loading these links, and any other link is loaded in this same
                // view.
                if (url.indexOf(MAIL_TO) != -1) {
                    sendMail(url);
                    return true;
                } else if (url.startsWith(TEL)) {
                    callPhone(url);
                    return true;
                } else if (url.indexOf(SHARE_LINK) != -1) {
                    share(url);
                    return true;
                }
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingContainer.setVisibility(View.INVISIBLE);
                if (animationDrawable != null) {
                    animationDrawable.stop();
                }
                // The host gets the root view after every finished page, and not only the first.
                onMainMenuClickListener.onShowBlurringView(mainView);
            }
        });
    }

    private void sendMail(String url) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(url));
        try {
            // Opens a mail composer for the mailto address.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No mail app on this device: the link does nothing.
            e.printStackTrace();
        }
    }

    private void callPhone(String url) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No dialer, as on a tablet: the link does nothing.
            e.printStackTrace();
        }
    }

    private void share(String url) {
        // Builds the shared text from the link's parameters: text plus a newline, then video if
        // present, otherwise picture. For example, text=Hi and picture=p.jpg give "Hi\np.jpg". If
        // getParams returns null, nothing is shared.
        Map<String, String> params = StringUtil.getParams(url);
        if (params != null) {
            String text = params.get("text");
            String picture = params.get("picture");
            String video = params.get("video");
            StringBuilder stringBuilder = new StringBuilder();
            if (!TextUtils.isEmpty(text)) {
                stringBuilder.append(text);
                stringBuilder.append("\n");
            }
            if (!TextUtils.isEmpty(video)) {
                stringBuilder.append(video);
            } else if (!TextUtils.isEmpty(picture)) {
                stringBuilder.append(picture);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
            startActivity(Intent.createChooser(intent, "Share"));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.content_menu_btn:
                // Hides the keyboard first, then has the host blur the current view and open the
                // menu.
                InputMethodUtil.hideInputMethod(getContext());
                onMainMenuClickListener.onShowBlurringView(mainView);
                onMainMenuClickListener.onShowMenu();
                break;
        }
    }

    /**
     * Implemented by the host activity and reached through the cast in onAttach.
     */
    public interface OnMainMenuClickListener {
        public void onShowMenu();

        public void onShowBlurringView(View contentView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the loading animation if a page was still loading when the fragment was destroyed.
        if (animationDrawable != null && animationDrawable.isRunning()) {
            animationDrawable.stop();
        }
    }
}
