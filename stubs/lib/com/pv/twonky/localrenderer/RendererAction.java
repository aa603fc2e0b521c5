/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.localrenderer;

/** Actions a local renderer offers besides play, pause and stop. */
public enum RendererAction { NEXT, SEEK }
