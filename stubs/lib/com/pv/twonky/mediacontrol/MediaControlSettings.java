/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.mediacontrol;

import java.util.EnumSet;
import java.util.Set;

public class MediaControlSettings {
	public enum LogLevel { ERRORS }
	public enum LogSource { MEDIA_CONTROL, SERVER, RENDERER }

	private LogLevel mLogLevel;
	private final Set<LogSource> mLogSources;
	private String mUserAgent;

	public MediaControlSettings(LogLevel level, EnumSet<LogSource> sources) { mLogLevel = level; mLogSources = sources; }
	public void setUserAgent(String userAgent) { mUserAgent = userAgent; }
	public String getUserAgent() { return mUserAgent; }
	public LogLevel getLogLevel() { return mLogLevel; }
	public void setLogLevel(LogLevel level) { mLogLevel = level; }
	public Set<LogSource> getLogSources() { return mLogSources; }
}
