/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.mediacontrol;

/** A renderer's state; position and duration as "h:mm:ss.fff". */
public class RendererState {
	public RendererStatus status;
	public String position;
	public String duration;

	public RendererState(RendererStatus status, long positionMs, long durationMs) {
		this.status = status;
		position = time(positionMs);
		duration = time(durationMs);
	}

	public static String time(long ms) {
		return String.format(java.util.Locale.US, "%d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}

	@Override public String toString() { return status + " " + position + "/" + duration; }
}
