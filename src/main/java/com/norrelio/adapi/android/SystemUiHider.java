/*
 * Implements Runnable so it can be posted to a view or handler; each run reapplies fullscreen,
 * hidden navigation and sticky immersive flags to the window's decor view.
 */
package com.norrelio.adapi.android;

import android.view.View;
import android.view.Window;

/**
 * Hides the status and navigation bars of one window; they come back only while the user swipes
 * them in.
 */
public class SystemUiHider implements Runnable {
	private final Window m_window;

	public SystemUiHider(Window window) {
		m_window = window;
	}

	@Override
	public void run() {
		m_window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
}
