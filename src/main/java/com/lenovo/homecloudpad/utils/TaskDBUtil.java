/*
 * Wraps content-provider reads and writes for three tables: a task table, a settings table holding
 * last backup and sync times, and a sync-folder table. Task and settings rows are keyed to the
 * current user name from HomeCloudData and the device id from BeaconApplication.getDeviceId_2(),
 * and every task or settings query, update and delete filters on both, so rows saved under one
 * user or device are invisible under another. The task_flag column separates kinds of task;
 * callers pick a flag and the helpers filter by it. The sync-folder table has no user or device
 * key, so clearSync followed by addSync replaces its whole content, and tableIsExist bypasses the
 * provider to inspect the database schema directly.
 */
package com.lenovo.homecloudpad.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lenovo.homecloudpad.BeaconApplication;
import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.content.SyncFileData;
import com.lenovo.homecloudpad.content.TaskFileData;
import com.lenovo.homecloudpad.data.HomeCloud;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.data.HomeCloudProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stateless holder of static helpers; each call reads the current user and device afresh, so
 * results follow whoever is signed in at call time.
 */
public class TaskDBUtil {

    @SuppressWarnings("deprecation")
    public static boolean hasItem(Context context,int flag,String uri){
    	ContentResolver resolver = context.getContentResolver();
    	Cursor cursor = resolver.query(HomeCloud.TaskDownLoadTableData.CONTENT_URI, 
    			null,
    			"file_path = ? and task_flag = ? and user = ? and device =?" ,
    			new String[]{uri,String.valueOf(flag),HomeCloudData.getUserName(),((BeaconApplication)context.getApplicationContext()).getDeviceId_2()},
    			null);
    	boolean hasItem = false;
    	if(null!= cursor){
    		Log.e("TaskDB","hasItem: "+cursor.getCount());
    		if(cursor.getCount()>0){
    			hasItem = true;
    		}
    		cursor.close();
    	}
    	return hasItem;
    }
    
    @SuppressWarnings("deprecation")
    public static int getDownLoadAndUploadTaskNum(Context context){
    	ContentResolver resolver = context.getContentResolver();
    	
    	Cursor cursor = null;
    	int num = 0;
    	try{
    		// task flags 1 and 2: download and upload tasks
    		cursor = resolver.query(HomeCloud.TaskDownLoadTableData.CONTENT_URI, 
    				null,
    				"(task_flag = ? or task_flag = ?) and user = ? and device = ?" ,
    				new String[]{String.valueOf(1),String.valueOf(2),
    				HomeCloudData.getUserName(),((BeaconApplication)context.getApplicationContext()).getDeviceId_2()},
    				null);
    		if(cursor != null)
    			num = cursor.getCount();
    	}catch(Exception e){
    		e.printStackTrace();
    	}finally{
    		if(cursor != null)
    			cursor.close();
    	}
    	return num;
    }
    
    @SuppressWarnings("deprecation")
	public static List<TaskFileData> queryTable(Context context,int flag,String uri) {
	    ContentResolver resolver = context.getContentResolver();
	    Cursor cursor = null;
	    
	    if(null == uri){
	    	// Missing user or device is only logged here; the query still runs with the value as
	    	// it is.
	    	if(HomeCloudData.getUserName() == null){
	    		Log.e("TaskDB","username is null!!!");
	    	}
	    	if(((BeaconApplication)context.getApplicationContext()).getDeviceId_2() == null){
	    		Log.e("TaskDB","device ID is null!!!");
	    	}
	    cursor = resolver.query(HomeCloud.TaskDownLoadTableData.CONTENT_URI, 
		    		       null, "task_flag = ? and user = ? and device = ?", 
		    		       new String[]{String.valueOf(flag),HomeCloudData.getUserName(),((BeaconApplication)context.getApplicationContext()).getDeviceId_2()},
		    		       "_id asc");
	    }else{
	    	cursor = resolver.query(HomeCloud.TaskDownLoadTableData.CONTENT_URI, 
	    		       null, "task_flag = ? and user = ? and device = ? and file_path = ?", 
	    		       new String[]{String.valueOf(flag),HomeCloudData.getUserName(),((BeaconApplication)context.getApplicationContext()).getDeviceId_2(),uri},
	    		       "_id asc");
	    }
	    
	    if(cursor != null){
	        List<TaskFileData> dataList = new ArrayList<TaskFileData>();
	        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
	        // body never runs and an empty list is returned.
	        cursor.moveToFirst();
	        while(!cursor.isAfterLast()){
	        	TaskFileData data = new TaskFileData();		        	
	        	data.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
	        	// Sizes are read as strings and parsed, so a null or non-numeric file_size or
	        	// tran_size throws NumberFormatException out of this method.
	        	data.setFileSize(Long.parseLong(cursor.getString(cursor.getColumnIndex("file_size"))));
	        	data.setFileType(cursor.getString(cursor.getColumnIndex("file_type")));
		        data.setTransmissionSize(Long.parseLong(cursor.getString(cursor.getColumnIndex("tran_size"))));
		        data.setUri(cursor.getString(cursor.getColumnIndex("file_path")));
		        data.setFlag(cursor.getInt(cursor.getColumnIndex("task_flag")));
		        data.setPause(cursor.getString(cursor.getColumnIndex("pause")));
		        data.setStatus(cursor.getString(cursor.getColumnIndex("status")));
		        data.setSrc(cursor.getString(cursor.getColumnIndex("src")));
		        dataList.add(data);
		        cursor.moveToNext();
	        }	
	        cursor.close();
	        return dataList;
	    }else{
	        return null;
	    }	    
    }
    
    /**
     * User and device come from the current session rather than from data, which is what makes the
     * row visible to the query helpers above.
     */
    public static void insertTable(Context context,TaskFileData data){
	  	ContentResolver resolver = context.getContentResolver();
	  	ContentValues values = new ContentValues();

	  	values.put("file_name", data.getFileName());
	  	values.put("file_size", data.getFileSize());
	  	values.put("file_type", data.getFileType());
	  	values.put("tran_size", data.getTransmissionSize());
	  	values.put("file_path", data.getUri());
	  	values.put("task_flag", data.getFlag());
	  	values.put("user", HomeCloudData.getUserName());
	  	values.put("device", ((BeaconApplication)context.getApplicationContext()).getDeviceId_2());
	  	values.put("pause", data.getPause());
	  	values.put("status", data.getStatus());
	  	values.put("src", data.getSrc());
	  	resolver.insert(HomeCloud.TaskDownLoadTableData.CONTENT_URI, values);
    }
    
	/**
	 * Builds one ContentValues per item with the same columns as insertTable and hands them to the
	 * provider in a single bulkInsert call; an empty list sends a zero-length array.
	 */
	public static void insertMutiTable(Context context,List<TaskFileData> dataList){
		
		ContentValues[] contentValuesArray = new ContentValues[dataList.size()];  
		ContentResolver resolver = context.getContentResolver();
	    for(int i = 0; i < dataList.size(); i++){  
	    	TaskFileData data = dataList.get(i);
	    	ContentValues values = new ContentValues();
			values.put("file_name", data.getFileName());
		  	values.put("file_size", data.getFileSize());
		  	values.put("file_type", data.getFileType());
		  	values.put("tran_size", data.getTransmissionSize());
		  	values.put("file_path", data.getUri());
		  	values.put("task_flag", data.getFlag());		  	
		  	values.put("user", HomeCloudData.getUserName());
		  	values.put("device", ((BeaconApplication)context.getApplicationContext()).getDeviceId_2());
		  	values.put("pause", data.getPause());
		  	values.put("status", data.getStatus());
		  	values.put("src", data.getSrc());
	        contentValuesArray[i] = values;  
		}
    
    resolver.bulkInsert(HomeCloud.TaskDownLoadTableData.CONTENT_URI, contentValuesArray);
	}
    
    /**
     * With a path, removes rows at that path for the current user and device whatever their flag;
     * with a null path, only flag 3 rows go. Exceptions are printed and swallowed.
     */
    public static void deleteItem(Context context,String uri){
    	
    	ContentResolver resolver = context.getContentResolver();
    	try{
            if(uri != null){
    		    resolver.delete(HomeCloud.TaskDownLoadTableData.CONTENT_URI,
			                    "file_path = ? and user = ? and device = ?",
			                    new String[]{uri,HomeCloudData.getUserName(),((BeaconApplication)context.getApplicationContext()).getDeviceId_2()});
            }else{
            	// without a path, remove the finished tasks (flag 3)
        	    resolver.delete(HomeCloud.TaskDownLoadTableData.CONTENT_URI, 
			                    "user = ? and device = ? and task_flag=? ",
			                    new String[]{HomeCloudData.getUserName(),((BeaconApplication)context.getApplicationContext()).getDeviceId_2(),String.valueOf(3)});
            }
    	}catch(Exception e){
    		e.printStackTrace();
    	}

    }
    
    /**
     * A null context does nothing; otherwise removes the current user's and device's rows with
     * flag 4 or 5.
     */
    public static void deleteSyncItem(Context context){
    	if(context != null){
    		ContentResolver resolver = context.getContentResolver();
        	resolver.delete(HomeCloud.TaskDownLoadTableData.CONTENT_URI, 
        			    	"user = ? and device = ? and (task_flag=? or task_flag=?)",
    			             new String[]{HomeCloudData.getUserName(),((BeaconApplication)context.getApplicationContext()).getDeviceId_2(),String.valueOf(5), String.valueOf(4)});
        }
    }
     
    /**
     * Matches on the path and flag carried by data itself, so the flag written equals the flag
     * searched for and a row's kind cannot change here. src and device are not written. Returns
     * the number of rows changed; 0 means no row matched, and nothing is inserted.
     */
    public static int updataItem(Context context,TaskFileData data){
	    ContentResolver resolver = context.getContentResolver();
	    ContentValues values = new ContentValues();
	  	values.put("file_name", data.getFileName());
	  	values.put("file_size", data.getFileSize());
		values.put("file_type", data.getFileType());
		values.put("tran_size", data.getTransmissionSize());	    
		values.put("user", HomeCloudData.getUserName());
		values.put("pause", data.getPause());
		values.put("file_path", data.getUri());
		values.put("task_flag", data.getFlag());
		values.put("status", data.getStatus());
	     
	    return resolver.update(HomeCloud.TaskDownLoadTableData.CONTENT_URI, 
	                     values, "file_path= ? and user = ? and device = ? and task_flag=?",
	                     new String[]{data.getUri(),HomeCloudData.getUserName(),((BeaconApplication)context.getApplicationContext()).getDeviceId_2(),String.valueOf(data.getFlag())});
    }
    
    @SuppressWarnings("deprecation")
	public static String getLastBackUpTime(Context context){
    	ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(HomeCloud.SettingTableData.CONTENT_URI,
			   new String[]{  "last_backup_time" },
			   "username = ? and deviceUuid = ?",
			   new String[]{HomeCloudData.getUserName(),((BeaconApplication)context.getApplicationContext()).getDeviceId_2()},
			   null);
		
		String time = "";
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			time = cursor.getString(cursor.getColumnIndex("last_backup_time"));
			cursor.close();
			// "".equals(null) is false, so a null value still reaches the null check and gets the
			// fallback text.
			if("".equals(time) || time == null){
				time = context.getResources().getString(R.string.task_hasnot_backup);
			}
		}else{
			if(cursor != null)
				cursor.close();
			time = context.getResources().getString(R.string.task_hasnot_backup);
		}
		return time;
    }
    
    @SuppressWarnings("deprecation")
	public static String getLastSynTime(Context context){
    	ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(HomeCloud.SettingTableData.CONTENT_URI,
			   new String[]{  "last_syn_time" },
			   "username = ? and deviceUuid = ?",
			   new String[]{HomeCloudData.getUserName(),((BeaconApplication)context.getApplicationContext()).getDeviceId_2()},
			   null);
		
		String time = "";
		
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			time = cursor.getString(cursor.getColumnIndex("last_syn_time"));
			cursor.close();
			
            if(!"".equals(time) && time != null){		
	    		Date date = new Date();  
	    		// A non-numeric stored value makes Long.parseLong throw NumberFormatException to
	    		// the caller.
	    		date.setTime(Long.parseLong(time));
	    		SimpleDateFormat dataFormat = (SimpleDateFormat)SimpleDateFormat.getDateInstance();
	    		// applyPattern replaces whatever locale pattern getDateInstance chose, so the
	    		// output shape is fixed.
	    		dataFormat.applyPattern("yyyy/MM/dd");
	    		time = dataFormat.format(date);
            }else{
            	time = context.getResources().getString(R.string.task_hasnot_syn);
            }
		}else{
			if(cursor != null)
				cursor.close();
			time = context.getResources().getString(R.string.task_hasnot_syn);
		}

		return time;
    }
    
    @SuppressWarnings("deprecation")
	public static long getLastSynTimeLong(Context context){
    	ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(HomeCloud.SettingTableData.CONTENT_URI,
			   new String[]{  "last_syn_time" },
			   "username = ? and deviceUuid = ?",
			   new String[]{HomeCloudData.getUserName(),((BeaconApplication)context.getApplicationContext()).getDeviceId_2()},
			   null);
		
		long syntime = -1;
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			String time = cursor.getString(cursor.getColumnIndex("last_syn_time"));
			cursor.close();
			
            if(!"".equals(time) && time != null){		
            	syntime = Long.parseLong(time);
            }else{
            	syntime = -1;
            }
		}else{
			if(cursor != null)
				cursor.close();
			syntime = -1;
		}
		return syntime;
    }
    
	/**
	 * Stores today's date as yyyy/MM/dd text, not milliseconds, so getLastBackUpTime can return it
	 * without parsing. This is an update only: when no settings row exists for the user and
	 * device, nothing is written.
	 */
	public static void setLastBackUpTime(Context context){
		
		Date date = new Date();  
		date.setTime(System.currentTimeMillis());
		SimpleDateFormat dataFormat = (SimpleDateFormat)SimpleDateFormat.getDateInstance();
		dataFormat.applyPattern("yyyy/MM/dd");
		String strdate = dataFormat.format(date);
		
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("last_backup_time", strdate);
		resolver.update(HomeCloud.SettingTableData.CONTENT_URI,
						values,
						"username = ? and deviceUuid = ?",
						new String[]{HomeCloudData.getUserName(),((BeaconApplication)context.getApplicationContext()).getDeviceId_2()});
	}
	
	/**
	 * Writes epoch milliseconds as a long; the readers fetch it as a string and parse it back.
	 * Like setLastBackUpTime, it only updates an existing settings row.
	 */
	public static void setLastSyncTime(Context context){
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("last_syn_time", System.currentTimeMillis());
		resolver.update(HomeCloud.SettingTableData.CONTENT_URI,
						values,
						"username = ? and deviceUuid = ?",
						new String[]{HomeCloudData.getUserName(),((BeaconApplication)context.getApplicationContext()).getDeviceId_2()});
	}
     
	/**
	 * Null selection and arguments delete every row of the sync-folder table, for all users and
	 * devices.
	 */
	public static void clearSync(Context context){
		ContentResolver resolver = context.getContentResolver();
    	resolver.delete(HomeCloud.SyncFolderTableData.CONTENT_URI, null,null);

	}
	
	/**
	 * One insert per item, with no check for an existing filepath, so repeated calls can add
	 * duplicates; a null list does nothing.
	 */
	public static void addSync(Context context,List<SyncFileData> list){
		if(list!=null){

			ContentResolver resolver = context.getContentResolver();
			
			for(SyncFileData data : list){
		    	ContentValues values = new ContentValues();
		    	values.put("filepath", data.getFilepath());
		    	values.put("type", data.getType());
		    	values.put("lastmodifytime", data.getMtime());
		    	resolver.insert(HomeCloud.SyncFolderTableData.CONTENT_URI, values);
			}	
				
		}
	}
	
    @SuppressWarnings("deprecation")
	public static List<SyncFileData> querySyncData(Context context,SyncFileData condition){
	    ContentResolver resolver = context.getContentResolver();
	    Cursor cursor = null;
	    if(condition == null){
	    	cursor = resolver.query(HomeCloud.SyncFolderTableData.CONTENT_URI, 
				    		        null,null,null,null);
	    }else{
	    	
	    	cursor = resolver.query(HomeCloud.SyncFolderTableData.CONTENT_URI, 
		    		       null, "filepath = ?", 
		    		       new String[]{condition.getFilepath()},
		    		       null);
	    	
	    }

	    if(cursor != null && cursor.getCount() > 0){
	        List<SyncFileData> dataList = new ArrayList<SyncFileData>();
	        cursor.moveToFirst();
	        while(!cursor.isAfterLast()){
	        	SyncFileData data = new SyncFileData();		        	
	        	data.setFilepath(cursor.getString(cursor.getColumnIndex("filepath")));
	        	data.setType(cursor.getString(cursor.getColumnIndex("type")));
	        	data.setMtime(cursor.getString(cursor.getColumnIndex("lastmodifytime")));
		        dataList.add(data);
		        cursor.moveToNext();
	        }	
	        cursor.close();
	        return dataList;
	    }else{	
	    	if(cursor != null)
	    		cursor.close();
	        return null;
	    }	    
    }
    
    /**
     * Opens a fresh DatabaseHelper instead of going through the content provider and counts
     * sqlite_master entries of type table with the trimmed name; a count above zero means the
     * table exists. A null name returns false without touching the database.
     */
    public static boolean tableIsExist(Context context, String tableName){
       boolean result = false;
       if(tableName == null){
           return false;
       }
       Cursor cursor = null;
       HomeCloudProvider.DatabaseHelper dbHelper = null;
       try {
    	   dbHelper = new HomeCloudProvider.DatabaseHelper(context);
           SQLiteDatabase db = dbHelper.getReadableDatabase();
           String sql = "select count(*) as c from Sqlite_master  where type ='table' and name =? ";
           cursor = db.rawQuery(sql, new String[]{tableName.trim()});
           // count(*) always yields one row, so moveToNext succeeds unless the query itself
           // failed.
           if(cursor.moveToNext()){
               int count = cursor.getInt(0);
               if(count>0){
                  result = true;
               }
           }
       } catch (Exception e){
    	   // a failed lookup counts as "table not found"
       }finally{
    	   if(cursor != null)
    		   cursor.close();
    	   // The helper is closed as well as the cursor because it was created just for this
    	   // check.
    	   if(dbHelper != null)
    		   dbHelper.close();
       }
       return result;
    }
    
}
