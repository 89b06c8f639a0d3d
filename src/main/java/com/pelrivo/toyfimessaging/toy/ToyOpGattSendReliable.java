/*
 * Writes a list of byte chunks to the main service's SEND characteristic as one reliable-write
 * transaction, for a caller that polls isComplete. execute opens the transaction and writes chunk
 * 0. Each write callback for SEND then writes the next chunk, or writes the same chunk again on
 * failure. After the last chunk the transaction is executed, and its completion callback ends the
 * operation. A lost link pauses sending until a connected callback restarts from chunk 0.
 */
package com.pelrivo.toyfimessaging.toy;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.pelrivo.toyfimessaging.ble.BleGattManager;

import java.util.List;

class ToyOpGattSendReliable extends BleGattManager.Listener implements ToyOp {
	enum Status {
		IDLE,
		EXECUTING,
		COMPLETE
	}
	
	private Status status;
	private BleGattManager gattManager;
	private BluetoothGattCharacteristic sendChar;
	private List<byte[]> chunks;
	/**
	 * Next chunk to write; -1 whenever the operation is not executing.
	 */
	private int transmitChunkIdxNext;
	private boolean pauseTransmit;
	/**
	 * True from a write request until its callback, so callbacks for other writes are ignored.
	 */
	private boolean transmitting;
	
	public ToyOpGattSendReliable(BleGattManager inGattManager, List<byte[]> inChunks) {
		this(inGattManager, inChunks, 0);
	}
	
	public ToyOpGattSendReliable(BleGattManager inGattManager, List<byte[]> inChunks,
			int inTransmitIntervalMs) {
		status = Status.IDLE;
		
		gattManager = inGattManager;
		// Looked up once so write callbacks can match the characteristic by reference.
		sendChar = gattManager.getService(ToyDef.GATTSERVICE_MAIN_UUID).
				   getCharacteristic(ToyDef.GattMainCharacteristic.SEND.uuid);
		chunks = inChunks;
		transmitChunkIdxNext = -1;
	}
	
	@Override public boolean isComplete() {
		return (status == Status.COMPLETE);
	}

	@Override public void execute() {
		assert(status == Status.IDLE);
		
		Log.i("ToyOpGattSend", "Send message reliable operation START [chunksNum: " +
			  chunks.size() + "]");
		
		status = Status.EXECUTING;
		transmitChunkIdxNext = 0;
		pauseTransmit = !gattManager.isConnected();
		transmitting = false;
		gattManager.addListener(this);
		
		gattManager.beginReliableWrite();
		transmitChunk();
	}

	@Override public void cancel() {
		if (status == Status.EXECUTING) {
			gattManager.abortReliableWrite();
			
			end();
		}
	}
	
	@Override public void onCharacteristicWrite(BleGattManager bleGattManager,
			BluetoothGattCharacteristic bleChar, boolean success) {
		if (transmitting && (bleChar == sendChar)) {
			transmitting = false;
			
			if (!success) {
				if (transmitChunkIdxNext < 0)
					return;
				
				// Step back so the failed chunk is sent again
				--transmitChunkIdxNext;
				// For example, chunk 3 fails after the index has moved to 4; stepping back to 3
				// makes the log and the resend both name chunk 3.
				Log.i("ToyOpGattSend", "Failed writing chunk '" + transmitChunkIdxNext + "'. Retrying...");
			}
			
			transmitChunk();
		}
	}
	
	private synchronized void transmitChunk() {
		// The pause stays set until a connected callback clears it and starts over, even if the link
		// comes back before then.
		if (pauseTransmit || !gattManager.isConnected()) {
			pauseTransmit = true;
			return;
		}
		
		if ((transmitChunkIdxNext >= 0) && (transmitChunkIdxNext < chunks.size())) {
			// Progress is logged at chunks 50, 100 and so on, never at chunk 0.
			if ((transmitChunkIdxNext > 0) && ((transmitChunkIdxNext % 50) == 0))
				Log.i("ToyOpGattSend", "Send message operation QUEUE IN PROGRESS [chunk: " +
					  transmitChunkIdxNext + "]");
			
			sendChar.setValue(chunks.get(transmitChunkIdxNext));
			++transmitChunkIdxNext;
			transmitting = true;
			
			gattManager.writeCharacteristic(sendChar);
		} else {
			Log.i("ToyOpGattSend", "Send message reliable operation QUEUE COMPLETE [chunksNum: " +
				  chunks.size() + "]");
			
			// An empty list reaches this branch on the first call and executes an empty
			// transaction.
			gattManager.executeReliableWrite();
		}
	}
	
	
	@Override public void onConnectionStateChange(BleGattManager gattMan, boolean connected) {
		if (connected && pauseTransmit) {
			pauseTransmit = false;
			
			// The lost link dropped the queued writes, so all chunks go again in a new transaction.
			transmitChunkIdxNext = 0;
			gattManager.beginReliableWrite();
			transmitChunk();
		}
	}

	/**
	 * Ends the operation whatever the outcome; the success flag is not read.
	 */
	@Override public void onReliableWriteCompleted(BleGattManager bleGattManager, boolean success) {
		end();
	}
	
	private void end() {
		gattManager.removeListener(this);
		transmitChunkIdxNext = -1;
		status = Status.COMPLETE;
		pauseTransmit = false;
		transmitting = false;
	}
}
