/*
 * Keeps the app's persistent settings in one private SharedPreferences file named HomeCloud,
 * reached through static accessors over two shared static fields. load must run first, because
 * every getter reads mPreferences and every setter writes to the single mEditor. Setters only
 * stage values, and nothing reaches disk until save commits the editor. Each getter supplies its
 * own default when a key is absent. A device object is stored as a Base64 string of its
 * Java-serialized bytes.
 */
package com.lenovo.homecloudpad.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.lenovo.homecloudpad.content.HCCDeviceData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class HomeCloudPreferences {
	public static final boolean DEBUG = true;
	private static final String PREFERENCE_FILE_NAME = "HomeCloud";
	public static final String ALERT_LENOVOID_LOGIN = "alert_lenovoid_login";
	/**
	 * Both fields are null until load succeeds, so any accessor called before that throws
	 * NullPointerException.
	 */
	protected static SharedPreferences mPreferences;
	/**
	 * There is one editor for the whole process, so changes staged by every setter accumulate
	 * together and are written by a single save call.
	 */
	protected static SharedPreferences.Editor mEditor;

    /**
     * These are the keys inside the HomeCloud file; renaming one leaves values already saved under
     * the old name unreachable.
     */
    private static final String UUID    = "uuid";
    private static final String LAST_DEVICE_ID = "last_device_id";
    private static final String LENOVO_USER_AGREEMENT_VISIBLE = "lenovo_user_agreement_visible";
    private static final String LENOVO_APPLICATION_INTRODUCTION_VISIBLE = "lenovo_application_introduction_visible";
    private static final String DEVICE_ID = "device_id";
    private static final String IP          = "ip";
    private static final String URL         = "url";
	private static final String HCC_DEVICE = "hcc_device";
	private static final String MUSIC_REPEAT_MODE = "music_repeat_mode";
	private static final String NET_TYPE  = "net_type"; 
	private static final String PUBLIC_AUTO_BACKUP = "public_auto_backup";
	private static final String PRIVATE_AUTO_BACKUP = "private_auto_backup";
	
	private static final String PORT = "port";
	private static final String HTTPS_PORT = "https_port";
	private static final String TWONKY_PORT = "twonky_port";
	
	private static final String SCREEN_WIDTH = "screen_width";
	private static final String SCREEN_HEIGHT = "screen_height";
	
    private static final String FILE_TOKEN = "file_token";
    private static final String FILE_PATH  = "file_path";
    public static final int NEW_USER = 0;
    public static final int OLD_USER = 1;
    
    public static final String GUIDE_PLAY_CONTROL = "guide_play_control";
    public static final String GUIDE_FILE_MANGER = "guide_file_manger";
    public static final String GUIDE_SETTING = "guide_setting";
    public static final String GUIDE_MEDIA_SHARE = "guide_media_share";
    public static final String GUIDE_FILE_PRIVATE = "guide_file_private";
    public static final String GUIDE_WIFI_MOUSE = "guide_wifi_mouse";
    public static final String GUIDE_VIDEO_PLAY = "guide_video_play";
    public static final String GUIDE_VIDEO_ALL = "guide_video_all";
    
    /**
     * Call this before any other method. Calling it again replaces the editor, and values staged
     * in the previous editor but not yet saved stay in that old editor and are not written.
     */
    public static void load(Context context) {
		try {
			mPreferences = context.getSharedPreferences(PREFERENCE_FILE_NAME,Context.MODE_PRIVATE);
			mEditor = mPreferences.edit();
		} catch (java.lang.Exception e) {
			System.out.println("User0000001 load(Activity a)="+e);
		}
	}
    
    public static boolean save(){
    	// Writes all staged changes synchronously and returns false if the write failed; getters
    	// see the new values only after this call.
    	return mEditor.commit();
    }
    
    public static void setHccDevice(HCCDeviceData device) {
		try {
			ByteArrayOutputStream byte_output = new ByteArrayOutputStream(); 
			ObjectOutputStream object_output = new ObjectOutputStream(byte_output); 
			// HCCDeviceData must be Serializable; otherwise writeObject throws, the catch below
			// prints the error and the stored key is left unchanged.
			object_output.writeObject(device); 

			// Base64 turns the binary stream into text that putString can hold; DEFAULT may insert
			// line breaks, which the DEFAULT decode in getHccDevice accepts.
			String dataBase64 = new String(Base64.encodeToString(byte_output.toByteArray(), Base64.DEFAULT));
			
			// Like every other setter, this only stages the value; call save to persist it.
			mEditor.putString(HCC_DEVICE, dataBase64);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
    
    public static HCCDeviceData getHccDevice() {
    	HCCDeviceData device = null;
    	try {
    		// With no stored device this is null, so data.getBytes throws NullPointerException,
    		// the outer handler catches it and the method returns null.
    		String data = mPreferences.getString(HCC_DEVICE, null);
    		
    		byte[] base64 = Base64.decode(data.getBytes(), Base64.DEFAULT);
    		
    		ByteArrayInputStream byte_input = new ByteArrayInputStream(base64); 
    		ObjectInputStream object_input = new ObjectInputStream(byte_input); 
    	
    		try {
				// Stored bytes that cannot be read back also end in a caught exception and a null
				// result.
				device = (HCCDeviceData) object_input.readObject();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return device;
	}
    
    public static void setLenovoApplicatioIntroductionVisible(boolean isVisible){
    	mEditor.putBoolean(LENOVO_APPLICATION_INTRODUCTION_VISIBLE, isVisible);
    }
    public static boolean isLenovoApplicationIntroductionVisible(){
    	// Defaults to true, so the introduction counts as visible until false is set and saved.
    	return mPreferences.getBoolean(LENOVO_APPLICATION_INTRODUCTION_VISIBLE, true);
    }
    
    public static void setUserAgreementVisible(boolean isVisible){
    	mEditor.putBoolean(LENOVO_USER_AGREEMENT_VISIBLE, isVisible);
    }
    public static boolean isUserAgreementVisible(){
    	return mPreferences.getBoolean(LENOVO_USER_AGREEMENT_VISIBLE, true);
    }
    
    public static void setMusicPlayMode(int musicPlayMode){
    	mEditor.putInt(MUSIC_REPEAT_MODE, musicPlayMode);
    }
    
    public static int getMusicPlayMode(){
    	// Returns 0 when nothing was saved; what each mode number means is up to the caller.
    	return mPreferences.getInt(MUSIC_REPEAT_MODE, 0);
    }
    
    public static void setUuid(String uuid) {
        mEditor.putString(UUID, uuid);
	}

	public static String getUuid() {
		// Returns null, not an empty string, when unset, unlike most string getters here.
		return mPreferences.getString(UUID, null);
	}
	
	public static void setLastDeviceId(String deviceId){
		mEditor.putString(LAST_DEVICE_ID, deviceId);
	}
	
	public static String getLastDeviceId(){
		return mPreferences.getString(LAST_DEVICE_ID, "");
	}
	
	public static void setDeviceId(String deviceId){
		mEditor.putString(DEVICE_ID, deviceId);
	}
	
	public static String getDeviceId(){
		return mPreferences.getString(DEVICE_ID, "");
	}
	
	public static void setNetType(int netType) {
		mEditor.putInt(NET_TYPE, netType);
	}

	public static int getNetType() {
		// Returns 1 when nothing was saved.
		return mPreferences.getInt(NET_TYPE, 1);
	}
	
	public static String getPublicAutoBackup(){
		return mPreferences.getString(PUBLIC_AUTO_BACKUP, "");
	}
	
	public static void setPublicAutoBackup(String publicAutoBackup){
		mEditor.putString(PUBLIC_AUTO_BACKUP, publicAutoBackup);
	}
	
	public static String getPrivateAutoBackup(){
		return mPreferences.getString(PRIVATE_AUTO_BACKUP, "");
	}
	
	public static void setPrivateAutoBackup(String privateAutoBackup){
		mEditor.putString(PRIVATE_AUTO_BACKUP, privateAutoBackup);
	}
	
	/**
	 * The key is whatever the caller passes, normally one of the GUIDE_ constants. Any key never
	 * set reports true, so each guide counts as unseen until false is saved for it.
	 */
	public static boolean isGuideVisible(String fun) {
        return mPreferences.getBoolean(fun, true);
	}
	
	public static void setGuideVisible(String fun, boolean flag){
		mEditor.putBoolean(fun, flag);
	}
	
    public static void setIp(String ip) {
        mEditor.putString(IP, ip);
	}

	public static String getIp() {
		return mPreferences.getString(IP, "");
	}
	
	public static void setUrl(String url) {
        mEditor.putString(URL, url);
	}

	public static String getUrl() {
		return mPreferences.getString(URL, "");
	}
	
	public static void setPort(int port) {
        mEditor.putInt(PORT, port);
	}

	/**
	 * When nothing was saved, the three port getters fall back to 80, 443 and 9000 in turn.
	 */
	public static int getPort() {
		return mPreferences.getInt(PORT, 80);
	}
	
	public static void setHttpsPort(int port) {
        mEditor.putInt(HTTPS_PORT, port);
	}

	public static int getHttpsPort() {
		return mPreferences.getInt(HTTPS_PORT, 443);
	}
	
	public static void setTwonkyPort(int port) {
        mEditor.putInt(TWONKY_PORT, port);
	}

	public static int getTwonkyPort() {
		return mPreferences.getInt(TWONKY_PORT, 9000);
	}
	
	public static void setScreenWidth(int screenWidth){
		mEditor.putInt(SCREEN_WIDTH, screenWidth);
	}
	
	public static int getScreenWidth(){
		// 0 means no size has been recorded yet; the same holds for the height.
		return mPreferences.getInt(SCREEN_WIDTH, 0);
	}

	public static void setScreenHeight(int screenHeight){
		mEditor.putInt(SCREEN_HEIGHT, screenHeight);
	}
	
	public static int getScreenHeight(){
		return mPreferences.getInt(SCREEN_HEIGHT, 0);
	}
	
    public static void setFileToken(String fileToken) {
        mEditor.putString(FILE_TOKEN, fileToken);
    }

    public static String getFileToken() {
        // Returns null when unset.
        return mPreferences.getString(FILE_TOKEN, null);
    }
    
    public static void setFilePath(String filePath) {
        mEditor.putString(FILE_PATH, filePath);
    }

    public static String getFilePath() {
        return mPreferences.getString(FILE_PATH, "");
    }
	
	/**
	 * A null Boolean throws NullPointerException when it is unboxed for putBoolean.
	 */
	public static void setAlertLenovoIdLoginShowAppear(Boolean isTrue) {
		mEditor.putBoolean(ALERT_LENOVOID_LOGIN, isTrue);

	}

	public static boolean getAlertLenovoIdLoginisShow() {
		return mPreferences.getBoolean(ALERT_LENOVOID_LOGIN, true);
	}
}
