/*
 * Holds the app's shared constants: a server timeout, the server base URL, preference keys for the
 * current event and signed-in user, intent extra keys, and event status strings.
 */
package com.jaltalio.timingrufus.common;

public class Constants {

	/**
	 * 60 * 1000 gives 60000, which is one minute if the caller reads it as milliseconds.
	 */
	public static final int SERVER_TIMEOUT = 60 * 1000;

    /**
     * The JVM system property timingrufus.server_url, where set, points the app at another server.
     */
    public static final String SERVER_URL = System.getProperty("timingrufus.server_url", "https://api.racetiming.example/v1/");

	/******************* Prefs properties ****************************/
	public static final String PROPERTY_CURRENT_EVENT = "_current_event_id";
	public static final String PROPERTY_CURRENT_USER_ID = "_current_user_id";
	public static final String PROPERTY_CURRENT_USER_TYPE = "_current_user_type";
	public static final String PROPERTY_CURRENT_USER_PASSWORD = "_current_user_password";
	public static final String PROPERTY_CURRENT_GOOGLE_TOKEN = "_current_google_token";

	/********** Intent Data ***********/
	public static final String EVENT_EXTRA_TAG = "event_extra_tag";
	public static final String KEY_EVENT_TYPE = "KEY_EVENT_TYPE";
	public static final String FROM_PAD_EXTRA_TAG = "from_pad_extra_tag";
	public static final String REGISTER_EXTRA_TAG = "register_extra_tag";
	public static final String BIND_EXTRA_TAG = "bind_extra_tag";

	/**
	 * The names describe event groups, but the values sent or compared are the short strings
	 * "active", "finished" and "all".
	 */
	public static final String STATUS_UPCOMING_EVENTS = "active";
	public static final String STATUS_COMPLETED_EVENTS = "finished";
	public static final String STATUS_ALL_EVENTS = "all";

}
