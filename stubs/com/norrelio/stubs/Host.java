// Stand-in: the player device's display and media decoder, and a wall-clock main looper, for Robolectric.
package com.norrelio.stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the player device's part that Robolectric (the Android host) lacks: the display
 * behind a SurfaceView (its surface is created when the attached view is first drawn, and a canvas of the
 * view's size is drawn on a bitmap, the newest posted frame kept), the media decoder (every clip
 * has a fixed length, and each start is recorded) and a main looper that runs with the wall clock.
 * Use it with @Config(shadows = Host.Surface.class).
 */
public class Host {
	/** The clips in the order the MediaPlayer started them. */
	public static final List<String> started = Collections.synchronizedList(new ArrayList<String>());

	private static final Set<MediaPlayer> s_players = Collections.newSetFromMap(new WeakHashMap<MediaPlayer, Boolean>());

	/** Gives every clip clipMs of media; each start is recorded (1 ms in) and printed. */
	public static void decoder(final int clipMs) {
		started.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			final String clip = ReflectionHelpers.getField(source, "dataSource");
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(clipMs, 0);
			info.scheduleEventAtOffset(1, (player, shadow) -> {
				// Robolectric may run an event twice; a player starts once.
				if (!s_players.add(player)) return;
				started.add(clip);
				System.out.println("[host] clip started: " + clip);
			});
			return info;
		});
	}

	/**
	 * Runs the main looper for up to ms of wall-clock time, its clock kept in step with the real
	 * one, and stops early once until holds.
	 * @return whether until held
	 */
	public static boolean run(long ms, BooleanSupplier until) {
		long last = System.currentTimeMillis(), end = last + ms;
		while (true) {
			long now = System.currentTimeMillis();
			ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
			last = now;
			if (until.getAsBoolean()) return true;
			if (now >= end) return false;
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
	}

	/** The display of the activity's first SurfaceView, or null when it shows none. */
	public static Screen screen(Activity activity) {
		SurfaceView view = find(activity.getWindow().getDecorView());
		return view == null ? null : (Screen) view.getHolder();
	}

	private static SurfaceView find(View view) {
		if (view instanceof SurfaceView) return (SurfaceView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				SurfaceView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	/** A surface's display: draws on a bitmap of its view's size and keeps the newest frame. */
	public static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
		private final View m_view;
		private Bitmap m_drawing;
		private Bitmap m_posted;
		private int m_frames;

		Screen(View view) { m_view = view; }

		@Override
		public Canvas lockCanvas() { return lockCanvas(null); }

		@Override
		public synchronized Canvas lockCanvas(Rect dirty) {
			int w = Math.max(1, m_view.getWidth()), h = Math.max(1, m_view.getHeight());
			if (m_drawing == null || m_drawing.getWidth() != w || m_drawing.getHeight() != h)
				m_drawing = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			return new Canvas(m_drawing);
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			m_posted = m_drawing.copy(Bitmap.Config.ARGB_8888, false);
			m_frames++;
		}

		/** The newest posted frame, null before the first. */
		public synchronized Bitmap frame() { return m_posted; }

		/** How many frames were posted. */
		public synchronized int frames() { return m_frames; }
	}

	@Implements(SurfaceView.class)
	public static class Surface extends ShadowSurfaceView {
		private Screen m_screen;

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			if (m_screen == null) m_screen = new Screen(realView);
			return m_screen;
		}

		/** As on a device, the surface is created before the first draw once the view is attached. */
		@Implementation
		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			final Screen screen = (Screen) getHolder();
			realView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					realView.getViewTreeObserver().removeOnPreDrawListener(this);
					// Only surfaceCreated is called here; Android follows it with surfaceChanged
					// giving the format and size, which this stub never calls.
					for (SurfaceHolder.Callback callback : new ArrayList<>(screen.getCallbacks()))
						callback.surfaceCreated(screen);
					return true;
				}
			});
		}
	}
}
