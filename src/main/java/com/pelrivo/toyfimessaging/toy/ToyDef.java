/*
 * Constants for finding and talking to the toy over Bluetooth Low Energy: advertised device-name
 * prefixes and the GATT service and characteristic UUIDs. One group serves the main messaging
 * service and the other the over-the-air firmware update service.
 */
package com.pelrivo.toyfimessaging.toy;

import java.util.UUID;

public class ToyDef {
    /**
     * Each array lists alternative spellings of the same advertised name prefix.
     */
    static final public String[] DEVICENAME_PREFIXES = { "Toy-Fi", "TOYFI" };
    static final public String[] DEVICENAME_FIRMWARE_A_PREFIXES = { "Toy-Fi A", "TOYFI_A" };
    /**
     * The 0000xxxx-0000-1000-8000-00805f9b34fb form is the standard Bluetooth base UUID, so fff0
     * here is a 16-bit service id.
     */
    static final public UUID GATTSERVICE_MAIN_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final public UUID GATTSERVICE_OTAUPDATE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");

    static public enum GattMainCharacteristic {
        SEND("0000fff1-0000-1000-8000-00805f9b34fb"),
        RECEIVE("00000002-0000-1000-8000-00805f9b34fb");

        /**
         * Each constant is parsed once, when the enum is loaded.
         */
        public final UUID uuid;

        private GattMainCharacteristic(String descUuid)
        {
            this.uuid = UUID.fromString(descUuid);
        }
    }

    static public enum GattOtaUpdateCharacteristic {
        /**
         * UUID.fromString reads hex without regard to case, so the capital C gives the same UUID
         * as ffc1 in lowercase.
         */
        OTAUPDATE_IMAGENOTIFY("f000ffC1-0451-4000-b000-000000000000"),
        OTAUPDATE_IMAGEBLOCKREQ("f000ffC2-0451-4000-b000-000000000000")
        ;

        public final UUID uuid;

        private GattOtaUpdateCharacteristic(String descUuid)
        {
            this.uuid = UUID.fromString(descUuid);
        }
    }
}
