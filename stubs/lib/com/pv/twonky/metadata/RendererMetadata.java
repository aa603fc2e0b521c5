/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.metadata;

/** Metadata of a renderer. */
public class RendererMetadata extends DeviceMetadata {
}
