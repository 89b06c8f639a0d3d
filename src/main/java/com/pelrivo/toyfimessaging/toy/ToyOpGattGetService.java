/*
 * Looks up one GATT service by UUID on a device, running service discovery only when the manager
 * reports no services yet. The op moves from IDLE to EXECUTING to COMPLETE. It completes either at
 * once inside execute, when services are already known, or when the discovery callback arrives.
 * Afterwards getGattService returns the found service, or null if discovery could not start, the
 * op was cancelled, or the device lacks that service.
 */
package com.pelrivo.toyfimessaging.toy;

import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.pelrivo.toyfimessaging.ble.BleGattManager;

import java.util.List;
import java.util.UUID;

class ToyOpGattGetService extends BleGattManager.Listener implements ToyOp {
    enum Status { IDLE, EXECUTING, COMPLETE }

    private BluetoothGattService gattService;
    private Status status = Status.IDLE;
    private BleGattManager gattManager;
    private UUID serviceId;

    public ToyOpGattGetService(BleGattManager inGattManager, UUID inServiceId) {
        gattManager = inGattManager;
        serviceId = inServiceId;
    }

    public boolean isComplete() {
        return status == Status.COMPLETE;
    }

    public BluetoothGattService getGattService() {
        return gattService;
    }

    public void execute() {
        assert(status == Status.IDLE);
        Log.i("OpGattGetService", "Looking for GATT service " + serviceId.toString());
        status = Status.EXECUTING;
        // Discovery runs only when the service list is empty. The listener is added before
        // discoverServices is called, so a callback that arrives straight away still reaches this
        // op.
        if (gattManager.getServices().size() <= 0) {
            gattManager.addListener(this);
            if (!gattManager.discoverServices())  {
                end(false);
            }
        } else {
            end(true);
        }
    }

    public void cancel() {
        end(false);
    }

    /**
     * The success flag is not read here: while executing, any discovery callback completes the op,
     * and the lookup then yields whatever the manager holds.
     */
    public void onServicesDiscovered(BleGattManager gattMan, boolean success) {
        if (status == Status.EXECUTING) {
            end(true);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        this.end(false);
        super.finalize();
    }

    /**
     * Acts only while EXECUTING, so a second call from cancel, finalize or a late callback does
     * nothing. Cancelling before execute leaves the op IDLE.
     */
    private void end(boolean success) {
        if (status == Status.EXECUTING) {
            List<BluetoothGattService> services = gattManager.getServices();
            for (BluetoothGattService gattService : services) {
                Log.i("OpGattGetService", "Found GATT service - " + gattService.getUuid().toString());
            }

            gattManager.removeListener(this);
            status = Status.COMPLETE;

            gattService = success ? gattManager.getService(serviceId) : null;
        }
    }
}
