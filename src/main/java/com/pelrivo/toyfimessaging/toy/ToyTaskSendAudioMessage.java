package com.pelrivo.toyfimessaging.toy;

import android.os.AsyncTask;

import com.crittercism.app.Crittercism;
import com.pelrivo.toyfimessaging.ble.BleGattManager;
import com.pelrivo.toyfimessaging.toy.blemessage.BleMessageAudio;
import com.pelrivo.toyfimessaging.toy.blemessage.BleMessageErase;
import com.pelrivo.toyfimessaging.util.Adpcm;
import com.caldafen.audio.AudioSampleMem;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Sends one audio message to the toy: encodes the sample to ADPCM, erases previous messages, waits
 * for the toy to drop and re-establish the link, then sends the audio chunks.
 */
abstract class ToyTaskSendAudioMessage
    extends AsyncTask<Void, Void, StatusToyTask>
    implements ToyTask {

  /**
   * Wrapped toy communication manager.
   */
  private ToyManager toyManager;

  /**
   * Message to send.
   */
  private ToyAudioMessage audioMessage;

  /**
   * Security key for the toy to accept this message.
   */
  private String securityKey;

  /**
   * Unique UUID for the application instance that created this message.
   */
  private UUID senderUuid;


  /**
   * Constructor.
   *
   * @param inToyManager Wrapped toy communication manager.
   * @param inSenderUuid Unique UUID for the application instance that created this message.
   */
  public ToyTaskSendAudioMessage(
    ToyManager inToyManager,
    ToyAudioMessage inAudioMessage,
    String inSecurityKey,
    UUID inSenderUuid) {
    this.toyManager = inToyManager;
    this.audioMessage = inAudioMessage;
    this.securityKey = inSecurityKey;
    this.senderUuid = inSenderUuid;
  }

  @Override
  public void waitComplete() {
    try { if (! isCancelled()) { get(); } } catch (InterruptedException | ExecutionException | CancellationException e) { }
  }

  @Override
  protected StatusToyTask doInBackground(Void... params) {
    StatusToyTask output;

    try {

      // Test for basic BLE support.
      if (!this.toyManager.hasBleSupport()) {
        output = StatusToyTask.FAIL_BLENOTSUPPORTED;
      }

      // Validate GATT manager.
      else {
        BleGattManager gattMgr = this.toyManager.getGattManager();
        if (gattMgr == null) {
          output = StatusToyTask.FAIL_BLENOTSUPPORTED;
        }

        // Exit now if cancelled.
        else if (isCancelled()) {
          output = StatusToyTask.FAIL_CANCELLED;
        }

        // Retrieve and encode the sample.
        else {
          AudioSampleMem sound = this.audioMessage.getAudioSync();

          // Exit now if cancelled.
          if (isCancelled()) {
            output = StatusToyTask.FAIL_CANCELLED;
          }

          // Encode the sample bytes.
          else {
            byte[] adpcmBytes;
            // Encoding happens before the erase, so an encoding failure never leaves the toy with
            // its messages erased and nothing sent.
            adpcmBytes = Adpcm.encodeMem(sound.getData());

            // Exit now if cancelled.
            if (isCancelled()) {
              output = StatusToyTask.FAIL_CANCELLED;
            }

            // Erase any previous messages.
            else {
              try {
                List<byte[]> erase = new BleMessageErase().build();

                // Exit now if cancelled.
                if (isCancelled()) {
                  return StatusToyTask.FAIL_CANCELLED;
                }

                // Send the erase message.
                ToyOpGattSend send = this.runOp(
                    new ToyOpGattSend(
                        gattMgr,
                        ToyDef.GATTSERVICE_MAIN_UUID,
                        ToyDef.GattMainCharacteristic.SEND.uuid,
                        erase, true));
                if (send.isFailed()) {
                  return StatusToyTask.FAIL_ERROR;
                }
              } catch (IOException e) { return StatusToyTask.FAIL_ERROR; }

              // Wait for a disconnect.
              this.runOp(new ToyOpWaitDisconnect(gattMgr));

              // Reconnect to send the next GATT message.
              this.runOp(new ToyOpGattConnect(gattMgr));

              // Send the audio message.
              try {

                // Build the chunks payload.
                BleMessageAudio audio = new BleMessageAudio(
                    adpcmBytes,
                    ToyTaskSendAudioMessage.this.senderUuid,
                    ToyTaskSendAudioMessage.this.securityKey);

                List<byte[]> audioChunks = audio.build();

                // Exit now if cancelled.
                if (isCancelled()) {
                  return StatusToyTask.FAIL_CANCELLED;
                }

                // Send the chunks.
                ToyOpGattSend send = this.runOp(
                    new ToyOpGattSend(
                        gattMgr,
                        ToyDef.GATTSERVICE_MAIN_UUID,
                        ToyDef.GattMainCharacteristic.SEND.uuid,
                        audioChunks, true));
                if (send.isFailed()) {
                  return StatusToyTask.FAIL_ERROR;
                }
              } catch (IOException e) { return StatusToyTask.FAIL_ERROR; }

              // Return success.
              output = StatusToyTask.SUCCESS;
            }
          }
        }
      }
    }

    // Handle cancel.
    catch (InterruptedException e) {
      // Raised by runOp when the task is cancelled while an op is pending; the op has already been
      // cancelled.
      output = StatusToyTask.FAIL_CANCELLED;
    }

    // Trap all log unexpected issues.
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
}
