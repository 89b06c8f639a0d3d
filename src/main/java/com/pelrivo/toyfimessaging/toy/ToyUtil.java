package com.pelrivo.toyfimessaging.toy;

import android.bluetooth.BluetoothGattService;

import com.pelrivo.toyfimessaging.AppMetaData;
import com.pelrivo.toyfimessaging.ToyApp;
import com.pelrivo.toyfimessaging.ble.BleGattManager;

class ToyUtil {

  /**
   * Retrieves and validates the current firmware version.
   *
   * @param gattManager GATT manager for the connected toy.
   * @return Boolean result indicating if the current firmware versions are supported by this app
   * revision.
   */
  public static boolean validateFirmware(BleGattManager gattManager) {

    // The device name must end with the expected firmware version.
    String fwVer = ToyApp.getInstance().getAppMetaData(AppMetaData.FIRMWARE_VERSION);
    // The name must end with a space and the firmware version from app metadata; a device without
    // a name would fail with a null pointer here.
    return gattManager.getDevice().getName().endsWith(" " + fwVer);
  }

  /**
   * Validates that all GATT services and characteristics are available as expected.
   *
   * @param gattManager GATT manager for the connected toy.
   * @return Boolean result indicating if the main GATT service and its characteristics are
   * expected to be fully functional with this app revision.
   */
  public static boolean validateGattServiceMain(BleGattManager gattManager) {
    boolean isValid = false;

    // Retrieve the main GATT service.
    BluetoothGattService mainService = gattManager.getService(ToyDef.GATTSERVICE_MAIN_UUID);
    if (mainService != null) {

      // Verify all supported characteristics.
      isValid = true;
      // Every characteristic listed in the enum must be present; one missing makes the service
      // invalid.
      for (ToyDef.GattMainCharacteristic c : ToyDef.GattMainCharacteristic.values()) {
        if (mainService.getCharacteristic(c.uuid) == null) {
          isValid = false;
          break;
        }
      }
    }

    return isValid;
  }

  /**
   * Validates that all firmware-OTA-update GATT services and characteristics are available as
   * expected.
   *
   * @param gattManager GATT manager for the connected toy.
   * @return Boolean result indicating if the GATT service and its characteristics are expected to
   * be fully functional with this app revision.
   */
  public static boolean validateGattServiceOtaUpdate(BleGattManager gattManager) {
    boolean isValid = false;

    // Retrieve the OTA update GATT service.
    BluetoothGattService otaUpdateService = gattManager.getService(ToyDef.GATTSERVICE_OTAUPDATE_UUID);
    if (otaUpdateService != null) {

      // Verify all supported characteristics.
      isValid = true;
      // Every OTA characteristic listed in the enum must be present for an update to proceed.
      for (ToyDef.GattOtaUpdateCharacteristic c : ToyDef.GattOtaUpdateCharacteristic.values()) {
        if (otaUpdateService.getCharacteristic(c.uuid) == null) {
          isValid = false;
          break;
        }
      }
    }

    return isValid;
  }
}
