package com.lenovo.meplus.androidp2p;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

/**
 * This class provides the access to the initializing and communication of p2p.
 */
public class AndroidP2PCUP {
	
    public interface IP2PCUPCallbackListener 
    {
    	void OnResponse(String resp);
    }
    
    /**
     * Copy chunk size: 256 * 1024 = 262144 bytes per transferFrom call.
     */
    private static final int COPY_BUFFER_MAXSIZE = 256 * 1024;
    
    /**
     * Method to complete the initialization of the p2p.
     * 
     * @param icl
     * 			Instance of <code>IP2PCUPCallbackListener</code> 
     * 			will be used to handle the response from
     * 			local lib.
     * @param con
     * 			Context of Activity or Service.
     * 
     * @return
     * 		The result of the native initialization.
     */
    public static int AndroidP2PCUPInit(IP2PCUPCallbackListener icl, Context con)
    {
    	String configpath = con.getFilesDir().getAbsolutePath();
    	
    	SharedPreferences sp = con.getSharedPreferences("Configes", con.MODE_PRIVATE);
 		// Defaults to true, so a fresh install copies the asset on its first init.
 		boolean isP2PFirstTime = sp.getBoolean( "isP2PFirstTime", true );
 		if( isP2PFirstTime )
 		{
		     AssetManager assetManager = con.getAssets();
		     try 
		     {
		    	  InputStream src_stream = assetManager.open("p2pProxy.ini");
		    	  FileOutputStream out = con.openFileOutput("p2pProxy.ini", Context.MODE_PRIVATE); 
		    	  ReadableByteChannel src_channel = Channels.newChannel(src_stream);
		    	  FileChannel fc = out.getChannel();

		    	  // The copy length is taken from available() once. With 600000 bytes the loop
		    	  // copies 262144 at 0, 262144 at 262144, then the last 75712 at 524288.
		    	  int data_size = src_stream.available();

		    	  for(int i = 0; i < data_size; i+=COPY_BUFFER_MAXSIZE)
		    	  {
		    		  // Last chunk: copy only what remains and stop, so no transfer reaches past
		    		  // data_size.
		    		  if( i+COPY_BUFFER_MAXSIZE >= data_size)
		    		  {
		    			  fc.transferFrom(src_channel, i, data_size-i);
		    			  break;
		    		  }
		    		  fc.transferFrom(src_channel, i, COPY_BUFFER_MAXSIZE);
		    	  }
		    	  
		    	  src_channel.close();
		    	  fc.close();

            	  // The flag is cleared only after the copy and closes succeed, so a failed copy
            	  // is tried again on the next init.
            	  SharedPreferences.Editor ed = sp.edit();
                  ed.putBoolean( "isP2PFirstTime", false );
                  ed.commit();
		     } 
		     catch (IOException e) 
		     {
		        e.printStackTrace();
		        // On any IOException the config directory becomes the external storage root, and
		        // the first-time flag stays true.
		        configpath = Environment.getExternalStorageDirectory().getAbsolutePath();  			 
		     }
 		}
    	
    	// The proxy is set before native init.
    	setNetProxyifNeed(con);
    	
        // The native side always receives a directory path ending in "/".
        return AndroidP2PCUPNativeInit(icl, configpath + "/");
    }
    
    private static synchronized void setNetProxyifNeed(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// A proxy is applied only on a connected Wi-Fi network; mobile or no network leaves it
		// unset.
		if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			String proxyHost = android.net.Proxy.getDefaultHost();
			int proxyPort = android.net.Proxy.getDefaultPort();
			// -1 means no default port, so a proxy is set only when both host and port are
			// present.
			if (proxyHost != null && proxyPort != -1) {
				LsfWrapper.setNetProxy(proxyHost, proxyPort);
			}
		}
	}
    
    /**
     * Method to send the data, which is in the standard JSON format, to the local part.
     * 
     * @param s
     * 			Data in format of <code>JSON</code>.
     * 
     * @return
     * 			Return the handled result from the local part.
     */
    public static native String AndroidP2PCUPRequest(String s);
    
    private static native int AndroidP2PCUPNativeInit(Object obj, String configfilepath);
    
    /**
     * Package-private; LsfWrapper's static initializer calls it right after loading the library.
     */
    static native void AndroidP2PCUPJNIInit();
    
    private static native void AndroidP2PCUPRelease();

    /**
     * Method called by the local part to deliver the messages from the p2p_core.
     * 
     * @param obj
     * 			Instance of <code>IP2PCUPCallbackListener</code> 
     * 			will be used to handle the response from
     * 			local lib.
     * @param str
     * 		  Bytes which include the messages.
     */
    private static void ResponsefromNative(Object obj, byte[] str)
    {
    	// obj must be an IP2PCUPCallbackListener, or this cast throws ClassCastException; a null
    	// obj is only logged.
    	IP2PCUPCallbackListener icl = (IP2PCUPCallbackListener)obj;
    	if( icl != null )
    	{
    		// The bytes are decoded with the platform default charset.
    		icl.OnResponse(new String(str));
    	}else
    	{
    		Log.e("AndroidP2PServiceJAVA", "icl == null!!!");
    	}
    }
}
