/*
 * Learns a remote file's size by requesting it from the server's filedownload.php with offset and
 * size zero and reading the Content-Length header. doInBackground takes the API number and the
 * remote path, tries the connection up to three times, and returns an HttpResult. In it, path
 * carries the size text and mResponseBody carries the requested path. The listener gets the result
 * through the three-argument onComplete and, for path listeners, the four-argument one too.
 */
package com.lenovo.homecloudpad.asynctask;

import android.util.Log;

import com.lenovo.homecloudpad.data.HomeCloudData;
import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.network.HttpResult;
import com.lenovo.homecloudpad.network.WSClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GetFileSizeTask extends BaseAsyncTask<Object, Double, HttpResult>{
	
	private int mApi;
    private HC_Action.AsyCallBackListener mListener;
    /**
     * Attempts stop at the first response, error statuses included, so only thrown failures are
     * retried.
     */
    private int HTTP_COUNT = 3;

    /**
     * 如果要在后台执行  BaseAsyncTask 子类实例的 execute 方法。
     *
     * @param listener 回调接口
     */
    public GetFileSizeTask(HC_Action.AsyCallBackListener listener) {
        this.mListener = listener;
    }
   
	@Override
	protected HttpResult doInBackground(Object... params) {
		HttpResult httpResult = new HttpResult();
		DefaultHttpClient httpClient = null;
		try {
			// Needs the API number at params[0] and the path at params[1]; with fewer arguments
			// nothing is sent and an empty HttpResult is returned.
			if (params.length > 1) {
	            mApi = (Integer) params[0];
	            httpResult.mApi = mApi;
	            httpResult.mResponseBody = (String) params[1];
				String url = "";
				String filePath = (String) params[1];
				try {
					// If encoding fails the raw path is used; UTF-8 is always supported in Java,
					// so that branch does not run in practice.
					filePath = URLEncoder.encode((String) params[1],"UTF-8");
				} catch (UnsupportedEncodingException ex) {
						ex.printStackTrace();
				}
				url = "http://" + WSClient.getIp()+(WSClient.getPort() == 80 ? "" : ":"+String.valueOf(WSClient.getPort())) + "/wsc/filedownload.php?";
				url = url + "access_id=" + HomeCloudData.getAccessId()
						+ "&filepath=" + filePath + "&offset=" + 0 + "&size=" + 0
						+ "&encode=" + 0;
				
				HttpGet httpGet = new HttpGet(url);
				httpGet.addHeader("Connection", "keep-alive");
				HttpResponse httpRes = null;
				int i = 0;
				do {
					try {
						HttpParams httpParams = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
						HttpConnectionParams.setSoTimeout(httpParams, 60000);
						// Each attempt starts from a new client with 60-second connect and read
						// timeouts, and the previous client is shut down first.
						if (httpClient != null) {
							httpClient.getConnectionManager().shutdown();
						}
						httpClient = new DefaultHttpClient(httpParams);
						httpRes = httpClient.execute(httpGet);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}
					i++;
				}while (httpRes == null && i < HTTP_COUNT);
				if (httpRes != null) {
					switch (httpRes.getStatusLine().getStatusCode()) {
					case HttpStatus.SC_OK:
					case HttpStatus.SC_PARTIAL_CONTENT:
							// The size lands in path, not in the body. A missing header throws
							// into the outer catch and leaves mResponseCode unset, as does any
							// status other than 200 or 206.
							httpResult.path = httpRes.getFirstHeader("Content-Length").getValue();
							httpResult.mResponseCode = 0;
						break;
					}
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		return httpResult;
	}
	
	
	 @Override
	    protected void onCancelled() {
	        if (mListener != null) {
	            Log.e("yuxiang", "asy cancel!");
	            mListener.onCancelled(mApi);
	        }
	        super.onCancelled();
	    }

	    @Override
	    protected void onPostExecute(HttpResult result) {
	        if (mListener != null) {
	            mListener.onComplete(result.mApi, result.mResponseCode, result.mResponseBody);
	            if (mListener instanceof HC_Action.AsyCallBackWithPathListener) {
	                ((HC_Action.AsyCallBackWithPathListener) mListener).onComplete(result.mApi, result.mResponseCode,
	                        result.mResponseBody, result.path);
	            }
	        }
	        super.onPostExecute(result);
	    }

	    @Override
	    protected void onPreExecute() {
	        if (mListener != null) {
	            // This runs before doInBackground, so mApi here is only what setApiAction set
	            // beforehand, not params[0].
	            mListener.onPreExecute(mApi);
	        }
	        super.onPreExecute();
	    }

	    public void setApiAction(int apiAction) {
	        this.mApi = apiAction;
	    }

}
