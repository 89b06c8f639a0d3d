/*
 * Checks Bluetooth LE edge cases one layer below the screens, calling the scanner, GATT operations
 * and toy tasks directly on Robolectric shadows. A scanner stopped by its find limit must start a
 * fresh full-length scan. A connect or send that loses its link must end complete and failed, and
 * a send started after the drop must fail. Each toy task, cancelled while a second thread waits in
 * waitComplete, must release that thread without it throwing.
 */
package com.pelrivo.toyfimessaging.toy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.pelrivo.toyfimessaging.ble.BleGattManager;
import com.pelrivo.toyfimessaging.ble.BleScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The rules the toy link rests on when the radio cuts a scan, a connect or a send short, or a task
 * is cancelled while another thread waits for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ToyOpTest {
    private static BluetoothDevice toy() {
        // Unlike StandInToy, nothing is attached here to answer GATT calls; the tests simulate
        // each connection change themselves.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("TOYFI_B v1.43");
        return device;
    }

    @Test
    public void scanStartedAgainAfterTheCountLimitRunsItsWholeDuration() throws Exception {
        // The last argument 1 lets a single found device end the scan, as the next two lines show.
        BleScanner scanner = new BleScanner(BluetoothAdapter.getDefaultAdapter(), ToyDef.DEVICENAME_PREFIXES, 1);
        scanner.start(300);
        scanner.onLeScan(toy(), -50, new byte[0]);
        assertFalse(scanner.isActive());
        // The second scan is given 5000 ms. Checking after 600 ms, past the first scan's 300 ms,
        // shows that no timer left over from the first scan stops it.
        scanner.start(5000);
        Thread.sleep(600);
        assertTrue(scanner.isActive());
        scanner.stop();
    }

    @Test
    public void connectAndSendEndUnfinishedWhenTheLinkDrops() throws Exception {
        BluetoothDevice device = toy();
        BleGattManager gattManager = new BleGattManager(RuntimeEnvironment.getApplication(), device);
        ToyOpGattConnect connect = new ToyOpGattConnect(gattManager);
        connect.execute();
        // Status 133 with a disconnect while connecting ends the operation at once, unconnected.
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(connect.isComplete());
        assertFalse(connect.isConnected());

        gattManager.connect();
        // Index 1 is the second GATT object on the device, made by this new connect.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(1);
        BluetoothGattService main = new BluetoothGattService(ToyDef.GATTSERVICE_MAIN_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        main.addCharacteristic(new BluetoothGattCharacteristic(ToyDef.GattMainCharacteristic.SEND.uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(main);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        gatt.discoverServices();
        // the toy takes the first chunk and never confirms it
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            // Forwards only connection changes to the manager; write results fall to the base
            // class's empty methods.
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                gattManager.onConnectionStateChange(g, status, newState);
            }
        });
        ToyOpGattSend send = new ToyOpGattSend(gattManager, ToyDef.GATTSERVICE_MAIN_UUID,
                ToyDef.GattMainCharacteristic.SEND.uuid, Arrays.asList(new byte[16], new byte[16]), true);
        // Built before the drop but run after it, to check that a dead link fails a new send.
        ToyOpGattSend sendAfterTheDrop = new ToyOpGattSend(gattManager, ToyDef.GATTSERVICE_MAIN_UUID,
                ToyDef.GattMainCharacteristic.SEND.uuid, new byte[16], true);
        send.execute();
        // Gives the first chunk time to go out before the link drops.
        Thread.sleep(200);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(send.isComplete());
        assertTrue(send.isFailed());
        sendAfterTheDrop.execute();
        assertTrue(sendAfterTheDrop.isFailed());
    }

    @Test
    public void aTaskCancelledWhileAnotherThreadWaitsForItLetsThatThreadGoOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A fresh ToyManager whose private gattManager field is set by reflection, as if a toy
        // were linked.
        ToyManager toyManager = new ToyManager(RuntimeEnvironment.getApplication());
        // a linked toy that never answers a connect
        BleGattManager silent = new BleGattManager(RuntimeEnvironment.getApplication(), toy());
        Field linked = ToyManager.class.getDeclaredField("gattManager");
        linked.setAccessible(true);
        linked.set(toyManager, silent);
        // Each task is an anonymous subclass, so getSuperclass() in the assertion message names
        // the real task class; the firmware task's progress and result callbacks are left empty.
        List<AsyncTask<Void, ?, ?>> tasks = Arrays.asList(new ToyTaskConnect(toyManager) {},
                new ToyTaskDeviceLink(toyManager, false) {},
                new ToyTaskReceiveAudioMessage(toyManager, "TOYFIHEADER".getBytes(StandardCharsets.US_ASCII)) {},
                new ToyTaskUpdateFirmware(toyManager, silent) {
                    @Override protected void onProgressUpdate(EventListenerToyTaskUpdateFirmware.UpdateStatus update) {}
                    @Override protected void onPostExecute(StatusToyTask status) {}
                });
        for (AsyncTask<Void, ?, ?> task : tasks) {
            task.execute();
            // A Throwable in the waiting thread would not fail the test by itself, so it is kept
            // here and checked after the join.
            AtomicReference<Throwable> thrown = new AtomicReference<>();
            Thread waiter = new Thread(() -> {
                try {
                    ((ToyTask) task).waitComplete();
                } catch (Throwable e) {
                    thrown.set(e);
                }
            });
            waiter.start();
            Thread.sleep(100);
            // cancel(false) does not interrupt the task; the waiter must still come out of
            // waitComplete within the two-second join.
            task.cancel(false);
            waiter.join(2000);
            assertFalse(waiter.isAlive());
            assertNull(task.getClass().getSuperclass().getSimpleName(), thrown.get());
        }
    }
}
