/*
 * Loads a media listing off the UI thread, either by walking a media server's container tree
 * through a ServerContext cursor or by sending a SOAP request and parsing its reply, and hands the
 * list, a result code and a count to a MediaDataCallback. doInBackground picks the source from
 * mIsNet and the kind of listing from a MediaActionDef, then calls one of the builder methods,
 * which move the shared cursor with goIndex, goDirectory and goParent and must leave it at the
 * level they started on. getMediaData clears mDurationStr before each item and then calls
 * getDuration before getdurationStr, so each item's duration string comes from its own metadata.
 */
package com.lenovo.homecloudpad.mediaData;

import android.util.Log;

import com.lenovo.homecloudpad.asynctask.BaseAsyncTask;
import com.lenovo.homecloudpad.content.Constant;
import com.lenovo.homecloudpad.content.MediaAlbumData;
import com.lenovo.homecloudpad.content.MediaDataM;
import com.lenovo.homecloudpad.content.PictureTimeAlbumData;
import com.lenovo.homecloudpad.content.PictureTimeLine;
import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.network.HttpResult;
import com.lenovo.homecloudpad.network.WSClient;
import com.lenovo.homecloudpad.twonky.GetServerContext;
import com.lenovo.homecloudpad.twonky.TwonkyInit;
import com.lenovo.homecloudpad.utils.CommonUtil;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.MediaType;
import com.pv.twonky.mediacontrol.ObjectType;
import com.pv.twonky.mediacontrol.RendererContext;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.metadata.MediaContainerMetadata;
import com.pv.twonky.metadata.MediaItemMetadata;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.MediaResource;
import com.pv.twonky.metadata.Metadata;
import com.pv.util.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

/**
 * The Object params have one layout in local mode and another in network mode, both read by
 * doInBackground.
 */
public class GetMediaDataAsyncTask extends BaseAsyncTask<Object, Double, GetMediaDataResult> {
    private static final String TAG = "GetMediaDataAsyncTask";
    
    /**
     * When passed as order_id, getCount uses the container's whole count instead of one page.
     */
    public static final int ORDER_ID_ALL = -1;

    /**
     * Gets the pre, post and cancel callbacks; it may be null, and then the results are dropped.
     */
    private MediaDataCallback mListener;

    /**
     * Fixed for the life of the task: true sends a web-service request, false browses the media
     * server.
     */
    private boolean mIsNet;
    
    /**
     * Reset for each listed item. Once set, getdurationStr stops recomputing it until the next
     * reset.
     */
    private String mDurationStr = null;

    /**
     * The listener is called on the UI thread by the AsyncTask lifecycle methods below.
     */
    public GetMediaDataAsyncTask(MediaDataCallback listener, boolean isNet) {
        mListener = listener;
        mIsNet = isNet;
    }

    @Override
    protected GetMediaDataResult doInBackground(Object... params) {
        // With fewer than three params nothing is fetched and the result carries a null list and
        // whatever defaults GetMediaDataResult sets.
        GetMediaDataResult mResult = new GetMediaDataResult();
        ArrayList<? extends Object> mData = null;
        if (params.length >= 3) {
            if (!mIsNet) {
                // Local mode reads params as action, server bookmark and start index (an Integer,
                // or ORDER_ID_ALL).
                MediaActionDef action = (MediaActionDef) params[0];
                Bookmark bookmark = (Bookmark) params[1];
                int order_id = (Integer) params[2];
                // A missing action or bookmark gives an error result with no list.
                if (action == null || bookmark == null) {
                    mResult.mResult = GetMediaDataResult.DataResult.UNKNOWN_ERROR;
                    return mResult;
                }
                GetServerContext twonkyServer = GetServerContext.getInstance();
                ServerContext contextS = twonkyServer.getServerContext(bookmark);
                // The result code comes from the server lookup, so it is set even when no context
                // is returned and the list stays null.
                mResult.mResult = getResult(twonkyServer.getResult());
                if (contextS != null) {
                    // This is the container's total count, not the size of the built list, which
                    // is smaller when only one page is read.
                    mResult.mCount = contextS.getCount();
                    switch (action) {
                        case ACTION_MEDIA_ALL:
                            mData = getMediaData(contextS, order_id);
                            break;
                        case ACTION_MEDIA_ALBUM:
                            mData = getAlbumData(contextS, order_id);
                            break;
                        case ACTION_PICTURE_ALL:
                            // The sort is set before getPictureData reads the children, so
                            // pictures come newest first.
                            contextS.setSortOption("date=descending");
                            mData = getPictureData(contextS, order_id);
                            break;
                        case ACTION_PICTURE_TIME_ALBUM:
                            mData = getPictureTimeAlbumData(contextS, order_id);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Network mode reads params as api id, a String argument, a SoapObject request and
                // the MediaActionDef at index 3.
                int api = (Integer) params[0];
                HttpResult mHttpResult = new HttpResult();
                mHttpResult.mApi = api;
                MediaActionDef action = (MediaActionDef) params[3];
                if (params.length > 2) {
                    mHttpResult.mResponseBody = WSClient.sendRequest(api, (String) params[1], (SoapObject) params[2]);
                } else {
                    mHttpResult.mResponseBody = WSClient.sendRequest(api, (String) params[1], null);
                }
                mResult.mResult = getResult(mHttpResult.mResponseBody);
                // Only a SUCCESS reply is parsed; NET_ERROR or UNKNOWN_ERROR leave the list null.
                if (mResult.mResult == GetMediaDataResult.DataResult.SUCCESS) {
                    switch (action) {
                        case ACTION_MEDIA_ALL:
                            mData = WSClientDataParse.getInstance().mediaAllPrase(mHttpResult.mResponseBody);
                            break;
                        case ACTION_MEDIA_ALBUM:
                            mData = WSClientDataParse.getInstance().mediaAlbumsPrase(mHttpResult.mResponseBody);
                            break;
                        case ACTION_PICTURE_TIME_ALBUM:
                            mData = WSClientDataParse.getInstance().pictureDatelinePrase(mHttpResult.mResponseBody);
                            break;
                        default:
                            break;
                    }
                    // Here the count is the number of parsed entries, and 0 when the parser
                    // returns null.
                    mResult.mCount = mData == null ? 0 : mData.size();
                }
            }
        }
        mResult.mList = mData;
        return mResult;
    }

    /**
     * Maps a media-control result to this task's codes: SUCCESS stays SUCCESS, DEVICE_GONE becomes
     * NET_ERROR and every other value becomes UNKNOWN_ERROR.
     */
    private GetMediaDataResult.DataResult getResult(MediaControlResult result) {
        Log.e(TAG,"param = " + result.toString());
        GetMediaDataResult.DataResult res;
        switch (result) {
            case SUCCESS:
                res = GetMediaDataResult.DataResult.SUCCESS;
                break;
            case DEVICE_GONE:
                res = GetMediaDataResult.DataResult.NET_ERROR;
                break;
            default:
                res = GetMediaDataResult.DataResult.UNKNOWN_ERROR;
                break;
        }
        return res;
    }

    /**
     * A null or empty reply is UNKNOWN_ERROR, a reply equal to "9999" ignoring case is NET_ERROR,
     * and any other non-empty body counts as SUCCESS.
     */
    private GetMediaDataResult.DataResult getResult(String result) {
        GetMediaDataResult.DataResult res;
        if (result == null || result.isEmpty()) {
            res = GetMediaDataResult.DataResult.UNKNOWN_ERROR;
        } else {
            if (result.equalsIgnoreCase("9999")) {
                res = GetMediaDataResult.DataResult.NET_ERROR;
            } else {
                res = GetMediaDataResult.DataResult.SUCCESS;
            }
        }
        return res;
    }

    @Override
    protected void onCancelled() {
        // The listener is told before the superclass handler runs, and the same order holds for
        // the post and pre handlers below.
        if (mListener != null) {
            mListener.onCancelled();
        }
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(GetMediaDataResult result) {
        if (mListener != null) {
            // Passes the list, code and count as separate values, so the listener never sees the
            // GetMediaDataResult object.
            mListener.onPostExecute(result.mList, result.mResult, result.mCount);
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        if (mListener != null) {
            mListener.onPreExecute();
        }
        super.onPreExecute();
    }

    /**
     * Reads one page of media items, or all items for ORDER_ID_ALL, starting at child index
     * order_id, and skips any index that goIndex cannot reach.
     */
    private ArrayList<MediaDataM> getMediaData(ServerContext contextS, int order_id) {
        ArrayList<MediaDataM> mDatas = new ArrayList<MediaDataM>();
        // The end bound is worked out again on each pass; for example, if PAGE_SIZE were 20 and
        // the server held 100 children, order_id 40 would read indexes 40 to 59.
        for (int i = order_id; i < getCount(contextS, order_id); i++) {
            if (contextS.goIndex(i)) {
                MediaDataM mData = new MediaDataM();
                // Cleared so that getdurationStr below cannot return the previous item's string.
                mDurationStr = null;
                // getDuration has to run before getdurationStr, because only it fills
                // mDurationStr.
                mData.setDuration(getDuration(contextS));
                mData.setDurationStr(getdurationStr(contextS));
                mData.setBookmark(contextS.getBookmark() == null ? null : contextS.getBookmark().toString());
                mData.setTitle(contextS.extractMetadata(MediaItemMetadata.TITLE, 0));
                mData.setUrl(getBestUrl(contextS));
                mData.setObjectId(contextS.extractMetadata(MediaObjectMetadata.OBJECT_ID, 0));
                mData.setExtension(contextS.extractMetadata(MediaItemMetadata.EXTENSION, 0));
                mData.setMimeType(contextS.extractMetadata(MediaResource.RESOURCE_MIME_TYPE, 0));
                // A size that is not a decimal long throws NumberFormatException, and nothing in
                // this loop catches it.
                if(contextS.extractMetadata(MediaResource.RESOURCE_SIZE, 0) != null){
                    mData.setSize(Long.parseLong(contextS.extractMetadata(MediaResource.RESOURCE_SIZE, 0)));
                }
                mData.setThumbnail(contextS.extractMetadata(MediaItemMetadata.ALBUM_ART_URI, 0));
                mData.setAlbum(contextS.extractMetadata(MediaItemMetadata.ALBUM, 0));
                mData.setAuthor(contextS.extractMetadata(MediaItemMetadata.ARTIST, 0));
                mData.setInternet(0);
                mDatas.add(mData);
            }
        }
        return mDatas;
    }

    /**
     * Builds one MediaAlbumData per child container from its title, art URI, artist, bookmark and
     * child count.
     */
    private ArrayList<MediaAlbumData> getAlbumData(ServerContext contextS, int order_id) {
        ArrayList<MediaAlbumData> albumDatas = new ArrayList<MediaAlbumData>();
        if (contextS != null) {
            for (int i = order_id; i < getCount(contextS, order_id); i++) {
                if (contextS.goIndex(i)) {
                    MediaAlbumData albumData = new MediaAlbumData();
                    albumData.setName(contextS.extractMetadata(MediaObjectMetadata.TITLE, 0));
                    albumData.setCoverUrl(contextS.extractMetadata(MediaItemMetadata.ALBUM_ART_URI, 0));
                    albumData.setArtName(contextS.extractMetadata(MediaContainerMetadata.ARTIST, 0));
                    albumData.setBookmark(contextS.getBookmark() == null ? null : contextS.getBookmark().toString());
                    String num = contextS.extractMetadata(MediaContainerMetadata.CHILD_COUNT, 0);
                    if (num != null) {
                        // Integer.valueOf throws on a non-numeric child count, and nothing here
                        // catches it.
                        albumData.setNum(Integer.valueOf(num));
                    }
                    // An image album with no art URI borrows a thumbnail from its first child.
                    if (albumData.getCoverUrl() == null
                            && ObjectType.IMAGE.toString().equalsIgnoreCase(
                                    contextS.extractMetadata(MediaObjectMetadata.OBJECT_TYPE, 0))) {
                        if (contextS.goDirectory()) {
                            int cout = contextS.getCount();
                            if (cout > 0) {
                                // getThumbnail returns an empty string when no resource matches,
                                // so the cover then becomes "" rather than null.
                                contextS.goIndex(0);
                                albumData.setCoverUrl(getThumbnail(contextS));
                            }
                            // Moving back to the parent keeps the outer loop's goIndex(i) pointing
                            // at the album list.
                            contextS.goParent();
                        }
                    }
                    albumDatas.add(albumData);
                }
            }
        }
        return albumDatas;
    }

    /**
     * order_id is not used here: every child from 0 up to the count is read.
     */
    private ArrayList<MediaDataM> getPictureData(ServerContext contextS, int order_id) {
        ArrayList<MediaDataM> mDatas = new ArrayList<MediaDataM>();
        if (contextS != null) {
            int conunt = contextS.getCount();
            for (int i = 0; i < conunt; i++) {
                if (contextS.goIndex(i)) {
                    MediaDataM mData = getPictureData(contextS);
                    mDatas.add(mData);
                }
            }
        }
        return mDatas;
    }

    /**
     * Builds a picture entry from the cursor's current object. For an image it picks, among image
     * resources that CommonUtil.canPlayImage accepts, the one whose width is nearest
     * HomeCloudData.screenWidth as the URL, and the narrowest image resource as the thumbnail.
     * Non-image objects get only the bookmark, title and URL set in the try block.
     */
    private MediaDataM getPictureData(ServerContext contextS) {
        MediaDataM mData = new MediaDataM();
        String objectType = contextS.extractMetadata(MediaObjectMetadata.OBJECT_TYPE, 0);
        if (ObjectType.fromString(objectType) == ObjectType.IMAGE) {
            mData.setTitle(contextS.extractMetadata(MediaObjectMetadata.TITLE, 0));
            mData.setDate(contextS.extractMetadata(MediaObjectMetadata.DATE, 0));
            mData.setExtension(contextS.extractMetadata(MediaItemMetadata.EXTENSION, 0));
            mData.setInternet(0);
            mData.setThumbnail(contextS.extractMetadata(MediaResource.RESOURCE_URI, 0));
            mData.setObjectId(contextS.extractMetadata(MediaItemMetadata.OBJECT_ID, 0));
            mData.setMimeType(contextS.extractMetadata(MediaResource.RESOURCE_MIME_TYPE, 0));
            String sizeStr = contextS.extractMetadata(MediaResource.RESOURCE_SIZE, 0);
            if(sizeStr != null){
                mData.setSize(Long.parseLong(sizeStr));
            }
            MediaObjectMetadata itemMetaData = (MediaObjectMetadata) contextS.loadMetadata();
            if (itemMetaData != null) {
                Map<String, MediaResource> items = itemMetaData.getResources();
                int width = 0;
                // The thumbnail search starts at Integer.MAX_VALUE so the first image resource
                // always sets a thumbnail.
                int thumbailWidth = Integer.MAX_VALUE;
                Iterator<String> iterator = items.keySet().iterator();
                while (iterator.hasNext()) {
                    MediaResource item = items.get(iterator.next());
                    MediaType type = item.getMediaType();
                    if (type == MediaType.IMAGE) {
                        String mineType = item.getMimeType();
                        // width starts at 0, so a first candidate is taken only when it lies
                        // closer to the screen width than 0 does. For a screen 1280 wide,
                        // resources 160, 640 and 1920 give 160 (gap 1120), then 640 (gap 640), and
                        // 1920 loses because its gap of 640 is not strictly smaller. Ties keep
                        // whichever resource the map gave first.
                        if (Math.abs(item.getWidth() - HomeCloudData.screenWidth) < Math.abs(width
                                - HomeCloudData.screenWidth) && CommonUtil.canPlayImage(mineType)) {
                            width = item.getWidth();
                            mData.setUrl(item.getUrl());
                            mData.setMimeType(item.getMimeType());
                        }
                        if (item.getWidth() < thumbailWidth) {
                            thumbailWidth = item.getWidth();
                            mData.setThumbnail(item.getUrl());
                        }
                        // Width and height come from the first image resource seen while the
                        // stored width is still 0, not from the resource chosen as the URL.
                        if (mData.getWidth() == 0) {
                            mData.setWidth(item.getWidth());
                            mData.setHeight(item.getHeight());
                        }
                    }
                }
            }
        }
        // Any exception while reading the bookmark, title or fallback URL is printed and the
        // partly filled entry is still returned.
        try {
            mData.setBookmark(contextS.getBookmark() == null ? null : contextS.getBookmark().toString());
            mData.setTitle(contextS.extractMetadata(MediaObjectMetadata.TITLE, 0));
            // When no resource was picked, or the object is not an image, the first resource URI
            // is used.
            if (mData.getUrl() == null) {
                mData.setUrl(contextS.extractMetadata(MediaResource.RESOURCE_URI, 0));
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return mData;
    }

    /**
     * Builds a two-level timeline. Each top-level child is a year entry whose title becomes the
     * year, and its child containers become album entries. Inside each year, index 0 is skipped.
     * Returns null only when contextS is null.
     */
    private ArrayList<PictureTimeLine> getPictureTimeAlbumData(ServerContext contextS, int order_id) {
        ArrayList<PictureTimeAlbumData> mDataList;
        ArrayList<PictureTimeLine> mDatas = null;
        if (contextS == null) {
            Log.e(TAG, "ServerContext is null!!");
            return null;
        }
        mDatas = new ArrayList<PictureTimeLine>();
        // getCount is evaluated again on each pass, which depends on the cursor being back at the
        // year level by the end of the pass.
        for (int i = 0; i < contextS.getCount(); i++) {
            if (contextS.goIndex(i)) {
                PictureTimeLine pct = new PictureTimeLine();
                mDataList = new ArrayList<PictureTimeAlbumData>();
                String year = contextS.extractMetadata(Metadata.TITLE, 0);
                pct.setYear(year);
                // entered records whether the cursor went down a level, so goParent below runs
                // only when it did.
                boolean entered = contextS.goDirectory();
                int count = contextS.getCount();
                for (int j = 1; j < count; j++) {
                    if (contextS.goIndex(j)) {
                        PictureTimeAlbumData mData = new PictureTimeAlbumData();
                        Bookmark bookmark = contextS.getBookmark();
                        String num = contextS.extractMetadata(Metadata.CHILD_COUNT, 0);
                        String name = contextS.extractMetadata(Metadata.TITLE, 0);
                        String url = contextS.extractMetadata(MediaContainerMetadata.ALBUM_ART_URI, 0);

                        if (bookmark != null) {
                            mData.setBookmark(bookmark.toString());
                        }
                        // For example, year "A" and name "B" give "A-B"; String.valueOf turns a
                        // null year into the text "null".
                        mData.setTime(new StringBuilder(String.valueOf(year)).append("-").append(name).toString());
                        if (num != null) {
                            mData.setNum(Integer.parseInt(num));
                        }
                        if (url != null) {
                            mData.setUrl(url);
                        } else {
                            // With no art URI, the thumbnail of the album's first child is used,
                            // and goParent then returns the cursor to the album list before the
                            // next goIndex(j).
                            if (contextS.goDirectory()) {
                                int cout = contextS.getCount();
                                if (cout > 0) {
                                    contextS.goIndex(0);
                                    mData.setUrl(getThumbnail(contextS));
                                }
                                contextS.goParent();
                            }
                        }
                        // Stores the year's index in the outer list, not the album's own index.
                        mData.setIndex(i);
                        mDataList.add(mData);
                        
                        Log.d(TAG, "PictureTimeAlbumData name = " + name);
                        Log.d(TAG, "PictureTimeAlbumData num = " + num);
                        Log.d(TAG, "PictureTimeAlbumData url = " + url);
                    }
                }
                if (entered) {
                    contextS.goParent();
                }
                pct.setmAlbumList(mDataList);
                mDatas.add(pct);
            }
        }
        return mDatas;
    }

    /**
     * Returns the current item's duration in milliseconds, or -1 when the context is null. It
     * parses the resource duration as hours:minutes:seconds, where seconds may be fractional, and
     * falls back to the parsed item metadata when that yields 0.
     */
    public long getDuration(ServerContext contextS) {
        if (contextS == null) {
            Log.e(TAG,"getDuration() contexts is null!!!");
            return -1;
        }
        long duration = 0;
        String durationStr = contextS.extractMetadata(MediaResource.RESOURCE_DURATION, 0);
        if (!TextUtils.isEmpty(durationStr)) {
            try {
                // Example: "1:02:03.5" gives 1*60+2 = 62 minutes, then (62*60+3.5)*1000 = 3723500
                // ms.
                String[] hms = durationStr.split(":");
                duration = Long.parseLong(hms[0]); // hours
                duration *= 60;
                duration += Long.parseLong(hms[1]); // minutes
                // add seconds (may be fractional) and convert to milliseconds
                duration = (long) ((duration * 60 + Double.parseDouble(hms[2])) * 1000);

            } catch (Exception e) {
                // A parse failure is logged, and duration keeps whatever it held when the
                // exception was thrown.
                Log.w(TAG, "Exception parsing duration: " + durationStr, e);
            }
        }

        if (contextS.getMetadata() != null) {
            Metadata item = Metadata.parse(contextS.getMetadata());
            // Only this fallback sets mDurationStr, so when the string above parses to a non-zero
            // value, mDurationStr stays null.
            if (duration == 0 && item instanceof MediaItemMetadata) {
                duration = ((MediaItemMetadata) item).getDuration();
                mDurationStr = ((MediaItemMetadata) item).getDurationStr();
            }
        }
        return duration;
    }
    
    /**
     * Lazily fills the duration string by calling getDuration when it is still null. It can still
     * return null, in the case the note on getDuration's fallback describes.
     */
    protected String getdurationStr(ServerContext contextS){
        if (mDurationStr == null) {
            getDuration(contextS);
        }
        return mDurationStr;
    }
    
    /**
     * Scans an image object's resources in order and returns the first image-type URI that
     * contains "formatID=13" or "scale=". Neither substring takes priority over the other, and the
     * result is an empty string when none matches or the object is not an image.
     */
    private String getThumbnail(ServerContext context) {
        String mThumbnail = "";
        String objectType = context.extractMetadata(MediaObjectMetadata.OBJECT_TYPE, 0);
        if (ObjectType.fromString(objectType) == ObjectType.IMAGE) {
            String ResourceCountS = context.extractMetadata(MediaItemMetadata.RESOURCE_COUNT, 0);
            if (ResourceCountS != null) {
                int resourceCount = Integer.parseInt(ResourceCountS);
                for (int i = 0; i < resourceCount; i++) {
                    String type = context.extractMetadata(MediaResource.RESOURCE_MEDIA_TYPE, i);
                    if (ObjectType.fromString(type) == ObjectType.IMAGE) {
                        String itemUri = context.extractMetadata(MediaResource.RESOURCE_URI, i);
                        if (itemUri != null) {
                            if (itemUri.contains("formatID=13")) {
                                mThumbnail = itemUri;
                                break;
                            } else if (itemUri.contains("scale=")) {
                                mThumbnail = itemUri;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return mThumbnail;
    }

    /**
     * Gives the exclusive end index for a page. A container with fewer than PAGE_SIZE children is
     * read to its count whatever order_id is; otherwise the end is order_id + PAGE_SIZE, which may
     * pass the count, and those indexes fail goIndex.
     */
    private int getCount(ServerContext contextS, int order_id) {
        int count = 0; 
        if(order_id == ORDER_ID_ALL){
            count = contextS.getCount();
        }else{
            if (contextS.getCount() < Constant.PAGE_SIZE) {
                count = contextS.getCount();
            } else {
                count = order_id + Constant.PAGE_SIZE;
            }
        }
        return count;
    }
    
    /**
     * Picks the URL for an item. Audio and video items are handled only when a local UUID exists,
     * otherwise the result is null. Every other type uses the first resource URI.
     */
    private String getBestUrl(ServerContext context) {
        if (context == null) {
            Log.e(TAG, "getBestUrl param error context is null!!!");
            return null;
        }
        String bestUrl = null;
        String objectType = context.extractMetadata(MediaObjectMetadata.OBJECT_TYPE, 0);
        switch (ObjectType.fromString(objectType)) {
            case AUDIO:
            case VIDEO:
                if (TwonkyInit.getLocalUuid() != null) {
                    // Sentinel value, returned as is when no resource has the item's own media
                    // type.
                    bestUrl = "no_supported_objects";
                    RendererContext contextR = MediaControl.createRendererContext();
                    if (contextR == null) {
                        Log.e(TAG, "Error creating context: " + MediaControlResult.getLastResult());
                    } else {
                        Bookmark bookmark = Bookmark.toBookmark(TwonkyInit.getLocalUuid());
                        // Points the renderer at the local device so canPlay checks what this
                        // device can play.
                        contextR.goBookmark(bookmark);
                    }

                    String ResourceCountS = context.extractMetadata(MediaItemMetadata.RESOURCE_COUNT, 0);
                    if (ResourceCountS != null) {
                        int resourceCount = Integer.parseInt(ResourceCountS);
                        for (int i = 0; i < resourceCount; i++) {
                            String type = context.extractMetadata(MediaResource.RESOURCE_MEDIA_TYPE, i);
                            // Among resources of the item's own type, the first one the renderer
                            // can play wins. If none can be played, the first such URI is kept:
                            // for video resources A then B, B wins when only B is playable, and A
                            // wins when neither is.
                            if (ObjectType.fromString(type) == ObjectType.fromString(objectType)) {
                                String itemProtocol = context.extractMetadata(MediaResource.RESOURCE_PROTOCOL_INFO, i);
                                String itemUri = context.extractMetadata(MediaResource.RESOURCE_URI, i);
                                if (contextR != null && contextR.canPlay(itemProtocol)) {
                                    bestUrl = itemUri;
                                    break;
                                } else {
                                    if (bestUrl.equals("no_supported_objects")) {
                                        bestUrl = itemUri;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            default:
                bestUrl = context.extractMetadata(MediaResource.RESOURCE_URI, 0);
                break;
        }
        Log.d(TAG, "bestUrl = " + bestUrl);
        return bestUrl;
    }
}
