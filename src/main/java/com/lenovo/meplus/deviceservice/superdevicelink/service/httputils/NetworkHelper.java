package com.lenovo.meplus.deviceservice.superdevicelink.service.httputils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP calls that need no Context.
 */
public class NetworkHelper {
	private static final int TIMEOUT = 10000;

	/** The status and body of one request. */
	public static class Operation {
		public int responseStatus;
		public String responseBody;
	}

	/**
	 * GETs url and fills op with the status and the body (UTF-8), an error status's body too.
	 */
	public static void httpClientGet(String url, Operation op) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		try {
			op.responseStatus = conn.getResponseCode();
			InputStream in = op.responseStatus < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				in.close();
			}
			op.responseBody = out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
