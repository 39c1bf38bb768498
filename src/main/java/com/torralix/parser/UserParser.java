/*
 * Turns a JSON login answer into a User. A null string or a response_code of 1 yields null; any
 * other code copies seven fields from the data object into a new User.
 */
package com.torralix.parser;

import com.torralix.model.User;

import org.json.JSONObject;

public class UserParser extends BaseParser<User> {

	@Override
	public User parser(String response) throws Exception {
		if(!checkResponse(response)){
			return null;
		}
		JSONObject resultObject = new JSONObject(response);
		int respcode = resultObject.getInt("response_code");
		// a response_code of 1 means the request failed
		if(respcode == 1){
			return null;
		}
		JSONObject dataObject = resultObject.getJSONObject("data");
		if(dataObject == null){
			return null;
		}
		User user = new User();
		// getString and getBoolean throw a JSONException when the key is missing or has the wrong
		// type, so one absent field fails the whole parse and no partly filled User is returned.
		String sessionId = dataObject.getString("session_id");
		String backgroundImage = dataObject.getString("background_image");
		String groomName = dataObject.getString("groom_name");
		String brideName = dataObject.getString("bridal_name");
		String weddingDate = dataObject.getString("wedding_date");
		boolean hidePreWeddingPhoto = dataObject.getBoolean("hide_pre_wedding_photo");
		String loginType = dataObject.getString("login_type");
		user.setSessionId(sessionId);
		user.setBackgroundImage(backgroundImage);
		user.setGroomName(groomName);
		user.setBridalName(brideName);
		user.setWeddingDate(weddingDate);
		user.setHidePreWeddingPhoto(hidePreWeddingPhoto);
		user.setLoginType(loginType);
		return user;
	}

}
