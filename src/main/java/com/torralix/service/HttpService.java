/*
 * Sends form POST requests with the xUtils http client and passes the response body, or an error
 * text, to a DataCallback. Only success and error reach the callback; the waiting, progress,
 * cancel and finish events do nothing.
 */
package com.torralix.service;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HttpService {
	public static final String TAG = "HttpService";

	public HttpService(Context context) {
	}

	public void post(String url, HashMap<String, Object> params, final DataCallback<String> callback){
		RequestParams reqParams = new RequestParams(url);
		buildPostParams(reqParams, params);
		x.http().post(reqParams, new Callback.ProgressCallback<String>() {
			@Override
			public void onWaiting() {

			}

			@Override
			public void onStarted() {

			}

			@Override
			public void onLoading(long total, long current, boolean isDownloading) {

			}

			@Override
			public void onSuccess(String result) {
				if(callback != null){
					callback.onSuccess(result);
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				if(callback != null){
					// "" + ex yields the throwable's toString, usually its class name and message.
					callback.onFailure("" + ex);
				}
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {

			}

			@Override
			public void onFinished() {

			}
		});
	}

	/**
	 * Null values are skipped, so their keys are not sent. File values become file parts and
	 * everything else becomes a text field.
	 */
	private void buildPostParams(RequestParams reqParams, HashMap<String, Object> params){
		if(params == null){
			return;
		}
		Set<String> keySet = params.keySet();
		for (String key : keySet){
			Object value = params.get(key);
			if(value == null){
				continue;
			}
			if(value instanceof File){
				reqParams.addBodyParameter(key, (File)value);
			}else {
				// Integer, Double and Float are turned into text; any other value is cast to
				// String, so another type throws ClassCastException.
				String valueStr = value instanceof Integer ? (int)value + ""
						: value instanceof Double ? (double)value + ""
										: value instanceof Float ? (float)value + ""
												: (String)value;
				reqParams.addBodyParameter(key, valueStr);
			}
		}
	}

}
