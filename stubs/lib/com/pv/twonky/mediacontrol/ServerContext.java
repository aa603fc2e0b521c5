/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.mediacontrol;

import com.pv.twonky.mediacontrol.impl.Server;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.twonky.metadata.Metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A browse cursor over the media servers (impl.Server): level 0 lists the servers, level 1 is a server's
 * root, each container entered adds a level. The cursor stands on one child of the current container.
 */
public class ServerContext {
	private Server mServer;
	/** Id of the current container; null while listing the servers. */
	private String mDir;
	private List<String> mChildren = new ArrayList<String>();
	private int mIndex = -1;
	private String mSort;
	private Metadata mMeta;
	private final List<ServerStatusListener> mListeners = new ArrayList<ServerStatusListener>();

	ServerContext() {}

	private boolean result(boolean ok, MediaControlResult failure) {
		MediaControlResult.setLastResult(ok ? MediaControlResult.SUCCESS : failure);
		return ok;
	}

	private void list(String dir) {
		mDir = dir;
		mChildren = new ArrayList<String>();
		if (dir == null) for (Server s : Server.all()) mChildren.add(s.udn);
		else mChildren = mServer.children(dir, mSort);
		mIndex = -1;
		mMeta = null;
	}

	/** Stands on a server, or on an object (a well-known bookmark: on the current server). */
	public boolean goBookmark(Bookmark b) {
		if (b == null) return result(false, MediaControlResult.INVALID_PARAM);
		Server s = b.udn().isEmpty() ? mServer : Server.find(b.udn());
		if (s == null) return result(false, MediaControlResult.DEVICE_GONE);
		String id = b.id();
		if (id != null && !id.equals("/") && !s.exists(id)) return result(false, MediaControlResult.FAILED);
		mServer = s;
		list(id == null || id.equals("/") ? null : s.parent(id));
		mIndex = mChildren.indexOf(id == null || id.equals("/") ? s.udn : id);
		return result(mIndex >= 0, MediaControlResult.DEVICE_GONE);
	}

	public boolean goIndex(int index) {
		if (index < 0 || index >= mChildren.size()) return result(false, MediaControlResult.INVALID_PARAM);
		mIndex = index;
		mMeta = null;
		if (mDir == null) mServer = Server.find(mChildren.get(index));
		return result(true, null);
	}

	public boolean isDirectory() { return mIndex >= 0 && (mDir == null || mServer.isContainer(mChildren.get(mIndex))); }

	/** Enters the container the cursor stands on. */
	public boolean goDirectory() {
		if (!isDirectory()) return result(false, MediaControlResult.INVALID_PARAM);
		list(mDir == null ? "/" : mChildren.get(mIndex));
		return result(true, null);
	}

	/** Goes up one level, standing on the container it left. */
	public boolean goParent() {
		if (mDir == null) return result(false, MediaControlResult.INVALID_PARAM);
		String old = mDir;
		list(mServer.parent(old));
		mIndex = mChildren.indexOf(old.equals("/") ? mServer.udn : old);
		return result(true, null);
	}

	public int getCount() { return mChildren.size(); }

	public int getLevel() {
		int level = 0;
		for (String d = mDir; d != null; d = mServer.parent(d)) level++;
		return level;
	}

	/** The object the cursor stands on, or else the current container. */
	public Bookmark getBookmark() {
		if (mIndex < 0) return mDir == null ? null : Bookmark.toBookmark(mServer.udn + "::" + mDir);
		return Bookmark.toBookmark(mDir == null ? mServer.udn : mServer.udn + "::" + mChildren.get(mIndex));
	}

	/** Device metadata on the server list, else the object's (or the container's). */
	public Metadata loadMetadata() {
		if (mMeta == null && (mIndex >= 0 || mDir != null))
			mMeta = mDir == null ? mServer.deviceMetadata() : mServer.metadata(mIndex < 0 ? mDir : mChildren.get(mIndex));
		return mMeta;
	}

	public String extractMetadata(String key, int index) {
		Metadata m = loadMetadata();
		return m == null ? null : m.getValue(key, index);
	}

	/** DIDL-Lite of the object, null on a server. */
	public String getMetadata() {
		Metadata m = loadMetadata();
		return m instanceof MediaObjectMetadata ? ((MediaObjectMetadata) m).toXML() : null;
	}

	/** "date=descending" or "date=ascending"; lists the current container again. */
	public void setSortOption(String sort) {
		mSort = sort;
		if (mDir != null) list(mDir);
	}

	/** Rating views are not served by these servers. */
	public boolean enableRatingContentBrowsing() { return result(false, MediaControlResult.FAILED); }

	public void addServerStatusListener(ServerStatusListener l) { mListeners.add(l); }

	public void removeAllServerStatusListeners() { mListeners.clear(); }

	/** Reports each server the settings name to the listeners. */
	public void fireKnownServers() {
		for (Server s : Server.all())
			for (ServerStatusListener l : new ArrayList<ServerStatusListener>(mListeners)) l.onServerDetected(this, Bookmark.toBookmark(s.udn));
	}

	public boolean isServerOnline() { return result(mServer != null && mServer.isOnline(), MediaControlResult.DEVICE_GONE); }

	public boolean wakeUpServer() { return isServerOnline(); }

	/** "NMCRescan" reports the servers again. */
	public void ioCtl(String command) {
		if ("NMCRescan".equals(command)) fireKnownServers();
	}

	public void close() {
		mListeners.clear();
		mChildren.clear();
		mIndex = -1;
	}
}
