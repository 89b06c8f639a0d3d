/*
 * Wraps one BluetoothGatt connection to a single device and passes its callbacks to any number of
 * listeners, turning GATT status codes into success flags. connect opens or reopens the GATT, and
 * the pass-through operations return false or null while no GATT is open. Losing the connection
 * closes the GATT, so the next connect creates a fresh one. The connected flag follows the latest
 * reported state.
 */
package com.pelrivo.toyfimessaging.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BleGattManager extends BluetoothGattCallback
{
	private BluetoothDevice device;
	private Context context;
	private boolean connected = false;
	private BluetoothGatt gatt;
	private List<Listener> listeners;
	
	public BleGattManager(Context inContext, BluetoothDevice inDevice) {
		context = inContext;
		device = inDevice;
		
		// Listeners remove themselves from inside callbacks, so each callback walks a snapshot.
		listeners = new CopyOnWriteArrayList<Listener>();
	}
	
	public BluetoothDevice getDevice() {
		return device;
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	public void addListener(Listener listener) {
		// A listener that is already registered is not added again, so it receives each callback
		// once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}
	
	public void connect() {
		connect(false);
	}
	
	/**
	 * With reset, an existing GATT is closed and replaced; without it, an existing GATT is asked
	 * to reconnect.
	 */
	public void connect(boolean reset) {
        if (null != gatt && reset) {
            // This makes sure we are using a clean GATT
            gatt.close();
            gatt = null;
        }
        
		if (null == gatt) {
			// Passing true for autoConnect has Android connect whenever the device becomes
			// available, instead of making a single direct attempt.
			gatt = device.connectGatt(context, true, this);
		} else {
			gatt.connect();
		}
	}
	
	/**
	 * Closing releases the GATT, so a later connect builds a new one through connectGatt.
	 */
	public void disconnect() {
		if (null != gatt) {
			gatt.close();
			gatt = null;
			connected = false;
		}
	}
	
	public boolean discoverServices() {
		// Each pass-through reports false, or null for the lookups, when no GATT is open, for
		// example after a disconnect.
		return (null == gatt) ? false : gatt.discoverServices();
	}
	
	public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		return (null == gatt) ? false : gatt.writeCharacteristic(characteristic);
	}
	
	public boolean beginReliableWrite() {
		return (null == gatt) ? false : gatt.beginReliableWrite();
	}
	
	public boolean executeReliableWrite() {
		return (null == gatt) ? false : gatt.executeReliableWrite();
	}
	
	public void abortReliableWrite() {
		if (null != gatt) {
			gatt.abortReliableWrite();
		}
	}
	
	public List<BluetoothGattService> getServices() {
		return (null == gatt) ? null : gatt.getServices();
	}
	
	public BluetoothGattService getService(UUID uuid) {
		return (null == gatt) ? null : gatt.getService(uuid);
	}
	
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
		return (null == gatt) ? false : gatt.setCharacteristicNotification(characteristic, enable);
	}

	//--
	
	@Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		Log.i("BleGattManager", "Connection state CHANGED [status: " + status + "; newState: " + newState + "]");
        // Status 133 with newState STATE_CONNECTED is answered with a disconnect and reconnect
        // on the same GATT; listeners are not told and connected is left unchanged.
        if (status==133 && newState==BluetoothProfile.STATE_CONNECTED) {
            gatt.disconnect();
            gatt.connect();

        } else {
    		connected = newState == BluetoothProfile.STATE_CONNECTED;
            // The parameter gatt shadows the field; this.gatt is the stored connection, closed on
            // any state other than connected so that the next connect starts over from
            // connectGatt.
            if (!connected && (null != this.gatt)) {
                this.gatt.close();
                this.gatt = null;
            }

            // Listeners learn the new state only after the GATT has been closed.
            for (Listener listener : listeners) {
    			listener.onConnectionStateChange(this, connected);
    		}
        }
	}
	
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		for (Listener listener : listeners) {
			// Any status other than GATT_SUCCESS is reported as false.
			listener.onServicesDiscovered(this, status == BluetoothGatt.GATT_SUCCESS);
		}
	}
	
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		for (Listener listener : listeners) {
			listener.onCharacteristicChanged(this, characteristic);
		}
	}
	
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		for (Listener listener : listeners) {
			listener.onCharacteristicWrite(this, characteristic, status == BluetoothGatt.GATT_SUCCESS);
		}
	}
	
	@Override
	public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		for (Listener listener : listeners) {
			listener.onReliableWriteCompleted(this, status == BluetoothGatt.GATT_SUCCESS);
		}
	}

	//--
	
	public static class Listener {
		/**
		 * Every method is a no-op here, so a subclass overrides only the callbacks it needs.
		 */
		public void onConnectionStateChange(BleGattManager gattMan, boolean connected) { }
		public void onServicesDiscovered(BleGattManager gattMan, boolean success) { }
        public void onCharacteristicWrite(BleGattManager gattMan, BluetoothGattCharacteristic characteristic, boolean success) {}
		public void onCharacteristicChanged(BleGattManager bleGattManager,
				BluetoothGattCharacteristic characteristic) { }
		public void onReliableWriteCompleted(BleGattManager bleGattManager, boolean success) { }
	}


}
