package com.lenovo.homecloudpad.asynctask;

import android.util.Log;

import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.data.HomeCloudPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Moves the bytes of one file between the box and the tablet over HTTP.
 * Download: GET /wsc/filedownload.php?access_id=&filepath=&offset=&size=&encode= (size "0" = up
 * to the end) answers 200 or 206 with the bytes, which are appended to the tmp file from offset.
 * Upload: POST /wsc/fileupload.php?access_id=&filepath=&offset=&finish=&encode= with the raw
 * chunk as body answers "&lt;bytes stored&gt;:&lt;bytes of this chunk received&gt;".
 * The box's error codes ("9995" to "9999") come back as the reply text; a download gets them with
 * an error status.
 */
public class HTTPRequest {

	private static final String TAG = "HTTPRequest";
	private static final int TIMEOUT = 60000;

	private File tmpFile;
	private String serverPath;
	private String offset;
	private String size;
	private String encode;
	private LimitedAsyncTask<String, Float, String> task;
	private long totalLength;
	private long fileLength;
	private HttpURLConnection connection;

	public HTTPRequest(File tmpFile, String serverPath, String offset, String size, String encode,
			LimitedAsyncTask<String, Float, String> task, long totalLength) {
		this.tmpFile = tmpFile;
		this.serverPath = serverPath;
		this.offset = offset;
		this.size = size;
		this.encode = encode;
		this.task = task;
		this.totalLength = totalLength;
	}

	public HTTPRequest(String serverPath) {
		this.serverPath = serverPath;
	}

	/**
	 * Writes the bytes from offset into the tmp file (a fresh file at offset 0) and publishes the
	 * progress on the way.
	 *
	 * @return the count of bytes written, a code of the box, "-1" when the transfer fails, "-2"
	 *         when the tmp file can't be written, null when the box doesn't answer
	 */
	public String getDownLoadResult(int flag) {
		long start = Long.parseLong(offset);
		InputStream in;
		try {
			connection = open("filedownload", "&offset=" + offset + "&size=" + size + "&encode=" + encode);
			connection.setRequestProperty("Connection", "keep-alive");
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
				return code(read(connection.getErrorStream()));
			}
			String length = connection.getHeaderField("Content-Length");
			fileLength = length == null ? 0 : Long.parseLong(length);
			in = connection.getInputStream();
		} catch (IOException e) {
			Log.e(TAG, "download " + serverPath + ": " + e);
			return null;
		}
		OutputStream out = null;
		long done = 0;
		try {
			tmpFile.getParentFile().mkdirs();
			out = new FileOutputStream(tmpFile, start > 0);
			byte[] buffer = new byte[8192];
			int len;
			int percent = -1;
			while (!task.isCancelled() && (len = in.read(buffer)) != -1) {
				try {
					out.write(buffer, 0, len);
				} catch (IOException e) {
					return "-2";
				}
				done += len;
				if (totalLength > 0 && (int) (100 * (start + done) / totalLength) != percent) {
					percent = (int) (100 * (start + done) / totalLength);
					task.publishProgress((float) (100 * (start + done)) / totalLength, (float) (start + done));
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "download " + serverPath + ": " + e);
			return out == null ? "-2" : "-1";
		} finally {
			close(out);
			close(in);
		}
		if (fileLength == 0) {
			fileLength = done;
		}
		return String.valueOf(done);
	}

	/**
	 * @return the length the last download answer gave
	 */
	public long getFileLength() {
		return fileLength;
	}

	/**
	 * Sends one chunk stored at offset; finish "1" marks the last.
	 *
	 * @return the box's reply, "-1" on an error status, null when the box doesn't answer
	 */
	public String getUpLoadRequest(String offset, String finish, String encode, byte[] data) {
		try {
			connection = open("fileupload", "&offset=" + offset + "&finish=" + finish + "&encode=" + encode);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setFixedLengthStreamingMode(data.length);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream out = connection.getOutputStream();
			out.write(data);
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return code(read(connection.getErrorStream()));
			}
			return read(connection.getInputStream());
		} catch (IOException e) {
			Log.e(TAG, "upload " + serverPath + ": " + e);
			return null;
		}
	}

	public void closeConnection() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

	private HttpURLConnection open(String script, String query) throws IOException {
		int port = HomeCloudPreferences.getPort();
		String url = "http://" + HomeCloudPreferences.getIp() + (port == 80 ? "" : ":" + port) + "/wsc/" + script
				+ ".php?access_id=" + HomeCloudData.getAccessId() + "&filepath=" + URLEncoder.encode(serverPath, "UTF-8") + query;
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		return c;
	}

	private static String code(String reply) {
		return reply.matches("999\\d") ? reply : "-1";
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return body.toString("UTF-8").trim();
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
