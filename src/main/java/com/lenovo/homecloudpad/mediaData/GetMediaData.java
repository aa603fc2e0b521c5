/*
 * Starts media list fetches, each as a GetMediaDataAsyncTask that reports to a MediaDataCallback.
 * A lazily created single instance builds one task per call. With online true, the task gets a
 * SOAP "mediaListGet" request keyed by the bookmark, and the index is not used. With online false,
 * it gets the action, the bookmark and the index. The two argument orders differ, so the task
 * relies on its online flag to read them. Each method returns the started task so the caller can
 * keep or cancel it.
 */
package com.lenovo.homecloudpad.mediaData;

import com.lenovo.homecloudpad.network.HC_Action;
import com.pv.twonky.mediacontrol.Bookmark;

import org.ksoap2.serialization.SoapObject;

public class GetMediaData {

    private static final String TAG = "GetMediaData";
    private static GetMediaData mGetMediaData = null;

    private GetMediaData() {
    }

    /**
     * Created on first use and reused afterwards. The class has no state, so every call builds its
     * own task.
     */
    public static GetMediaData getInstance() {
        if (mGetMediaData == null) {
            mGetMediaData = new GetMediaData();
        }
        return mGetMediaData;
    }

    public GetMediaDataAsyncTask getMediaAll(MediaDataCallback listener,Bookmark mBookmark, int index, boolean online) {
        GetMediaDataAsyncTask t = new GetMediaDataAsyncTask(listener, online);
        // Online arguments are, in order: the Integer 65, the namespace name, the request and the
        // action tag.
        if (online) {
    		String namespace = "mediamanager";
    		// HC_Action.NAMESPACE is a format string; the "mediamanager" service name fills it to
    		// make the SOAP namespace.
    		SoapObject request = new SoapObject(String.format(HC_Action.NAMESPACE, namespace),"mediaListGet");
    		// The bookmark's toString() is sent as the id of the container to list.
    		request.addProperty("id", mBookmark.toString());
        	t.execute(Integer.valueOf(65),namespace,request, MediaActionDef.ACTION_MEDIA_ALL);
        } else {
            // Offline arguments put the action first, then the bookmark and the index as an
            // Integer.
            t.execute(MediaActionDef.ACTION_MEDIA_ALL,mBookmark,Integer.valueOf(index));
        }
        return t;
    }

    public GetMediaDataAsyncTask getPictureList(MediaDataCallback listener, Bookmark mBookmark, int index, boolean online) {
        GetMediaDataAsyncTask t = new GetMediaDataAsyncTask(listener, online);
        if (online) {
    		String namespace = "mediamanager";
    		SoapObject request = new SoapObject(String.format(HC_Action.NAMESPACE, namespace),"mediaListGet");
    		request.addProperty("id", mBookmark.toString());
        	t.execute(Integer.valueOf(65),namespace,request, MediaActionDef.ACTION_MEDIA_ALL);
        } else {
        	 t.execute(MediaActionDef.ACTION_PICTURE_ALL,mBookmark,Integer.valueOf(index));
        }
       return t;
    }
    
    /**
     * Same as getMediaAll, except both branches tag the task with ACTION_MEDIA_ALBUM.
     */
    public GetMediaDataAsyncTask getAlbumList(MediaDataCallback listener, Bookmark mBookmark, int index, boolean online) {
        GetMediaDataAsyncTask t = new GetMediaDataAsyncTask(listener, online);
        if (online) {
       		String namespace = "mediamanager"; 		
        	SoapObject request =new SoapObject(String.format(HC_Action.NAMESPACE, namespace),"mediaListGet");
        	request.addProperty("id",mBookmark.toString());
        	t.execute(Integer.valueOf(65),namespace,request,MediaActionDef.ACTION_MEDIA_ALBUM);
        } else {
        	t.execute(MediaActionDef.ACTION_MEDIA_ALBUM,mBookmark,Integer.valueOf(index));
        }
        return t;
    }
    
    /**
     * Both branches tag the task with ACTION_PICTURE_TIME_ALBUM; otherwise it builds the same
     * request as the other methods.
     */
    public GetMediaDataAsyncTask getPictureTimeAlbumList(MediaDataCallback listener, Bookmark mBookmark, int index, boolean online) {
        GetMediaDataAsyncTask t = new GetMediaDataAsyncTask(listener, online);
        if (online) {
       		String namespace = "mediamanager"; 		
        	SoapObject request =new SoapObject(String.format(HC_Action.NAMESPACE, namespace),"mediaListGet");
        	request.addProperty("id",mBookmark.toString());
        	t.execute(Integer.valueOf(65),namespace,request,MediaActionDef.ACTION_PICTURE_TIME_ALBUM);
        } else {
        	t.execute(MediaActionDef.ACTION_PICTURE_TIME_ALBUM,mBookmark,Integer.valueOf(index));
        }
        
        return t;
    }

}
