/*
 * Runs one WSClient SOAP request in doInBackground and passes the reply to a listener. params[0]
 * is the API number, params[1] the service name, and an optional params[2] the SoapObject body. A
 * non-null reply sets mResponseCode to 0, and path listeners also receive a path taken from the
 * last argument.
 */
package com.lenovo.homecloudpad.asynctask;

import android.util.Log;

import com.lenovo.homecloudpad.network.HC_Action;
import com.lenovo.homecloudpad.network.HttpResult;
import com.lenovo.homecloudpad.network.WSClient;

import org.ksoap2.serialization.SoapObject;

public class HttpAsyncTask extends BaseAsyncTask<Object, Double, HttpResult> {

    private int mApi;
    private HC_Action.AsyCallBackListener mListener;

    /**
     * 如果要在后台执行  BaseAsyncTask 子类实例的 execute 方法。
     *
     * @param listener 回调接口
     */
    public HttpAsyncTask(HC_Action.AsyCallBackListener listener) {
        this.mListener = listener;
    }

    @Override
    protected HttpResult doInBackground(Object... params) {
        HttpResult httpResult = null;
        // With fewer than two arguments no request is sent and null is returned.
        if (params.length > 1) {
            mApi = (Integer) params[0];
            httpResult = new HttpResult();
            httpResult.mApi = mApi;
            if (params.length > 2) {
                httpResult.mResponseBody = WSClient.sendRequest(mApi, (String) params[1], (SoapObject) params[2]);
            } else {
                httpResult.mResponseBody = WSClient.sendRequest(mApi, (String) params[1], null);
            }
            if (httpResult.mResponseBody != null) {
                httpResult.mResponseCode = 0;
            }
            // Takes the last argument whenever it is a String. Example: (18, "filemanager", soap,
            // "/photos") gives path "/photos", but (18, "filemanager") gives path "filemanager",
            // the service name.
            if (mListener instanceof HC_Action.AsyCallBackWithPathListener && params.length > 1) {
                if (params[params.length - 1] instanceof String) {
                    httpResult.path = (String) params[params.length - 1];
                }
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
            // Path listeners get both onComplete overloads, the three-argument one first.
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
            // mApi is set in doInBackground, which runs after this, so only a value from
            // setApiAction is reported here.
            mListener.onPreExecute(mApi);
        }
        super.onPreExecute();
    }

    public void setApiAction(int apiAction) {
        this.mApi = apiAction;
    }

}
