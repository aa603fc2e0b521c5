/*
 * Keeps a list of the media servers reported by a server context and pushes copies of it to a
 * ListUI listener. run() creates the context, registers this object for server status callbacks
 * and replays known servers. The callbacks then update two pieces of shared state: mDeviceStatus,
 * which maps each bookmark string to ONLINE or OFFLINE, and items, which holds one map per listed
 * server. listChanged clones the list under lock and passes the copy to the listener.
 * onListItemClicked uses context without a null check, so it needs run() to have succeeded and
 * onRelease not yet called; refresh is a no-op in either case.
 */
package com.lenovo.homecloudpad.twonky;

import android.content.Context;
import android.util.Log;

import com.lenovo.homecloudpad.R;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.mediacontrol.ServerStatusListener;
import com.pv.twonky.metadata.DeviceMetadata;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ServerSelect implements Runnable, ServerStatusListener{
    /**
     * Status codes stored in mDeviceStatus and passed to setIcon, where WAKING_UP, ONLINE and
     * anything else pick the WAKING_UP, ONLINE and OFFLINE stock icons.
     */
    private static final int OFFLINE = 0;
    private static final int ONLINE = 1;
    private static final int WAKING_UP = 2;

    /**
     * Shared by every callback and created in run(); goBookmark moves its current position, so
     * navigation and the metadata reads that follow it are kept together under lock.
     */
    private ServerContext context ; 
    private Timer wakeUpTimer = null;
    
    /**
     * If true, will *only* list local servers
     */
    private boolean mOnlyLocal;
    
    /**
     * Guards items, mDeviceStatus and navigation of context across the library's callback threads
     * and UI calls.
     */
    private Object lock = new Object();
   
    /**
     * Keys of each item map: NAME is the display title, BOOKMARK the server's Bookmark, ICON0 a
     * ListUI.StockIcon status, ICON the image from IconUtils, and IS_TWONKEY_SERVER a Boolean.
     */
    public static final String NAME = "Name";
    /* placeholder for bookmark object, which conveniently lets us identify each and every item's line */
    public static final String BOOKMARK = "Bookmark";

    public static final String ICON0 = "Icon0";
    public static final String ICON = "Icon";
    public static final String IS_TWONKEY_SERVER = "is_twonkey_server";

    private Context mContext;
    private ListUI mListener = null;
    /**
     * One map per listed server, in display order; delete and setIcon find entries by their
     * BOOKMARK value.
     */
    private LinkedList<Map<String,Object>> items = new LinkedList<Map<String,Object>>();

    private static final String TAG = "ServerSelect";
    
    /**
     * Keyed by bookmark.toString(); put returns the previous status, and callers use it to choose
     * between adding an entry and only changing its icon.
     */
    private Map<String, Integer> mDeviceStatus= new HashMap<String, Integer>();
    /**
     * Set by onListItemClicked and returned by getServerBookmark.
     */
    private Bookmark mServerBookamrk;
    /**
     * Creates instance that will list all servers
     */
    public ServerSelect() {
        this (false);
    }

    /**
     * Creates instance that will list only local server
     */
    public static class Local extends ServerSelect {
        public Local () {
            super(true);
        }
    }
    
    /**
     * Leaves mContext and mListener null, so list changes are tracked but reported to no one.
     */
    public ServerSelect(boolean onlyLocal) {
        mOnlyLocal = onlyLocal;
    }
    
    /**
     * Creates instance that reports the server list to a listener.
     * @param context 
     *            android context used to load resources
     * @param listener 
     *            receives the updated server list
     */
    public ServerSelect( Context context, ListUI listener ) {
        // mContext and mListener are set only by this constructor. listChanged reports only to a
        // listener, and the local home server title needs the context.
        mContext = context;
        mListener = listener;
    }


    /**
     * fireKnownServers makes servers the context already knows arrive through onServerDetected, so
     * they are listed like newly found ones.
     */
    public void run() {
        synchronized(lock){
            context = MediaControl.createServerContext();
            
            if (context == null)
            {
                Log.e(TAG, "Error creating context: " + MediaControlResult.getLastResult() );
            }
            else
            {
                context.addServerStatusListener( this );
                context.fireKnownServers();
            }
        }
    }

    
    /**
     * Asks the library to rescan through ioCtl; results come back through the status callbacks.
     */
    public void refresh(){
        if(context != null){
            Log.d(TAG, "renderer refresh()");
            context.ioCtl("NMCRescan");
        }
    }

    /**
     * Listeners are removed before close so no callback reaches a closed context, and context is
     * nulled so refresh does nothing afterwards.
     */
    public void onRelease(){
        if(context != null){
            context.removeAllServerStatusListeners();
            context.close();
            context = null;
        }
        
        if ( wakeUpTimer != null ){
            wakeUpTimer.cancel();
            wakeUpTimer = null;
        }
    }

    /**
     * A new bookmark (previous status null) is added, one previously OFFLINE gets the ONLINE icon,
     * and one already ONLINE is left as is; listChanged fires in all three cases.
     */
    public void onServerDetected( ServerContext context, Bookmark bookmark ) {
        synchronized( lock ){
        context.goBookmark(bookmark);
        String name = context.extractMetadata(DeviceMetadata.DEVICE_NAME,0);
        //skip TwonkyServer Mobile
        if ( bookmark == null ) return;
        // Servers with this device name are never listed or given a status entry.
        if("TwonkyServer Mobile".equalsIgnoreCase(name)) return;
            
            Integer status = mDeviceStatus.put(bookmark.toString(), ONLINE); 
            Log.d( TAG, "onServerDetected name ="
                    +context.extractMetadata(DeviceMetadata.DEVICE_NAME,0));
            if ( status == null ){
                added(bookmark);
            }else if (status == OFFLINE ){
                setIcon(bookmark, ONLINE);
            }
        }
        listChanged();
    }

    /**
     * Bookmarks with no status entry return without notifying the listener.
     */
    public void onServerLost( ServerContext context, Bookmark bookmark ) {
        if ( bookmark == null ) return;
        synchronized( lock ){
            
            if(mDeviceStatus.containsKey(bookmark.toString())){
                Log.d( TAG, "onRendererLost name =" 
                        + bookmark.toString());
                // Both the status entry and every list entry for the bookmark go, so a later
                // detection adds it afresh.
                mDeviceStatus.remove(bookmark.toString());
                delete(bookmark);
            }
            else
                return; 
        }
        listChanged();
    }

    /**
     * Only logs; the list is not changed on updates.
     */
    public void onServerUpdated( ServerContext context, Bookmark bookmark, Set<Bookmark> addedChildrenIds ) {
        Log.d( TAG, "onServerUpdated name =" 
                +context.extractMetadata(DeviceMetadata.DEVICE_NAME,0));
    }

    public void onServerOfflineLoaded( ServerContext context, Bookmark server) {
    }
    

    /**
     * item is a bookmark string; it becomes the selected server, and its current online state is
     * written back into mDeviceStatus and its icon. On the online path the method returns inside
     * the lock, so listChanged is skipped there.
     */
    public void onListItemClicked( int position, String item ) {
        synchronized( lock ) {
            mServerBookamrk = Bookmark.toBookmark(item);
            String serverName ="";
            log(serverName);
            context.goBookmark( mServerBookamrk );
            if( context.isServerOnline() ) {
                if (mDeviceStatus.put(mServerBookamrk.toString(), ONLINE) == Integer.valueOf(OFFLINE))
                    setIcon(mServerBookamrk, ONLINE);
                return;
            }else{
                if (mDeviceStatus.put(mServerBookamrk.toString(), OFFLINE) == Integer.valueOf(ONLINE)){
                    setIcon(mServerBookamrk, OFFLINE);
                }
            }
        }
        listChanged();
    }
    
    public Bookmark getServerBookmark(){
        return mServerBookamrk;
    }

    /**
     * Removes every entry whose bookmark equals the given one, not just the first.
     */
    private void delete(Bookmark bookmark){
        Iterator<Map<String,Object>> iterator = items.iterator();
        Map<String, Object> entry;
        Bookmark tmpBookmark ;
        while( iterator.hasNext() ) {
            entry = iterator.next();
            tmpBookmark = (Bookmark) entry.get(BOOKMARK);
            if(tmpBookmark.equals(bookmark))
                iterator.remove();
        }
    }
    
    /**
     * Add an item to the list.
     * 
     * @param bookmark
     *            previously gained server bookmark
     */
    private void added(Bookmark bookmark){
        // Appends at the end of the list.
        added(bookmark, items.size());
    }
    
    /**
     * Add an item to the list.
     * 
     * @param bookmark
     *            previously gained server bookmark
     * @param index
     *            the position to insert the item
     */
    private void added(Bookmark bookmark, int index) {
        // Nothing is added when navigation fails, when only local servers are wanted and the
        // server reports IS_LOCAL_DEVICE "false", or when its name is null.
        Map<String, Object> m=new HashMap<String,Object>();
        if(context.goBookmark(bookmark)){
            if (mOnlyLocal) {
                String isLocal = context.extractMetadata(DeviceMetadata.IS_LOCAL_DEVICE, 0);
                if ( isLocal.equals( "false" ) ){
                    //skip the non-local server
                    return;
                }
            }   
            String name = context.extractMetadata(DeviceMetadata.DEVICE_NAME,0);
            // True only when both the manufacturer and the model name match, ignoring case.
            boolean isTwonkyServer = "PacketVideo".equalsIgnoreCase(context.extractMetadata(DeviceMetadata.MANUFACTURER, 0)) && 
                    "TwonkyServer".equalsIgnoreCase(context.extractMetadata(DeviceMetadata.MODEL_NAME, 0));
            
            if(name != null){
                boolean bOnline = context.isServerOnline();
                log("server " + name + " online:" + bOnline);
                if( !bOnline) {
                    m.put( ICON0, ListUI.StockIcon.OFFLINE );
                }else{
                    m.put( ICON0, ListUI.StockIcon.ONLINE );
                }
                m.put( BOOKMARK, bookmark );
                m.put( IS_TWONKEY_SERVER, isTwonkyServer );
                m.put( ICON, IconUtils.getIcon(context, 256));
                // With a context, the home server whose bookmark equals HomeCloudData.getHccUuid()
                // gets the localized title and goes to the top, whatever index was given.
                if ( mContext != null && bookmark.toString().equals(HomeCloudData.getHccUuid())) {
                    m.put( NAME, mContext.getResources().getString(R.string.media_share_title));
                    items.add(0, m);
                } else {
                    m.put( NAME, name);
                    items.add( index, m );
                }
                log( "adding " + name);
            }
        }else{
            // Dropping the status entry makes the next onServerDetected see null and try to add
            // the server again.
            mDeviceStatus.remove(bookmark.toString());
            log( "goBookamrk() failed for " + bookmark);
        }

    }
    
    /**
     * Changes only the first matching entry and does not notify the listener, so callers follow it
     * with listChanged.
     */
    private void setIcon(Bookmark bookmark, int status ){
        
        Iterator<Map<String,Object>> iterator = items.iterator();
        Map<String, Object> entry;
        while( iterator.hasNext() ) {
            entry = iterator.next();
            Bookmark book = (Bookmark) entry.get( BOOKMARK );
            if ( !book.equals(bookmark) ) continue ;
            
            log( "setting icon for: " + entry.get( NAME ) );
            if(status == WAKING_UP)
                entry.put( ICON0, ListUI.StockIcon.WAKING_UP );
            else if(status == ONLINE)
                entry.put( ICON0, ListUI.StockIcon.ONLINE );
            else
                entry.put( ICON0, ListUI.StockIcon.OFFLINE );
            break;
        }
    }
    /**
     * Timer task for waking a server: its first run navigates to the bookmark and calls
     * wakeUpServer under lock, and later runs only count and check.
     */
    private class WakeUpServer extends TimerTask{
        Bookmark mBookmark = null;
        int n = 0;
        boolean result = false;
        
        WakeUpServer(Bookmark bookmark){
            mBookmark = bookmark;
        }
        
        @Override
        public void run() {
            if(n == 0){
                synchronized( lock ) {
                    if(context.goBookmark( mBookmark ))
                        result = context.wakeUpServer();
                }
            }
                
            // ++n is reached only when the wake call succeeded; with a successful wake, n becomes
            // 1 on the first run and 300 on the 300th, when the icon is set OFFLINE, the list is
            // pushed and the task cancels itself.
            if( !result || ++n >= 300 ){
                setIcon(mBookmark, OFFLINE);
                listChanged();
                cancel();
            }else if(mDeviceStatus.get(mBookmark) == Integer.valueOf(ONLINE)){
                WakeUpServer.this.cancel();
            }
        }
        
    }

    /**
     * LinkedList.clone is shallow: the listener gets its own list, but the entry maps are shared,
     * so later setIcon puts show in that copy.
     */
    private void listChanged(){
        LinkedList<Map<String,Object>> copy;
        synchronized( lock ){
            copy = (LinkedList<Map<String,Object>>) items.clone();
        }
        if ( mListener != null ){
            mListener.setListData( copy );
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
        // Null messages are dropped rather than logged.
        if( null != message ) {
            Log.d( TAG, message );
        }
    }


}
