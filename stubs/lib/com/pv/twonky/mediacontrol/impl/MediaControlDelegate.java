/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.mediacontrol.impl;

/** The engine's handle that a local server is created with. */
public class MediaControlDelegate {
}
