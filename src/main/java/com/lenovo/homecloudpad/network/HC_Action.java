/*
 * Builds SOAP requests for the device's remote services and starts each one as a background task
 * that reports back through a listener. Each SOAP method takes the same path: it formats NAMESPACE
 * with a service name, creates a SoapObject named after the remote operation, adds any properties,
 * wraps the listener in a new HttpAsyncTask, and starts it with an integer action code, the same
 * service name and the request. The shared singleton keeps no per-call state, so callers can reuse
 * it freely. Sync-service calls run on SYNC_TASK_EXECUTOR, the rest through execute. Results reach
 * the caller through AsyCallBackListener, not through return values.
 */
package com.lenovo.homecloudpad.network;

import com.lenovo.homecloudpad.asynctask.GetFileSizeTask;
import com.lenovo.homecloudpad.asynctask.HttpAsyncTask;
import com.lenovo.homecloudpad.data.HomeCloudData;

import java.util.EventListener;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.ksoap2.serialization.SoapObject;

/**
 * The only instance fields are constant service names. Each method builds a new request and a new
 * task, so nothing carries over from one call to the next and no task is started twice.
 */
public class HC_Action {

	/**
	 * A format pattern whose %1$s placeholder takes the first format argument. Every method passes
	 * one of the service-name constants, so the namespace ends with that name. Each method also
	 * passes the same constant as the second argument to execute, which keeps the namespace and
	 * the service in step.
	 */
	public static String NAMESPACE = "http://lenovo.com/hcc/%1$s";

	/**
	 * Each service name does two jobs: it is the namespace suffix and the second execute argument
	 * for every method that belongs to that service.
	 */
	private final String SECURITY_MANAGER = "securitymanager";

	private final String STORAGE_MANAGER = "storagemanager";

	private final String USER_MANAGER = "usermanager";
	
	private final String FILE_MANAGER = "filemanager";
	
	private final String USB_MANAGER = "usbmanager";
	
	private final String SYNC_MANAGER = "syncmanager";
	
	/**
	 * Unlike the other service names, this one is public and static, so code outside this class
	 * can name the media service without an instance.
	 */
	public static final String MEDIA_MANAGER = "mediamanager";

	private final String RAID_MANAGER = "raidmanager";
	
	private final String BITTORRENT_MANA = "bittorrentmanager";

	/**
	 * Set by getInstance and stays null until its first call.
	 */
	private static HC_Action instance = null;

	/**
	 * Private, so getInstance is the only way to get an instance.
	 */
	private HC_Action() {
	}

	/**
	 * On the first call the field is null, so a new instance is built and stored. Later calls find
	 * the field set and return that stored object.
	 */
	public static HC_Action getInstance() {

		if (instance == null) {
			instance = new HC_Action();
		}
		return instance;
	}

	public HttpAsyncTask userLogin(String username, String password, AsyCallBackListener listener) {

		// Properties added below become child elements of this request, in the order they are
		// added.
		SoapObject request = new SoapObject(String.format(NAMESPACE, SECURITY_MANAGER), "userLogin");

		request.addProperty("username", username);
		request.addProperty("password", password);

		HttpAsyncTask task = new HttpAsyncTask(listener);

		// The code is passed as the first vararg. No two methods in this class use the same code,
		// so the integer identifies which operation a task performs.
		task.execute(0, SECURITY_MANAGER, request);

		// The task is returned as soon as it starts, which gives the caller a handle to the
		// running request. The login outcome arrives later through the listener.
		return task;
	}

	/**
	 * Sends an empty request to the security service's initStepGet operation under code 52. The
	 * reply is delivered only to the listener.
	 */
	public HttpAsyncTask initStepGet(AsyCallBackListener listener) {
		SoapObject request = new SoapObject(String.format(NAMESPACE, SECURITY_MANAGER), "initStepGet");
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(52, SECURITY_MANAGER, request);
		return task;
	}

	/**
	 * The step value is sent as the caller gives it, as a string, under code 90. No check is made
	 * here on which steps are valid.
	 */
	public HttpAsyncTask initStepFinishedSet(String step, AsyCallBackListener listener) {
		SoapObject request = new SoapObject(String.format(NAMESPACE, SECURITY_MANAGER), "initStepFinishedSet");
		request.addProperty("step", step);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(90, SECURITY_MANAGER, request);
		return task;
	}
	
	/**
	 * The path is passed twice: once as the request property and again as a fourth execute
	 * argument. This means the task itself holds the directory being listed as well as the SOAP
	 * body.
	 */
	public HttpAsyncTask fileListGet(String path, AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "fileListGet");
		request.addProperty("path", path);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(18, FILE_MANAGER,request,path);
		return task;
	}
	
	/**
	 * Reads one named storage-service property under code 1. The value comes back as response text
	 * in onComplete.
	 */
	public HttpAsyncTask propertyGet(String property, AsyCallBackListener listener){
		
		SoapObject request = new  SoapObject(String.format(NAMESPACE, STORAGE_MANAGER), "propertyGet");
		request.addProperty("property", property);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(1,STORAGE_MANAGER,request);
		return task;
	}
	
	/**
	 * The property name and its new value go as two separate strings. The value is not checked or
	 * converted here.
	 */
	public HttpAsyncTask propertySet(String property,String value,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, STORAGE_MANAGER), "propertySet");
		request.addProperty("property", property);
		request.addProperty("value", value);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(2,STORAGE_MANAGER,request);
		return task;
	}
	
	/**
	 * force_flag is added as a boolean, not a string, so it keeps its boolean type in the request.
	 * The ID and password go as plain strings, under code 3.
	 */
	public HttpAsyncTask lenovoSet(String lenovoID,String lenovoPassword,boolean force_flag,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, STORAGE_MANAGER), "lenovoSet");
		request.addProperty("lenovoID", lenovoID);
		request.addProperty("lenovoPassword", lenovoPassword);
		request.addProperty("force_flag", force_flag);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(3,STORAGE_MANAGER,request);
		return task;
	}
	
	public HttpAsyncTask getVerificationImg(AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, STORAGE_MANAGER), "getVerificationImg");
		HttpAsyncTask task = new HttpAsyncTask(listener);
		// setApiAction gets 68 before execute also gets 68. Only some methods here call
		// setApiAction, and where they do, both calls receive the same value. Changing such a code
		// means changing both arguments.
		task.setApiAction(68);
		task.execute(68,STORAGE_MANAGER,request);
		return task;
	}

	public HttpAsyncTask lenovoRegister(String szID, String szPassword, String szCaptcha, String szGetcode,
										String szExtrainfo, String szImsi, String szReglocation, String szAreacode, AsyCallBackListener listener) {
		// Eight string fields are added in parameter order, each under the same name as its
		// parameter, and the task then starts with code 69.
		SoapObject request = new  SoapObject(String.format(NAMESPACE, STORAGE_MANAGER), "lenovoRegister");
		request.addProperty("szID", szID);
		request.addProperty("szPassword", szPassword);
		request.addProperty("szCaptcha", szCaptcha);
		request.addProperty("szGetcode", szGetcode);
		request.addProperty("szExtrainfo", szExtrainfo);
		request.addProperty("szImsi", szImsi);
		request.addProperty("szReglocation", szReglocation);
		request.addProperty("szAreacode", szAreacode);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(69, STORAGE_MANAGER, request);
		return task;
	}

	/**
	 * Takes no arguments and uses code 63. The connection state is read only from the response
	 * text.
	 */
	public HttpAsyncTask internetStatusGet(AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, STORAGE_MANAGER), "internetStatusGet");
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(63, STORAGE_MANAGER, request);
		return task;
	}
	
	/**
	 * Takes no arguments and uses code 4, under the storage service like the property calls above.
	 */
	public HttpAsyncTask setupLinkGet(AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, STORAGE_MANAGER), "setupLinkGet");
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(4, STORAGE_MANAGER, request);
		return task;
	}
	
	/**
	 * The Group parameter is sent under the lowercase property name group. The other three fields
	 * keep their parameter names.
	 */
	public HttpAsyncTask userAdd(String username,String password,String email,String Group,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, USER_MANAGER), "userAdd");
		request.addProperty("username", username);
		request.addProperty("password", password);
		request.addProperty("email", email);
		request.addProperty("group", Group);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(6, USER_MANAGER, request);
		return task;
	}
	
	/**
	 * keepdata travels as a string, not a boolean, unlike force_flag in lenovoSet. The caller must
	 * pass whatever text the remote side accepts.
	 */
	public HttpAsyncTask userDelete(String username,String keepdata, AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, USER_MANAGER), "userDelete");
		request.addProperty("username", username);
		request.addProperty("keepdata", keepdata);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(7, USER_MANAGER, request);
		return task;
	}
	
	/**
	 * action is a free string naming the state change for the user. Code 8.
	 */
	public HttpAsyncTask userActiveSet(String username,String action,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, USER_MANAGER), "userActiveSet");
		request.addProperty("username", username);
		request.addProperty("action", action);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(8, USER_MANAGER, request);
		return task;
	}
	
	/**
	 * Takes one user name and uses code 9. The whole property set comes back as response text.
	 */
	public HttpAsyncTask userPropertyGet(String username,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, USER_MANAGER), "userPropertyGet");
		request.addProperty("username", username);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(9, USER_MANAGER,request);
		return task;
	}
	
	/**
	 * Sends the password together with the property change, as a fourth string property, under
	 * code 10.
	 */
	public HttpAsyncTask userPropertySet(String username,String property,String value,String password,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, USER_MANAGER), "userPropertySet");
		request.addProperty("username", username);
		request.addProperty("property", property);
		request.addProperty("value", value);
		request.addProperty("password", password);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(10, USER_MANAGER,request);
		return task;
	}

	/**
	 * Registers a network by SSID, hardware address and password, all sent as strings under code
	 * 78.
	 */
	public HttpAsyncTask wifiRegister(String ssid, String hwaddr, String password, AsyCallBackListener listener) {
		SoapObject request = new  SoapObject(String.format(NAMESPACE, STORAGE_MANAGER), "wifiRegister");
		request.addProperty("ssid", ssid);
		request.addProperty("hwaddr", hwaddr);
		request.addProperty("password", password);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(78, STORAGE_MANAGER,request);
		return task;
	}

	/**
	 * Like the other wifi calls except wifiRegister and wifiApListGet, this sets the action code
	 * on the task and also passes it to execute.
	 */
	public HttpAsyncTask wifiUnregister(String ssid, AsyCallBackListener listener) {
		SoapObject request = new  SoapObject(String.format(NAMESPACE, STORAGE_MANAGER), "wifiUnregister");
		request.addProperty("ssid", ssid);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.setApiAction(79);
		task.execute(79, STORAGE_MANAGER,request);
		return task;
	}

	/**
	 * Takes no arguments and uses code 77. Unlike its neighbours, it does not call setApiAction.
	 */
	public HttpAsyncTask wifiApListGet(AsyCallBackListener listener) {
		SoapObject request = new  SoapObject(String.format(NAMESPACE, STORAGE_MANAGER), "wifiApListGet");
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(77, STORAGE_MANAGER, request);
		return task;
	}

	/**
	 * Takes no arguments and uses code 80, set on the task and also passed to execute.
	 */
	public HttpAsyncTask  wifiState(AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, STORAGE_MANAGER), "wifiState");
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.setApiAction(80);
		task.execute(80, STORAGE_MANAGER, request);
		return task;
	}

	public HttpAsyncTask  wifiClear(String ssid,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, STORAGE_MANAGER), "wifiClear");
		// trim runs before the task is created, so a null ssid throws NullPointerException and no
		// request is sent. Surrounding whitespace is removed, so " home " is sent as "home".
		request.addProperty("ssid", ssid.trim());
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.setApiAction(89);
		task.execute(89,  STORAGE_MANAGER, request);
		return task;
	}
	
	/**
	 * Lists all users under code 11 and takes no filter argument.
	 */
	public HttpAsyncTask userListGet(AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, USER_MANAGER), "userListGet");
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(11, USER_MANAGER,request);
		return task;
	}
	
	/**
	 * Reads the directories the named user may visit, under code 12.
	 */
	public HttpAsyncTask userVisitDirGet(String username,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, USER_MANAGER), "userVisitDirGet");
		request.addProperty("username", username);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(12, USER_MANAGER,request);
		return task;
	}
	
	/**
	 * visitRange is sent as a single string. Any list format inside it is left to the caller.
	 */
	public HttpAsyncTask userVisitDirSet(String username,String visitRange,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, USER_MANAGER), "userVisitDirSet");
		request.addProperty("username", username);
		request.addProperty("visitRange", visitRange);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(13, USER_MANAGER,request);
		return task;
	}
	
	/**
	 * The whole tag description goes as one string under the capitalised property name
	 * FileTagObject.
	 */
	public HttpAsyncTask tagFileAdd(String fileTagObject,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "tagFileAdd");
		request.addProperty("FileTagObject", fileTagObject);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(14, FILE_MANAGER,request);
		return task;
	}
	
	/**
	 * Removes the tag from a file identified by filepath, under code 15.
	 */
	public HttpAsyncTask tagFileDelete(String filepath,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "tagFileDelete");
		request.addProperty("filepath", filepath);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(15, FILE_MANAGER,request);
		return task;
	}
	
	/**
	 * Works like tagFileAdd for directories, using the property DirTagObject and code 16.
	 */
	public HttpAsyncTask tagDirAdd(String dirTagObject,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "tagDirAdd");
		request.addProperty("DirTagObject", dirTagObject);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(16, FILE_MANAGER,request);
		return task;
	}
	
	/**
	 * Uses the property name path, unlike tagFileDelete, which uses filepath.
	 */
	public HttpAsyncTask tagDirDelete(String path,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "tagDirDelete");
		request.addProperty("path", path);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(17, FILE_MANAGER,request);
		return task;
	}
	
	/**
	 * Code 43 here and code 19 in fileShareCancel are unrelated numbers, even though the two
	 * operations are paired.
	 */
	public HttpAsyncTask fileShare(String filepath,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "fileShare");
		request.addProperty("filepath", filepath);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(43, FILE_MANAGER,request);
		return task;
	}
	
    /**
     * Undoes fileShare for one filepath under code 19.
     */
    public HttpAsyncTask fileShareCancel(String filepath,AsyCallBackListener listener){
    	SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "fileShareCancel");
		request.addProperty("filepath", filepath);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(19, FILE_MANAGER,request);
		return task;
	}
    
    /**
     * Sends the target under path. fileDeleteV2 further down uses filepath and code 101 instead.
     */
    public HttpAsyncTask fileDelete(String path,AsyCallBackListener listener){
    	SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "fileDelete");
		request.addProperty("path", path);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(20, FILE_MANAGER,request);
		return task;
	}
    
    /**
     * Renames: path selects the file and newName is its new name, under code 42.
     */
    public HttpAsyncTask fileSet(String path,String newName,AsyCallBackListener listener){
    	SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "fileSet");
		request.addProperty("path", path);
		request.addProperty("newName", newName);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(42, FILE_MANAGER,request);
		return task;
	}
    
    /**
     * The source path is also handed to the task as a fourth argument. The destination goes only
     * into the request.
     */
    public HttpAsyncTask fileCopy(String src_filepath,String dest_filepath,AsyCallBackListener listener){
    	SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "fileCopy");
		request.addProperty("src_filepath", src_filepath);
		request.addProperty("dest_filepath", dest_filepath);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(21, FILE_MANAGER,request,src_filepath);
		return task;
	}
    
    /**
     * Both the search root and the keyword are sent as plain strings under code 22.
     */
    public HttpAsyncTask fileSearch(String path,String keyword,AsyCallBackListener listener){
    	SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "fileSearch");
		request.addProperty("path", path);
		request.addProperty("keyword", keyword);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(22, FILE_MANAGER,request);
		return task;
	}
    
    /**
     * This is the only file operation that goes to the USB service instead of the file service.
     * Changing its namespace means changing the execute argument as well.
     */
    public HttpAsyncTask filePrint(String filepath,AsyCallBackListener listener){
    	SoapObject request = new  SoapObject(String.format(NAMESPACE, USB_MANAGER), "filePrint");
		request.addProperty("filepath", filepath);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(23, USB_MANAGER,request);
		return task;
	}
    
    /**
     * Creates the directory named by path under code 24. dirAddV2 sends the path under filepath
     * with code 102.
     */
    public HttpAsyncTask dirAdd(String path,AsyCallBackListener listener){
    	SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "dirAdd");
		request.addProperty("path", path);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(24, FILE_MANAGER,request);
		return task;
	}

	/**
	 * Uses code 72, separate from dirAdd's 24, although the same single path property is sent.
	 */
	public HttpAsyncTask publicDirAdd(String path, AsyCallBackListener listener) {
		SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "publicDirAdd");
		request.addProperty("path", path);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(72, FILE_MANAGER,request);
		return task;
	}

	/**
	 * The counterpart of publicDirAdd, under code 73.
	 */
	public HttpAsyncTask publicDirDelete(String path, AsyCallBackListener listener) {
		SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "publicDirDelete");
		request.addProperty("path", path);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(73, FILE_MANAGER,request);
		return task;
	}
    
    /**
     * Deletes the directory at path under code 25.
     */
    public HttpAsyncTask dirDelete(String path,AsyCallBackListener listener){
    	SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "dirDelete");
		request.addProperty("path", path);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(25, FILE_MANAGER,request);
		return task;
	}
    
    /**
     * Renames a directory, with the same properties as fileSet but under code 26.
     */
    public HttpAsyncTask dirSet(String path,String newName,AsyCallBackListener listener){
    	SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "dirSet");
		request.addProperty("path", path);
		request.addProperty("newName", newName);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(26, FILE_MANAGER,request);
		return task;
	}
    
    /**
     * Unlike fileListGet, the path is not passed to the task as an extra execute argument.
     */
    public HttpAsyncTask dirListGet(String path,AsyCallBackListener listener){
    	SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "dirListGet");
		request.addProperty("path", path);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(28, FILE_MANAGER,request);
		return task;
	}
    
    /**
     * Mirrors fileCopy: the source directory is passed to the task again as a fourth argument.
     */
    public HttpAsyncTask dirCopy(String src_dirpath,String dest_dirpath,AsyCallBackListener listener){
    	SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "dirCopy");
		request.addProperty("src_dirpath", src_dirpath);
		request.addProperty("dest_dirpath", dest_dirpath);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(27, FILE_MANAGER,request,src_dirpath);
		return task;
	}
    
    /**
     * Takes no arguments and uses code 44.
     */
    public HttpAsyncTask publicDirListGet(AsyCallBackListener listener){
    	SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "publicDirListGet");
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(44, FILE_MANAGER,request);
		return task;
	}
    
    /**
     * Takes no arguments and uses code 29.
     */
    public HttpAsyncTask privateDirListGet(AsyCallBackListener listener){
    	SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "privateDirListGet");
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(29, FILE_MANAGER,request);
		return task;
	}
    
    /**
     * Sends a path and an action string under code 30.
     */
    public HttpAsyncTask publicDirSet(String path,String action,AsyCallBackListener listener){
    	SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "publicDirSet");
		request.addProperty("path", path);
		request.addProperty("action", action);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(30, FILE_MANAGER,request);
		return task;
	}

	/**
	 * Calls the same remote operation, publicDirSet, with the same two properties. The only
	 * difference from publicDirSet above is code 71 instead of 30, which lets a handler tell the
	 * two uses apart.
	 */
	public HttpAsyncTask publicDirSetCancel(String path,String action,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "publicDirSet");
		request.addProperty("path", path);
		request.addProperty("action", action);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(71, FILE_MANAGER,request);
		return task;
	}
    
    /**
     * Polls the USB copy status under code 31 and takes no arguments.
     */
    public HttpAsyncTask usbDiskCopyStatusGet(AsyCallBackListener listener){
    	SoapObject request = new  SoapObject(String.format(NAMESPACE, USB_MANAGER), "usbDiskCopyStatusGet");
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(31, USB_MANAGER,request);
		return task;
	}
    
    /**
     * Stops a USB copy under code 32 and takes no arguments.
     */
    public HttpAsyncTask usbDiskCopyAbort(AsyCallBackListener listener){
    	SoapObject request = new  SoapObject(String.format(NAMESPACE, USB_MANAGER), "usbDiskCopyAbort");
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(32, USB_MANAGER,request);
		return task;
	}

    /**
     * first_sync is sent as a boolean, and device_uuid as a string.
     */
    public HttpAsyncTask syncDirCheck(String device_uuid,boolean first_sync,AsyCallBackListener listener){
    	SoapObject request = new  SoapObject(String.format(NAMESPACE, SYNC_MANAGER), "syncDirCheck");
		request.addProperty("device_uuid", device_uuid);
		request.addProperty("first_sync", first_sync);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		// executeOnExecutor places the task on SYNC_TASK_EXECUTOR, a pool of five threads. Up to
		// five sync-service requests can run at once, and any more wait in the pool's queue.
		task.executeOnExecutor(SYNC_TASK_EXECUTOR, 33,  SYNC_MANAGER,request);
		return task;
	}
    
	/**
	 * The RAID calls all set the action code on the task and pass it to execute. This one sends
	 * only the type string.
	 */
	public HttpAsyncTask raidStatusGet(String type, AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, RAID_MANAGER), "raidStatusGet");
		request.addProperty("type", type);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.setApiAction(34);
		task.execute(34,RAID_MANAGER,request);
		return task;
	}
	
	/**
	 * Sends the chosen type under code 35.
	 */
	public HttpAsyncTask raidConfigSet(String type, AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, RAID_MANAGER), "raidConfigSet");
		request.addProperty("type", type);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.setApiAction(35);
		task.execute(35,RAID_MANAGER,request);
		return task;
	}
	
	public HttpAsyncTask raidConfigGet(AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, RAID_MANAGER), "raidConfigGet");
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.setApiAction(81);
		task.execute(81,RAID_MANAGER,request);
		return task;
	}
	
	public HttpAsyncTask raidHardDiskCount(AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, RAID_MANAGER), "raidHardDiskCount");
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.setApiAction(82);
		task.execute(82,RAID_MANAGER,request);
		return task;
	}
	
	public HttpAsyncTask raidDiskInRAID(AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, RAID_MANAGER), "raidDiskInRAID");
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.setApiAction(83);
		task.execute(83,RAID_MANAGER,request);
		return task;
	}
	
	/**
	 * newstr is sent under the property name new, a name Java does not allow for a parameter.
	 */
	public HttpAsyncTask raidConfigApply(String type,String newstr,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, RAID_MANAGER), "raidConfigApply");
		request.addProperty("type", type);
		request.addProperty("new", newstr);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.setApiAction(84);
		task.execute(84,RAID_MANAGER,request);
		return task;
	}
	
	/**
	 * Takes no arguments and uses code 85, set on the task and passed to execute.
	 */
	public HttpAsyncTask swUpgradeCheck(AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, STORAGE_MANAGER), "swUpgradeCheck");
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.setApiAction(85);
		task.execute(85,STORAGE_MANAGER,request);
		return task;
	}
	
	public HttpAsyncTask swUpgradeAll(AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, STORAGE_MANAGER), "swUpgradeAll");
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.setApiAction(86);
		task.execute(86,STORAGE_MANAGER,request);
		return task;
	}
	
	/**
	 * The delay is sent as a string, not a number, under code 87.
	 */
	public HttpAsyncTask sysReboot(String second,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, STORAGE_MANAGER), "sysReboot");
		request.addProperty("second", second);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.setApiAction(87);
		task.execute(87,STORAGE_MANAGER,request);
		return task;
	}

	/**
	 * Same shape as sysReboot, under code 88.
	 */
	public HttpAsyncTask sysShutdown(String second,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, STORAGE_MANAGER), "sysShutdown");
		request.addProperty("second", second);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.setApiAction(88);
		task.execute(88,STORAGE_MANAGER,request);
		return task;
	}
	
	/**
	 * Lists seeds under code 36 and takes no arguments.
	 */
	public HttpAsyncTask seedListGet(AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, BITTORRENT_MANA), "seedListGet");
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(36, BITTORRENT_MANA,request);
		return task;
	}
	
	/**
	 * Sends the seed text under the property name seed, with code 37.
	 */
	public HttpAsyncTask seedURLAdd(String seed,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, BITTORRENT_MANA), "seedURLAdd");
		request.addProperty("seed", seed);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(37, BITTORRENT_MANA,request);
		return task;
	}
	
	public HttpAsyncTask seedFileAdd(Byte[] seedfile,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, BITTORRENT_MANA), "seedFileAdd");
		// The boxed Byte[] goes under the same property name, seed, as seedURLAdd. The two differ
		// by remote operation and by codes 45 and 37.
		request.addProperty("seed", seedfile);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(45, BITTORRENT_MANA,request);
		return task;
	}
	
	/**
	 * seedNum is sent as a string, not a number, under code 38.
	 */
	public HttpAsyncTask seedDelete(String seedNum,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, BITTORRENT_MANA), "seedDelete");
		request.addProperty("seedNum", seedNum);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(38, BITTORRENT_MANA,request);
		return task;
	}
	
	/**
	 * Identifies the seed by seedNum, like seedDelete, under code 39.
	 */
	public HttpAsyncTask seedDownloadStart(String seedNum,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, BITTORRENT_MANA), "seedDownloadStart");
		request.addProperty("seedNum", seedNum);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(39, BITTORRENT_MANA,request);
		return task;
	}
    
	/**
	 * Identifies the seed by seedNum, like seedDownloadStart, under code 40.
	 */
	public HttpAsyncTask seedDownloadStop(String seedNum,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, BITTORRENT_MANA), "seedDownloadStop");
		request.addProperty("seedNum", seedNum);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(40, BITTORRENT_MANA,request);
		return task;
	}
	
	/**
	 * Sends both the seed number and the property name to read, under code 41.
	 */
	public HttpAsyncTask seedPropertyGet(String seedNum,String property,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, BITTORRENT_MANA), "seedPropertyGet");
		request.addProperty("seedNum", seedNum);
		request.addProperty("property", property);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(41, BITTORRENT_MANA,request);
		return task;
	}

	public HttpAsyncTask userLogout(AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, SECURITY_MANAGER), "userLogout");
		// getAccessId is called when this method runs, not when the task executes. The value sent
		// is whatever HomeCloudData holds at that moment.
		request.addProperty("access_id", HomeCloudData.getAccessId());
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.setApiAction(46);
		task.execute(46,SECURITY_MANAGER,request);
		return task;
	}

	/**
	 * The user name and the original email are sent as separate strings under code 47.
	 */
	public HttpAsyncTask userForgetPassword(String username, String originalEmail, AsyCallBackListener listener) {
		SoapObject request = new  SoapObject(String.format(NAMESPACE, SECURITY_MANAGER), "userForgetPassword");
		request.addProperty("username", username);
		request.addProperty("originalEmail", originalEmail);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(47,SECURITY_MANAGER,request);
		return task;
	}

	/**
	 * Takes no arguments and uses code 48, without an access_id.
	 */
	public HttpAsyncTask timeoutValueGet(AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, SECURITY_MANAGER), "timeoutValueGet");
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(48,SECURITY_MANAGER,request);
		return task;
	}

	public HttpAsyncTask  timeoutRefresh(AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, SECURITY_MANAGER), "timeoutRefresh");
		// Like userLogout, this reads the access_id at call time. Code 49.
		request.addProperty("access_id", HomeCloudData.getAccessId());
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(49, SECURITY_MANAGER,request);
		return task;
	}

	//get https status
	public HttpAsyncTask sslStatusGet(AsyCallBackListener listener){
		// Takes no arguments and uses code 53.
		SoapObject request = new  SoapObject(String.format(NAMESPACE, SECURITY_MANAGER), "sslStatusGet");
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(53,SECURITY_MANAGER,request);
		return task;

	}
	//file touch
	public HttpAsyncTask fileTouch(String filepath,String datetime, AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "fileTouch");
		// The timestamp is a string passed through unchanged. Any format rules belong to the
		// caller.
		request.addProperty("filepath", filepath);
		request.addProperty("datetime", datetime);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(54,FILE_MANAGER,request);
		return task;
	}
	//dir touch

	public HttpAsyncTask dirTouch(String filepath,String datetime, AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "dirTouch");
		// Sends the directory under the property name filepath, the same name fileTouch uses,
		// under code 55.
		request.addProperty("filepath", filepath);
		request.addProperty("datetime", datetime);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(55,FILE_MANAGER,request);
		return task;
	}

	/**
	 * Runs on the sync pool like every sync-service call here. Code 56.
	 */
	public HttpAsyncTask syncDirListGet(String device_uuid, AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, SYNC_MANAGER), "syncDirListGet");
		request.addProperty("device_uuid", device_uuid);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.executeOnExecutor(SYNC_TASK_EXECUTOR,56,  SYNC_MANAGER,request);
		return task;
	}

	/**
	 * Sends only the device UUID and uses code 57.
	 */
	public HttpAsyncTask syncDirStart(String device_uuid, AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, SYNC_MANAGER), "syncDirStart");
		request.addProperty("device_uuid", device_uuid);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.executeOnExecutor(SYNC_TASK_EXECUTOR,57,  SYNC_MANAGER,request);
		return task;
	}
	/**
	 * Sends only the device UUID and uses code 58.
	 */
	public HttpAsyncTask syncDirDone(String device_uuid, AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, SYNC_MANAGER), "syncDirDone");
		request.addProperty("device_uuid", device_uuid);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.executeOnExecutor(SYNC_TASK_EXECUTOR,58,  SYNC_MANAGER,request);
		return task;
	}
	public HttpAsyncTask fileLockCheck(String filepath, AsyCallBackListener listener){
		// Although it checks a file, this goes to the sync service and so runs on the sync pool
		// under code 59.
		SoapObject request = new  SoapObject(String.format(NAMESPACE, SYNC_MANAGER), "fileLockCheck");
		request.addProperty("filepath", filepath);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.executeOnExecutor(SYNC_TASK_EXECUTOR,59,  SYNC_MANAGER,request);
		return task;
	}
	// mediamanager
	public HttpAsyncTask udnGet(AsyCallBackListener listener){
		// Takes no arguments and uses code 60.
		SoapObject request = new  SoapObject(String.format(NAMESPACE, MEDIA_MANAGER), "udnGet");
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(60,  MEDIA_MANAGER,request);
		return task;
	}
	
	/**
	 * Takes no arguments and uses code 74, a different code from udnGet.
	 */
	public HttpAsyncTask renderUdnGet(AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, MEDIA_MANAGER), "renderUdnGet");
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(74,  MEDIA_MANAGER,request);
		return task;
	}
	
	public HttpAsyncTask mediaPhysicalPathGet(String id,String size, AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, MEDIA_MANAGER), "mediaPhysicalPathGet");
		// Only id goes into the request. size never reaches the SOAP body and is passed to the
		// task as its fourth argument instead.
		request.addProperty("id", id);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(61,  MEDIA_MANAGER,request,size);
		return task;
	}
	
	public HttpAsyncTask mediaDirListGet(String id, AsyCallBackListener listener){
		// Calls an operation named dirListGet, the same name the file service uses, but in the
		// media namespace and under code 62 rather than 28.
		SoapObject request = new  SoapObject(String.format(NAMESPACE, MEDIA_MANAGER), "dirListGet");
		request.addProperty("id", id);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(62,  MEDIA_MANAGER,request);
		return task;
	}
	
	/**
	 * Lists media for one id under code 65.
	 */
	public HttpAsyncTask mediaListGet(String id, AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, MEDIA_MANAGER), "mediaListGet");
		request.addProperty("id", id);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(65,  MEDIA_MANAGER,request);
		return task;
	}
	
	/**
	 * Reads the properties of one media id under code 70.
	 */
	public HttpAsyncTask mediaPropertyGet(String id, AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, MEDIA_MANAGER), "mediaPropertyGet");
		request.addProperty("id", id);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(70,  MEDIA_MANAGER,request);
		return task;
	}
	
	/**
	 * Takes no arguments and uses code 75.
	 */
	public HttpAsyncTask dmsInfoGet(AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, MEDIA_MANAGER), "dmsInfoGet");
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(75,  MEDIA_MANAGER,request);
		return task;
	}
	
	/**
	 * The path and an action string are sent under code 64.
	 */
	public HttpAsyncTask dirScanSet(String path,String action, AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, MEDIA_MANAGER), "dirScanSet");
		request.addProperty("path", path);
		request.addProperty("action", action);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(64,  MEDIA_MANAGER,request);
		return task;
	}

	public HttpAsyncTask  dirTypeSet(String typeNpath, AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, MEDIA_MANAGER), "dirTypeSet");
		// The type and the path travel together in one string, typeNpath. Combining them is left
		// to the caller.
		request.addProperty("typeNpath", typeNpath);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.setApiAction(66);
		task.execute(66,  MEDIA_MANAGER,request);
		return task;
	}

	public HttpAsyncTask  dirTypeGet(String path, AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, MEDIA_MANAGER), "dirTypeGet");
		// Reads the type of one path under code 67, set on the task and passed to execute.
		request.addProperty("path", path);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.setApiAction(67);
		task.execute(67,  MEDIA_MANAGER,request);
		return task;
	}

	public HttpAsyncTask  fileMd5Get(String filepath, AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "fileMd5Get");
		// Asks for the checksum of one file under code 76, set on the task and passed to execute.
		request.addProperty("filepath", filepath);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.setApiAction(76);
		task.execute(76,  FILE_MANAGER,request);
		return task;
	}

	public GetFileSizeTask getFileSize(String filepath, AsyCallBackListener listener){
		// No SOAP request is built here. A GetFileSizeTask starts with code 99 and the file path
		// and reports through the same listener type. It returns that task type, not
		// HttpAsyncTask.
		GetFileSizeTask task = new GetFileSizeTask(listener);
		task.setApiAction(99);
		task.execute(99,filepath);
		return task;
	}
	public HttpAsyncTask fileDeleteV2(String filepath,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "fileDeleteV2");
		// Sends the target under filepath, where fileDelete uses path, and uses code 101.
		request.addProperty("filepath", filepath);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(101, FILE_MANAGER,request);
		return task;
	}
	public HttpAsyncTask dirAddV2(String filepath,AsyCallBackListener listener){
		SoapObject request = new  SoapObject(String.format(NAMESPACE, FILE_MANAGER), "dirAddV2 ");
		// Sends the directory under filepath, where dirAdd uses path, and uses code 102.
		request.addProperty("filepath", filepath);
		HttpAsyncTask task = new HttpAsyncTask(listener);
		task.execute(102, FILE_MANAGER,request);
		return task;
	}
    /**
     * Static and shared by all sync calls. It is built when the class initializes, so it exists
     * before any method can use it, even though it is declared after them. A fixed pool starts its
     * threads as tasks arrive, up to five.
     */
    public static final Executor SYNC_TASK_EXECUTOR = Executors
            .newFixedThreadPool(5);

	/**
	 * Every callback carries the integer action code, so one listener can serve several calls and
	 * tell their results apart. onComplete also receives a status code and the raw response text.
	 */
	public interface AsyCallBackListener extends EventListener {
		public void onPreExecute(int apiAction);
		public void onComplete(int apiAction, int statusCode, String response);
		public void onCancelled(int apiAction);
	}

	// Callback that also receives a path.
    public interface AsyCallBackWithPathListener extends AsyCallBackListener{
        /**
         * Adds an onComplete overload that also takes a path. As a subinterface, any implementer
         * must provide both onComplete forms as well as onPreExecute and onCancelled.
         */
        public void onComplete(int apiAction, int statusCode, String response, String path);
    }

}
