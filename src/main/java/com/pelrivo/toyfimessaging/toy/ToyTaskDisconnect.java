/*
 * Disconnects the GATT manager held by the toy manager on a background thread and reports a
 * status, which subclasses receive in the onPostExecute they must implement. Having no manager
 * counts as success, and cancellation before the disconnect gives FAIL_CANCELLED. Any exception is
 * logged and gives FAIL_ERROR.
 */
package com.pelrivo.toyfimessaging.toy;

import android.os.AsyncTask;

import com.crittercism.app.Crittercism;
import com.pelrivo.toyfimessaging.ble.BleGattManager;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

abstract class ToyTaskDisconnect extends AsyncTask<Void, Void, StatusToyTask>
								 implements ToyTask {
	private ToyManager toyManager;
	
	public ToyTaskDisconnect(ToyManager inToyManager) {
		toyManager = inToyManager;
	}
	
	@Override public void waitComplete() {
		try {
			if (!isCancelled())
				get();
		} catch (InterruptedException | ExecutionException | CancellationException e) {}
	}
	
	@Override protected StatusToyTask doInBackground(Void... params) {
		StatusToyTask status;
		
		try {
			if (!toyManager.hasBleSupport())
				status = StatusToyTask.FAIL_BLENOTSUPPORTED;
			else {
				BleGattManager gattManager = toyManager.getGattManager();
				if (gattManager == null)
					status = StatusToyTask.SUCCESS;
				else {
					if (isCancelled())
						status = StatusToyTask.FAIL_CANCELLED;
					else {
						gattManager.disconnect();
						
						status = StatusToyTask.SUCCESS;
					}
				}
			}
		} catch (Exception e) {
			Crittercism.logHandledException(e);
			status = StatusToyTask.FAIL_ERROR;
		}
		
		return status;
	}
	
	@Override protected abstract void onPostExecute(StatusToyTask status);
}
