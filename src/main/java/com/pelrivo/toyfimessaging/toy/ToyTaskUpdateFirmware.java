package com.pelrivo.toyfimessaging.toy;

import android.os.AsyncTask;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.pelrivo.toyfimessaging.AppMetaData;
import com.pelrivo.toyfimessaging.ResourceFinder;
import com.pelrivo.toyfimessaging.ToyApp;
import com.pelrivo.toyfimessaging.ble.BleGattManager;
import com.pelrivo.toyfimessaging.util.ByteConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Uploads a firmware image over the OTA GATT service: picks the image for the other A/B slot,
 * checks its header, sends a header block and then indexed 16-byte data blocks, and waits for the
 * toy to restart.
 */
abstract class ToyTaskUpdateFirmware
    extends AsyncTask<Void, EventListenerToyTaskUpdateFirmware.UpdateStatus, StatusToyTask>
    implements ToyTask {

  private static final String LOGTAG = "ToyTaskUpdateFirmware";

  /**
   * Wrapped toy communication manager.
   */
  private ToyManager toyManager;

  /**
   * Wrapped connected use BLE GATT manager.
   */
  private BleGattManager gattManager;

  /**
   * Constructor.
   *
   * @param inToyManager Wrapped toy communication manager.
   * @param inGattManager Wrapped connected use BLE GATT manager.
   */
  public ToyTaskUpdateFirmware(ToyManager inToyManager, BleGattManager inGattManager) {
    this.toyManager = inToyManager;
    this.gattManager = inGattManager;
  }

  @Override
  public void waitComplete() {
    try { if (! isCancelled()) { get(); } } catch (InterruptedException | ExecutionException | CancellationException e) { }
  }

  @Override
  protected void onProgressUpdate(EventListenerToyTaskUpdateFirmware.UpdateStatus... values) {
    // Only the first status of a batch is forwarded; each publishProgress call here passes exactly
    // one.
    onProgressUpdate(values[0]);
  }

  protected abstract void onProgressUpdate(
      EventListenerToyTaskUpdateFirmware.UpdateStatus updateStatus);

  @Override
  protected StatusToyTask doInBackground(Void... params) {
    StatusToyTask output;
    int fwVer;
    String fwBinResName;
    int fwBinResId;
    byte[] fwBin;
    boolean fwWriteSuccess;

    try {

      // Test for basic BLE support.
      if (!this.toyManager.hasBleSupport()) {
        output = StatusToyTask.FAIL_BLENOTSUPPORTED;
      }
      else {

        // Initiate a GATT connection.
        publishProgress(
            new EventListenerToyTaskUpdateFirmware.UpdateStatus(
                EventListenerToyTaskUpdateFirmware.UpdateOp.CONNECTING));
        if (!this.gattManager.isConnected()) {
          this.runOp(new ToyOpGattConnect(this.gattManager));
          if (!this.gattManager.isConnected()) {
            // Busy means the toy could not be connected even after a connect attempt.
            return StatusToyTask.FAIL_BUSY;
          }
        }

        // Determine the toy firmware version from the device name.
        String devName = this.gattManager.getDevice().getName();
        fwVer = -1;
        for (String fwANamePrefix : ToyDef.DEVICENAME_FIRMWARE_A_PREFIXES) {
          if (devName.startsWith(fwANamePrefix)) {
            // Names with a firmware-A prefix give 0x20, all others 0x21; the low bit selects the
            // slot, so the fallback means any unrecognised name is treated as slot B's
            // counterpart.
            fwVer = 0x20;
            break;
          }
        }
        if (fwVer < 0) {
          fwVer = 0x21;
        }

        // Error out early if an invalid/old firmware version device is connected.
        if (fwVer < 0) {
          return StatusToyTask.FAIL_ERROR;
        }

        // Pick the proper firmware binary filename for the connected device.
        fwBinResName = ToyApp.getInstance().getAppMetaData(AppMetaData.FIRMWARE_BINARY_NAMEBASE);
        // Slot bit 1 (0x21) loads image suffix "a", bit 0 (0x20) loads "b", so the image is always
        // for the slot not currently running.
        fwBinResName += (fwVer & 0x01) != 0 ? 'a' : 'b';

        // Load the firmware image.
        Log.d(LOGTAG, "Loading firmware image '" + fwBinResName + "'");
        fwBinResId = ResourceFinder.getRawResIdByName(fwBinResName);
        fwBin = this.loadFirmware(fwBinResId);

        if (!this.isCompatibleFirmware(fwBin, fwVer)) {
          return StatusToyTask.FAIL_ERROR;
        }

        // Upload and activate the firmware image.
        fwWriteSuccess = this.writeFirmware(this.gattManager, fwBin, 0.95f);
        if (!fwWriteSuccess) {
          return StatusToyTask.FAIL_ERROR;
        }

        // Wait for a disconnect.
        this.runOp(new ToyOpWaitDisconnect(this.gattManager));

        // Reconnect to confirm the update; a toy that can't be reconnected fails it.
        this.runOp(new ToyOpGattConnect(this.gattManager));
        if (!this.gattManager.isConnected()) {
          return StatusToyTask.FAIL_ERROR;
        }

        // Report 99% progress.
        publishProgress(
            new EventListenerToyTaskUpdateFirmware.UpdateStatus(
                EventListenerToyTaskUpdateFirmware.UpdateOp.UPLOADING, 0.99f));

        // Disconnect.
        this.gattManager.disconnect();

        // Report 100% complete.
        publishProgress(
            new EventListenerToyTaskUpdateFirmware.UpdateStatus(
                EventListenerToyTaskUpdateFirmware.UpdateOp.UPLOADING, 1.0f));

        // Return success.
        output = StatusToyTask.SUCCESS;
      }
    }

    // Handle cancel.
    catch (InterruptedException e) {
      output = StatusToyTask.FAIL_CANCELLED;
    }

    // Log all unexpected exceptions.
    catch (Exception e) {
      Crittercism.logHandledException(e);
      output = StatusToyTask.FAIL_ERROR;
    }

    return output;
  }

  @Override
  protected abstract void onPostExecute(StatusToyTask status);

  /**
   * Helper method for running GATT operations.
   *
   * @param op GATT operation to run.
   * @return Specified op, updated with operation status.
   */
  private <T extends ToyOp> T runOp(T op) throws InterruptedException {

    // Run the op.
    op.execute();

    // Wait for the op to complete or task cancellation.
    while (! op.isComplete()) {

      // Cancel the op and exit if task cancel was requested.
      if (isCancelled()) { op.cancel(); throw new InterruptedException(); }

      // Sleep for a short time interval, checking again for completion and cancel when it wakes up.
      try { Thread.sleep(500); } catch (InterruptedException e) { }
    }

    return op;
  }

  //---------------------------------------
  // Firmware loading and processing helpers
  // ---------------------------------------

  private static final int READBUFFERSIZE_BYTES = 1024;

  /**
   * Loads an firmware update image into a byte array for transmission.
   *
   * @param fwImageBinResId Firmware image loading binary resource identifier.
   * @return Loaded image binary data.
   * @throws java.io.IOException Thrown on IO errors loading the data from the stream.
   */
  private byte[] loadFirmware(int fwImageBinResId)
      throws InterruptedException, IOException {

    // Load the image stream.
    InputStream fwBinIs =
        ToyApp.getInstance().getResources().openRawResource(fwImageBinResId);
    ByteArrayOutputStream fwBinByteOs = new ByteArrayOutputStream();

    // Buffered stream reading, until the reading is complete.
    byte[] readBuffer = new byte[READBUFFERSIZE_BYTES];
    while (true) {

      // Break early if cancelled.
      if (isCancelled()) {
        throw new InterruptedException("Task cancelled by user");
      }

      // Read the next buffer.
      int readSize = fwBinIs.read(readBuffer);
      if (readSize <= 0) {
        break;
      }

      fwBinByteOs.write(readBuffer, 0, readSize);
    }

    return fwBinByteOs.toByteArray();
  }

  /**
   * Binary firmware file/block format constants.
   */
  private static final int FWBIN_HEADER_BYTEOFFSET = 0;
  private static final int FWBIN_VERSION_SHORT_BYTEOFFSET = 4;
  private static final int FWBIN_DATASIZE_SHORT_BYTEOFFSET = 6;
  private static final int FWBIN_UID_BYTE4_BYTEOFFSET = 8;

  /**
   * Tests for a compatible firmware header.
   *
   * @param fwBinData Remote firmware binary file header/chunk.
   * @param fwVerLast Firmware version derived from the connected device's name.
   * @return Boolean result indicating if the specified firmware is compatible with this app
   * revision and the connected toy.
   */
  private boolean isCompatibleFirmware(byte[] fwBinData, int fwVerLast) {
    boolean isCompatibleFw;

    // Header minimum size.
    int size = FWBIN_VERSION_SHORT_BYTEOFFSET + 2;
    if (fwBinData.length < size) { isCompatibleFw = false; }

    // A/B version matching: the image must be the other slot than the current one.
    else {
      int fwBinVer = ByteConverter.bytesToShortLittleEndian(
          fwBinData, FWBIN_VERSION_SHORT_BYTEOFFSET);
      // Only the low bit of the image version is compared; e.g. device 0x20 accepts an image
      // version 0x0011 but rejects 0x0010.
      isCompatibleFw = (fwBinVer & 0x01) != (fwVerLast & 0x01);
    }

    return isCompatibleFw;
  }

  private static final int FWBIN_DATACHUNK_BYTES = 16;
  private static final int FWBIN_DATACHUNK_TRANSMITSIZE = 4;

  /**
   * Transmits a selected firmware update.
   *
   * @param gattManager Wrapped connected use BLE GATT manager.
   * @param fwBinData Remote firmware binary file data.
   * @param progressPctMax Maximum progress reporting percentage contribution.
   * @throws java.lang.InterruptedException Thrown on user cancel.
   */
  private boolean writeFirmware(
      BleGattManager gattManager, byte[] fwBinData, float progressPctMax)
      throws InterruptedException, IOException {
    publishProgress(new EventListenerToyTaskUpdateFirmware.UpdateStatus(
        EventListenerToyTaskUpdateFirmware.UpdateOp.UPLOADING, 0));

    ToyOpGattSend gattSend;
    int startIdx;

    // Start an outgoing data byte array from the firmware binary's header.
    ByteArrayOutputStream chunkWriter = new ByteArrayOutputStream();
    // The header field counts 4-byte words, so it is shifted left by 2 to get bytes; e.g. 0x0400
    // words gives 4096 bytes and 256 blocks of 16. A size not a multiple of 16 drops its tail, and
    // the image must hold at least that many bytes from offset 0.
    int dataSize = ByteConverter.bytesToShortLittleEndian(
        fwBinData, FWBIN_DATASIZE_SHORT_BYTEOFFSET) << 2;
    int dataChunkNum = dataSize / FWBIN_DATACHUNK_BYTES;
    int chunkIdx = 0;
    // One step is reserved for the header, so dataChunkNum + 1 steps share progressPctMax.
    float progressPctStep = progressPctMax / (dataChunkNum + 1);
    // The image header holds 12 bytes: version, size and 4 ID bytes from offset 8, followed by two
    // fixed values.
    chunkWriter.write(fwBinData, FWBIN_VERSION_SHORT_BYTEOFFSET, 2);
    chunkWriter.write(fwBinData, FWBIN_DATASIZE_SHORT_BYTEOFFSET, 2);
    chunkWriter.write(
        fwBinData, FWBIN_UID_BYTE4_BYTEOFFSET, 4); // 8,9,10,11
    // Fixed trailing header fields.
    chunkWriter.write(ByteConverter.shortToBytesLittleEndian(12));
    chunkWriter.write(ByteConverter.shortToBytesLittleEndian(15));

    // Send the header bytes.
    gattSend = this.runOp(new ToyOpGattSend(
        gattManager, ToyDef.GATTSERVICE_OTAUPDATE_UUID,
        ToyDef.GattOtaUpdateCharacteristic.OTAUPDATE_IMAGENOTIFY.uuid,
        chunkWriter.toByteArray(), false));
    if (gattSend.isFailed()) {
      return false;
    }
    chunkWriter.reset();
    publishProgress(new EventListenerToyTaskUpdateFirmware.UpdateStatus(
        EventListenerToyTaskUpdateFirmware.UpdateOp.UPLOADING, progressPctStep));

    // Read the entire data section of the firmware image.
    List<byte[]> chunks = new ArrayList<byte[]>(FWBIN_DATACHUNK_TRANSMITSIZE);
    boolean didFwWriteFail = false;
    // Blocks are sent in batches of up to 4 per GATT op, each prefixed by its 2-byte little-endian
    // index, giving 18-byte writes.
    while (chunkIdx < dataChunkNum) {

      // Build and send a batch of data requests into the transmit list.
      for (int i = 0; i < FWBIN_DATACHUNK_TRANSMITSIZE && chunkIdx < dataChunkNum; i++) {

        // Build a chunk buffer.
        startIdx = chunkIdx * FWBIN_DATACHUNK_BYTES;
        chunkWriter.write(ByteConverter.shortToBytesLittleEndian(chunkIdx)); // Embedded chunk index.
        chunkWriter.write(fwBinData, startIdx, FWBIN_DATACHUNK_BYTES);
        chunks.add(chunkWriter.toByteArray());
        chunkWriter.reset();

        chunkIdx++;
      }

      // Send the filled request chunk list.
      if (chunkIdx % 20 == 0) {
        Log.d(LOGTAG, "Sending chunk index '" + chunkIdx + "'");
      }
      gattSend = this.runOp(new ToyOpGattSend(
          gattManager, ToyDef.GATTSERVICE_OTAUPDATE_UUID,
          ToyDef.GattOtaUpdateCharacteristic.OTAUPDATE_IMAGEBLOCKREQ.uuid,
          chunks, true));
      if (gattSend.isFailed()) {
        didFwWriteFail = true;
        break;
      }
      chunks.clear();
      publishProgress(new EventListenerToyTaskUpdateFirmware.UpdateStatus(
          EventListenerToyTaskUpdateFirmware.UpdateOp.UPLOADING,
          progressPctStep * (chunkIdx + 1)));

      // Break early if cancelled.
      if (chunkIdx < dataChunkNum && isCancelled()) {
        throw new InterruptedException("Task cancelled by user");
      }

    }

    // Return flag indicating success or failure.
    return !didFwWriteFail;
  }
}
