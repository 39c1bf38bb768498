/*
 * Home content screen on top of ContentFragment, adding buttons for uploading a photo, taking a
 * snap and refreshing the page. The upload path checks storage permission on Android 6 and later,
 * then opens ChooseAlbumActivity from this fragment with request code 0. onActivityResult takes
 * the picked Media and forwards it to MediaEditActivity. If permission is missing, the request
 * goes through the activity, and onRequestPermissionsResult opens the album once it is granted.
 * The snap path needs camera, storage and audio permissions and opens MediaEditActivity directly.
 * In both paths MediaEditActivity is started from the host activity under RQ_MEDIA_EDIT. The
 * refresh button hides itself and reloads the inherited webView.
 */
package com.torralix.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torralix.R;
import com.torralix.activity.ChooseAlbumActivity;
import com.torralix.activity.MediaEditActivity;
import com.torralix.constant.RequestCode;
import com.torralix.model.Media;
import com.torralix.util.ThemeUtil;
import com.torralix.util.ViewUtil;

public class HappilyContentFragment extends ContentFragment{

    /**
     * Kept as a field so onClick can hide it when a reload starts.
     */
    private TextView refresh;

    /** For the system, which rebuilds the fragment after a rotation or a restart. */
    public HappilyContentFragment() {
        super();
    }

    /**
     * Passes the session id, page url and title through to ContentFragment.
     */
    public HappilyContentFragment(String sessionId, String url, String title) {
        super(sessionId, url, title);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initWidget looks its views up in mainView, so inflation has to come first.
        mainView = inflater.inflate(R.layout.fragment_happily_content, container, false);
        initWidget();
        return mainView;
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        RelativeLayout contentBgLayout = (RelativeLayout) mainView.findViewById(R.id.rl_content_bg);

        ImageView menuBtn = (ImageView) mainView.findViewById(R.id.content_menu_btn);
        ImageView uploadPhotoBtn = (ImageView) mainView.findViewById(R.id.content_upload_photo_btn);
        ImageView snapBtn = (ImageView) mainView.findViewById(R.id.content_snap_btn);
        TextView titleText = (TextView) mainView.findViewById(R.id.content_title);
        refresh = (TextView) mainView.findViewById(R.id.content_refresh);

        // Only the title colour is themed here; the other views keep their layout styling.
        ThemeUtil themeUtil = ThemeUtil.getInstance(getActivity());
        themeUtil.setTextColorTheme(titleText, "color_main_top_txt");

        uploadPhotoBtn.setOnClickListener(this);
        snapBtn.setOnClickListener(this);
        refresh.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The parent handles its own ids first; this switch then handles only the ids this
        // fragment adds.
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            // 上传照片
            case R.id.content_upload_photo_btn:
                //Android6相册权限处理 相册写入权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Request code 0 marks the album pick; onActivityResult below treats any OK
                    // result to this fragment as that pick.
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(getActivity(), ChooseAlbumActivity.class);
                        startActivityForResult(intent, 0);
                    } else {
                        //首次进入申请相册权限
                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        // The album storage request is the only one handled in
                        // onRequestPermissionsResult below.
                        ActivityCompat.requestPermissions(getActivity(), permissions, RequestCode.RQ_PERMISSION_WRITE_STORAGE);
                    }
                } else {
                    Intent intent = new Intent(getActivity(), ChooseAlbumActivity.class);
                    startActivityForResult(intent, 0);
                }

                break;
            case R.id.content_snap_btn:
                // The snap only acts when ViewUtil.checkClickable() returns true; otherwise the
                // tap is ignored.
                if (ViewUtil.checkClickable()) {
                    //Android6相机权限处理
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {     //判断手机SDK版本是否已经6.0
                        // All three permissions must be granted; if any is missing, all three are
                        // requested together under RQ_PERMISSION_MEDIA.
                        if (ContextCompat.checkSelfPermission(getContext(),
                                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                                && ContextCompat.checkSelfPermission(getContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED
                                && ContextCompat.checkSelfPermission(getContext(),
                                Manifest.permission.RECORD_AUDIO)
                                == PackageManager.PERMISSION_GRANTED) {
                            Intent intent = new Intent(getContext(), MediaEditActivity.class);
                            // Started from the activity, so that result goes to the activity and
                            // not to this fragment.
                            getActivity().startActivityForResult(intent, RequestCode.RQ_MEDIA_EDIT);
                        } else {
                            //首次进入申请
                            ActivityCompat
                                    .requestPermissions(getActivity(), new String[]{
                                            Manifest.permission.CAMERA,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.RECORD_AUDIO
                                    }, RequestCode.RQ_PERMISSION_MEDIA);
                        }
                    } else {
                        // Below Android 6 the permissions are granted at install, so the editor
                        // opens without any check.
                        Intent intent = new Intent(getContext(), MediaEditActivity.class);
                        getActivity().startActivityForResult(intent, RequestCode.RQ_MEDIA_EDIT);
                    }
                }
                break;
            case R.id.content_refresh:
                // INVISIBLE keeps the button's space in the layout, so nothing shifts while the
                // page reloads.
                refresh.setVisibility(View.INVISIBLE);
                webView.reload();
                break;
            default:
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // requestCode is not checked, so any RESULT_OK is read as an album result whose data
        // carries a Serializable "media" extra.
        if (resultCode == Activity.RESULT_OK) {
            Media media = (Media) data.getSerializableExtra("media");
            Intent intent = new Intent(getActivity(), MediaEditActivity.class);
            intent.putExtra("media", media);
            // Started from the activity, like the snap path, so the edit result reaches the
            // activity.
            getActivity().startActivityForResult(intent, RequestCode.RQ_MEDIA_EDIT);
        }
    }

    //回调处理
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the album request is resumed here; a camera grant under RQ_PERMISSION_MEDIA needs a
        // new tap on the snap button.
        if (requestCode == RequestCode.RQ_PERMISSION_WRITE_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // grantResults[0] is the single storage permission asked for under this code.
            Intent intent = new Intent(getActivity(), ChooseAlbumActivity.class);
            startActivityForResult(intent, 0);
        }
    }
}
