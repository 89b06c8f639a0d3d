/*
 * Completes once the GATT link is down. That happens at once if the link is already disconnected
 * on execute, or otherwise on the next disconnected callback; cancel and finalization also end it
 * while it is executing.
 */
package com.pelrivo.toyfimessaging.toy;

import com.pelrivo.toyfimessaging.ble.BleGattManager;

class ToyOpWaitDisconnect extends BleGattManager.Listener implements ToyOp {
	enum Status {
		IDLE,
		EXECUTING,
		COMPLETE
	}
	
	private Status status = Status.IDLE;
	private BleGattManager gattManager;
	
	public ToyOpWaitDisconnect(BleGattManager inGattManager) {
		gattManager = inGattManager;
	}

	@Override public boolean isComplete() {
		return (status == Status.COMPLETE);
	}

	@Override public void execute() {
		assert(status == Status.IDLE);
		
		status = Status.EXECUTING;
		gattManager.addListener(this);
		
		// Checked after registering, so a disconnect is caught whether it came before or after
		// addListener.
		if (!gattManager.isConnected())
			end();
	}
	
	@Override public void cancel() {
		if (status == Status.EXECUTING)
			end();
	}
	
	@Override public void onConnectionStateChange(BleGattManager gattMan, boolean connected) {
		if ((status == Status.EXECUTING) && !connected)
			end();
	}

	@Override protected void finalize() throws Throwable {
		cancel();
		
		super.finalize();
	}
	
	private void end() {
		gattManager.removeListener(this);
		status = Status.COMPLETE;
	}
}
