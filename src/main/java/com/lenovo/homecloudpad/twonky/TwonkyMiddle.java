/*
 * Single entry point that starts Twonky play-to actions in the background. Each method creates a
 * fresh TwonkyAsyncTask bound to the caller's callback and executes it with an action code from
 * TwonkyActionDef, followed by that action's arguments. It returns the task so the caller can keep
 * hold of it.
 */
package com.lenovo.homecloudpad.twonky;

import java.util.ArrayList;

public class TwonkyMiddle {
	private final static String TAG = "PlayToMiddle";
	private static TwonkyMiddle mPlayToMiddle = null;

	private TwonkyMiddle() {
	}

	/**
	 * Created lazily on the first call and reused after that.
	 */
	public static TwonkyMiddle getInstance() {
		if (mPlayToMiddle == null) {
			mPlayToMiddle = new TwonkyMiddle();
		}
		return mPlayToMiddle;
	}

	public TwonkyAsyncTask playToForBookmark(TwonkyCallback listener,String rendenerBookmark, String itemBookmark) {
		TwonkyAsyncTask playToTask = new TwonkyAsyncTask(listener);
		playToTask.execute(TwonkyActionDef.ACTION_PLAY_TO_BOOKMARK, rendenerBookmark,itemBookmark);
		return playToTask;
	}
	
	public TwonkyAsyncTask playToForMetaData(TwonkyCallback listener,String rendenerMark, String metadata,String url, String mimetype) {
		TwonkyAsyncTask playToTask = new TwonkyAsyncTask(listener);
		playToTask.execute(TwonkyActionDef.ACTION_PLAY_TO_METADATA, rendenerMark, metadata, url, mimetype);
		return playToTask;
	}
	
	public TwonkyAsyncTask playToList(TwonkyCallback listener,String rendenerMark, ArrayList<String> list) {
		TwonkyAsyncTask playToTask = new TwonkyAsyncTask(listener);
		playToTask.execute(TwonkyActionDef.ACTION_PLAY_TO_LIST,rendenerMark, list);
		return playToTask;
	}
}
