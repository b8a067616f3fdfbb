/*
 * Constants naming settings groups and the keys stored in them, covering player info, media list,
 * hardware, recovery, per-app settings and import configuration. Group names and key names sit
 * side by side, and the per-app group names are built from a shared prefix plus an app key.
 */
package com.norrelio.adapi.android;

public interface AdapiPreferences {
	/**
	 * Current settings version number; PREF_VERSION names the key under which a version is stored.
	 */
	public static final long CURRENT_VERSION = 1;
	
	public static final String COMMON_SETTINGS = "adapi_servlet";
	public static final String PREF_VERSION = "version";
	
	public static final String PREF_PUBLIC_PLAYER_NAME = "info.playerName";
	public static final String PREF_PUBLIC_PLAY_GROUP = "info.playGroup";
	public static final String PREF_PUBLIC_PLAY_GROUP_MASTER = "info.playGroupMaster";
	
	public static final String MEDIA_LIST = "adapi_media_list";
	public static final String PREF_MEDIA_ID_DEFAULT = "default";
	
	public static final String HARDWARE_SETTINGS = "adapi_hardware_settings";
	public static final String PREF_HARDWARE_SERIAL_PREFIX = "serial";
	
	public static final String AUTO_RECOVER = "recovery";
	public static final String PREF_RECOVERY_ENABLED = "autorecoveryenabled";
	public static final String PREF_RECOVERY_MODE = "mode";
	public static final String PREF_RECOVERY_TRIES = "tries";
	
	public static final String PREF_APP_FALLBACK = "app_fallback";
	public static final String PREF_APP_START = "app_start";
	public static final String PREF_APP_WALLPAPER = "app_wallpaper";
	
	public static final String PREF_DISABLE_AUTO_START = "disableAutoStart";
	public static final String PREF_ENABLE_USB_SMIL = "enableUsbSmil";
	
	public static final String PREF_REBOOT_SCHEDULE = "REBOOT_SCHEDULE";
	public static final String PREF_AUTO_TIME_SERVER = "autoTimeServer";
	public static final String PREF_HTML_BACKGROUND_ATTACHMENT_FIX = "htmlBodyBackgroundAttachmentFix";
	
	public static final String PREF_STORAGE_MISSED_COUNT = "storageMissedCount";
	
	public static final String PREF_HIDE_IP_ADDRESS = "hideIpAddress";
	
	public static final String APP_SETTINGS_PREFIX = "adapi_app_settings_key_";
	/**
	 * Qualified names let these refer to constants declared further down; being compile-time
	 * constants, they already hold their values, so APP_SETTINGS_PUBLIC is
	 * "adapi_app_settings_key_public".
	 */
	public static final String APP_SETTINGS_PUBLIC = APP_SETTINGS_PREFIX + AdapiPreferences.PREF_APP_SETTINGS_KEY_PUBLIC;
	public static final String APP_SETTINGS_EASYPLAY = APP_SETTINGS_PREFIX + AdapiPreferences.PREF_APP_SETTINGS_KEY_EASYPLAY;
	public static final String APP_SETTINGS_PLAYER = APP_SETTINGS_PREFIX + AdapiPreferences.PREF_APP_SETTINGS_KEY_PLAYER;
	public static final String APP_SETTINGS_CONSOLE = APP_SETTINGS_PREFIX + AdapiPreferences.PREF_APP_SETTINGS_KEY_CONSOLE;
	
	// Used to identify common settings inside APP_SETTINGS_PUBLIC
	public static final String PREF_APP_SETTINGS_KEY_PUBLIC = "public";
	
	// EasyPlay
	public static final String PREF_APP_SETTINGS_KEY_EASYPLAY = "com.norrelio.easyPlay";
	/**
	 * Keys under the EasyPlay settings; PREF_EASYPLAY_MODE has the same string "mode" as
	 * PREF_RECOVERY_MODE.
	 */
	public static final String PREF_EASYPLAY_PATH = "path";
	public static final String PREF_EASYPLAY_MODE = "mode";
	public static final String PREF_EASYPLAY_INTERVAL = "interval";
	public static final String PREF_EASYPLAY_TRANSITION_IN = "transitionIn";
	public static final String PREF_EASYPLAY_SCHEDULE = "schedule";
	public static final String PREF_EASYPLAY_FIT = "fit";
	
	// Player
	public static final String PREF_APP_SETTINGS_KEY_PLAYER = "com.norrelio.player";
	
	// Console
	public static final String PREF_APP_SETTINGS_KEY_CONSOLE = "com.norrelio.console";
	/**
	 * Same string as PREF_APP_SETTINGS_KEY_CONSOLE.
	 */
	public static final String PREF_CONSOLE_PACKAGE_NAME = "com.norrelio.console";
	public static final String PREF_EXPANSION_AUTOFORMAT = "autoformat";
	
	// Update configuration
	public static final String IMPORT_CONFIG = "adapi_import_config";
}
