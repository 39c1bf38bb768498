/*
 * Handles login, the locally kept login form and logout. login posts the wedding id, name, email
 * and consent to the server and passes on the parsed User. saveUserInfo and getUserInfo keep those
 * four fields in the private USER_INFO preferences through one editor made in the constructor.
 * logout wipes them and then tells the server without waiting for its answer.
 */
package com.torralix.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.torralix.R;
import com.torralix.constant.Global;
import com.torralix.model.User;
import com.torralix.parser.UserParser;

import java.util.HashMap;

public class UserService {
	private Context context;
	private HttpService httpService;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private static final String TAG = UserService.class.getSimpleName();

	public UserService(Context context) {
		super();
		this.context = context;
		httpService = new HttpService(context);
		sp = context.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	public void login(User user, final DataCallback<User> callback){
		HashMap<String, Object> params = new HashMap<>();
		params.put("wedding_id", user.getWeddingID());
		params.put("name", user.getName());
		params.put("email", user.getEmail());
		// Consent goes as "Y" or as an empty string, so the key is always sent.
		params.put("receive_info", user.isAccept() ? "Y" : "");
		String loginUrl = Global.getBaseUrl().concat(context.getString(R.string.login));
		httpService.post(loginUrl, params, new DataCallback<String>() {
			@Override
			public void onSuccess(String resp) {
				try {
					// The parser returns null on response_code 1, so onSuccess may get null. An
					// answer that cannot be read ends the login as a failure.
					User result = new UserParser().parser(resp);
					callback.onSuccess(result);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
					callback.onFailure(e.getMessage());
				}
			}

			@Override
			public void onFailure(String msg) {
				callback.onFailure(msg);
			}
		});

	}

	public void saveUserInfo(User user, Context context){
		editor.putString("weddingID", user.getWeddingID());
		editor.putString("name", user.getName());
		editor.putString("email", user.getEmail());
		editor.putBoolean("isAccept", user.isAccept());
		// commit writes to disk before returning, so a getUserInfo call right after sees the new
		// values.
		editor.commit();
	}

	/**
	 * Returns null unless the wedding id, name and email are all non-empty, so a half-saved or
	 * cleared store yields no user; isAccept defaults to false.
	 */
	public User getUserInfo(){
		String wid = sp.getString("weddingID", null);
		String name = sp.getString("name", null);
		String email = sp.getString("email", null);
		boolean isAccept = sp.getBoolean("isAccept", false);
		User user = null;
		if(!TextUtils.isEmpty(wid) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(email)){
			user = new User();
			user.setWeddingID(wid);
			user.setName(name);
			user.setEmail(email);
			user.setAccept(isAccept);
		}
		return user;
	}

	public void logout(String weddingId, String deviceToken){
		// The local data is erased before the request, so it stays erased even if the server call
		// fails.
		editor.clear();
		editor.commit();
		HashMap<String, Object> params = new HashMap<>();
		params.put("wedding_id", weddingId);
		params.put("device_token", deviceToken);
		params.put("platform", "android");
		String url = Global.getBaseUrl().concat(context.getString(R.string.logout));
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
