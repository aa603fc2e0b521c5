// Stands in for BOSHClient of the vendor's customised jbosh library, com.melmevo.jbosh (not served by a
// registry; the served org.igniterealtime.jbosh client has neither call and is final): in an open BOSH
// session (connection manager URL, sid, last rid), an empty request and a request that sets the wait time.
package com.melmevo.jbosh;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class BOSHClient {

	private final URL url;
	private final String sid;
	private long rid;

	public BOSHClient(URL url, String sid, long rid) {
		this.url = url;
		this.sid = sid;
		this.rid = rid;
	}

	public void sendEmptyRequest() {
		send(new LinkedHashMap<String, String>());
	}

	/** Asks the connection manager to hold requests for at most seconds. */
	public void sendWait(long seconds) {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		attributes.put("wait", String.valueOf(seconds));
		send(attributes);
	}

	private synchronized void send(Map<String, String> attributes) {
		attributes.put("rid", String.valueOf(++rid));
		attributes.put("sid", sid);
		try {
			byte[] xml = new ComposableBody(attributes, "").toXML().getBytes("UTF-8");
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			OutputStream out = c.getOutputStream();
			out.write(xml);
			out.close();
			InputStream in = c.getInputStream();
			while (in.read() != -1) {
			}
			in.close();
			c.disconnect();
		} catch (IOException e) {
			Log.w("BOSHClient", "BOSH request failed: " + e);
		}
	}
}
