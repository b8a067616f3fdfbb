/*
 * Base activity whose subclasses share one REST client, ia, and a touch-driven login flow. Every
 * touch passes through dispatchTouchEvent: a press tries to wake the display through a separate
 * client, and a press held in a 100-pixel screen corner runs a countdown that logs in and switches
 * home, or else opens the password dialog. The password dialog starts a LoginThread that logs in
 * with the typed password and, on failure, puts back the token ia held before. Countdowns run on
 * their own threads and post dialog changes through runOnUiThread. ia gets its credentials from
 * intent extras in onCreate and onNewIntent, and start, broadcast and service calls may be routed
 * through ContextWrapper.
 */
package com.norrelio.adapi.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.norrelio.adapi.client.AdapiClient;
import com.norrelio.adapi.client.AdapiContext.GrantType;
import com.norrelio.adapi.client.AdapiContext.GrantTypeNotResolvedException;
import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.util.Countdown;

import java.util.Timer;
import java.util.TimerTask;

/**
 * AdapiActivity for easy-use<br>
 *
 * In order to get benefit from this Class, please let your Activity class extend from this AdapiActivity instead of Activity.
 *
 */
public abstract class AdapiActivity extends Activity{
	/**
	 * Only gates logd; info and error logs are always written.
	 */
	protected static boolean DEBUG=false;
	/**
	 * Static and rewritten by setTAG in every constructor, so all instances log under the simple
	 * class name of the most recently built one.
	 */
	private static String TAG = "AdapiActivity";
	
	/**
	 * Set by goHome and cleared again in onResume.
	 */
	protected boolean m_isGoingHome = false;
	/**
	 * Checked on every touch event, so switchTouchLogin takes effect at once.
	 */
	private boolean m_touchLoginEnabled = true; 
	/**
	 * Read only in onCreate; changing it afterwards neither creates nor removes the hider.
	 */
	private boolean m_hideSystemUiEnabled = true;
	protected SystemUiHider m_systemUiHider = null;
	/**
	 * Default display size in pixels, filled in onCreate; until then isTouchChecked reports NOTIN.
	 */
	private Point m_size;
	LoginDialog mLoginDialog = null;
	/**
	 * Used by both login methods, goHome and LoginThread, which each set its grant type before
	 * calling it; turnOnScreen uses a client of its own.
	 */
	public final AdapiActivityClient ia = new AdapiActivityClient();
	
	/**
	 * Default Constructor
	 */
	public AdapiActivity(){
		setTAG();
	}
	
	
	/**
	 * Do login to NORRELIO Player with username and password.
	 * @param username RESTful API username, currently always should be "admin"
	 * @param password RESTful API password, also player's login password in NORRELIO Player
	 * @return true if an access token was obtained
	 */
	protected boolean login(String username, String password){
		// Switches the shared client to password grant, replacing whatever grant an earlier call
		// left.
		ia.setGrantType(GrantType.PASSWORD);
		ia.setUserCredentials(username, password);
		
		// A grant-type error is only logged; the result then depends on whatever token ia holds
		// afterwards.
		try {
			ia.login();
		} catch (GrantTypeNotResolvedException e) {
			Log.e("Error","Grant Type Error");
		}
		
		String token = ia.getAccessToken();
		
		return token!=null;
	}
	
	/**
	 * Do login to NORRELIO Player with client credentials. In some cases, it is not necessary to use password to access device data.
	 * @return true if an access token was obtained
	 */
	protected boolean login(){
		// Uses the client id and secret stored by initAuthInfo.
		ia.setGrantType(GrantType.CLIENT_CREDENTIALS);
		try {
			ia.login();
		} catch (GrantTypeNotResolvedException e) {
			loge("Grant Type Error");
		}
		
		String token = ia.getAccessToken();
		
		return token!=null;
	}
	
	/**
	 * switch back to home screen
	 */
	protected void goHome(){
		m_isGoingHome = true;
		// Body for the v2/app/switch POST selecting home mode.
		String cmdjson = "{" +
				"'mode':'home'"+
				"}";
		// Sends with the token from the latest login or intent extras rather than logging in
		// again.
		ia.setGrantType(GrantType.ACCESS_TOKEN);
		try {
			// The result is only logged; callers get no success or failure back.
			ia.start("v2/app/switch", cmdjson, "POST", new RESTApiCallbackInterface() {
				@Override
				public void onSuccess(int httpcode, String retVal) {
					Log.d("Switch HOME OK:", retVal);
				}
				
				@Override
				public void onError(int httpcode, String retVal) {
					Log.e("Switch HOME Failed:", retVal);
				}
			});
		} catch (GrantTypeNotResolvedException e1) {
			Log.e("Error", "Grant Type Error");
		}
	}

	/**
	 * Thread running the current corner-hold countdown, or null; changed only inside the
	 * synchronized start and dismiss methods.
	 */
	private Thread m_4CornerTimerThread;
	private synchronized void start4CornerTimer() {
		// Stops any running countdown first so only one corner hold can complete.
		dismiss4CornerTimer();
		
		// A 5000 ms hold; ticks and interruption do nothing, so a cancelled hold ends silently.
		m_4CornerTimerThread = new Thread(new Countdown(5000, 1000, new Countdown.CountdownCallback() {
			@Override
			public void onTick(int passedInMilliseconds) {
			}

			@Override
			public void onInterrupted() {
			}

			@Override
			public void onCompleted() {
				// Runs on the countdown thread, so the blocking login stays off the UI thread; it
				// first tries the fixed user with no password, and if that yields no token the
				// password dialog opens with 60 * 1000 = 60000 ms.
				if (login("admin", ""))
				{
					goHome();
				}
				else
				{
					// show login-password dialog
					showLoginPasswordDialog(60 * 1000);
				}
			}
		}));
		
		m_4CornerTimerThread.start();
	}
	
	/**
	 * Interrupts the countdown and polls every 100 ms until its thread ends, so onCompleted cannot
	 * fire after this returns unless the wait is cut short by an interrupt of the calling thread;
	 * the reference is dropped either way.
	 */
	private synchronized void dismiss4CornerTimer() {
		if(m_4CornerTimerThread != null) {
			m_4CornerTimerThread.interrupt();
			while(m_4CornerTimerThread.isAlive()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
			m_4CornerTimerThread = null;
		}
	}
	
	/**
	 * Result of isTouchChecked; NOTIN means the touch is outside all four 100 by 100 pixel corner
	 * squares.
	 */
	private enum Corner {
		NOTIN,
		LEFT_TOP, 
		LEFT_BOTTOM, 
		RIGHT_TOP, 
		RIGHT_BOTTOM, }
	
	// Power on screen when system is blank screen only when it is a touch event request.
	private void turnOnScreen(){
		// Fired on every ACTION_DOWN, on its own thread to keep network calls off the UI thread.
		// It logs in on a client of its own with ia's client credentials, so the grant type and
		// token of the shared ia stay as the other flows set them.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				AdapiClient client = new AdapiActivityClient();
				client.setClientCredentials(ia.getClientId(), ia.getClientSecret(), ia.getRefreshToken());
				try {
					client.setGrantType(GrantType.CLIENT_CREDENTIALS);

					client.login();
					
					String token = client.getAccessToken();
					if(token!=null) {
						client.setGrantType(GrantType.ACCESS_TOKEN);
						client.start("v2/hardware/display", "{\"id\":0, \"power\":\"on\"}", "POST", null);
					}
				} catch (GrantTypeNotResolvedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Whenever onCreate or onNewIntent created this Activity, try to extract and store client credential, access token from intent extra data.
	 * @param intent intent carrying the auth extras
	 */
	protected void initAuthInfo(Intent intent)
	{
		if(ia == null || intent == null) return ;
		
		String clientid = intent.getStringExtra("com.norrelio.adapi.android.extra.client_id");
		String clientsecret = intent.getStringExtra("com.norrelio.adapi.android.extra.client_secret");
		String refreshtoken = intent.getStringExtra("com.norrelio.adapi.android.extra.refresh_token");
		
		// Client credentials are stored only when id and secret are both present; the refresh
		// token may be null.
		if(clientid!=null && clientsecret!=null){
			ia.setClientCredentials(clientid, clientsecret, refreshtoken);
		}
		
		// Checked separately, so an intent may carry only a token or only credentials.
		String accesstoken = intent.getStringExtra("com.norrelio.adapi.android.extra.access_token");
		if(accesstoken!=null){
			ia.setAccessToken(accesstoken);
		}
	}
	
	/**
	 * Each test measures distance from an edge in pixels: on a 1920x1080 screen a touch at (1850,
	 * 1000) fails both left tests, fails RIGHT_TOP because Y is 1000, and gives RIGHT_BOTTOM since
	 * 1920-1850=70 and 1080-1000=80 are both at most 100. Tests run in order, so where squares
	 * overlap on a screen under 200 pixels the first match wins.
	 */
	private Corner isTouchChecked(float X, float Y)
	{
		if (m_size != null)
		{
			if (X <= 100 && Y <= 100)
			{
				return Corner.LEFT_TOP;
			}
			else if (X <= 100 && m_size.y - Y <= 100)
			{
				return Corner.LEFT_BOTTOM;
			}
			else if (m_size.x - X <= 100 && Y <= 100)
			{
				return Corner.RIGHT_TOP;
			}
			else if (m_size.x - X <= 100 && m_size.y - Y <= 100)
			{
				return Corner.RIGHT_BOTTOM;
			}
		}
		
		return Corner.NOTIN;
	}
	
	// trigger screen login by screen touch events.
	private void processTouchEvent(MotionEvent ev){
		// Only the first pointer's ACTION_DOWN and ACTION_UP are handled; moves and
		// secondary-pointer actions fall through the switch.
		float X = ev.getX(), Y = ev.getY();
		
		if(m_touchLoginEnabled)
		{
			switch(ev.getActionMasked())
			{
			// Every press tries to wake the display, whether or not it lands in a corner.
			case MotionEvent.ACTION_DOWN:
				// try turn on screen.
				turnOnScreen();
				
				// A press outside the corners cancels a running hold, so login needs one press
				// kept in a corner for the whole countdown.
				if(Corner.NOTIN != isTouchChecked(X, Y))
				{
					start4CornerTimer();
				}
				else
				{
					dismiss4CornerTimer();
				}
				
				break;
			// Lifting before the countdown ends cancels the login.
			case MotionEvent.ACTION_UP:
				dismiss4CornerTimer();
				break;
			}
		}
	}
	
	private OnLoginDialogShowedListener m_onLoginDialogShowedListener;
	private OnLoginDialogDismissedListener m_onLoginDialogDismissedListener;

	public final void switchTouchLogin(boolean enabled) {
		m_touchLoginEnabled = enabled;
	}

	
	public final void switchHideSystemUi(boolean enabled) {
		m_hideSystemUiEnabled = enabled;
	}
	
	public final void setOnLoginDialogShowedListener(OnLoginDialogShowedListener listener) {
		m_onLoginDialogShowedListener = listener;
	}
	
	public final void setOnLoginDialogDismissedListener(OnLoginDialogDismissedListener listener) {
		m_onLoginDialogDismissedListener = listener;
	}
	
	/**
	 * Passes 0 straight to the password dialog without the welcome countdown that
	 * showLoginDialog(int) shows.
	 */
	public final synchronized void showLoginDialog() {
		showLoginPasswordDialog(0);
	}
	
	/**
	 * Shows a welcome dialog whose message counts down wait_sec seconds; its button opens the
	 * password dialog, and if the countdown ends first the dialog closes and the dismissed
	 * listener gets false.
	 */
	public final synchronized void showLoginDialog(final int wait_sec) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_countdownLoginDialog = new AlertDialog.Builder(AdapiActivity.this, AlertDialog.THEME_HOLO_DARK)
				.setTitle(MultiLangStrings.getString(AdapiActivity.this, "Welcome")).setMessage("").setPositiveButton(MultiLangStrings.getString(AdapiActivity.this, "Basic settings"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dismissLoginDialogTimer();
								dialog.dismiss();
								m_countdownLoginDialog = null;
								showLoginPasswordDialog(60 * 1000);
							}
							
						})
						.create();
				m_countdownLoginDialog.show();
				// Fixes the dialog window at 300 by 200 pixels once show() has created it.
				m_countdownLoginDialog.getWindow().setLayout(300,200);
				// The timer works in milliseconds, so a wait_sec of 10 becomes 10000.
				startLoginDialogTimer(wait_sec * 1000);
			}	
		});
	}
	
	/**
	 * wait is the total in milliseconds; onTick receives elapsed milliseconds, from which the
	 * remaining whole seconds are shown.
	 */
	private synchronized void startLoginDialogTimer(final int wait) {
		dismissLoginDialogTimer();
		m_loginTimerThread = new Thread(new Countdown(wait, 1000, new Countdown.CountdownCallback() {
			@Override
			public void onTick(final int passedInMilliseconds) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (m_countdownLoginDialog != null)
						{
							// Integer division truncates: with wait 10000 and 3500 ms passed, eta
							// is 6, shown through the localized "Start in %1$ds" template;
							// negative values are skipped.
							int eta = (wait - passedInMilliseconds) / 1000;
							if (eta >= 0)
							{
								String str = String.format(MultiLangStrings.getString(AdapiActivity.this, "Start in %1$ds"), eta);
								m_countdownLoginDialog.setMessage(str);
							}
						}
					}
				});
			}

			@Override
			public void onInterrupted() {
			}

			@Override
			public void onCompleted() {
				// Reached only when the button was not pressed, so the listener is told no login
				// happened.
				if (m_countdownLoginDialog != null)
				{
					m_countdownLoginDialog.dismiss();
					m_countdownLoginDialog = null;
				}
				
				if (m_onLoginDialogDismissedListener != null)
				{
					m_onLoginDialogDismissedListener.onLoginDialogDismissed(false);
				}
			}
		}));
		
		m_loginTimerThread.start();
	}
	
	/**
	 * Same interrupt-and-wait pattern as dismiss4CornerTimer; called by the welcome button, by a
	 * new start and by onDestroy.
	 */
	private synchronized void dismissLoginDialogTimer() {
		if (m_loginTimerThread != null)
		{
			m_loginTimerThread.interrupt();
			while (m_loginTimerThread.isAlive())
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
			m_loginTimerThread = null;
		}
	}
	
	private Thread m_loginTimerThread;
	/**
	 * Nulled by the welcome button and by countdown completion; the tick handler checks it before
	 * updating the message.
	 */
	private AlertDialog m_countdownLoginDialog;
	/**
	 * Always builds the dialog on the UI thread and replaces any login dialog still shown, so only
	 * one exists. Not synchronized: the corner countdown calls it while a touch on the UI thread
	 * may hold the activity in dismiss4CornerTimer, waiting for that countdown to end.
	 */
	private final void showLoginPasswordDialog(final int timeout_ms) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mLoginDialog != null)
				{
					mLoginDialog.dismiss();
				}
				
				mLoginDialog = new LoginDialog(AdapiActivity.this);
				mLoginDialog.setOnOkClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The login runs on its own thread to keep the network call off the UI
						// thread; the user name is fixed and the listener is taken as set at this
						// moment.
						new LoginThread("admin", mLoginDialog.getPassword(), m_onLoginDialogDismissedListener).start();
						mLoginDialog.dismiss();
					}
				});
				// Only cancellation reports false here; the OK path reports through LoginThread.
				mLoginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (m_onLoginDialogDismissedListener != null)
						{
							m_onLoginDialogDismissedListener.onLoginDialogDismissed(false);
						}
					}
				});

				// timeout_ms is passed on unchanged: 60000 from the corner gesture and the welcome
				// button, 0 from showLoginDialog().
				mLoginDialog.show(timeout_ms);
				
				if (m_onLoginDialogShowedListener != null)
				{
					m_onLoginDialogShowedListener.onLoginDialogShowed();
				}
			}
		});
	}
	
    /**
     * Adds nothing to AdapiClient; both ia and turnOnScreen's separate client are instances of it.
     */
    public class AdapiActivityClient extends AdapiClient{
    	
    }
    
    public interface OnLoginDialogShowedListener{
		void onLoginDialogShowed();
	}
	public interface OnLoginDialogDismissedListener{
		/**
		 * isLoginSuccessful is true only from LoginThread after a password login obtained a token;
		 * every cancel, timeout and failure path passes false.
		 */
		void onLoginDialogDismissed(boolean isLoginSuccessful);
	}
    
	/**
	 * Runs a password login off the UI thread. On failure it shows an error dialog, and on OK,
	 * cancel or a 60000 ms timeout it puts ia back on access-token grant with the token it held
	 * before.
	 */
	private class LoginThread extends Thread {
		/**
		 * Token ia held before this login, saved so the failure paths can put it back.
		 */
		String mOriginalToken = null;
		
		AlertDialog dlg = null;
		Timer t = new Timer();
		
		String m_username;
		String m_password;
		
		OnLoginDialogDismissedListener m_onDissmissed;
		
		public LoginThread(String username, String password, OnLoginDialogDismissedListener onDismissed) {
			m_username = username;
			m_password = password;
			m_onDissmissed = onDismissed;
		}
		
		@Override
		public void run() {
			mOriginalToken = ia.getAccessToken();
			
			if (login(m_username, m_password)) {
				// The timer serves only the failure dialog; cancelling ends its thread.
				t.cancel();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (m_onDissmissed != null)
						{
							m_onDissmissed.onLoginDialogDismissed(true);
						}
					}
				});
				
				// Sends the home switch with the token this login just obtained.
				goHome();
			}
			else {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						dlg = new AlertDialog.Builder(AdapiActivity.this, AlertDialog.THEME_HOLO_DARK)
							.setTitle(MultiLangStrings.getString(AdapiActivity.this, "Login failed")).setMessage(MultiLangStrings.getString(AdapiActivity.this, "Password is not correct"))
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// dismiss() does not fire the cancel listener, so this button
									// restores the token and notifies on its own.
									dialog.dismiss();
									ia.setGrantType(GrantType.ACCESS_TOKEN);
									ia.setAccessToken(mOriginalToken);
									
									if (m_onDissmissed != null)
									{
										m_onDissmissed.onLoginDialogDismissed(false);
									}
									
									// Cancelling the timer keeps the 60000 ms timeout from running
									// the restore a second time.
									t.cancel();
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface dialog) {
									ia.setGrantType(GrantType.ACCESS_TOKEN);
									ia.setAccessToken(mOriginalToken);
									
									if (m_onDissmissed != null)
									{
										m_onDissmissed.onLoginDialogDismissed(false);
									}
									
									t.cancel();
								}
							})
							.show();
						
						// Fallback when the user neither presses OK nor cancels within 60000 ms;
						// the task runs on the Timer's own thread.
						t.schedule(new TimerTask() {
							
							@Override
							public void run() {
								if (dlg != null)
								{
									dlg.dismiss();
									
									ia.setGrantType(GrantType.ACCESS_TOKEN);
									ia.setAccessToken(mOriginalToken);
									
									if (m_onDissmissed != null)
									{
										m_onDissmissed.onLoginDialogDismissed(false);
									}
									
								}
								t.cancel();
							}
						}, 60000);
					}
				});
			}
		}
	}
	/*********************************************************************************
	 *
	 * Override Activity's methods
	 *
	 *********************************************************************************/
    @Override
    public void startActivity(Intent intent){
        // When ContextWrapper.readyForCurrentUser() is true, this and the following overrides send
        // the request through ContextWrapper's as-current-user variant; otherwise the standard
        // Activity method handles it.
        if (ContextWrapper.readyForCurrentUser()){
            ContextWrapper.startActivityAsCurrentUser(this, intent);
        }else{
            super.startActivity(intent);
        }
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        if (ContextWrapper.readyForCurrentUser()){
            ContextWrapper.startActivityAsCurrentUser(this, intent, options);
        }else {
            super.startActivity(intent, options);
        }
    }

    @Override
    public void sendBroadcast(Intent intent) {
        if (ContextWrapper.readyForCurrentUser()){
            ContextWrapper.sendBroadcastAsCurrentUser(this, intent);
        }else {
            super.sendBroadcast(intent);
        }
    }

    @Override
    public void sendStickyBroadcast(Intent intent) {
        if (ContextWrapper.readyForCurrentUser()){
            ContextWrapper.sendStickyBroadcastAsCurrentUser(this, intent);
        }else{
            super.sendStickyBroadcast(intent);
        }
    }

    @Override
    public ComponentName startService(Intent service) {
        return ContextWrapper.readyForCurrentUser() ? ContextWrapper.startServiceAsCurrentUser(this, service) : super.startService(service);
    }

    @Override
    public boolean stopService(Intent service) {
        return ContextWrapper.readyForCurrentUser() ? ContextWrapper.stopServiceAsCurrentUser(this, service) : super.stopService(service);
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return ContextWrapper.readyForCurrentUser() ? ContextWrapper.bindServiceAsCurrentUser(this, service, conn, flags) : super.bindService(service, conn, flags);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		initAuthInfo(getIntent());
		
		// Measured once here, for the corner squares in isTouchChecked.
		WindowManager mWm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);      
		Display display = mWm.getDefaultDisplay();
		m_size = new Point();
		display.getSize(m_size);      

		// Configure hide-system-ui feature.
		if(m_hideSystemUiEnabled)
		{
			// Built here because it needs the window; its run() is called in every onStart.
			m_systemUiHider = new SystemUiHider(getWindow());
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Start hide-system-ui feature.
		if(m_systemUiHider != null) m_systemUiHider.run();
	}
	

	@Override
	protected void onResume() {
		super.onResume();

		// Clears the flag goHome set, since the activity is in front again.
		m_isGoingHome = false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The password dialog and corner hold end when the activity leaves the foreground; the
		// welcome countdown keeps running until onDestroy.
		if (mLoginDialog != null)
		{
			mLoginDialog.dismiss();
			mLoginDialog = null;
		}
		
		dismiss4CornerTimer();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A welcome countdown still running would update and dismiss a dialog of a dead activity.
		dismissLoginDialogTimer();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		initAuthInfo(intent);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back is consumed without calling super, so the back key cannot leave the activity.
		logi("Back dropped");
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Inspected before normal dispatch, so corner holds work even over child views that
		// consume the touch; the event is then passed on unchanged.
		processTouchEvent(ev);
		
		return super.dispatchTouchEvent(ev);
	}
	
	/*********************************************************************************
	 *
	 * Logging Methods
	 *
	 *********************************************************************************/
	protected static final void logi(String msg){
		Log.i(TAG, msg);
	}
	protected static final void loge(String msg){
		Log.e(TAG, msg);
	}
	protected static final void loge(String msg, Throwable tr){
		Log.e(TAG, msg, tr);
	}
	protected static final void logd(String msg){
        if(DEBUG){
            Log.d(TAG, msg);
        }
	}
	/**
	 * Keeps the text after the last dot: a.b.MainActivity becomes MainActivity, and a name with no
	 * dot stays whole.
	 */
	private void setTAG(){
		TAG = this.getClass().getName();
		int pos_last_dot = TAG.lastIndexOf('.');
		int len = TAG.length();
		if(-1<pos_last_dot && pos_last_dot+1 < len)
			TAG = TAG.substring(pos_last_dot+1, len);
	}
	
}
