/*
 * Shows a captured photo with a description field and, when the upload button is tapped, sends the
 * description and the photo file through UploadService, plus a video file when the media type is
 * VIDEO. The host activity must implement OnMediaEditListener, which receives the back action.
 * onAttach must run before the upload button works, because it creates the service. onCreateView
 * sets up the dialog, text field and buttons that upload() reads. A true result ends the host
 * activity with RESULT_OK, while a false result or a failure keeps the screen open and shows an
 * error dialog.
 */
package com.torralix.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torralix.R;
import com.torralix.listener.OnMediaEditListener;
import com.torralix.model.MediaType;
import com.torralix.service.DataCallback;
import com.torralix.service.UploadService;
import com.torralix.util.ImageUtil;
import com.torralix.util.InputMethodUtil;
import com.torralix.util.NetUtil;
import com.torralix.util.ThemeUtil;
import com.torralix.view.LoadingDialog;
import com.torralix.view.PopupDialog;

import java.io.File;

public class UploadFragment extends BaseFragment implements OnClickListener {

	/**
	 * Set from the host activity in onAttach; the back button calls it to return to the previous
	 * screen.
	 */
	private OnMediaEditListener uploadListener;

	private String photoPath;

	private String videoPath;

	private TextView descText;

	private UploadService uploadService;

	/**
	 * Compared with MediaType.VIDEO in upload(); for any other value only the photo is sent and
	 * videoPath is ignored.
	 */
	private String mediaType;

	private LoadingDialog loading;

	@SuppressLint("ValidFragment")
	public UploadFragment(String photoPath, String videoPath, String mediaType) {
		this.photoPath = photoPath;
		this.videoPath = videoPath;
		this.mediaType = mediaType;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement OnMediaEditListener.
		uploadListener = (OnMediaEditListener) activity;
		uploadService = new UploadService(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_upload, container, false);
		ThemeUtil themeUtil = ThemeUtil.getInstance(getActivity());
		ImageView prevBtn = (ImageView) view.findViewById(R.id.upload_prev_btn);
		themeUtil.setImageTheme(prevBtn, "prev2_btn");
		ImageView nextBtn = (ImageView) view.findViewById(R.id.upload_next_btn);
		themeUtil.setImageTheme(nextBtn, "upload_btn");
		final ImageView photoView = (ImageView) view.findViewById(R.id.upload_image);
		descText = (TextView) view.findViewById(R.id.upload_description);
		loading = new LoadingDialog(getActivity(), ThemeUtil.getInstance(getActivity()).getTheme());
		// Deferred until after layout so the image is decoded at the view's measured size; before
		// layout both getWidth() and getHeight() return 0.
		photoView.post(new Runnable() {

			@Override
			public void run() {
				photoView.setImageBitmap(ImageUtil.getImageFromLocal(photoPath,
						photoView.getWidth(), photoView.getHeight()));
			}
		});
		prevBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.upload_prev_btn:
			uploadListener.onPopBackFragment();
			break;
		case R.id.upload_next_btn:
			upload();
			break;
		}
	}

	private void upload() {
		// The checks run in order, and the first one that fails shows a single dialog and stops,
		// so with no network the description and files are never checked.
		if (!NetUtil.hasNetwork(getActivity())) {
			PopupDialog.showDialog(getActivity(), null, null,
					getString(R.string.network_error),
					getString(R.string.common_ok), null, null);
			return;
		}
		InputMethodUtil.hideInputMethod(getActivity());
		String description = descText.getText().toString();
		File imageFile = null;
		// Stays null for photo uploads and is passed to the service as null.
		File videoFile = null;
		if (TextUtils.isEmpty(description)) {
			PopupDialog.showDialog(getActivity(), null, null,
					getString(R.string.upload_desc_empty),
					getString(R.string.common_ok), null, null);
			return;
		}
		imageFile = new File(photoPath);
		if (!imageFile.exists()) {
			PopupDialog.showDialog(getActivity(), null, null,
					getString(R.string.upload_file_not_found),
					getString(R.string.common_ok), null, null);
			return;
		}
		if (MediaType.VIDEO.equals(mediaType)) {
			videoFile = new File(videoPath);
			if (!videoFile.exists()) {
				PopupDialog.showDialog(getActivity(), null, null,
						getString(R.string.upload_file_not_found),
						getString(R.string.common_ok), null, null);
				return;
			}
		}
		// Anchored to the decor view so it covers the whole window while the request runs; both
		// callback branches dismiss it.
		loading.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		uploadService.upload(description, imageFile, videoFile,
				new DataCallback<Boolean>() {

					@Override
					public void onSuccess(Boolean result) {
						loading.dismiss();
						// A false result is treated like onFailure, so the user stays on this
						// screen and can tap upload again.
						if (result) {
							Intent intent = new Intent();
							getActivity().setResult(Activity.RESULT_OK, intent);
							getActivity().finish();
						} else {
							PopupDialog.showDialog(getActivity(), null, null,
									getString(R.string.upload_failure),
									getString(R.string.common_ok), null, null);
						}
					}

					@Override
					public void onFailure(String errorMsg) {
						PopupDialog.showDialog(getActivity(), null, null,
								getString(R.string.upload_failure),
								getString(R.string.common_ok), null, null);
						loading.dismiss();
					}
				});
	}
}
