// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no reachable
// registry serves: the menu (behind view) beside the content, shown and hidden by toggle().
// No sliding animation or swipe gestures.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class SlidingMenu extends LinearLayout {
	private View menu;
	private View content;
	private int touchModeAbove = 0;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setMenu(View view) {
		if (menu != null) {
			removeView(menu);
		}
		menu = view;
		menu.setVisibility(View.GONE);
		addView(menu, 0, new LayoutParams((int) (240 * getResources().getDisplayMetrics().density), LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view) {
		if (content != null) {
			removeView(content);
		}
		content = view;
		addView(content, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
	}

	public void toggle() {
		if (menu != null) {
			menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
	}

	/** 0 the menu opens from the margin, 1 from anywhere on the screen */
	public void setTouchModeAbove(int mode) {
		// Only stored; SlidingMenu uses it for its swipe gestures.
		touchModeAbove = mode;
	}
}
