/*
 * Sends media to a renderer in the background and reports the outcome through TwonkyCallback.
 * doInBackground reads a TwonkyActionDef from params[0] and dispatches to one of three play
 * overloads. Each overload creates the renderer context field, navigates to the renderer, fills
 * its queue and starts playback, then returns the library's last result. setResult reads the
 * renderer name and state from that same context, so it runs before doInBackground closes it. The
 * pre-execute, cancel and post-execute hooks are forwarded to the listener when one is set.
 */
package com.lenovo.homecloudpad.twonky;

import android.util.Log;

import com.lenovo.homecloudpad.asynctask.BaseAsyncTask;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.MediaType;
import com.pv.twonky.mediacontrol.PlayMode;
import com.pv.twonky.mediacontrol.RendererContext;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.mediacontrol.util.MediaControlException;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.RendererMetadata;

import java.util.ArrayList;

/**
 * Asynchronous task to play to target renderer.
 */
public class TwonkyAsyncTask extends BaseAsyncTask<Object, Double, TwonkyResult> {
    
    private static final String TAG = "PlayToAsyncTask";
        /**
     *  context is current renderer context
     */
    private RendererContext context;
    
    /**
     * Record what was requested so setResult can copy it into the TwonkyResult.
     */
    private String mRendenerMark;
    private String mMediaMark;
    private String mMediaType;
    
    private TwonkyCallback mListener;
    
    public TwonkyAsyncTask(TwonkyCallback listener){
        mListener = listener;
    }



    /**
     * Do playto in background
     * If action = ACTION_PLAY_TO_BOOKMARK, params ={action, rendererBookmark, itemBookmark}
     * If action = ACTION_PLAY_TO_METADATA, params ={action, rendererBookmark, metadata, url, mediaType}
     * If action = ACTION_PLAY_TO_LIST, params ={action, rendererBookmark, ArrayList<String>bookmarks}
     */
    protected TwonkyResult doInBackground(Object... params) {
        
        // params[0] must be a TwonkyActionDef and params[1] a renderer bookmark string; the
        // remaining slots follow the layout in the javadoc above.
        TwonkyActionDef action = (TwonkyActionDef) params[0];
        String rendererMark = (String) params[1];
        TwonkyResult mResult = null;
        
        // Stays null when a required parameter is null, because play is then not called; setResult
        // still builds a result from it.
        MediaControlResult result = null;
       
        switch( action ){
        case ACTION_PLAY_TO_BOOKMARK:
            mMediaMark = (String)params[2];
            if( rendererMark != null && mMediaMark != null ){
                result = play(rendererMark, mMediaMark); 
            }
            break;
        case ACTION_PLAY_TO_METADATA:
            {
                String metaData = (String) params[2];
                String uri = (String) params[3];
                mMediaType = (String)params[4];
                if( rendererMark != null && metaData != null && uri != null && mMediaType != null ){
                    result = play(rendererMark, metaData, uri, mMediaType);
                }
            }
            break;
        case ACTION_PLAY_TO_LIST:
            ArrayList<String> list = (ArrayList<String>) params[2];
            if( rendererMark != null && list != null ){
                result = play(rendererMark, list);
            }
            break;
        }
       
        // The finally closes the renderer context even if setResult throws, and only after
        // setResult has read the device name and state from it.
        try{
            mResult = setResult( result );
        }finally{
            if( null != context ){
                context.close();
            }
        }
        return mResult;
    }
    
    @Override
    protected void onCancelled() {
        if(mListener != null){
            mListener.onCancelled();
        }
        super.onCancelled();
    }
    

    @Override
    protected void onPostExecute(TwonkyResult result) {
        if(mListener != null){
            // On normal completion result is the fresh object from setResult, so it is not null
            // here.
            mListener.onPostExecute(result.mResult, result);
        }
        super.onPostExecute(result);
    }
    

    
    @Override
    protected void onPreExecute() {
        if(mListener != null){
            mListener.onPreExecute();
        }
        super.onPreExecute();
    }
    /**
     * The context is created before the null check, so even the early return leaves doInBackground
     * a context to close. An existing queue is stopped and cleared only when it has items; images
     * play in REPEAT_ONE and other types in CONSUME.
     */
    public MediaControlResult play(String rendererBookmark, String itemBookmark) {
        
        mRendenerMark = rendererBookmark; 
        mMediaMark = itemBookmark;
        context = MediaControl.createRendererContext(); 
        
       
        if( rendererBookmark == null || itemBookmark == null ){
            return MediaControlResult.getLastResult();
        }
      
        if ( context.goBookmark(Bookmark.toBookmark(rendererBookmark)) )
        {
            if ( context.getQueueItemCount() > 0 ){
                context.stop();
                context.clearQueue();
            }
            
            context.addToQueue(Bookmark.toBookmark(itemBookmark));
            // getMediaType opens its own server context; a null type, for example when that
            // context cannot be created, falls to CONSUME.
            if( MediaType.IMAGE == getMediaType(itemBookmark) ) {
                context.setPlayModes(PlayMode.REPEAT_ONE);
            }else{
                context.setPlayModes(PlayMode.CONSUME);
            }
            context.play(context.getPlayModes());
        }
        else
        {
            Log.d( TAG, "goBookmark failed: " + MediaControlResult.getLastResult() );
        }
        
        return MediaControlResult.getLastResult();
    }
    
    /**
     * Like the bookmark overload, but queues raw metadata and a URI, and takes the image check
     * from the given type string instead of asking a server.
     */
    public MediaControlResult play(String rendererBookmark, String metaData, String uri, String mediatype) {
        mRendenerMark = rendererBookmark; 
        context = MediaControl.createRendererContext(); 
        
        if( rendererBookmark == null || metaData == null || uri == null){
            return MediaControlResult.getLastResult();
        }
        
        if ( context.goBookmark(Bookmark.toBookmark(rendererBookmark)) )
        {
            if ( context.getQueueItemCount() > 0 ){
                context.stop();
                context.clearQueue();
            }
            
            context.addToQueue(metaData, uri);
            if( MediaType.IMAGE == MediaType.fromString(mediatype) ) {
                context.setPlayModes(PlayMode.REPEAT_ONE);
            }else{
                context.setPlayModes(PlayMode.CONSUME);
            }
            context.play(context.getPlayModes());
        }
        else
        {
            Log.d( TAG, "goBookmark failed: " + MediaControlResult.getLastResult() );
        }
        
        return MediaControlResult.getLastResult();
    }
    
    /**
     * The first entry of datas, if any, becomes mMediaMark. Bookmarks are queued in list order
     * and played in NORMAL mode.
     */
    public MediaControlResult play(String rendererBookmark, ArrayList<String> datas){
        
        // Unlike the single-item overloads, the queue is cleared without stop and items are added
        // through addToQueue, each on its own renderer context. This context only clears the queue
        // and starts playback.
        mRendenerMark = rendererBookmark;
        mMediaMark  = (datas == null || datas.isEmpty()) ? null : datas.get(0);
        context = MediaControl.createRendererContext();
        if( rendererBookmark == null || datas == null ){
            return MediaControlResult.getLastResult();
        }
        
        if ( context.goBookmark(Bookmark.toBookmark(rendererBookmark)) )
        {

            context.clearQueue();
            for(int i = 0; i < datas.size(); i++){
                //add item to Queue
                addToQueue(Bookmark.toBookmark(rendererBookmark), Bookmark.toBookmark(datas.get(i)));
            }
            context.setPlayModes(PlayMode.NORMAL);
            context.play(context.getPlayModes());

        }
        else
        {
            Log.e( TAG, "goBookmark failed: " + MediaControlResult.getLastResult() );
        }
        
        return MediaControlResult.getLastResult();
    }
    
    /**
     * Opens a temporary server context, reads the item's OBJECT_TYPE and closes the context again;
     * returns null if the context cannot be created.
     */
    private MediaType getMediaType(String itemBookmark){
        ServerContext serverContext = MediaControl.createServerContext();
        MediaType type = null;
        
        if (serverContext == null)
        {
            Log.e( TAG, "Error creating context: " + MediaControlResult.getLastResult() );
        }
        else
        {
            serverContext.goBookmark( Bookmark.toBookmark(itemBookmark));
            String objectType = serverContext.extractMetadata( MediaObjectMetadata.OBJECT_TYPE, 0 );
            type = MediaType.fromString(objectType);
            serverContext.close();
        }
        return type;
    }
    
    

    /**
     * Adds an item to the renderer's queue.
     *
     * @param rendererBookmark the bookmark of the renderer whose queue
     * receives the item.
     * @param itemBookmark the bookmark of the item to be added to the renderer's queue.
     */
    private void addToQueue( Bookmark rendererBookmark, Bookmark itemBookmark ){
        // Each checkResult step throws when the last library result is an error, and the catch
        // only logs it, so a failed item is skipped while the caller's loop carries on. With 3
        // items queued, the cursor moves to index 2 before the add; an empty queue skips that
        // move.
        log("Adding item "+itemBookmark + " to queue.");
        RendererContext c = MediaControl.createRendererContext();
        try{
            // Navigate to the renderer bookmark.
            MediaControlException.checkResult( "Error creating renderer context." );
            c.goBookmark(rendererBookmark);
            MediaControlException.checkResult( "Error navigating to renderer bookmark." );
            // Navigate to the 'end' of the queue.
            int l = c.getQueueItemCount();    
            if( l > 0) {
                c.goQueueItemIndex(l-1);
                MediaControlException.checkResult("Error navigating to queue item index " + (l-1) + "." );
            }
            // Add item to queue.
            c.addToQueue( itemBookmark );
            MediaControlException.checkResult( "Error adding item to queue." );
            log("Queue size = "+c.getQueueItemCount()+".");
        }catch( MediaControlException e ){
            log("Add to queue error."+e);
        }finally{
            // Closed in every case, including after a failed check.
            if( null != c ){
                c.close();
            }
        }
    }
    
    /**
     * Log helper function.
     * 
     * @param message
     *            message to display
     */
    private void log( 
            String message)
    {
        if( null != message ) {
            Log.d( TAG, message );
        }
    }
    
    /**
     * When mMediaMark is set the type is looked up again through a server context; otherwise the
     * type string passed for the metadata action is used. The device name and status are filled
     * only when a renderer context exists.
     */
    public TwonkyResult setResult( MediaControlResult result ){
        
        Log.d(TAG, "play to setResult: "+result);
        
        TwonkyResult mResult = new TwonkyResult();
        mResult.mResult = result;
        mResult.mRendenerMark = mRendenerMark;
        if( context != null ){
            mResult.mDeviceName = context.extractMetadata(RendererMetadata.DEVICE_NAME, 0);
        }
        
        if(mMediaMark != null){
            mResult.mMediaMark = mMediaMark;
            MediaType type = getMediaType(mMediaMark);
            mResult.mMediaType = type != null ? type.toString() : null;
        }
        else
            mResult.mMediaType  = mMediaType;
        
        if( context != null && context.getState() != null ){
            mResult.mMediaStatus = context.getState().status.toString();
        }
        Log.d(TAG, "play to Result: "+mResult.toString());
        return mResult;
    }
}
