/*
 * A Robolectric test that writes a wpa_supplicant.conf at the system path and registers its office
 * network with WifiManager. It then checks that WifiManagerHelper.apply adds a network only when
 * its key differs, and gives that network a priority one above the saved one. It also checks how
 * AccessPointConfiguration formats WPA and WEP keys. Cleanup removes the file and any directories
 * the test created.
 */
package com.norrelio.android.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiManagerHelperTest {
	private static final File CONF = new File("/data/misc/wifi/wpa_supplicant.conf");
	/**
	 * The highest directory on the config path that did not exist before the test, or null if all
	 * of them existed.
	 */
	private File m_created;

	private static AccessPointConfiguration ap(String ssid, int keyMgmt, String password) {
		AccessPointConfiguration config = new AccessPointConfiguration();
		config.setQuotedSSID(ssid);
		config.setPassword(keyMgmt, password);
		return config;
	}

	@After
	public void removeWhatWasWritten() {
		// The loop climbs from the file's directory, deleting each directory, and stops when a
		// delete fails or once m_created is gone, so directories that existed before are kept.
		CONF.delete();
		if (m_created != null)
			for (File dir = CONF.getParentFile(); dir.delete() && !dir.equals(m_created); dir = dir.getParentFile()) { }
	}

	@Test
	public void applyAddsOnlyANetworkThatDiffersFromTheSavedOne() throws Exception {
		// Each missing directory overwrites m_created while walking up, so it ends at the topmost
		// missing one.
		for (File dir = CONF.getParentFile(); !dir.exists(); dir = dir.getParentFile()) m_created = dir;
		CONF.getParentFile().mkdirs();
		// Two networks: home, and office with psk secret-1 and priority 7, which matches the
		// configuration added below.
		Files.write(CONF.toPath(), ("ctrl_interface=wlan0\n\nnetwork={\n\tssid=\"home\"\n\tpsk=\"other\"\n}\n\n"
				+ "network={\n\tssid=\"office\"\n\tpsk=\"secret-1\"\n\tkey_mgmt=WPA-PSK\n\tpriority=7\n}\n").getBytes());
		Context context = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		AccessPointConfiguration saved = ap("office", WifiConfiguration.KeyMgmt.WPA_PSK, "secret-1");
		saved.priority = 7;
		wifi.addNetwork(saved);

		WifiManagerHelper helper = WifiManagerHelper.getHelper(context);
		helper.apply(ap("office", WifiConfiguration.KeyMgmt.WPA_PSK, "secret-1"));
		// Same SSID, key type and key as the saved network, so nothing is added.
		assertEquals(1, wifi.getConfiguredNetworks().size());

		helper.apply(ap("office", WifiConfiguration.KeyMgmt.WPA_PSK, "secret-2"));
		List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
		// A new key for office adds a second network at priority 8, one above the saved 7.
		assertEquals(2, networks.size());
		assertEquals(8, Math.max(networks.get(0).priority, networks.get(1).priority));
		assertEquals("\"secret-2\"", (networks.get(0).priority == 8 ? networks.get(0) : networks.get(1)).preSharedKey);
	}

	@Test
	public void accessPointKeysFollowTheWpaAndWepRules() {
		String hex64 = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789ABCDEF";
		// A 64-character hex key is kept raw, while a passphrase gets quotes.
		assertEquals(hex64, ap("a", WifiConfiguration.KeyMgmt.WPA_PSK, hex64).preSharedKey);
		assertEquals("\"passphrase\"", ap("a", WifiConfiguration.KeyMgmt.WPA_PSK, "passphrase").preSharedKey);

		// Ten hex digits is a raw WEP key: it goes into slot 0 with transmit index 0, and both
		// open and shared authentication are allowed.
		AccessPointConfiguration wep = ap("a", WifiConfiguration.KeyMgmt.NONE, "0123456789");
		assertEquals("0123456789", wep.wepKeys[0]);
		assertEquals(0, wep.wepTxKeyIndex);
		assertTrue(wep.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.OPEN));
		assertTrue(wep.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED));
		// Nine characters is not a raw key length and the 26-character key has non-hex letters, so
		// both are quoted.
		assertEquals("\"012345678\"", ap("a", WifiConfiguration.KeyMgmt.NONE, "012345678").wepKeys[0]);
		assertEquals("\"0123456789abcdefghijklmnop\"", ap("a", WifiConfiguration.KeyMgmt.NONE, "0123456789abcdefghijklmnop").wepKeys[0]);

		// Switching to WPA clears the WEP flags; an empty WEP password sets no key.
		wep.setPassword(WifiConfiguration.KeyMgmt.WPA_PSK, "passphrase");
		assertFalse(wep.allowedAuthAlgorithms.get(WifiConfiguration.AuthAlgorithm.SHARED));
		assertFalse(wep.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		// An empty WEP password leaves key slot 0 null.
		assertNull(ap("a", WifiConfiguration.KeyMgmt.NONE, "").wepKeys[0]);
	}
}
