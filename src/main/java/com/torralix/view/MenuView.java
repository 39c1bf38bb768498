/*
 * Builds a full-screen menu overlay that lays out the entries allowed for a user two to a row,
 * separated by white divider lines, and reports each tap as a MenuType. init must be called once
 * after construction. It inflates the menu layout, filters a fixed list of eight entries by the
 * user's settings, and then builds the rows. Every tappable view stores its MenuType in its tag,
 * and onClick passes that tag to the listener set by setOnMenuItemClickListener. The close icon
 * reports CLOSE the same way.
 */
package com.torralix.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mmin18.widget.RealtimeBlurView;
import com.torralix.R;
import com.torralix.model.Menu;
import com.torralix.model.User;

import java.util.ArrayList;
import java.util.List;

public class MenuView extends FrameLayout implements View.OnClickListener {
	
	private RealtimeBlurView mBlurringView;
	private ImageView mClose;
	private LinearLayout mMenuContainer;
	private List<Menu> mMenuList;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	
	public enum MenuType {
		ONCE_UPON_A_TIME,
		HAPPILY_EVER_AFTER,
		SNAP,
		PREPPING_UP,
		WHERE_AND_WHEN,
		SEATING_PLAN,
		HOME,
		LOGOUT,
		CLOSE;
	}

	public interface OnMenuItemClickListener {
		void onMenuItemClick(MenuType menuType);
	}

	public MenuView(Context context) {
		super(context);
	}
	
	public void setBlurringView(View blurredView) {
	}

	public void init(User user) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.menu, this, false);
		mBlurringView = (RealtimeBlurView) view.findViewById(R.id.blur_view);
		mClose = (ImageView) view.findViewById(R.id.img_close);
		mMenuContainer = (LinearLayout) view.findViewById(R.id.menu_container);
		
		mClose.setOnClickListener(this);
		// The tag is what onClick reports, so the close icon sends CLOSE like any menu item.
		mClose.setTag(MenuType.CLOSE);
		addView(view);
		
		initMenuData(user);
		createMenuItem();
	}
	
	private void initMenuData(User user) {
		mMenuList = new ArrayList<Menu>();

		List<Menu> allMenuList = new ArrayList<Menu>();
		allMenuList.add(new Menu(R.string.main_menu_once_upon_a_time_html, R.drawable.ico_leaf, MenuType.ONCE_UPON_A_TIME));
		allMenuList.add(new Menu(R.string.main_menu_happily_ever_after_html, R.drawable.ico_heart, MenuType.HAPPILY_EVER_AFTER));
		allMenuList.add(new Menu(R.string.main_menu_snap, R.drawable.ico_snap, MenuType.SNAP));
		allMenuList.add(new Menu(R.string.main_menu_prepping_up, R.drawable.ico_hourglass, MenuType.PREPPING_UP));
		allMenuList.add(new Menu(R.string.main_menu_where_when, R.drawable.ico_location, MenuType.WHERE_AND_WHEN));
		allMenuList.add(new Menu(R.string.main_menu_seating_plan, R.drawable.ico_seatingplan, MenuType.SEATING_PLAN));
		allMenuList.add(new Menu(R.string.main_menu_home, R.drawable.ico_home, MenuType.HOME));
		allMenuList.add(new Menu(R.string.main_menu_log_out, R.drawable.ico_logout, MenuType.LOGOUT));
		
		for (Menu menu : allMenuList) {
			// ONCE_UPON_A_TIME is dropped when the user hides pre-wedding photos.
			if (!user.isHidePreWeddingPhoto() || menu.getMenuType() != MenuType.ONCE_UPON_A_TIME) {
				// PREPPING_UP is kept only for login type "CLIENT". A client who hides photos gets
				// 7 entries; a non-client who hides them gets 6.
				if (!"CLIENT".equals(user.getLoginType()) && menu.getMenuType() == MenuType.PREPPING_UP) {
					continue;
				}
				
				mMenuList.add(menu);
			}
		}
	}
	
	private void createMenuItem() {
		int count = mMenuList.size();
		int height = 0;
		boolean even = (count % 2) == 0;
		// Number of rows, rounded up: 7 entries give 3 full rows plus 1 row with a single item, so
		// 4.
		height = even ? (count / 2) : (count / 2 + 1);

		LinearLayout row = null;
		for (int i = 0; i < count; i++) {
			Menu menu = mMenuList.get(i);
			// Width 0 with weight 1 makes the two items in a row share its width equally.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			
			// Even indices start a new row, so items 0 and 1 share a row, as do 2 and 3, and so
			// on.
			if (i % 2 == 0) {
				row = new LinearLayout(getContext());
				row.setGravity(Gravity.CENTER_HORIZONTAL);
				row.setOrientation(LinearLayout.HORIZONTAL);
				// Height 0 with weight 1 gives each row an equal share of the container's height.
				row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
				mMenuContainer.addView(row);
				
				// A horizontal divider is added after each row except the last. With 4 rows, rows
				// 1 to 3 get one and row 4 does not.
				if (height != (i / 2 + 1)) {
					View view = new View(getContext());
					view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2));
					view.setBackgroundColor(Color.WHITE);
					mMenuContainer.addView(view);
				}
			}
			
			// Inflated against this view for its layout params but not attached here; row.addView
			// attaches it.
			View childView = LayoutInflater.from(getContext()).inflate(R.layout.item_menu, this, false);
			View menuLayout = childView.findViewById(R.id.menu_layout);
			ImageView icon = (ImageView) childView.findViewById(R.id.menu_icon);
			TextView text = (TextView) childView.findViewById(R.id.menu_text);
			
			menuLayout.setTag(menu.getMenuType());
			icon.setImageResource(menu.getIcon());
			text.setText(menu.getText());
			
			menuLayout.setLayoutParams(params);
			menuLayout.setOnClickListener(this);
			row.addView(childView);
			
			// The vertical divider follows the left item of a row, unless that item is alone. With
			// 7 entries, i = 6 is the last item and gets no divider.
			if (i % 2 == 0 && (even || i != (count - 1))) {
				View vSplit = new View(getContext());
				vSplit.setLayoutParams(new LinearLayout.LayoutParams(2, LayoutParams.MATCH_PARENT));
				vSplit.setBackgroundColor(Color.WHITE);
				row.addView(vSplit);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (mOnMenuItemClickListener != null) {
			// Each listener-bearing view has a MenuType tag from init or createMenuItem, so the
			// cast holds.
			mOnMenuItemClickListener.onMenuItemClick((MenuType) v.getTag());
		}
	}
	
	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}
	
}
