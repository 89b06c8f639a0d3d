package com.pelrivo.toyfimessaging.toy;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.pelrivo.toyfimessaging.ble.BleGattManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

class ToyOpGattSend extends BleGattManager.Listener implements ToyOp {
    /**
     * Gap between chunk attempts; at 50 ms, 200 stalled ticks take about 10 s.
     */
    public static final int DEFAULT_TRANSMIT_INTERVAL_MS = 50;
    /**
     * Wraps one payload as a single-chunk send.
     */
    private static List<byte[]> toChunkList(byte[] chunk) {
        List<byte[]> chunkList = new ArrayList<>();
        chunkList.add(chunk);
        return chunkList;
    }

    /**
     * List of chunks we are in the process of sending.
     */
    private List<byte[]> chunks;


    /** The charcteristic for sending messages to the toy. */
    private BluetoothGattCharacteristic sendChar;

    /** The GATT manager for the connected remote device. */
    private BleGattManager gattManager;

    /** The next chunk index to transmit.
     *  Or -1 if we are not in the process of transmitting a message. */
    private int transmitChunkIdxNext;

    /** How fast should chunks be sent? */
    private int transmitIntervalMs;

    private Timer timer;

    /** Have transmissions been paused because the device was not connected? */
    private boolean pauseTransmit;

    /** Are we in the process of transmitting a message (have sent, but not got onCharacteristicWrite for). */
    private boolean transmitting;

    /** How long have we been stalled for? */
    private int stalledCount;

    /** The write type to use when transmitting a chunk. @see BluetoothGattCharacteristic.WRITE_TYPE_* */
    private int sendCharWriteType;

    /** The current status of the send operation. */
    private Status status = Status.IDLE;

    enum Status {IDLE, EXECUTING, COMPLETE, FAILED}

    public ToyOpGattSend(BleGattManager inGattManager, UUID serviceUuid, UUID charUuid, List<byte[]> useChunks, boolean writeNoResponse) {
        this(inGattManager, serviceUuid, charUuid, useChunks, writeNoResponse, DEFAULT_TRANSMIT_INTERVAL_MS);
    }

    public ToyOpGattSend(BleGattManager inGattManager, UUID serviceUuid, UUID charUuid, byte[] toSend, boolean writeNoResponse) {
        this(inGattManager, serviceUuid, charUuid, toSend, writeNoResponse, DEFAULT_TRANSMIT_INTERVAL_MS);
    }

    public ToyOpGattSend(BleGattManager inGattManager, UUID serviceUuid, UUID charUuid, List<byte[]> useChunks, boolean writeNoResponse, int inTransmitIntervalMs) {
        gattManager = inGattManager;
        sendChar = gattManager.getService(serviceUuid).getCharacteristic(charUuid);
        chunks = useChunks;
        transmitChunkIdxNext = -1;
        transmitIntervalMs = inTransmitIntervalMs;
        // The write type is chosen once here and applied to the characteristic before each chunk.
        sendCharWriteType = writeNoResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
    }

    public ToyOpGattSend(BleGattManager inGattManager, UUID serviceUuid, UUID charUuid, byte[] toSend, boolean writeNoResponse, int inTransmitIntervalMs) {
        this(inGattManager, serviceUuid, charUuid, toChunkList(toSend), writeNoResponse, inTransmitIntervalMs);
    }

    public boolean isComplete() {
        return (status == Status.COMPLETE) || (status == Status.FAILED);
    }

    public boolean isFailed() {
        return status == Status.FAILED;
    }

    public void execute() {
        assert (status == Status.IDLE);
        Log.i("ToyOpGattSend", "Send message operation START [chunksNum: " + chunks.size() + "]");
        status = Status.EXECUTING;
        transmitChunkIdxNext = 0;
        transmitting = false;
        // Once paused, transmission never resumes; an op paused while sending keeps ticking until
        // cancelled or disconnected.
        pauseTransmit = !gattManager.isConnected();
        timer = new Timer();
        gattManager.addListener(this);
        if (pauseTransmit) {
            // No disconnect callback comes for a link that is already down, so the op fails now.
            end(true);
            return;
        }

        // Sends start at once. Each tick sends at most one chunk, and only after the last write
        // has been confirmed.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                transmitChunk();
            }
        }, 0, transmitIntervalMs);
    }

    public synchronized void cancel() {
        if (status == Status.EXECUTING) {
            // Cancelling, stalling and write-start failures all end as FAILED.
            end(true);
        }
    }

    /**
     * Synchronized with transmitChunk, since the timer thread and the BLE callbacks both change
     * the send state.
     */
    @Override
    public synchronized void onCharacteristicWrite(BleGattManager bleGattManager,
                                                   BluetoothGattCharacteristic bleChar, boolean success) {
        if (transmitting && (bleChar == sendChar)) {
            transmitting = false;

            if (!success && (transmitChunkIdxNext >= 0)) {
                // We didn't send the chunk, so re-transmit it
                --transmitChunkIdxNext;
                Log.i("ToyOpGattSend", "Failed writing chunk '" + transmitChunkIdxNext + "'. Retrying...");
            }
        }
    }

    // Sends a single chunk of the transmission.
    private synchronized void transmitChunk() {
        // A disconnect pauses the send; the disconnect callback then ends it.
        if (!pauseTransmit && gattManager.isConnected()) {
            // Still waiting for confirmation of the last transmit
            if (transmitting) {
                ++stalledCount;

                // Fail if we have stalled for 200 intervals (10s at the default interval)
                if (stalledCount == 200) {
                    Log.i("ToyOpGattSend", "Send message operation STALLED [chunk: " + transmitChunkIdxNext + "]");
                    cancel();
                }
            } else if ((transmitChunkIdxNext >= 0) && (transmitChunkIdxNext < chunks.size())) {
                // Progress is logged every 50 chunks.
                if ((transmitChunkIdxNext > 0) && ((transmitChunkIdxNext % 50) == 0)) {
                    Log.i("ToyOpGattSend", "Send message operation IN PROGRESS [chunk: " + transmitChunkIdxNext + "]");
                }
                if (sendChar.getWriteType() != sendCharWriteType) {
                    sendChar.setWriteType(sendCharWriteType);
                }

                sendChar.setValue(chunks.get(transmitChunkIdxNext));

                // Advanced before writing; a failed write callback steps it back by one.
                ++transmitChunkIdxNext;
                transmitting = true;
                stalledCount = 0;

                if (!gattManager.writeCharacteristic(sendChar)) {
                    Log.i("ToyOpGattSend", "Send message operation FAILED [chunk: " + transmitChunkIdxNext + "]");
                    cancel();
                }
            } else {
                Log.i("ToyOpGattSend", "Send message operation COMPLETE [chunksNum: " + chunks.size() + "]");
                // All chunks confirmed, so the op completes successfully.
                this.end(false);
            }
        } else {
            pauseTransmit = true;
        }
    }

    @Override
    public synchronized void onConnectionStateChange(BleGattManager gattMan, boolean connected) {
        if (!connected) {
            Log.i("ToyOpGattSend", "Disconnected writing chunk '" + transmitChunkIdxNext + "'.");
            // A disconnect once every chunk is written ends the op as COMPLETE, earlier as FAILED.
            end(transmitChunkIdxNext < chunks.size());
        }
    }

    private void end(boolean failed) {
        gattManager.removeListener(this);

        // -1 stops onCharacteristicWrite from stepping the index back after the op has ended.
        transmitChunkIdxNext = -1;
        status = failed ? Status.FAILED : Status.COMPLETE;
        pauseTransmit = false;
        transmitting = false;
        stalledCount = 0;

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
}
