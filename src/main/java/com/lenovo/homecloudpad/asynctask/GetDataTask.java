/*
 * Background task with no work: doInBackground returns null and onPostExecute ignores it.
 */
package com.lenovo.homecloudpad.asynctask;

public class GetDataTask extends BaseAsyncTask<Object, Double, Object>{

	@Override
	protected Object doInBackground(Object... params) {
		return null;
		
	}
	
	@Override  
    protected void onPostExecute(Object result) {  
	};
}
