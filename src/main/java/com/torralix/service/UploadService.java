/*
 * Posts an upload of a description, a photo and an optional video, and registers a device token
 * with a wedding id. upload reports true only for response_code 0, while uploadToken only logs the
 * answer.
 */
package com.torralix.service;

import android.content.Context;
import android.util.Log;

import com.torralix.R;
import com.torralix.constant.Global;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class UploadService {
	private Context context;
	private HttpService httpService;
	private static final String TAG = UploadService.class.getSimpleName();

	public UploadService(Context context) {
		super();
		this.context = context;
		httpService = new HttpService(context);
	}

	public void upload(String description, File photo, File video, final DataCallback<Boolean> callback){
		HashMap<String, Object> params = new HashMap<>();
		params.put("description", description);
		// A null photo is skipped when the form is built, so no photo part is sent.
		params.put("photo", photo);
		if(video != null){
			params.put("video", video);
		}
		String url = Global.getBaseUrl();
		// The endpoint is the base URL followed by a path from string resources.
		url = url.concat(context.getString(R.string.upload));
		httpService.post(url, params, new DataCallback<String>() {
			@Override
			public void onSuccess(String resp) {
				boolean result = false;
				try {
					JSONObject resultObject = new JSONObject(resp);
					int respCode = resultObject.getInt("response_code");
					// a response_code of 0 means the upload succeeded
					result = respCode == 0;
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
					// An unreadable body is reported as a failure, and the return keeps onSuccess
					// from also being called. callback is used without a null check, so it must
					// not be null.
					callback.onFailure(e.getMessage());
					return;
				}
				callback.onSuccess(result);
			}

			@Override
			public void onFailure(String msg) {
				callback.onFailure(msg);
			}
		});
	}

	public void uploadToken(String weddingId, String deviceToken){
		HashMap<String, Object> params = new HashMap<>();
		params.put("wedding_id", weddingId);
		params.put("device_token", deviceToken);
		params.put("platform", "android");

		String url = Global.getBaseUrl().concat(context.getString(R.string.upload_token));
		httpService.post(url, params, new DataCallback<String>() {
			@Override
			public void onSuccess(String resp) {
				Log.i(TAG, resp);
			}

			@Override
			public void onFailure(String msg) {
				Log.e(TAG, msg);
			}
		});
	}


}
