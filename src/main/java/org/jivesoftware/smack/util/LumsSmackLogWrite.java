/*
 * Writes timestamped lines to Logcat and, when a file could be opened, to a per-run file in a
 * per-day folder under .lums on external storage. A null filename, a failed mkdirs or a failed
 * open leaves mWriter null. In that case write logs only to Logcat.
 */
package org.jivesoftware.smack.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LumsSmackLogWrite
{
	private final static String TAG = "LumsSmackLogWrite";
    private final SimpleDateFormat mDataFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]: ");
    private final SimpleDateFormat mFileTimeFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    private final SimpleDateFormat mDayFormat = new SimpleDateFormat("yyyy-MM-dd");
    
    private BufferedWriter mWriter = null;
    
    public LumsSmackLogWrite (String filename)
    {
    	if (filename != null)
    	{
	    	String filePath = Environment.getExternalStorageDirectory() + "/.lums/" + mDayFormat.format(new Date());
			File dir = new File(filePath);
			if(!dir.isDirectory() && !dir.mkdirs())
			{
				Log.e(TAG, "Unable to create directory " + dir);
			}
			else
			{
				// The name is the filename, an underscore and the current time in
				// yyyy-MM-dd_HH-mm-ss form. Two instances opened in the same second with the same
				// filename get the same path, and FileWriter overwrites it.
				String filePathName = filePath + "/" + filename + "_" + mFileTimeFormat.format(new Date());
				Log.d(TAG, "LogWrite: path=" + filePathName);
				try 
				{
					mWriter = new BufferedWriter(new FileWriter(filePathName), 2048);
				} 
				catch (IOException e) 
				{
					Log.e(TAG, "LogWrite: error" + e);
				}
			}
    	}
    }
    
    public void write(String tag, String data)
    {
    	Log.d(tag, mDataFormat.format(new Date())+ data);	
    	if (mWriter != null)
		{	
			try 
			{
				mWriter.write(mDataFormat.format(new Date())); 
				mWriter.write(tag +  "   " + data);
				mWriter.write("\n");
				// Flushing after every line puts each entry on disk at once rather than when the
				// 2048-char buffer fills.
				mWriter.flush();
			}
			catch (IOException e) 
			{
				Log.e(TAG, "write: error" + e);
			}
		}
    }
}
