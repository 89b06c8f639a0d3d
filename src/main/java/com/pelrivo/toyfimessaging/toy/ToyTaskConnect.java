/*
 * Reconnects the GATT manager the toy manager already holds, then checks the device, all on a
 * background thread. doInBackground runs the connect operation under a 5 second timeout, then
 * checks the OTA update service, the firmware and the main service in that order. Any failed check
 * disconnects and picks a failure status. The task yields a single status, and onPostExecute stops
 * the timeout timer.
 */
package com.pelrivo.toyfimessaging.toy;

import android.os.AsyncTask;

import com.crittercism.app.Crittercism;
import com.pelrivo.toyfimessaging.ble.BleGattManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

abstract class ToyTaskConnect extends AsyncTask<Void, Void, StatusToyTask> implements ToyTask {
	private static final int CONNECT_TIMEOUTMS = 5000;
	
	private ToyManager toyManager;
	private Timer timeoutTimer;
	/**
	 * Written by the timer thread and read by the polling loop, hence volatile.
	 */
	private volatile boolean timeout = false;
	
	public ToyTaskConnect(ToyManager inToyManager) {
		toyManager = inToyManager;
	}
	
	@Override public void waitComplete() {
		try {
			// Skipping get() when cancelled avoids a wait; a cancel during get() throws a
			// CancellationException, which is caught too.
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
					status = StatusToyTask.FAIL_NODEVICEFOUND;
				else {
					startTimeoutTimer();
					
					try {
						ToyOpGattConnect opConnect = runOp(new ToyOpGattConnect(gattManager));
						if (!opConnect.isConnected())
							return StatusToyTask.FAIL_BUSY;
					} catch (InterruptedException e) {
						// The timeout also lands here. For example, if the connect is still
						// pending at 5000 ms, the next poll within 500 ms cancels it and the task
						// returns FAIL_CANCELLED.
						return StatusToyTask.FAIL_CANCELLED;
					}
					
					// The early returns above skip this; onPostExecute stops the timer on those
					// paths.
					cancelTimeoutTimer();
					
					if (!ToyUtil.validateGattServiceOtaUpdate(gattManager)) {
						gattManager.disconnect();
						status = StatusToyTask.FAIL_DEVICENOTCOMPATIBLE;
					} else if (!ToyUtil.validateFirmware(gattManager)) {
						gattManager.disconnect();
						status = StatusToyTask.FAIL_REQUIREFIRMWAREUPDATE;
					} else if (!ToyUtil.validateGattServiceMain(gattManager)) {
						gattManager.disconnect();
						status = StatusToyTask.FAIL_DEVICENOTCOMPATIBLE;
					} else if (isPrematureExit()) {
						gattManager.disconnect();
						status = StatusToyTask.FAIL_CANCELLED;
					} else
						status = StatusToyTask.SUCCESS;
				}
			}
		} catch (Exception e) {
			Crittercism.logHandledException(e);
			status = StatusToyTask.FAIL_ERROR;
		}
		
		return status;
	}
	
	@Override protected void onPostExecute(StatusToyTask status) {
		cancelTimeoutTimer();
	}
	
	private synchronized void startTimeoutTimer() {
		// Does nothing once the timeout has fired or while a timer is pending, so each task gets
		// at most one timer.
		if ((timeout == false) && (timeoutTimer == null)) {
			timeoutTimer = new Timer();
			timeoutTimer.schedule(new TimerTask() {
				@Override public void run() {
					timeout = true;
					// Runs on the timer's own thread, which is why both timer methods are
					// synchronized.
					cancelTimeoutTimer();
				}
			}, CONNECT_TIMEOUTMS);
		}
	}
	
	private synchronized void cancelTimeoutTimer() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer.purge();
			timeoutTimer = null;
		}
	}
	
	private <T extends ToyOp> T runOp(T op) throws InterruptedException {
		op.execute();
		
		while (true) {
			if (op.isComplete())
				break;
			
			if (isPrematureExit()) {
				op.cancel();
				throw new InterruptedException();
			}
			
			try {
				// An interrupt is swallowed here; the loop ends only through isComplete,
				// cancellation or the timeout flag.
				Thread.sleep(500);
			} catch (InterruptedException e) {}
		}
		
		return op;
	}
	
	private boolean isPrematureExit() {
		return (isCancelled() || timeout);
	}
}
