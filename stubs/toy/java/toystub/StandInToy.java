package toystub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.pelrivo.toyfimessaging.util.Adpcm;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the plush toy: a Bluetooth LE device on Robolectric's Bluetooth shadows. While
 * powered on it shows up in LE scans under its name, takes GATT connections, offers the main
 * service (SEND, RECEIVE) and the OTA service (IMAGENOTIFY, IMAGEBLOCKREQ), reads what the app
 * writes, and drops the link after an erase, after storing a message and when it restarts with a
 * new image, taking a new connection afterwards. It answers like a radio: every callback reaches the app later, on the toy's own thread,
 * and an exception the app throws there is dropped, as the Bluetooth stack does.
 */
public class StandInToy {
    private static final UUID MAIN = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID SEND = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID RECEIVE = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
    private static final UUID OTA = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    private static final UUID IMAGENOTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    private static final UUID IMAGEBLOCKREQ = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    private static final int RADIO_DELAY_MS = 20;
    private static final int NOTIFY_CHUNK = 20;

    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private final BluetoothDevice device;
    private final String address;
    private final String updateVersion;
    private final BluetoothGattService mainService = new BluetoothGattService(MAIN, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService otaService = new BluetoothGattService(OTA, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic receiveChar;
    private volatile boolean poweredOn;
    private volatile BluetoothGatt link;
    private volatile boolean imageFailed;
    private BluetoothGattCallback app;
    private final ArrayList<BluetoothAdapter.LeScanCallback> scansAnswered = new ArrayList<>();

    // What the toy read of the last message sent to it
    private enum Part { IDLE, SECURITY, HEADER, AUDIO }
    private Part part = Part.IDLE;
    private final ByteArrayOutputStream security = new ByteArrayOutputStream();
    private final StringBuilder header = new StringBuilder();
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    private volatile byte[] messageAdpcm;
    private volatile String messageKey;
    private volatile int erasures;

    // Firmware image taken on the OTA service
    private byte[] imageHeader;
    private byte[] image;
    private boolean[] blocksIn;

    /**
     * A toy with the given name (a ToyDef prefix, a space and its firmware version) that, after a
     * firmware update, reports updateVersion; with none, the new image fails and the toy drops
     * every link it takes from then on.
     */
    public StandInToy(String name, String updateVersion) {
        this.updateVersion = updateVersion;
        address = String.format("00:11:22:33:%02X:%02X", name.hashCode() & 0xff, (name.hashCode() >> 8) & 0xff);
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        mainService.addCharacteristic(characteristic(SEND, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        receiveChar = characteristic(RECEIVE, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        mainService.addCharacteristic(receiveChar);
        otaService.addCharacteristic(characteristic(IMAGENOTIFY, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        otaService.addCharacteristic(characteristic(IMAGEBLOCKREQ, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        return new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    public String getName() {
        return device.getName();
    }

    /** Switches the toy on: it answers every LE scan that the adapter runs from now on. */
    public void powerOn() {
        poweredOn = true;
        radio.scheduleWithFixedDelay(this::advertise, 0, 50, TimeUnit.MILLISECONDS);
    }

    public void powerOff() {
        poweredOn = false;
        radio.shutdownNow();
    }

    public boolean isConnected() {
        BluetoothGatt gatt = link;
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** ADPCM bytes of the last message the toy took, padded to whole 16-byte chunks. */
    public byte[] getMessageAdpcm() {
        return messageAdpcm;
    }

    /** The 128-character security block of the last message. */
    public String getMessageKey() {
        return messageKey;
    }

    public int getErasures() {
        return erasures;
    }

    /** The firmware image as written by the last update, or null. */
    public byte[] getFirmwareImage() {
        return image;
    }

    /**
     * Records a message on the toy and sends it to the app as notifications on RECEIVE: header,
     * ADPCM chunks and footer. With cutOff, the link drops half way through.
     */
    public void sendMessage(short[] pcm, boolean cutOff) {
        radio.execute(() -> {
            byte[] adpcm = Adpcm.encodeMem(pcm);
            ArrayList<byte[]> chunks = new ArrayList<>();
            byte[] head = ("TOYFIHEADERsenderUUID" + UUID.nameUUIDFromBytes(address.getBytes())
                    + "audioIndex1TOYFIHEADEND").getBytes(StandardCharsets.US_ASCII);
            for (int i = 0; i < head.length; i += NOTIFY_CHUNK) {
                chunks.add(Arrays.copyOfRange(head, i, Math.min(head.length, i + NOTIFY_CHUNK)));
            }
            for (int i = 0; i < adpcm.length; i += NOTIFY_CHUNK) {
                chunks.add(Arrays.copyOfRange(adpcm, i, Math.min(adpcm.length, i + NOTIFY_CHUNK)));
            }
            chunks.add("TOYFIFOOTER".getBytes(StandardCharsets.US_ASCII));
            int last = cutOff ? chunks.size() / 2 : chunks.size();
            for (int i = 0; i < last; i++) {
                byte[] chunk = chunks.get(i);
                radio.execute(() -> notifyApp(chunk));
            }
            if (cutOff) {
                radio.execute(this::dropLink);
            }
        });
    }

    private void notifyApp(byte[] chunk) {
        BluetoothGatt gatt = link;
        if (isConnected()) {
            deliver(() -> {
                receiveChar.setValue(chunk);
                app.onCharacteristicChanged(gatt, receiveChar);
            });
        }
    }

    private void advertise() {
        if (!poweredOn) {
            return;
        }
        try {
            ArrayList<BluetoothAdapter.LeScanCallback> scans =
                    new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
            scansAnswered.retainAll(scans);
            for (BluetoothAdapter.LeScanCallback scan : scans) {
                if (!scansAnswered.contains(scan)) {
                    scansAnswered.add(scan);
                    deliver(() -> scan.onLeScan(device, -50, new byte[0]));
                }
            }
        } catch (RuntimeException e) {
            // the scan list changed while it was read: looked at again on the next round
        }
    }

    /** A GATT client connects: the toy stands between the client's callback and the shadow. */
    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback client = shadow.getGattCallback();
        shadow.setGattCallback(new Radio(client));
        shadow.addDiscoverableService(mainService);
        shadow.addDiscoverableService(otaService);
        shadow.allowCharacteristicNotification(receiveChar);
        radio.schedule(() -> {
            if (poweredOn && !shadow.isClosed()) {
                link = gatt;
                app = client;
                shadow.notifyConnection(address);
                if (imageFailed) {
                    dropLink();
                }
            }
        }, RADIO_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void dropLink() {
        BluetoothGatt gatt = link;
        if (gatt != null) {
            link = null;
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    /** Runs an app callback on the toy's thread; what it throws stays there. */
    private void deliver(Runnable callback) {
        if (radio.isShutdown()) {
            return;
        }
        radio.schedule(() -> {
            try {
                callback.run();
            } catch (RuntimeException e) {
                System.err.println("StandInToy: app callback threw " + e);
            }
        }, RADIO_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /** Reads one write of the app's; called on the writing thread, with the value as written. */
    private void onWrite(UUID uuid, byte[] value) {
        if (uuid.equals(SEND)) {
            onSendChunk(value);
        } else if (uuid.equals(IMAGENOTIFY)) {
            imageHeader = value;
            int words = (value[2] & 0xff) | ((value[3] & 0xff) << 8);
            image = new byte[words * 4];
            blocksIn = new boolean[image.length / 16];
        } else if (uuid.equals(IMAGEBLOCKREQ) && image != null) {
            int index = (value[0] & 0xff) | ((value[1] & 0xff) << 8);
            System.arraycopy(value, 2, image, index * 16, 16);
            blocksIn[index] = true;
            for (boolean in : blocksIn) {
                if (!in) {
                    return;
                }
            }
            restartWithNewImage();
        }
    }

    private void onSendChunk(byte[] chunk) {
        String text = new String(chunk, StandardCharsets.US_ASCII);
        if (text.equals("TOYFIERASECOMMANDBEG")) {
            erasures++;
            messageAdpcm = null;
            messageKey = null;
            part = Part.IDLE;
            radio.schedule(this::dropLink, 100, TimeUnit.MILLISECONDS);
        } else if (text.equals("TOYFISECURITYCODEBEG")) {
            security.reset();
            part = Part.SECURITY;
        } else if (part == Part.SECURITY && text.equals("TOYFISECURITYCODEEND")) {
            header.setLength(0);
            part = Part.HEADER;
        } else if (part == Part.SECURITY) {
            security.write(chunk, 0, chunk.length);
        } else if (part == Part.HEADER) {
            header.append(text);
            if (header.indexOf("TOYFIHEADEND") >= 0) {
                audio.reset();
                part = Part.AUDIO;
            }
        } else if (part == Part.AUDIO && chunk.length == 16) {
            audio.write(chunk, 0, chunk.length);
        } else if (part == Part.AUDIO && chunk.length > 0 && chunk[0] == 'F') {
            messageKey = new String(security.toByteArray(), StandardCharsets.US_ASCII);
            messageAdpcm = audio.toByteArray();
            part = Part.IDLE;
            radio.schedule(this::dropLink, 100, TimeUnit.MILLISECONDS);
        }
    }

    /** All blocks are in: the toy restarts into the other slot and reports the new version. */
    private void restartWithNewImage() {
        boolean slotA = (imageHeader[0] & 0x01) == 0;
        radio.schedule(() -> {
            if (updateVersion == null) {
                imageFailed = true;
            } else {
                shadowOf(device).setName((slotA ? "TOYFI_A " : "TOYFI_B ") + updateVersion);
            }
            dropLink();
        }, 100, TimeUnit.MILLISECONDS);
    }

    /** The callback that the shadow calls: the toy reads writes at once and answers later. */
    private class Radio extends BluetoothGattCallback {
        private final BluetoothGattCallback client;

        Radio(BluetoothGattCallback inClient) {
            client = inClient;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                link = gatt;
                app = client;
            }
            deliver(() -> client.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            deliver(() -> client.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (StandInToy.this) {
                onWrite(characteristic.getUuid(), characteristic.getValue().clone());
            }
            deliver(() -> client.onCharacteristicWrite(gatt, characteristic, status));
        }
    }
}
