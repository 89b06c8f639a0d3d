/*
 * Finds a toy over BLE, connects to it and checks that it is compatible, returning the connection
 * in a payload. doInBackground scans for up to 5 seconds for names with the toy prefixes. It
 * builds a new GATT manager for the first device found and runs the connect operation under a 10
 * second timeout. The OTA update service, the firmware and the main service are then checked in
 * that order, and any failed check disconnects. On success the manager is returned, first
 * disconnected unless stayConnected was set.
 */
package com.pelrivo.toyfimessaging.toy;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.os.AsyncTask;

import com.crittercism.app.Crittercism;
import com.pelrivo.toyfimessaging.AppMetaData;
import com.pelrivo.toyfimessaging.ToyApp;
import com.pelrivo.toyfimessaging.ble.BleGattManager;
import com.pelrivo.toyfimessaging.ble.BleScanner;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

abstract class ToyTaskDeviceLink extends AsyncTask<Void, Void, PayloadToyTask<BleGattManager>>
								 implements ToyTask {
	private static final int SCAN_DURATIONMS = 5000;
	private static final int CONNECT_TIMEOUTMS = 10000;
	
	private ToyManager toyManager;
	/**
	 * When false, a successful link is closed before returning, but the payload still carries the
	 * manager.
	 */
	private boolean stayConnected;
	private Timer timeoutTimer;
	/**
	 * Volatile because the timer thread writes it while the background thread polls it.
	 */
	private volatile boolean timeout = false;
	
	public ToyTaskDeviceLink(ToyManager inToyManager, boolean inStayConnected) {
		toyManager = inToyManager;
		stayConnected = inStayConnected;
	}
	
	@Override public void waitComplete() {
		try {
			// Cancellation, interruption or a failure inside the task all end the wait without
			// telling the caller.
			if (!isCancelled())
				get();
		} catch (InterruptedException | ExecutionException | CancellationException e) {}
	}
	
	@Override protected PayloadToyTask<BleGattManager> doInBackground(Void... params) {
		PayloadToyTask<BleGattManager> payload;
		BleGattManager gattManager = null;
		
		try {
			if (!toyManager.hasBleSupport()) {
				payload = new PayloadToyTask<BleGattManager>(StatusToyTask.FAIL_BLENOTSUPPORTED);
			} else {
				BleScanner bleScanner
					= new BleScanner(toyManager.getBleAdapter(), ToyDef.DEVICENAME_PREFIXES, 1);
				bleScanner.start(SCAN_DURATIONMS);
				
				// Polls every 500 ms until the scanner stops by itself. The timeout timer has not
				// started yet, so only cancellation ends the scan early.
				while (true) {
					if (bleScanner.isActive()) {
						if (isPrematureExit()) {
							bleScanner.stop();
							return new PayloadToyTask<BleGattManager>(StatusToyTask.FAIL_CANCELLED);
						}
						
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {}
					} else
						break;
				}
				
				List<BluetoothDevice> devices = bleScanner.getDevices();
				// An empty list means no matching name was seen during the 5 second scan.
				if (devices.size() == 0)
					payload = new PayloadToyTask<BleGattManager>(StatusToyTask.FAIL_NODEVICEFOUND);
				else {
					// Only the first device found is used.
					gattManager
						= new BleGattManager(toyManager.getContext(), devices.get(0));
						
					startTimeoutTimer();
					
					try {
						ToyOpGattConnect opConnect = runOp(new ToyOpGattConnect(gattManager));
						if (!opConnect.isConnected())
							return new PayloadToyTask<BleGattManager>(StatusToyTask.FAIL_BUSY);
					} catch (InterruptedException e) {
						return new PayloadToyTask<BleGattManager>(StatusToyTask.FAIL_CANCELLED);
					}
					
					// The early returns above leave the timer running; onPostExecute stops it.
					cancelTimeoutTimer();
					
					if (!validateGattServiceOtaUpdate(gattManager)) {
						gattManager.disconnect();
						payload = new PayloadToyTask<BleGattManager>(StatusToyTask.FAIL_DEVICENOTCOMPATIBLE);
					} else if (!validateFirmware(gattManager)) {
						gattManager.disconnect();
						// Unlike the other failures, this one hands the disconnected manager back
						// in the payload.
						payload = new PayloadToyTask<BleGattManager>(StatusToyTask.FAIL_REQUIREFIRMWAREUPDATE, gattManager);
					} else if (!validateGattServiceMain(gattManager)) {
						gattManager.disconnect();
						payload = new PayloadToyTask<BleGattManager>(StatusToyTask.FAIL_DEVICENOTCOMPATIBLE);
					} else if (isPrematureExit()) {
						// A cancel that arrived during validation still drops the link here.
						gattManager.disconnect();
						payload = new PayloadToyTask<BleGattManager>(StatusToyTask.FAIL_CANCELLED);
					} else {
						if (!stayConnected)
							gattManager.disconnect();
							
						payload
							= new PayloadToyTask<BleGattManager>(StatusToyTask.SUCCESS, gattManager); 
					}
				}
			}
		} catch (Exception e) {
			Crittercism.logHandledException(e);
			// The manager exists only once a device was found, so a failure during the scan has
			// nothing to disconnect.
			if (gattManager != null)
				gattManager.disconnect();
			payload = new PayloadToyTask<BleGattManager>(StatusToyTask.FAIL_ERROR);
		}
		
		return payload;
	}
	
	@Override protected void onPostExecute(PayloadToyTask<BleGattManager> payload) {
		cancelTimeoutTimer();
	}
	
	private synchronized void startTimeoutTimer() {
		if ((timeout == false) && (timeoutTimer == null)) {
			timeoutTimer = new Timer();
			timeoutTimer.schedule(new TimerTask() {
				@Override public void run() {
					timeout = true;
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
	
	/**
	 * Starts the operation and polls it every 500 ms. On cancel or timeout it cancels the
	 * operation and throws, which the caller reports as FAIL_CANCELLED.
	 */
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
				Thread.sleep(500);
			} catch (InterruptedException e) {}
		}
		
		return op;
	}
	
	private boolean isPrematureExit() {
		return isCancelled() || timeout;
	}
	
	private boolean validateFirmware(BleGattManager gattManager) {
		// Firmware is valid only when the device name ends with a space followed by the configured
		// firmware version. For example, with version "1.2" the name "Toy 1.2" passes, while
		// "Toy1.2" fails. A device with a null name throws here, which is reported as FAIL_ERROR
		// after the link is dropped.
		return gattManager.getDevice().getName().endsWith(" " + ToyApp.getInstance().
																getAppMetaData(AppMetaData.FIRMWARE_VERSION));
	}
	
	private boolean validateGattServiceMain(BleGattManager gattManager) {
		boolean result = false;
		
		// A missing service fails. Otherwise every characteristic listed in the main-service enum
		// must be present.
		BluetoothGattService gattService = gattManager.getService(ToyDef.GATTSERVICE_MAIN_UUID);
		if (gattService != null) {
			for (ToyDef.GattMainCharacteristic gattCharacteristic : ToyDef.GattMainCharacteristic.values()) {
				if (gattService.getCharacteristic(gattCharacteristic.uuid) == null)
					return result;
			}
			
			result = true;
		}
		
		return result;
	}
	
	private boolean validateGattServiceOtaUpdate(BleGattManager gattManager) {
		boolean result = false;
		
		// Same rule as the main-service check, applied to the OTA update service and its
		// characteristic enum.
		BluetoothGattService gattService = gattManager.getService(ToyDef.GATTSERVICE_OTAUPDATE_UUID);
		if (gattService != null) {
			for (ToyDef.GattOtaUpdateCharacteristic gattCharacteristic : ToyDef.GattOtaUpdateCharacteristic.values()) {
				if (gattService.getCharacteristic(gattCharacteristic.uuid) == null)
					return result;
			}
			
			result = true;
		}
		
		return result;
	}
}
