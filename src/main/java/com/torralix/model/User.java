/*
 * Carries a user's account, session and wedding details as a Serializable bean. Every field has a
 * plain getter and setter with no checks, so any value, null included, is stored as given.
 */
package com.torralix.model;

import java.io.Serializable;

public class User implements Serializable {

	/**
	 * Fixed so that serialized copies stay readable after compatible changes; changing it makes
	 * earlier serialized instances fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = -1269793885670703104L;

	private String weddingID;

	private String name;

	private String email;

	/**
	 * Exposed as isAccept() and setAccept(), which follows boolean bean naming and drops the
	 * field's own "is" prefix.
	 */
	private boolean isAccept;

	private String sessionId;

	private String backgroundImage;

	private String groomName;

	private String bridalName;

	/**
	 * Kept as free text; nothing here parses it or enforces a date format.
	 */
	private String weddingDate;

	private boolean hidePreWeddingPhoto;
	
	/**
	 * Like theme below, this is a plain string, and this class does not limit it to a fixed set of
	 * values.
	 */
	private String loginType;
	
	private String theme;

	public String getWeddingID() {
		return weddingID;
	}

	public void setWeddingID(String weddingID) {
		this.weddingID = weddingID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isAccept() {
		return isAccept;
	}

	public void setAccept(boolean isAccept) {
		this.isAccept = isAccept;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(String backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	public String getGroomName() {
		return groomName;
	}

	public void setGroomName(String groomName) {
		this.groomName = groomName;
	}

	public String getBridalName() {
		return bridalName;
	}

	public void setBridalName(String bridalName) {
		this.bridalName = bridalName;
	}

	public String getWeddingDate() {
		return weddingDate;
	}

	public void setWeddingDate(String weddingDate) {
		this.weddingDate = weddingDate;
	}

	public boolean isHidePreWeddingPhoto() {
		return hidePreWeddingPhoto;
	}

	public void setHidePreWeddingPhoto(boolean hidePreWeddingPhoto) {
		this.hidePreWeddingPhoto = hidePreWeddingPhoto;
	}

	public String getLoginType() {
		return loginType;
	}

	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

}
