package com.pelrivo.toyfimessaging.toy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.pelrivo.toyfimessaging.ble.BleGattManager;
import com.caldafen.audio.AudioSampleMem;

import java.io.IOException;
import java.util.UUID;

/**
 * Wrapper class to handle interactions with the toy device over BLE.
 * <p>
 * Only one asynchronous task may be active at a time.
 */
public class ToyManager extends BleGattManager.Listener {
    /** Sender id used for messages sent from this device. */
    private static final UUID LOCALSENDER_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");

    private Context context;

    /** Is BLE connectivity possible on the current device/API? */
    private boolean bleSupport;

    /** The Android bluetooth adapter being used to negotiate contact to possible BLE devices. */
    private BluetoothAdapter bleAdapter;

    /** The GATT manager of the currently linked device, or null if there is none. */
    private BleGattManager gattManager;

    /** Event listener for updates from the ToyManager. */
    private EventListenerToyManager toyManagerListener;
    private Handler uiHandler;

    /** Active task that is currently being performed (if any).
     *  Or null if there is no active task. */
    private ToyTask taskActive;

    /** BLE characteristic used in receiving data from the remote gatt device. */
    private BluetoothGattCharacteristic receiveChar;
    private BleGattManager otaUpdateGattManager;


    /** Create a manager with the context for connecting to toy devices. */
    public ToyManager(Context inContext) {
        context = inContext;
        // BLE support is fixed at construction; hasBleSupport() reports this value and never
        // re-checks the package manager.
        bleSupport = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        bleAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Posting to the main looper lets listener callbacks, which arrive on background threads,
        // reach the UI thread.
        uiHandler = new Handler(context.getMainLooper());
    }

    /** Do we have BLE hardware to support bluetooth? */
    public boolean hasBleSupport() {
        return bleSupport;
    }

    /** Is this context using an unstable version of the bluetooth stack? (e.g. Jelly Bean) */
    public boolean isBleUnstable() {
        // API level 18 and below is reported as unstable.
        return Build.VERSION.SDK_INT <= 18;
    }

    /** Do we have a device of the target type linked up? */
    public boolean hasDevice() {
        return (gattManager != null);
    }

    /** Are we connected to the linked device? */
    public boolean isConnected() {
        return (gattManager != null) && gattManager.isConnected();
    }

    /** Retrieve the current context. */
    public Context getContext() {
        return context;
    }

    /** Retrieve the current Android bluetooth adapter. */
    public BluetoothAdapter getBleAdapter() {
        return bleAdapter;
    }

    /** Retrieve the currently linked bluetooth device, or null if there is none. */
    public BleGattManager getGattManager() {
        return gattManager;
    }

    /** Set the listener for manager events.  The manager will take care of dispatching events from
     *  it's background threads onto the UI thread where the listener may be operated on safely. */
    public void setEventListener(EventListenerToyManager inListener) {
        this.toyManagerListener = inListener;
    }

    /** Is there an active task? */
    public boolean hasActiveTask() {
        return (taskActive != null);
    }

    /** Is a specific type of ToyTask currently being executed? */
    public boolean isTaskActive(IdToyTask toyTask) {
        // Matches by class, so a subclass of the named task type also counts as active.
        return (taskActive == null ? false : toyTask.taskClass.isInstance(taskActive));
    }

    /** Cancel the currently active ToyTask.
     *  If no task is active then nothing will happen.
     *  Note: waitComplete() is called so the task will not interfere with subsequent tasks. */
    public void cancelActiveTask() {
        if (taskActive != null) {
            taskActive.cancel(false);
            // Waiting for completion keeps a cancelled task from running on and overlapping the
            // next task.
            taskActive.waitComplete();
            // Cleared here directly because a cancelled task's onPostExecute is not where this
            // field gets reset.
            taskActive = null;
        }
    }

    /** Cancel a specific type of ToyTask.
     *  Returns true if the task was cancelled. False otherwise.
     *  If no task is active then nothing will happen.
     *  Note: waitComplete() is called so the task will not interfere with subsequent tasks. */
    public boolean cancelTask(IdToyTask toyTask) {
        boolean cancelled = false;
        if ((taskActive != null) && toyTask.taskClass.isInstance(taskActive)) {
            cancelActiveTask();
            cancelled = true;
        }
        return cancelled;
    }

    /** Connect and link with the toy hardware.
     *  This task does not complete until the device is actually linked, or a failure occurs. */
    public void deviceLinkAsync(boolean stayConnected, final EventListenerToyTask listener) {
        // Only one task may run at a time; a second start overwrites taskActive and the first is
        // no longer tracked.
        assert(taskActive == null);

        ToyTaskDeviceLink task = new ToyTaskDeviceLink(this, stayConnected) {
            @Override
            protected void onPostExecute(PayloadToyTask<BleGattManager> payload) {
                super.onPostExecute(payload);
                // Cleared before the listener runs so that the listener can start the next task at
                // once.
                taskActive = null;

                if (payload.status == StatusToyTask.FAIL_REQUIREFIRMWAREUPDATE) {
                    // The unlinked device is kept so that updateFirmwareAsync can target it
                    // without it being linked.
                    otaUpdateGattManager = payload.result;
                }
                if (payload.status == StatusToyTask.SUCCESS) {
                    // Linking first unlinks any previous device, then hooks receive notifications
                    // on the new one.
                    onDeviceLink(payload.result);
                }
                if (listener != null) {
                    listener.onComplete(payload.status);
                }
            }
        };
        taskActive = task;
        task.execute();
    }

    /** Disconnect and release the active device so that it can be linked up with something else. */
    public void deviceRelease() {
        assert(taskActive == null);
        onDeviceUnlink();
    }

    /**
     * Connects to the currently linked toy device. This task does not complete until the device is
     * connected, or a failure occurs.
     */
    public void connectAsync(final EventListenerToyTask listener) {
        assert (taskActive == null);

        ToyTaskConnect task = new ToyTaskConnect(this) {
            @Override
            protected void onPostExecute(StatusToyTask status) {
                super.onPostExecute(status);
                taskActive = null;

                if (status == StatusToyTask.FAIL_REQUIREFIRMWAREUPDATE) {
                    // The device is kept for the firmware update before it is unlinked, since
                    // unlinking sets gattManager to null.
                    otaUpdateGattManager = gattManager;
                    onDeviceUnlink();
                }
                if (status == StatusToyTask.SUCCESS) {
                    onDeviceConnected();
                }

                if (listener != null) {
                    listener.onComplete(status);
                }
            }
        };
        taskActive = task;
        task.execute();
    }

    /** Disconnect from the currently connected device (if any).
     *  This task is synchronous. */
    public void disconnect() {
        assert (taskActive == null);

        if (gattManager != null) {
            gattManager.disconnect();
        }
        // Notification teardown runs even when there is no device; it only acts when gattManager
        // is set.
        onDeviceDisconnected();
    }

    /** Send the specified audio message to the toy through this remote device.
     *  This task does not complete until the message is fully received by the toy, or a failure occurs. */
    public void sendAudioMessageAsync(ToyAudioMessage audioMessage, String securityKey, final EventListenerToyTask listener) {
        // Messages sent without an explicit sender use the fixed local sender id.
        sendAudioMessageAsync(audioMessage, securityKey, LOCALSENDER_UUID, listener);
    }

    /** Send the specified audio message to the toy through this remote device.
     *  This task does not complete until the message is fully received by the toy, or a failure occurs. */
    public void sendAudioMessageAsync(ToyAudioMessage audioMessage, String securityKey, final UUID senderUuid, final EventListenerToyTask listener) {
        assert (taskActive == null);

        ToyTaskSendAudioMessage task = new ToyTaskSendAudioMessage(this, audioMessage, securityKey, senderUuid) {
            @Override
            protected void onPostExecute(StatusToyTask status) {
                taskActive = null;
                // Unlike the other tasks, the listener is called without a null check, so it must
                // be non-null.
                listener.onComplete(status);
            }
        };
        taskActive = task;
        task.execute();
    }

    /** Update the firmware of the toy, reporting progress to the listener.
     *  Uses the device that required the update, or the linked device if there is none. */
    public void updateFirmwareAsync(final EventListenerToyTaskUpdateFirmware listener) {
        assert ((taskActive == null) && (otaUpdateGattManager != null));
        // Prefers the device that failed its firmware check over the linked device.
        BleGattManager targetGattManager = otaUpdateGattManager != null ? otaUpdateGattManager : gattManager;
        ToyTaskUpdateFirmware task = new ToyTaskUpdateFirmware(this, targetGattManager) {
            @Override
            protected void onProgressUpdate(EventListenerToyTaskUpdateFirmware.UpdateStatus updateStatus) {
                listener.onStatusUpdate(updateStatus);
            }

            @Override
            protected void onPostExecute(StatusToyTask status) {
                taskActive = null;
                // The pending update target is cleared whatever the status, so a retry needs a
                // fresh link or connect that fails the firmware check.
                otaUpdateGattManager = null;
                listener.onComplete(status);
            }
        };
        taskActive = task;
        task.execute();
    }

    @Override
    public void onConnectionStateChange(BleGattManager gattMan, final boolean connected) {
        final ToyManager manager = this;
        // Called from the BLE thread; the listener field is read on the UI thread when the
        // runnable runs.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (toyManagerListener != null) {
                    toyManagerListener.onReadyStateChange(manager, connected);
                }
            }
        });
    }

    @Override
    public void onCharacteristicChanged(BleGattManager bleGattManager, BluetoothGattCharacteristic characteristic) {
        // An unsolicited change on the receive characteristic starts an incoming message, but only
        // when no other task is running; otherwise the chunk is dropped.
        if ((taskActive == null) && (receiveChar != null) && (receiveChar == characteristic)) {
            tryStartReceiveAudioMessageAsync(characteristic.getValue());
        }
    }

    private void onDeviceLink(BleGattManager inGattManager) {
        // Any previous device is disconnected and its notifications removed before it is replaced.
        onDeviceUnlink();
        gattManager = inGattManager;
        onDeviceConnected();
    }

    private void onDeviceUnlink() {
        if (gattManager != null) {
            gattManager.disconnect();
            onDeviceDisconnected();
            // Cleared after onDeviceDisconnected, which needs gattManager to unregister the
            // listener and notification.
            gattManager = null;
        }
    }

    // Registers message receive notifications when the device is connected
    private void onDeviceConnected() {
        if (gattManager != null) {
            // Assumes the main service and receive characteristic exist on the device; getService
            // returning null would throw here.
            receiveChar = gattManager.getService(ToyDef.GATTSERVICE_MAIN_UUID)
                    .getCharacteristic(ToyDef.GattMainCharacteristic.RECEIVE.uuid);
            gattManager.addListener(this);
            gattManager.setCharacteristicNotification(receiveChar, true);
        }
    }

    // Unregisters message receive notifications when the device disconnects
    private void onDeviceDisconnected() {
        if (gattManager != null) {
            gattManager.removeListener(this);
            gattManager.setCharacteristicNotification(receiveChar, false);
            // Cleared so that stray notifications are not taken as the start of a message.
            receiveChar = null;
        }
    }

    // Attempts to start receiving an audio message transmission - fails if there is an active task
    private void tryStartReceiveAudioMessageAsync(byte[] startChunk) {
        if (taskActive == null) {
            try {
                final ToyManager manager = this;
                ToyTaskReceiveAudioMessage task = new ToyTaskReceiveAudioMessage(this, startChunk) {
                    @Override
                    protected void onPostExecute(PayloadToyTask<AudioSampleMem> payload) {
                        super.onPostExecute(payload);
                        taskActive = null;
                        // Task callbacks run on the UI thread already; posting still defers the
                        // listener until after this method returns.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (toyManagerListener != null) {
                                    toyManagerListener.onAudioNotificationStop(manager, true, payload.result);
                                }
                            }
                        });
                    }

                    @Override
                    protected void onCancelled(PayloadToyTask<AudioSampleMem> result) {
                        super.onCancelled(result);
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (toyManagerListener != null) {
                                    toyManagerListener.onAudioNotificationStop(manager, false, null);
                                }
                            }
                        });
                    }
                };
                // The start event is posted before execution so that it is queued ahead of any
                // stop event.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (toyManagerListener != null) {
                            toyManagerListener.onAudioNotificationStart(manager);
                        }
                    }
                });
                taskActive = task;
                // If the task constructor throws IOException, the start chunk is dropped and no
                // events are posted.
                task.execute();
            } catch (IOException e) {
            }
        }
    }
}
