package com.pelrivo.toyfimessaging.toy;

import com.pelrivo.toyfimessaging.ble.BleGattManager;

class ToyOpGattConnect extends BleGattManager.Listener implements ToyOp {
    /**
     * Moves forward only, from IDLE to COMPLETE; services are read after connecting, before the op
     * completes. A disconnect on the way completes it unconnected.
     */
    enum Status { IDLE, CONNECTING, READING_SERVICES, COMPLETE }

    private Status status = Status.IDLE;
    private BleGattManager gattManager;

    public ToyOpGattConnect(BleGattManager inGattManager) {
        this.gattManager = inGattManager;
    }

    public boolean isComplete() {
        return status == Status.COMPLETE;
    }

    public boolean isConnected() { return gattManager.isConnected(); }
    public BleGattManager getGattManager() {
        return gattManager;
    }

    public void execute() {
        assert(status == Status.IDLE);
        status = Status.CONNECTING;
        gattManager.addListener(this);
        gattManager.connect();
    }

    public void cancel() {
        // A finished connect is left as it is; cancelling before completion disconnects the
        // device.
        if (status != Status.COMPLETE) {
            end(false);
        }
    }

    public void onConnectionStateChange(BleGattManager gattMan, boolean connected) {
        if (connected && (status == Status.CONNECTING)) {
            status = Status.READING_SERVICES;
            // If service discovery fails to start, the op ends at once and disconnects.
            if (!gattManager.discoverServices()) {
                end(false);
            }
        } else if (!connected) {
            // A failed connect or a link lost during discovery ends the op unconnected.
            end(false);
        }
    }

    public void onServicesDiscovered(BleGattManager gattMan, boolean success) {
        if (status == Status.READING_SERVICES) {
            // Completes whether or not discovery reported success; callers must check the services
            // themselves.
            end(true);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        cancel();
        super.finalize();
    }


    private void end(boolean success) {
        status = Status.COMPLETE;
        gattManager.removeListener(this);
        if (!success) gattManager.disconnect();
    }
}
