/*
 * Keeps one process-wide helper around WifiManager that applies an AccessPointConfiguration only
 * when it differs from what is saved. isDifferent reloads the configured networks sorted by
 * descending priority, then compares SSID, overlapping key management, the password read from
 * wpa_supplicant.conf through Shell, and priority. apply then adds the network above the current
 * highest priority. It turns Wi-Fi on for the add and afterwards leaves it on only if it was on
 * before or the configuration asks for it.
 */
package com.norrelio.android.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.norrelio.util.Shell;

import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiManagerHelper 
{
	protected static WifiManagerHelper	gWifiManagerHelper;
	protected static boolean DEBUG = false;
	private static String TAG = "WifiManagerHelper";
	
	/**
	 * Created lazily without locking, and the WifiManager from the first context is kept for all
	 * later callers.
	 */
	public static WifiManagerHelper getHelper(Context context) {
		if (gWifiManagerHelper == null)
			gWifiManagerHelper = new WifiManagerHelper((WifiManager)context.getSystemService(Context.WIFI_SERVICE));
		return gWifiManagerHelper;
	}
	
	/**
	 * Refreshed by fetchSystem; getMaxPriority relies on its descending priority order.
	 */
	private List<WifiConfiguration>	mAccessPoints;	// WifiManager.getConfiguredNetworks()
	private WifiManager				mWifiManager;
	
	private WifiManagerHelper(WifiManager manager) {
		mWifiManager = manager;
	}
	
	/**
	 * Returns false only when a saved network has the same SSID string and shares a key management
	 * bit. Its password must also match, ignoring surrounding quotes, or both passwords must be
	 * null, and its priority must be the highest.
	 */
	public boolean isDifferent(AccessPointConfiguration config) 
	{
		boolean result = true;

		fetchSystem();
		logd("isDifferent()");

		// No access points found.
		if (mAccessPoints == null || mAccessPoints.size() == 0)
			return result;

		WifiConfiguration exist = null;
                
		// Check if there is saved configuration.
		for (WifiConfiguration ap : mAccessPoints) {
			if (ap.SSID.equals(config.SSID)) {
				exist = ap;
				break;
			}
		}
            
		if (exist != null) {
			// Check keymgmt
			BitSet new_keymgmt = (BitSet) config.allowedKeyManagement.clone();
			// For example a new WPA_PSK network against a saved NONE one leaves an empty set, so
			// it counts as different.
			new_keymgmt.and(exist.allowedKeyManagement);
            if (!new_keymgmt.equals(new BitSet())) 
            {
            	// Check password
	            if ((config.getPassword() != null || getSavedPassword(exist.SSID) == null) &&
	                (config.getPassword() == null || compareQuotedStrings(config.getPassword(), getSavedPassword(exist.SSID)))) 
		        {
	            	// A matching network that is not at the top priority still counts as
	            	// different, so apply re-adds it above the others.
	            	if (exist.priority >= getMaxPriority())
	            		result = false;
	            }
            }
        }
		
		return result;
	}
	
	public synchronized void apply(AccessPointConfiguration config) 
	{
		// isDifferent has just refreshed mAccessPoints, so the max is current; for example a max
		// of 5 gives priority 6.
		if (isDifferent(config)) 
		{
			// Assign new priority
			config.priority = getMaxPriority() + 1;

			// Apply the updated configuration.
			boolean enabled_orig = mWifiManager.isWifiEnabled();
			// Wi-Fi is switched on so addNetwork can succeed.
			mWifiManager.setWifiEnabled(true);

			// Add new network, retrying up to 3 times.
			for (int j = 0; j < 3; j++) {

				// Each of the three attempts waits a second first, and interruption is ignored.
				try { Thread.sleep(1000); } catch (InterruptedException e) {} // Wait for initialization

				int new_network = mWifiManager.addNetwork(config);
				if (new_network >= 0) {
					mWifiManager.enableNetwork(new_network, true);
					mWifiManager.saveConfiguration();
					logd("apply(): ok");
					break;
				}
				else loge("apply failed");
			}
        
			// Additionally enable wifi if "EnableWifi" is true.
			mWifiManager.setWifiEnabled(enabled_orig || config.getEnableWifi());
		}
	}

	private void fetchSystem() 
	{
		logd("fetchSystem()");
          
		mAccessPoints = mWifiManager.getConfiguredNetworks();
          
		// Sort networks based on network priority, highest first.
		if (mAccessPoints != null && mAccessPoints.size() > 0) {
			Collections.sort(mAccessPoints, new Comparator<WifiConfiguration>() {
				public int compare(WifiConfiguration object1, WifiConfiguration object2) {
					// Subtraction orders from high to low, so priorities 2 and 7 come out as 7, 2.
					return object2.priority - object1.priority;
				}
            });
		}
	}
	
	private int getMaxPriority() 
	{
		// 0 when there are no configured networks.
		return (mAccessPoints != null && mAccessPoints.size() > 0) ? mAccessPoints.get(0).priority : 0;
	}
	
	/**
	 * Scans the file line by line: each "network={" line stops the scan if the previous block
	 * matched ssid and held a password, and otherwise resets both candidates. Null means the read
	 * failed or no matching block had a psk or wep_key0 line.
	 */
	private static String getSavedPassword(String ssid) 
	{
		// Reads the internal file wpa_supplicant.conf.
		Shell.ShellExecuteResult result;

		try {
			result = Shell.execute("cat /data/misc/wifi/wpa_supplicant.conf");
		} catch (Exception e) {
			loge("Cannot read wpa_supplicant.conf", e);
			return null;
		}

		// Search for the network block
		String ssid_candidate = null;
		String password_candidate = null;
		for (String value : result.stdout.split("\n")) {

			if (value == null) break;
            
			if (value.trim().toLowerCase().contains("network={")) {
                if (compareQuotedStrings(ssid, ssid_candidate) && password_candidate != null)
                    break;  // The password has been decided already.
                else
                    ssid_candidate = password_candidate = null;
            } else if (value.trim().startsWith("ssid=")) {
                // The SSID keeps its quotes; compareQuotedStrings ignores them.
                ssid_candidate = value.trim().substring(5);
            } else if (value.trim().toLowerCase().contains("psk=") || value.trim().toLowerCase().contains("wep_key0=")) {
                // All quotes are stripped and the text after the first "=" is kept, so psk="abc"
                // gives abc.
                password_candidate = value.replace("\"", "").split("=", 2)[1];
            }

        }

        // The last block never meets another "network={" line, so it is checked here.
        if (!compareQuotedStrings(ssid, ssid_candidate) || password_candidate == null)
            password_candidate = null;

        return password_candidate;
    }

    /**
     * Two nulls are equal and one null is not. Otherwise strings are equal as they are, or after
     * one pair of enclosing quotes is removed from each; "\"ab\"" and ab compare equal.
     */
    private static boolean compareQuotedStrings(String s1, String s2) {

        boolean result = true;

        if (s1 == null) {
            if (s2 != null)
                result = false;
        }
        else if (s2 == null)
            result = false;
        else if (!s1.equals(s2)) {
            // For example comparing "a.b.c" and a.b.c (without quotes symbols) should result true.
            if (s1.length() >= 2 && s2.length() >= 2) {
                String copy1 = s1;
                String copy2 = s2;

                if (s1.charAt(0) == '"' && s1.charAt(s1.length()-1) == '"')
                    copy1 = s1.substring(1, s1.length()-1);
                if (s2.charAt(0) == '"' && s2.charAt(s2.length()-1) == '"')
                    copy2 = s2.substring(1, s2.length()-1);

                result = copy1.equals(copy2);
            } else
                result = s1.equals(s2);
        }
        return result;
    }

    /**
     * Debug output depends on DEBUG, while errors are always logged.
     */
    protected static final void logd(String msg) {if (DEBUG) Log.d(TAG, msg);}
    protected static final void loge(String msg) {Log.e(TAG, msg);}
    protected static final void loge(String msg, Throwable e) {Log.e(TAG, msg, e);}
}
