/* Stand-in for the Twonky DLNA SDK (com.pv.twonky, not served by any registry): only the members the app calls. */
package com.pv.twonky.localserver;

import java.util.EnumMap;
import java.util.Map;

/** Options of a local server. */
public class LocalServerSettings {
	private final Map<LocalServerOption, String> mOptions = new EnumMap<LocalServerOption, String>(LocalServerOption.class);

	/** With the application data and database folders, when given. */
	public LocalServerSettings(String appDataDirectory, String databaseDirectory, String iniName) {
		setOption(LocalServerOption.APP_DATA_DIRECTORY, appDataDirectory);
		setOption(LocalServerOption.DATABASE_DIRECTORY, databaseDirectory);
		setOption(LocalServerOption.INI_NAME, iniName);
	}

	public void setOption(LocalServerOption option, String value) {
		if (value == null) mOptions.remove(option); else mOptions.put(option, value);
	}

	public String getOption(LocalServerOption option) { return mOptions.get(option); }
}
