package com.pelrivo.toyfimessaging.toy;

import android.bluetooth.BluetoothGattCharacteristic;
import android.media.AudioFormat;
import android.os.AsyncTask;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.pelrivo.toyfimessaging.ble.BleGattManager;
import com.pelrivo.toyfimessaging.util.Adpcm;
import com.caldafen.audio.AudioSampleMem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Receives one audio message from the toy over BLE GATT notifications: chunks are queued by the
 * GATT listener thread and drained by the background thread, which feeds them through a header,
 * ADPCM body and footer state machine before decoding to 16-bit mono PCM at 8000 Hz.
 */
abstract class ToyTaskReceiveAudioMessage
    extends AsyncTask<Void, Void, PayloadToyTask<AudioSampleMem>>
    implements ToyTask {

  private static final String LOGTAG = "ToyTaskReceiveAudioMessage";

  /**
   * Wrapped toy communication manager.
   */
  private ToyManager toyManager;

  /**
   * Current byte chunks to process.  (Synchronized access from all threads.)
   */
  private List<byte[]> byteChunks;

  /**
   * Flag indicating that the toy has been disconnected.
   */
  private boolean disconnected;

  /**
   * Incoming bytes boolean condition and synchronization event.
   */
  private Object hasBytesEvent;

  /**
   * BLE GATT manager event listener.
   */
  private BleGattManager.Listener gattListener;


  /**
   * Constructor.
   *
   * @param inToyManager Wrapped toy communication manager.
   * @param startChunk Starting byte chunk.
   */
  public ToyTaskReceiveAudioMessage(
      ToyManager inToyManager, byte[] startChunk) throws IOException {

    // Validate starting chunk.
    String startString = new String(startChunk, DEVICE_CHARSET);
    // The chunk that triggered this task must itself begin the header; it is also queued below so
    // the PREHEADER state sees it first and moves to HEADER.
    if (!startString.startsWith(HEADERSTART_MARKER)) {
      throw new IOException("Invalid start chunk for an audio message reception");
    }

    // Initialize process objects.
    toyManager = inToyManager;
    byteChunks = new ArrayList<byte[]>();
    hasBytesEvent = new Object();
    gattListener = new BleGattManager.Listener() {
      @Override
      public void onConnectionStateChange(BleGattManager gattMan, boolean connected) {
        // Written on the GATT callback thread and read by the background loop without a lock, so
        // the loop may see the change one wait interval late.
        disconnected = !connected;
      }

      @Override
      public void onCharacteristicChanged(
          BleGattManager gattMan, BluetoothGattCharacteristic characteristic) {
        // Add the received chunk.
        byte[] chunk = characteristic.getValue().clone();
        addChunk(chunk);
      }
    };

    // Load the starting chunk.
    addChunk(startChunk.clone());
  }

  @Override
  public void waitComplete() {
    // Blocks until the background work finishes; a cancelled task is not waited on, and
    // interruption, failure or a cancel during the wait is swallowed so callers just proceed.
    try { if (! isCancelled()) { get(); } } catch (InterruptedException | ExecutionException | CancellationException e) { }
  }

  @Override
  protected PayloadToyTask<AudioSampleMem> doInBackground(Void... nothings) {
    PayloadToyTask<AudioSampleMem> output;

    try {

      // Receive and process messages until a process completion event occurs.
      boolean processComplete = false;
      // Stays null until some chunk completes or fails the message; the loop only exits normally
      // once it is non-null, so the status check after the loop has a value.
      PayloadToyTask<byte[]> messagePayload = null;
      while (! processComplete) {

        // Exit now if cancelled.
        List<byte[]> tasksChunks = getChunks();
        // Checked after the wait so a cancel that woke the waiting thread is noticed at once.
        if (isCancelled()) {
          return new PayloadToyTask<AudioSampleMem>(StatusToyTask.FAIL_CANCELLED);
        }

        // Exit the loop if the toy is disconnected.
        else if (tasksChunks == null) {
          // A null batch only means no chunks arrived within the wait interval; the loop keeps
          // polling unless the link has dropped.
          if (disconnected) {
            Log.i(LOGTAG, "Read message FAILED [disconnected]");
            return new PayloadToyTask<AudioSampleMem>(StatusToyTask.FAIL_ERROR);
          }
        }

        // Process chunks.
        else {
          for (byte[] chunk : tasksChunks) {

            // Exit now if cancelled.
            if (isCancelled()) {
              return new PayloadToyTask<AudioSampleMem>(StatusToyTask.FAIL_CANCELLED);
            }

            // Process the next received chunk.
            debugLogChunk(chunk);
            messagePayload = processChunk(chunk);

            // If the message is complete, exit the message reception loop.
            if (messagePayload != null) {
              processComplete = true;
              // Remaining chunks of this batch are dropped, since the message is already complete.
              break;
            }
          }
        }
      }

      // Exit now if there has been a failure on the process.
      if (messagePayload.status != StatusToyTask.SUCCESS) {
        return new PayloadToyTask<AudioSampleMem>(messagePayload.status);
      }

      // Decode the audio sample.
      short[] pcmSamples = Adpcm.decodeMem(messagePayload.result);

      // Generate success output audio.
      output = new PayloadToyTask<AudioSampleMem>(
          StatusToyTask.SUCCESS, new AudioSampleMem(
              pcmSamples, DEVAUDIO_SAMPLERATE, DEVAUDIO_CHANNELCONFIG, DEVAUDIO_FORMAT));
    }

    // Log unknown exceptions and exit now.
    catch (Exception e) {
      // Any exception, including from decoding, is reported and turned into a plain failure
      // result.
      Crittercism.logHandledException(e);
      return new PayloadToyTask<AudioSampleMem>(StatusToyTask.FAIL_ERROR);
    }

    // Return success.
    return output;
  }

  @Override
  protected void onPreExecute() {
    // The listener is registered here on the UI thread, before the background loop starts waiting
    // for chunks.
    BleGattManager gattManager = this.toyManager.getGattManager();
    if (gattManager != null) {
      gattManager.addListener(gattListener);
    }
    super.onPreExecute();
  }

  @Override
  protected void onPostExecute(PayloadToyTask<AudioSampleMem> status) {
    BleGattManager gattManager = this.toyManager.getGattManager();
    if (gattManager != null) {
      gattManager.removeListener(gattListener);
    }
  }

  @Override
  protected void onCancelled() {
    BleGattManager gattManager = this.toyManager.getGattManager();
    if (gattManager != null) {
      gattManager.removeListener(gattListener);
    }

    // Raise the bytes-received event so that the main message
    // processing thread can break from its chunk-wait state.
    synchronized (hasBytesEvent) {
      // Without this notify the background thread could sit out its full wait before seeing the
      // cancel.
      hasBytesEvent.notify();
    }

    super.onCancelled();
  }

  /**
   * Debugging hook for an individual packet as it is received.
   *
   * @param chunkBytes Bytes of the chunk.
   */
  private void debugLogChunk(byte[] chunkBytes) {
  }

  /**
   * Triggers the next chunk processing method.
   */
  private PayloadToyTask<byte[]> processChunk(byte[] chunk) {

    // Delegate processing of the chunk based on the current reading state.
    PayloadToyTask<byte[]> output = null;
    try {
      Method readFunc = ToyTaskReceiveAudioMessage.class.getDeclaredMethod(
          "readChunk" + readState.name(), byte[].class);
      output = (PayloadToyTask<byte[]>) readFunc.invoke(this, chunk);
    } catch (Exception e) {
      // A missing method or invocation error yields null, which the caller treats as "message not
      // yet complete", so the chunk is silently skipped.
      assert false;
    }
    return output;
  }

  /**
   * Receives message chunks from the Gatt callback.
   *
   * @param chunkBytes Chunk of received bytes.
   */
  private void addChunk(byte[] chunkBytes) {
    synchronized (hasBytesEvent) {
      // Appended under the same lock that getChunks swaps the list under, so no chunk is lost
      // between the swap and the add.
      byteChunks.add(chunkBytes);
      hasBytesEvent.notify();
    }
  }

  /**
   * Retrieves the currently available message chunks from the Gatt callback.
   *
   * @return The current chunks available.
   */
  private List<byte[]> getChunks() {
    List<byte[]> chunks = null;
    try {
      synchronized (hasBytesEvent) {

        // Listen for a reception event.
        if (byteChunks.size() <= 0) {
          // Waits at most 500 ms so cancellation and disconnection are rechecked even when no
          // notify arrives.
          hasBytesEvent.wait(500);
        }

        // If bytes were received, retrieve the current collection and
        // replace it with a fresh, empty buffer.
        if (byteChunks.size() > 0) {
          // The whole list is handed off and replaced, so the caller iterates it without holding
          // the lock while new chunks go into the fresh list.
          chunks = byteChunks;
          byteChunks = new ArrayList<byte[]>();
        }
        // Return null if there are no bytes or the task has been cancelled.
      }
    }

    // Return null in case of interruption.
    catch (InterruptedException e)  {
      chunks = null;
    }
    return chunks;
  }


  //--------------------------------
  // Message reading state processing
  // --------------------------------

  /**
   * File format constants.
   */
  private static final Charset DEVICE_CHARSET = Charset.forName("US-ASCII");
  private static final String HEADERSTART_MARKER = "TOYFIHEADER";
  private static final String HEADERSTOP_MARKER = "TOYFIHEADEND";
  /**
   * Markers are matched against chunk text decoded as US-ASCII; HEADERSTART_MARKER must be at the
   * chunk start, the others may appear anywhere in it.
   */
  private static final String FOOTER_MARKER = "TOYFIFOOTER";

  /**
   * Sound sample characteristics.
   */
  private static final int DEVAUDIO_SAMPLERATE = 8000;
  private static final int DEVAUDIO_CHANNELCONFIG = AudioFormat.CHANNEL_OUT_MONO;
  private static final int DEVAUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;


  /**
   * Tracks the current stage of the receive process.
   */
  enum ReadState {
    PREHEADER, // Waiting for a header start marker.
    HEADER, // Reading the header.
    ADPCM, // Reading the ADPCM compressed audio sample.
    /**
     * DUMMY absorbs chunks that arrive after the footer so they are not read as audio.
     */
    DUMMY, // Message complete; further chunks are ignored.
  }

  /**
   * Current reading state.
   */
  private ReadState readState = ReadState.PREHEADER;

  /**
   * Working, partial header data while the header is being received.
   */
  private String headerString;

  /**
   * Working, partial audio sample data while it is being received.
   */
  private ByteArrayOutputStream audioByteOS;


  /**
   * State-specific chunk processing: Waiting for the start of the next header.
   *
   * @param chunkBytes Bytes of the chunk to process.
   */
  @SuppressWarnings("UnusedDeclaration") // Invoked by reflection.
  protected PayloadToyTask<byte[]> readChunkPREHEADER(byte[] chunkBytes) {
    PayloadToyTask<byte[]> errorResp = null;

    // Validate the starting header marker; other pre-header chunks are skipped.
    String chunkString = new String(chunkBytes, DEVICE_CHARSET);
    // Chunks before a header start are ignored rather than treated as errors.
    if (chunkString.startsWith(HEADERSTART_MARKER)) {

      // Start the headers working data.
      this.headerString = chunkString;

      // Transition to reading the header.
      this.readState = ReadState.HEADER;
    }

    return errorResp;
  }

  /**
   * State-specific chunk processing: Accumulating header information.
   *
   * @param chunkBytes Bytes of the chunk to process.
   */
  @SuppressWarnings("UnusedDeclaration") // Invoked by reflection.
  protected PayloadToyTask<byte[]> readChunkHEADER(byte[] chunkBytes) {
    PayloadToyTask<byte[]> errorResp = null;

    // Add the string to the working response.
    this.headerString += new String(chunkBytes, DEVICE_CHARSET);

    // If the end of the header has been reached, transition to audio sample reading.
    if (this.headerString.contains(HEADERSTOP_MARKER)) {

      // Prepare ADPCM sample reading.
      this.readState = ReadState.ADPCM;
    }

    return errorResp;
  }

  /**
   * State-specific chunk processing: Accumulating the ADPCM compressed audio sample.
   *
   * @param chunkBytes Bytes of the chunk to process.
   */
  @SuppressWarnings("UnusedDeclaration") // Invoked by reflection.
  protected PayloadToyTask<byte[]> readChunkADPCM(byte[] chunkBytes) {
    PayloadToyTask<byte[]> partialOutput = null;

    // Validate bytes with the message footer string.
    String chunkString = new String(chunkBytes, DEVICE_CHARSET);
    // The whole chunk holding the footer is dropped, so any audio bytes sharing that chunk are
    // lost; audio chunks must not contain the marker bytes by chance.
    if (chunkString.contains(FOOTER_MARKER)) {
      this.readState = ReadState.DUMMY;

      // Finish the message.
      // Note: The ADPCM raw data is returned so that it can be processed outside
      // this final call.
      partialOutput = new PayloadToyTask<byte[]>(
          StatusToyTask.SUCCESS, this.audioByteOS == null ?
          new byte[0] : this.audioByteOS.toByteArray());
      Log.i(LOGTAG, "Read message COMPLETE");
      // Released once handed off so a later message starts a fresh buffer.
      this.audioByteOS = null;
    }

    // Accumulate ADPCM bytes.
    else {
      if (this.audioByteOS == null) {
        this.audioByteOS = new ByteArrayOutputStream();
      }
      try {
        this.audioByteOS.write(chunkBytes);
      } catch (IOException e) {
        partialOutput =
            new PayloadToyTask<byte[]>(StatusToyTask.FAIL_ERROR);
      }
    }
    return partialOutput;
  }

  /**
   * State-specific chunk processing: Message complete; any further chunks are ignored.
   *
   * @param chunkBytes Bytes of the chunk to process.
   */
  @SuppressWarnings("UnusedDeclaration") // Invoked by reflection.
  protected PayloadToyTask<byte[]> readChunkDUMMY(byte[] chunkBytes) {
    return null;
  }
}
