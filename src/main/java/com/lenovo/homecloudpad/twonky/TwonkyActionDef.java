/*
 * Chooses which play overload and params layout TwonkyAsyncTask uses.
 */
package com.lenovo.homecloudpad.twonky;

public enum TwonkyActionDef {
    ACTION_PLAY_TO_BOOKMARK,
    ACTION_PLAY_TO_METADATA,
    ACTION_PLAY_TO_LIST
}
