package com.torralix.model;

import com.torralix.view.MenuView;

/**
 * One entry of the main menu: its label, its icon and the action it stands for.
 */
public class Menu {

	/**
	 * String resource id of the label.
	 */
	private int text;

	/**
	 * Drawable resource id of the icon.
	 */
	private int icon;

	private MenuView.MenuType menuType;

	/**
	 * text and icon take resource ids (R.string, R.drawable), not a label or an image.
	 */
	public Menu(int text, int icon, MenuView.MenuType menuType) {
		this.text = text;
		this.icon = icon;
		this.menuType = menuType;
	}

	public int getText() {
		return text;
	}

	public int getIcon() {
		return icon;
	}

	public MenuView.MenuType getMenuType() {
		return menuType;
	}

}
