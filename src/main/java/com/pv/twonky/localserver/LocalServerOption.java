/*
 * Lists the local server's configuration options, each paired with a lowercase key string.
 * toString returns that key, so a constant can stand in for the setting's name, and fromString
 * maps a key back to its constant. Every constant is built through the one-argument constructor,
 * so isRpcOption returns true for each of them.
 */
package com.pv.twonky.localserver;

/**
 * Enumeration of local server configuration options.
 */
public enum LocalServerOption {

	/**
	 * Each constant's argument is the key stored in mValue, which is the text that fromString
	 * matches and toString returns.
	 */
	APP_DATA_DIRECTORY("appdata"), RM_HOME_DRIVE("rmhomedrive"), LANGUAGE(
			"language"), CONTENT_DIRECTORY("contentdir"), CONTENT_DISCOVERY_MODE(
			"contentdiscoverymode"), IGNORE_DIRECTORY("ignoredir"), COMPILATIONS_DIRECTORY(
			"compilationsdir"), ALBUM_ART_DIRECTORY("albumartdir"), DISABLE_DUPLICATE_REMOVAL(
			"disableduplicateremoval"), IGNORE_DIR_WITH_FILE("ignoredirwithfile"), SHARE_ITUNES(
			"rmadditunes"), ITUNES_LIBRARY("ituneslib"), FRIENDLY_NAME(
			"friendlyname"), ENABLE_WEB_UI("enableweb"), FOLLOW_LINKS(
			"followlinks"), DATABASE_DIRECTORY("dbdir"), RESTART_ON_NIC_CHANGE(
			"nicrestart"), HTTP_PORT("httpport"), HTTP_REMOTE_PORT(
			"httpremoteport"), DYN_DNS("dyndns"), IP("ip"),
	CONTENT_BASE("contentbase"), CACHE_DIR("cachedir"), CACHE_MAX_SIZE(
			"cachemaxsize"), MAX_ITEMS("maxitems"), STACK_SIZE(
			"stack_size"), CLEAR_CLIENTS_ON_RESTART(
			"clearclientsonrestart"), DISABLE_LOCAL_SSDP(
			"disablelocalssdp"), DISABLE_MEDIA_FUSION(
			"disablemediafusion"), NMC_MODE("nmcmode"), HTTP_SESSION_LIMIT(
			"httpsessionlimit"), SCALER_MAX_PIXELS(
			"scalermaxpixels"), CLEAR_CACHE_ON_RESTART(
			"clearcacheonrestart"), DISABLE_FRONT_ENDS(
			"disablefrontends"), DEFAULT_VIEW("defaultview"), IMPORT_DIR(
			"importdir"), DISABLE_TIME_SEEK("disabletimeseek"), FLUSH_LOG_MESSAGE(
			"flushlogmsg"), STREAM_BUFFER("streambuffer"), UPLOAD_ENABLED(
			"uploadenabled"), UPLOAD_LIMIT("upnpuploadlimit"), SERVER_MANAGED_MUSIC_DIR(
			"servermanagedmusicdir"), SERVER_MANAGED_PICTURE_DIR(
			"servermanagedpicturedir"), SERVER_MANAGED_VIDEO_DIR(
			"servermanagedvideodir"), UPLOAD_MAX_FILE_SIZE(
			"uploadmaxfilesize"), UPLOAD_RESTRICTED_PROFILES(
			"uploadrestrictedprofiles"), UPLOAD_REMOVABLE_MEDIA(
			"rmupload"), DISABLE_SLEEP_MODE("disablesleepmode"), SECURE_FOLDER_PATH(
			"secure_folder_path"), MEDIA_TYPE_FILTER("mediatypefilter"), PLATFORM(
			"platform"), INI_NAME("ininame"), INI_PATH("inipath"), READ_ONLY(
			"read_only"), SSDP_TTL("ssdpttl"), ENABLE_TLS("enabletls"), USER_ID(
			"userid"), TWONKY_INFO("twonkyinfo"), ENABLE_NMC_WEB_API(
			"enablenmcwebapi"), CLIENT_AUTO_ENABLE("clientautoenable"), CODE_PAGE(
			"codepage"), SCAN_TIME("scantime"), MEDIA_STATISTICS_ENABLED(
			"mediastatisticsenabled"), MEDIA_STATISTICS_DIRECTORY(
			"mediastatisticsdir"), AUTOSHARE("rmautoshare"), SUPPRESS_MENU(
			"suppressmenu"), AGGREGATION("aggregation"), AGGREGATION_MODE(
			"aggmode"), AUTO_UPDATE_INSTALL("autoupdateinstall"), REMOTE_ACCESS(
			"remoteaccess"), REMOTE_ACCESS_FLASH("remoteaccessflash"), DTCP_SESSION_LIMIT(
			"dtcpsessionlimit"), UPLOAD_DESTINATION_FRIENDLY_NAME(
			"uploaddestinationfriendlyname"), HDRL_NEXT_READY_VALUE(
			"hdrlnextreadyvalue"), ENABLE_NON_KEYFRAMES(
			"enablenonkeyframetstgen"), DISABLE_MY_TWONKY("disablemytwonky"),
	INCLUDE_FOLDER("includefolder"), ENABLER_UI_SERVER(
			"enableruiserver"), CLEAR_CLIENT_SONIC_CHANGE(
			"clearclientsonnicchange"), LIMIT_DEVDESC_RESPONSES_IP(
			"limit_devdesc_responses_ip"), LIMIT_DEVDESC_RESPONSES_UA(
			"limit_devdesc_responses_ua"), FORCE_INITIAL_SCAN(
			"forceinitialscan");

	/**
	 * Key text for the option, set once by the constructor and never changed.
	 */
	private final String mValue;

	/**
	 * Set through the two-argument constructor; with only the one-argument constructor used above,
	 * it is true for every constant.
	 */
	private final boolean mRpcOption;

	/**
	 * Compares the trimmed input with each key in declaration order and returns the first exact,
	 * case-sensitive match. For example, " dbdir " gives DATABASE_DIRECTORY, while "DBDIR" or an
	 * unknown key gives null. A null argument throws NullPointerException from trim.
	 */
	public static LocalServerOption fromString(String option) {
		LocalServerOption opt = null;
		for (LocalServerOption o : values()) {
			// Only the argument is trimmed; the stored keys are compared as written.
			if (o.mValue.equals(option.trim())) {
				opt = o;
				break;
			}
		}
		// Stays null when the loop finds no match, so callers must handle a null result.
		return opt;
	}

	/**
	 * Delegates with isRpcOption set to true, so any constant built this way counts as an RPC
	 * option.
	 */
	private LocalServerOption(String value) {
		this(value, true);
	}

	private LocalServerOption(String value, boolean isRpcOption) {
		this.mValue = value;
		this.mRpcOption = isRpcOption;
	}

	/**
	 * Returns the raw key rather than the constant's name, so string concatenation and printing
	 * give, for example, "cachedir" instead of "CACHE_DIR".
	 */
	public String toString() {
		return mValue;
	}

	public boolean isRpcOption() {
		return mRpcOption;
	}
}
