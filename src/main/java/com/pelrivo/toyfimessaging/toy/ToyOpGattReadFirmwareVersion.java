/*
 * Reads the toy's 16-bit firmware version through the OTA update service, which must already be
 * present on the manager when execute runs. execute turns on notifications for the image-notify
 * characteristic and writes byte 0 to it. Once that write is confirmed, a timer writes byte 1
 * after a delay. The first notification on that characteristic while executing is decoded into
 * fwVer and completes the op; end is shared by completion, cancel and a failed write.
 */
package com.pelrivo.toyfimessaging.toy;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.pelrivo.toyfimessaging.ble.BleGattManager;
import com.pelrivo.toyfimessaging.util.ByteConverter;

import java.util.Timer;
import java.util.TimerTask;

class ToyOpGattReadFirmwareVersion extends BleGattManager.Listener implements ToyOp {
    /**
     * Delay between the confirmed write of byte 0 and the write of byte 1.
     */
    private static final int FIRMWARE_RETRIEVE_DELAYMS = 1500;

    enum Status { IDLE, EXECUTING, COMPLETE }
    interface PostSuccessListener {
        void onSuccess();
    }

    /**
     * The OTA update characteristic used to request and receive the firmware version.
     */
    private BluetoothGattCharacteristic imageNotificationChar;

    private Timer timer;
    private Status status = Status.IDLE;
    /**
     * -1 means no version received yet. It also guards onCharacteristicChanged so that only the
     * first notification is decoded.
     */
    private int fwVer = -1;
    private BleGattManager gattManager;

    public ToyOpGattReadFirmwareVersion(BleGattManager inGattManager) {
        this.gattManager = inGattManager;
    }

    public boolean isComplete() {
        return status == Status.COMPLETE;
    }

    public int getFirmwareVersion() {
        return fwVer;
    }

    public BleGattManager getGattManager() {
        return gattManager;
    }

    public void execute() {
        assert(status == Status.IDLE);

        BluetoothGattService gattService = gattManager.getService(ToyDef.GATTSERVICE_OTAUPDATE_UUID);
        status = Status.EXECUTING;
        fwVer = -1;

        // Hook the notification used to receive the firmware version
        imageNotificationChar = gattService.getCharacteristic(ToyDef.GattOtaUpdateCharacteristic.OTAUPDATE_IMAGENOTIFY.uuid);
        // Notifications are enabled before any write, so a reply that follows either write can be
        // caught.
        gattManager.addListener(this);
        gattManager.setCharacteristicNotification(imageNotificationChar, true);

        // Write byte 0, then write byte 1 after a delay once the first write has finished
        triggerFirmwareRetrieve(0, new PostSuccessListener() {
            @Override
            public void onSuccess() {
                // Any earlier timer is cancelled first, so this callback leaves at most one
                // delayed byte-1 write pending.
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Request firmware version from the toy (only 16bits)
                        triggerFirmwareRetrieve(1, null);
                    }
                }, FIRMWARE_RETRIEVE_DELAYMS);
            }
        });
    }

    public void cancel() {
        // Only an executing op is ended, so cancelling before execute or after completion leaves
        // the timer and notification state alone.
        if (status == Status.EXECUTING) {
            end();
        }
    }

    @Override
    public void onCharacteristicChanged(BleGattManager bleGattManager, BluetoothGattCharacteristic characteristic) {
        if ((characteristic == imageNotificationChar) &&
                (status == Status.EXECUTING) &&
                (fwVer == -1)) {

            byte[] result = characteristic.getValue();
            // Once fwVer holds a value, the -1 guard ignores later notifications; end then stops
            // the timer, so a byte-1 write that has not yet fired is dropped.
            fwVer = ByteConverter.bytesToShortLittleEndian(result);
            end();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        cancel();
        super.finalize();
    }

    /**
     * Writes a one-byte index to the image-notify characteristic and adds a one-shot listener for
     * the result of that write. On the first write callback for that characteristic, success or
     * not, the listener removes itself. It calls postSuccessListener only if the op is still
     * executing. Passing null, as the delayed byte-1 write does, skips any follow-up.
     */
    private void triggerFirmwareRetrieve(int firmwareByteIdx, final PostSuccessListener postSuccessListener) {
        gattManager.addListener(new BleGattManager.Listener() {
            @Override
            public void onCharacteristicWrite(BleGattManager bleGattManager, BluetoothGattCharacteristic characteristic, boolean success) {
                if (characteristic == imageNotificationChar) {
                    if (!success) {
                        // A failed write ends the op, and an ended op schedules no second write.
                        end();
                    }
                    gattManager.removeListener(this);
                    if (postSuccessListener != null && status == Status.EXECUTING) {
                        postSuccessListener.onSuccess();
                    }
                }
            }
        });

        byte [] value = new byte[1];
        value[0] = (byte)firmwareByteIdx;
        imageNotificationChar.setValue(value);
        gattManager.writeCharacteristic(imageNotificationChar);
    }


    /**
     * Marks COMPLETE first, so write callbacks still pending skip their follow-up. It cancels any
     * scheduled byte-1 write, detaches this op's listener, and fetches the characteristic again
     * from the service to turn its notification off.
     */
    private void end() {
        status = Status.COMPLETE;
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        gattManager.removeListener(this);
        gattManager.setCharacteristicNotification(gattManager.getService(ToyDef.GATTSERVICE_OTAUPDATE_UUID)
                .getCharacteristic(ToyDef.GattOtaUpdateCharacteristic.OTAUPDATE_IMAGENOTIFY.uuid), false);
    }
}
