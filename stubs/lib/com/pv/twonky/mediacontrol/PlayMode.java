/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.mediacontrol;

/** NORMAL plays the queue through, CONSUME removes each item once played, REPEAT_ONE repeats the item. */
public enum PlayMode { NORMAL, CONSUME, REPEAT_ONE }
