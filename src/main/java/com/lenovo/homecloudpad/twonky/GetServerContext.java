package com.lenovo.homecloudpad.twonky;

import android.util.Log;

import com.lenovo.homecloudpad.data.HomeCloudData;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.mediacontrol.ServerStatusListener;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Opens browse contexts on the current media server (HomeCloudData.getCurServerUuid()) and tells
 * the pages when a server's content changes.
 */
public class GetServerContext {
    private static final String TAG = "GetServerContext";
    private static GetServerContext sInstance;
    /** Per thread, as the pages load their lists on several threads at once. */
    private final ThreadLocal<MediaControlResult> mResult = new ThreadLocal<MediaControlResult>() {
        @Override
        protected MediaControlResult initialValue() {
            return MediaControlResult.SUCCESS;
        }
    };
    private ServerContext mStatusContext;
    private final List<ServerStatusListener> mListeners = new CopyOnWriteArrayList<ServerStatusListener>();

    public static synchronized GetServerContext getInstance() {
        if (sInstance == null) {
            sInstance = new GetServerContext();
        }
        return sInstance;
    }

    /**
     * A new context inside container b of the current server, so that getCount() and goIndex(i)
     * address its children; null when the server or b can't be reached, with getResult() telling
     * why. b may be the server itself, a well-known container or any container bookmark.
     */
    public ServerContext getServerContext(Bookmark b) {
        ServerContext context = MediaControl.createServerContext();
        if (context == null) {
            return failed(null);
        }
        Bookmark server = Bookmark.toBookmark(HomeCloudData.getCurServerUuid());
        if (server == null) {
            MediaControlResult.setLastResult(MediaControlResult.DEVICE_GONE);
            return failed(context);
        }
        if (!context.goBookmark(server) || b != null && !context.goBookmark(b)
                || context.isDirectory() && !context.goDirectory()) {
            return failed(context);
        }
        mResult.set(MediaControlResult.SUCCESS);
        return context;
    }

    private ServerContext failed(ServerContext context) {
        MediaControlResult last = MediaControlResult.getLastResult();
        mResult.set(last == null || last == MediaControlResult.SUCCESS ? MediaControlResult.FAILED : last);
        Log.e(TAG, "getServerContext: " + mResult.get());
        if (context != null) {
            context.close();
        }
        return null;
    }

    /** Result of this thread's last getServerContext, never null. */
    public MediaControlResult getResult() {
        return mResult.get();
    }

    public synchronized void addServerStatusListener(ServerStatusListener listener) {
        if (mStatusContext == null) {
            mStatusContext = MediaControl.createServerContext();
            if (mStatusContext != null) {
                mStatusContext.addServerStatusListener(mDispatcher);
            }
        }
        mListeners.add(listener);
    }

    public void removeServerStatusListener(ServerStatusListener listener) {
        mListeners.remove(listener);
    }

    /** The one listener the library knows; hands each event to the pages' listeners. */
    private final ServerStatusListener mDispatcher = new ServerStatusListener() {
        @Override
        public void onServerDetected(ServerContext context, Bookmark server) {
            for (ServerStatusListener l : mListeners) {
                l.onServerDetected(context, server);
            }
        }

        @Override
        public void onServerLost(ServerContext context, Bookmark server) {
            for (ServerStatusListener l : mListeners) {
                l.onServerLost(context, server);
            }
        }

        @Override
        public void onServerOfflineLoaded(ServerContext context, Bookmark server) {
            for (ServerStatusListener l : mListeners) {
                l.onServerOfflineLoaded(context, server);
            }
        }

        @Override
        public void onServerUpdated(ServerContext context, Bookmark server, Set<Bookmark> changes) {
            for (ServerStatusListener l : mListeners) {
                l.onServerUpdated(context, server, changes);
            }
        }
    };
}
