package com.galrazo.carclub.apps;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrazo.carclub.R;

/**
 * The main screen: hosts the tab screens as child activities (they reach it through
 * getParent()) above a tab bar, with a slide menu over them.
 */
public class ActivityMain extends ActivityGroup {

	/** The tab screens, in tab-bar order, with their titles. */
	private static final Class<?>[] TAB_SCREENS = { ActivityInfoList.class };
	private static final String[] TAB_TITLES = { "资讯" };

	private FrameLayout layout_content;
	private LinearLayout layout_tabs;
	private View layout_menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		layout_content = (FrameLayout) findViewById(R.id.layout_content);
		layout_tabs = (LinearLayout) findViewById(R.id.layout_tabs);
		layout_menu = findViewById(R.id.layout_menu);
		layout_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu();
			}
		});
		for (int i = 0; i < TAB_SCREENS.length; i++) {
			addTab(i);
		}
		if (TAB_SCREENS.length > 0) {
			showTab(0);
		}
	}

	private void addTab(final int index) {
		TextView tab = new TextView(this);
		tab.setText(TAB_TITLES[index]);
		tab.setGravity(Gravity.CENTER);
		tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab(index);
			}
		});
		layout_tabs.addView(tab, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1));
	}

	/** Runs the tab's screen as a child activity and shows its window. */
	private void showTab(int index) {
		Class<?> screen = TAB_SCREENS[index];
		Window window = getLocalActivityManager().startActivity(screen.getName(),
				new Intent(this, screen));
		layout_content.removeAllViews();
		layout_content.addView(window.getDecorView());
		for (int i = 0; i < layout_tabs.getChildCount(); i++) {
			((TextView) layout_tabs.getChildAt(i)).setTextColor(
					i == index ? Color.rgb(0x1E, 0x88, 0xE5) : Color.GRAY);
		}
	}

	public void showMenu() {
		layout_menu.setVisibility(View.VISIBLE);
	}

	/** Closes the menu; true when it was open. */
	public boolean hideMenu() {
		if (layout_menu.getVisibility() == View.VISIBLE) {
			layout_menu.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	/** The tab's screen takes back first (it closes the menu, or asks for a second press). */
	@Override
	public void onBackPressed() {
		Activity tab = getLocalActivityManager().getCurrentActivity();
		if (tab != null) {
			tab.onBackPressed();
		} else if (!hideMenu()) {
			super.onBackPressed();
		}
	}
}
