/*
 * Starts playback of media on a remote renderer through the Twonky media control library. Each
 * play overload closes the previous renderer context, opens a new one, goes to the renderer
 * bookmark, fills its queue and starts playback from queue position 1 asynchronously, with this
 * object as the listener. onAsyncResult receives the outcome, posts it to the handler and, on
 * success, broadcasts "action_add_play_to" with the renderer bookmark, device name, media type and
 * status. The context field is shared between the play calls and the callback, so the callback
 * reads metadata from whichever context the latest play call created.
 */
package com.lenovo.homecloudpad.twonky;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pv.twonky.mediacontrol.AsyncListener;
import com.pv.twonky.mediacontrol.AsyncOperation;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.MediaType;
import com.pv.twonky.mediacontrol.PlayMode;
import com.pv.twonky.mediacontrol.RendererContext;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.mediacontrol.util.MediaControlException;
import com.pv.twonky.metadata.DeviceMetadata;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.RendererMetadata;
import com.pv.util.TextUtils;

import java.util.ArrayList;

/**
 * provides audio or video or image play for DMR device in system
 *
 */
public class PlayAsyn implements AsyncListener<Object> {

    protected static final String TAG = "PlayAsyn";
    /**
     * Renderer bookmark of the latest play call; onAsyncResult sends it as the "bookmark" extra.
     */
    private String mRendenerMark;
    /**
     * Item bookmark of the latest play call: set by the first overload, and set by the list
     * overload to the first entry or null.
     */
    private String mMediaMark;
    /**
     * Current renderer context: each play call closes and replaces it, and onAsyncResult reads
     * metadata from it.
     */
    private RendererContext context;
    private Context mContext = null;
    /**
     * Receives one message per async result; ResultHandler adds no handling of its own.
     */
    private ResultHandler handler;

    /**
     * new Handler() binds to the calling thread's Looper, so this constructor must run on a thread
     * that has one.
     */
    PlayAsyn (Context context) {
        mContext = context;
        handler = new ResultHandler ();
    }

    /**
     * Plays one item given by its server bookmark. Returns false when either bookmark is null,
     * otherwise the result of going to the renderer; true only means playback was requested, and
     * the real outcome arrives in onAsyncResult.
     */
    public boolean play (final String rendenerBookmark, final String itemBookmark) {
        mRendenerMark = rendenerBookmark;
        mMediaMark = itemBookmark;
        boolean result = true;

        // The old context is closed even when this call then returns false on null input.
        if (context != null) {
            context.close();
        }
        // Create a renderer context.
        context = MediaControl.createRendererContext();

        // The check runs after the new context is created, so on false the fresh context stays in
        // the field.
        if ((rendenerBookmark == null) || (itemBookmark == null)) {
            return false;
        }

        // Go to specific renderer.
        result = context.goBookmark(Bookmark.toBookmark(rendenerBookmark));

        // The queue is cleared first, so the item becomes the only entry and position 1 refers to
        // it.
        if (result) {
            // Check queue
            if (context.getQueueItemCount() > 0) {
                context.clearQueue();
            }
            // Add specified item to the queue.
            context.addToQueue(Bookmark.toBookmark(itemBookmark));
            // getMediaType asks the media server for the item's object type; a null type falls
            // into the CONSUME branch.
            if (MediaType.IMAGE == getMediaType(itemBookmark)) {
                // Set repeat one mode.
                context.setPlayModes(PlayMode.REPEAT_ONE);
                // 1 is the queue position to start from; 5000 is the timeout handed to the
                // library.
                context.playFromPositionAsync(1, context.getPlayModes(), this, 5000);
            } else {
                // Set consume mode.
                context.setPlayModes(PlayMode.CONSUME);
                // Asynchronously start playing from the renderer queue.
                context.playFromPositionAsync(1, context.getPlayModes(), this, 5000);
            }
        } else {
            // getLastResult reports the library's code for the failed navigation.
            Log.d (TAG, "goBookmark failed: " + MediaControlResult.getLastResult());
        }

        return result;
    }

    /**
     * Plays an item given as a metadata string plus url instead of a server bookmark, and leaves
     * mMediaMark unchanged. Returns false when the renderer bookmark, metadata or url is null.
     */
    public boolean play (final String rendenerBookmark, final String metadata, final String url, final String type) {
        mRendenerMark = rendenerBookmark;
        boolean result = true;

        if (context != null) {
            context.close();
        }
        // Create a renderer context.
        context = MediaControl.createRendererContext();

        if ((rendenerBookmark == null) || (metadata == null) || (url == null)) {
            return false;
        }

        // Go to specific renderer.
        result = context.goBookmark(Bookmark.toBookmark(rendenerBookmark));

        if (result) {
            // Check queue
            if (context.getQueueItemCount() > 0) {
                context.clearQueue();
            }
            // Add specified item to the queue.
            context.addToQueue(metadata, url);
            // The caller's type string goes through MediaType.valueOf, so it must be a name that
            // method accepts; no server lookup is made here.
            if (MediaType.valueOf(type) == MediaType.IMAGE) {
                // Set repeat one mode.
                context.setPlayModes(PlayMode.REPEAT_ONE);
                context.playFromPositionAsync(1, context.getPlayModes(), this, 5000);
            } else {
                // Set consume mode.
                context.setPlayModes(PlayMode.CONSUME);
                // Asynchronously start playing from the renderer queue.
                context.playFromPositionAsync(1, context.getPlayModes(), this, 5000);
            }
        } else {
            Log.d (TAG, "goBookmark failed: " + MediaControlResult.getLastResult());
        }

        return result;
    }

    /**
     * Queues a list of item bookmarks in order and plays them in CONSUME mode. An empty list still
     * navigates to the renderer and starts playback.
     */
    public boolean play (final String rendenerBookmark, ArrayList<String> datas) {
        mRendenerMark = rendenerBookmark;
        mMediaMark = (datas == null || datas.isEmpty()) ? null : datas.get(0);
        boolean result = true;

        if (context != null) {
            context.close();
        }
        // Create a renderer context.
        context = MediaControl.createRendererContext();

        if ((rendenerBookmark == null) || (datas == null)) {
            return false;
        }

        // Go to specific renderer.
        result = context.goBookmark(Bookmark.toBookmark(rendenerBookmark));

        // Unlike the other overloads, this one does not clear the existing queue, so new items
        // follow whatever the renderer queue already holds.
        if (result) {
            // Add specified items to the queue.
            for (int i = 0; i < datas.size(); ++i) {
                // addToQueue uses its own temporary renderer context. A failing item is logged
                // there and the loop continues.
                addToQueue(Bookmark.toBookmark(rendenerBookmark), Bookmark.toBookmark(datas.get(i)));
            }
            // Set consume mode.
            context.setPlayModes(PlayMode.CONSUME);
            // Asynchronously start playing from the renderer queue.
            context.playFromPositionAsync(1, context.getPlayModes(), this, 5000);
        } else {
            Log.e (TAG, "goBookmark failed: " + MediaControlResult.getLastResult());
        }

        return result;
    }

    /**
     * Opens a short-lived server context, goes to the item, reads OBJECT_TYPE at index 0 and
     * closes the context before converting the string. Returns null only if the server context
     * cannot be created.
     */
    private MediaType getMediaType(String itemBookmark) {
        ServerContext serverContext;

        // Create server context.
        serverContext = MediaControl.createServerContext();

        // Check if context was created
        if (serverContext == null) {
            Log.e("Error creating context: " + MediaControlResult.getLastResult(), null);
            return null;
        }

        // Navigate to bookmark
        serverContext.goBookmark(Bookmark.toBookmark(itemBookmark));

        // Get the object type of this item.
        String mediatype = serverContext.extractMetadata(DeviceMetadata.OBJECT_TYPE, 0);
        // The context is closed before conversion, so it is released even if valueOf fails.
        serverContext.close();

        return MediaType.valueOf(mediatype);
    }

    /**
     * Appends an item at the end of the renderer's queue through a separate renderer context. Each
     * checkResult turns a failed preceding step into a MediaControlException caught below, so the
     * later steps are skipped.
     */
    private void addToQueue(Bookmark rendererBookmark, Bookmark item) {
        log ("Adding item " + item + " to queue.");
        RendererContext context = MediaControl.createRendererContext();
        try {
            MediaControlException.checkResult ("Error creating renderer context.");
            context.goBookmark(rendererBookmark);
            MediaControlException.checkResult ("Error navigating to renderer bookmark.");
            // Get number of items in the queue.
            int queueItemCount = context.getQueueItemCount();
            // Example: with 3 queued items it goes to index 2, and the added item becomes the
            // fourth. On an empty queue it adds without positioning.
            if (queueItemCount > 0) {
                // If there are any items in the queue, navigate to the last item index.
                context.goQueueItemIndex(queueItemCount - 1);
                MediaControlException.checkResult ("Error navigating to queue item index " + (queueItemCount - 1) + ".");
            }
            // Add the item to the end of the queue.
            context.addToQueue(item);
            MediaControlException.checkResult ("Error adding item to queue.");
            log ("Queue size = " + context.getQueueItemCount() + ".");
        } catch (MediaControlException err) {
            log ("Add to queue error." + err);
        } finally {
            // Closes the temporary context whether or not a step failed.
            if (context != null) {
                context.close();
            }
        }
    }

    private void log ( String info) {
        if (info != null) {
            Log.d (TAG, info);
        }
    }

    /**
     * Cancels the operation first to stop its polling, then posts the result as message what 0.
     * The broadcast is sent only on SUCCESS, with device name and media type read at index 0 of
     * the shared context.
     */
    @Override
    public void onAsyncResult (AsyncOperation operation, MediaControlResult result, Object value) {
        // AsyncOperation is always provided.
        Log.d (TAG, "onAsyncResult: " + result + "  " + TextUtils.toString(value));
        operation.cancel();//stop poll thread
        Message msg = handler.obtainMessage(0, result);
        handler.sendMessage(msg);
        if (MediaControlResult.SUCCESS == result) {
            Intent intent = new Intent ("action_add_play_to");
            intent.putExtra("bookmark", mRendenerMark);
            intent.putExtra("device_name", context.extractMetadata (RendererMetadata.DEVICE_NAME, 0));
            intent.putExtra("media_type", context.extractMetadata (MediaObjectMetadata.MEDIA_TYPE, 0));
            // The status extra is added only when the renderer reports a state.
            if (context.getState() != null) {
                intent.putExtra("media_status", context.getState().status.toString());
            }
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Defines no handleMessage, so posted results get the default Handler handling.
     */
    class ResultHandler extends Handler {
    }
}
