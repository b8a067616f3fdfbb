/*
 * Builds a WifiConfiguration from a plain SSID and password, choosing WPA PSK or WEP fields from
 * the key management type. It keeps the raw password and an enable-Wi-Fi flag so that
 * WifiManagerHelper can compare the configuration with saved networks and decide the final Wi-Fi
 * state.
 */
package com.norrelio.android.wifi;

import android.net.wifi.WifiConfiguration;

import java.util.BitSet;

public class AccessPointConfiguration extends WifiConfiguration
{
    private String  mPassword;
    private boolean mEnableWifi;

    public AccessPointConfiguration()
    {
        // New configurations are marked hidden and ask for Wi-Fi to be enabled by default.
        hiddenSSID = true;
        mEnableWifi = true;
    }

    public void setQuotedSSID(String ssid) {
        // For example "Home" is stored as "\"Home\"", the quoted form WifiConfiguration expects
        // for text SSIDs.
        SSID = "\"" + ssid + "\"";
    }

    public void setPassword(int authentication, String password)
    {
        // ANDing with an empty BitSet clears every bit before the new settings are applied.
        allowedAuthAlgorithms.and(new BitSet());
        allowedKeyManagement.and(new BitSet());
        
        mPassword = password;
        // The authentication value serves both as the bit index set here and as the switch
        // selector.
        allowedKeyManagement.set(authentication);
        
        switch (authentication) {
            case WifiConfiguration.KeyMgmt.WPA_PSK:
                // Exactly 64 hex digits are treated as a raw key and stored unquoted; anything
                // else is quoted as a passphrase.
                if (password.matches("[0-9A-Fa-f]{64}")) {
                    preSharedKey = password;
                } else {
                    preSharedKey = '"' + password + '"';
                }
            
                break;

            // Every other type, including NONE, treats a non-empty password as WEP key 0, while
            // null or "" leaves the WEP fields unset.
            default:
                int length = 0;
                if (password != null)
                    length = password.length();
                if (length > 0) {
                    // Hex keys for WEP-40, WEP-104 and WEP-232
                    if ((length == 10 || length == 26 || length == 58) &&
                        password.matches("[0-9A-Fa-f]*")) {
                        // For example "0123456789" (10 hex digits) is stored unquoted, but
                        // "secret" is quoted.
                        wepKeys[0] = password;
                    } else {
                        wepKeys[0] = '"' + password + '"';
                    }
                    wepTxKeyIndex = 0;
                    allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                }

            break;
        }
    }

    public String   getPassword()                       { return mPassword;                     }

    /* WifiEnable specifies whether wifi should be enabled.
     */
    public void     setEnableWifi(boolean enable)       { mEnableWifi = enable;                 }
    public boolean  getEnableWifi()                     { return mEnableWifi;                   }
}
