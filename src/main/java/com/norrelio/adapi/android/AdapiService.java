/*
 * Base service that creates an AdapiClient when it is constructed and loads the client's
 * credentials from the extras of each start intent. When ContextWrapper has resolved its reflected
 * calls, activity starts, broadcasts, and service start, stop and bind calls go to the current
 * user through ContextWrapper. Otherwise they fall back to the plain Context calls. The static log
 * helpers all share one tag, taken from the class name of the instance.
 */
package com.norrelio.adapi.android;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;

import com.norrelio.adapi.client.AdapiClient;

public abstract class AdapiService extends Service {
    /**
     * Static, so every AdapiService subclass in the process shares it; the most recently
     * constructed instance sets the value that all logi, loge and logd calls use.
     */
    private static String TAG = "AdapiService";
    /**
     * Read only by logd; while false, debug messages are dropped.
     */
    protected static boolean DEBUG = false;
    
    /**
     * Final and created in the constructor, so initAuthInfo always finds it set.
     */
    public final AdapiClient ia;

    public AdapiService() {
        super();
        ia = new AdapiClient();
        setTAG();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The superclass result is returned unchanged; credentials are loaded on every start
        // command, so a later intent with new extras overwrites the earlier values.
        int ret = super.onStartCommand(intent, flags, startId);
        initAuthInfo(intent);
        return ret;
    }
    
    protected void initAuthInfo(Intent intent) {
        if (ia!=null && intent!=null) {
            String client_id     = intent.getStringExtra("com.norrelio.adapi.android.extra.client_id");
            String client_secret = intent.getStringExtra("com.norrelio.adapi.android.extra.client_secret");
            String refresh_token = intent.getStringExtra("com.norrelio.adapi.android.extra.refresh_token");
            // Client credentials are set only when both id and secret are present; the refresh
            // token is passed along as is and may be null.
            if (client_id!=null && client_secret!=null) {
                ia.setClientCredentials(client_id, client_secret, refresh_token);
            }
            // Checked apart from the client credentials, so an intent may carry only an access
            // token.
            String access_token = intent.getStringExtra("com.norrelio.adapi.android.extra.access_token");
            if (access_token!=null) {
                ia.setAccessToken(access_token);
            }
        }
    }
    
    /**@see ContextWrapper.startActivity(Intent intent)
     */
    @Override
    public void startActivity (Intent intent) {
        // True only on API level 17 or later, when UserHandle.CURRENT and all seven reflected
        // AsUser methods resolved; a failure inside the reflected call comes back wrapped in a
        // RuntimeException.
        if ( ContextWrapper.readyForCurrentUser() ) {
            ContextWrapper.startActivityAsCurrentUser(this, intent);
        }
        else {
            super.startActivity(intent);
        }
    }
    
    /**@see ContextWrapper.startActivity(Intent intent, Bundle options)
     */
    @Override
    public void startActivity (Intent intent, Bundle options) {
        if ( ContextWrapper.readyForCurrentUser() ) {
            ContextWrapper.startActivityAsCurrentUser(this, intent, options);
        }
        else {
            super.startActivity(intent, options);
        }
    }
    
    /**@see ContextWrapper.sendBroadcast(Intent intent)
     */
    @Override
    public void sendBroadcast (Intent intent) {
        if ( ContextWrapper.readyForCurrentUser() ) {
            ContextWrapper.sendBroadcastAsCurrentUser(this, intent);
        }
        else {
            super.sendBroadcast(intent);
        }
    }
    
    /**@see ContextWrapper.sendStickyBroadcast(Intent intent)
     */
    @Override
    public void sendStickyBroadcast (Intent intent) {
        if ( ContextWrapper.readyForCurrentUser() ) {
            ContextWrapper.sendStickyBroadcastAsCurrentUser(this, intent);
        }
        else {
            super.sendStickyBroadcast(intent);
        }
    }

    /**@see ContextWrapper.startService(Intent service)
     */
    @Override
    public ComponentName startService(Intent service) {
        if ( ContextWrapper.readyForCurrentUser() ) {
            return ContextWrapper.startServiceAsCurrentUser(this, service);
        }
        else {
            return super.startService(service);
        }
    }

    /**@see ContextWrapper.stopService(Intent intent)
     */
    @Override
    public boolean stopService(Intent service) {
        if ( ContextWrapper.readyForCurrentUser() ) {
            return ContextWrapper.stopServiceAsCurrentUser(this, service);
        }
        else {
            return super.stopService(service);
        }
    }

    /**@see ContextWrapper.bindService(Intent service, ServiceConnection conn, int flags)
     */
    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        if ( ContextWrapper.readyForCurrentUser() ) {
            return ContextWrapper.bindServiceAsCurrentUser(this, service, conn, flags);
        }
        else {
            return super.bindService(service, conn, flags);
        }
    }


    protected static final void logi(String msg) {
        Log.i(TAG, msg);
    }
    protected static final void loge(String msg) {
        Log.e(TAG, msg);
    }
    protected static final void loge(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
    protected static final void logd(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
    /**
     * Keeps the part after the last dot, so com.example.PlayerService becomes PlayerService; a
     * name with no dot, or one ending in a dot, is kept whole.
     */
    private void setTAG() {
        TAG = getClass().getName();
        int pos_last_dot = TAG.lastIndexOf('.');
        int len = TAG.length();
        if ( -1<pos_last_dot && pos_last_dot+1<len ) {
            TAG = TAG.substring(pos_last_dot+1, len);
        }
    }
}
