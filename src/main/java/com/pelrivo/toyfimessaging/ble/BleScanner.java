/*
 * Runs a timed Bluetooth LE scan that collects devices whose names start with any of the given
 * prefixes. start clears the list, arms a timeout that calls stop, and begins scanning. stop ends
 * the scan and hands the list to the listener, either on the timeout or once countMax matches are
 * found.
 */
package com.pelrivo.toyfimessaging.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BleScanner implements BluetoothAdapter.LeScanCallback
{
	private String[] namePrefixes;
	/**
	 * Zero or less means there is no count limit, so only the timeout ends the scan.
	 */
	private int countMax;
	private boolean active;
	BluetoothAdapter bleAdapter;
	private List<BluetoothDevice> devices;
	private Timer opTimer;
	private TimerTask opTimeout;
	private Listener listener;
	
	public BleScanner(BluetoothAdapter inBleAdapter, String[] inNamePrefixes, int inCountMax) {
		bleAdapter = inBleAdapter;
		namePrefixes = inNamePrefixes;
		countMax = inCountMax;
		devices = new ArrayList<BluetoothDevice>();
		
		opTimer = new Timer();
	}
	
	public List<BluetoothDevice> getDevices() {
		return devices;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void setListener(Listener inListener) {
		listener = inListener;
	}
	
	public void start(int durationMs) {
		assert !active;
		active = true;
		
		devices.clear();
		
		opTimer.schedule(opTimeout = new TimerTask() {
			@Override
			public void run() {
				stop();
			}
		}, durationMs);
		bleAdapter.startLeScan(this);
	}
	
	/**
	 * Synchronized with onLeScan and guarded by active, so the timer thread and a count-limit stop
	 * cannot both report completion for one start.
	 */
	public synchronized void stop() {
		if (active) {
			active = false;
			bleAdapter.stopLeScan(this);
			
			// A scan ended on the count limit must not be ended by its timeout after a new start.
			opTimeout.cancel();
			opTimer.purge();
			if (null != listener) {
				listener.onComplete(devices);
			}
		}
	}

	//--
	
	@Override
	public synchronized void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		for (String deviceNamePrefix : namePrefixes) {
            String deviceName = device.getName();
            Log.i("BleScanner", "Found device '" + deviceName + "'");
			if (deviceName != null && deviceName.startsWith(deviceNamePrefix)) {
				devices.add(device);
				// Example: with countMax 2, the second matching report stops the scan at once.
				if (countMax > 0 && devices.size() >= countMax) {
					stop();
				}
				// A report adds its device at most once, even when several prefixes match.
				break;
			}
		}
	}
	
	public interface Listener {
		public void onComplete(List<BluetoothDevice> devices);
	}

}
