/*
 * Serializes an audio payload into the ordered byte chunks of one message: a security block, a
 * text header carrying the sender UUID, the audio in fixed-size chunks, then one footer chunk. The
 * constructor prepares the padded key and the UUID text, and buildChunks calls the four add
 * methods in that fixed order on the same list. Fixed chunks are the shared static arrays
 * themselves, so whoever receives the list must not modify them.
 */
package com.pelrivo.toyfimessaging.toy.blemessage;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.UUID;

@SuppressLint("DefaultLocale")
public class BleMessageAudio extends BleMessage
{
////////////////////////////////////////////////////////////////////////////
// STATIC VARIABLES
////////////////////////////////////////////////////////////////////////////
	private static final int SECURITYHEADER_SIZE    = 128;
	/**
	 * Key bytes are cut into chunks of this size, so a 128-byte padded key yields 8 chunks.
	 */
	private static final int SECURITYCHUNK_SIZE     = 16;

	private static final int HEADERCHUNK_SIZE       = 20;
	/**
	 * Audio chunks are 16 bytes; a short final chunk is filled with zero bytes.
	 */
	private static final int AUDIOCHUNK_SIZE        = 16;

	private static final String                             SECURITY_PADCHAR = "0";
	private static final Charset DEFAULT_CHARSET     = Charset.forName("US-ASCII");
	private static final byte[]  SECURITY_BEGIN      = "TOYFISECURITYCODEBEG".getBytes(DEFAULT_CHARSET);
	/**
	 * Without a key, this chunk plus seven copies of SECURITY_CODEB fill the same 128 bytes that a
	 * padded key would.
	 */
	private static final byte[]  SECURITY_CODEA      = "BLANK00000000000".getBytes(DEFAULT_CHARSET);
	private static final byte[]  SECURITY_CODEB      = "0000000000000000".getBytes(DEFAULT_CHARSET);
	private static final byte[]  SECURITY_END        = "TOYFISECURITYCODEEND".getBytes(DEFAULT_CHARSET);

	private static final byte[] FOOTER_CHUNK     = {(byte) 'F', (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07};


////////////////////////////////////////////////////////////////////////////
// INSTANCE VARIABLES
////////////////////////////////////////////////////////////////////////////
	private byte[] securityKeyBytes;
	private byte[] audioData;
	private String senderUuidString;


////////////////////////////////////////////////////////////////////////////
// PUBLIC METHODS
////////////////////////////////////////////////////////////////////////////
	public BleMessageAudio(final byte[] inAudioData, final UUID inSenderUuid)
	{
		this(inAudioData, inSenderUuid, null);
	}

	public BleMessageAudio(final byte[] inAudioData, final UUID inSenderUuid, final String securityKey)
	{
		if (securityKey != null)
		{
			final StringBuilder securityKeyBuilder = new StringBuilder(securityKey);
			// Pads with '0' up to 128 characters, e.g. a 5-character key gets 123 pad characters;
			// a key already 128 or longer gets none.
			int paddingCount = SECURITYHEADER_SIZE - securityKeyBuilder.length();
			while (paddingCount > 0)
			{
				securityKeyBuilder.append(SECURITY_PADCHAR);
				--paddingCount;
			}
			securityKeyBytes = securityKeyBuilder.toString().getBytes(DEFAULT_CHARSET);
		}
		audioData = inAudioData;
		// The sender UUID must be non-null; its 36-character text form is kept for the header.
		senderUuidString = inSenderUuid.toString();
	}


	@Override
	protected void buildChunks(final ArrayList<byte[]> outChunkList) throws IOException
	{
		addSecurityHeaderChunks(outChunkList);
		addAudioHeaderChunks(outChunkList);
		addAudioMessageChunks(outChunkList);
		addFooterChunks(outChunkList);
	}



////////////////////////////////////////////////////////////////////////////
// PRIVATE METHODS
////////////////////////////////////////////////////////////////////////////
	private void addSecurityHeaderChunks(final ArrayList<byte[]> outChunkList)
	{


		outChunkList.add(SECURITY_BEGIN);

		// Null means the constructor got no key, so the placeholder codes are sent instead.
		if (securityKeyBytes == null)
		{
			outChunkList.add(SECURITY_CODEA);

			for (int chunkIdx = 0; chunkIdx < 7; ++chunkIdx)
			{
				outChunkList.add(SECURITY_CODEB);
			}
		}
		else
		{
			final ByteArrayOutputStream chunkBuilder = new ByteArrayOutputStream();
			for (int securityKeyByteIdx = 0; securityKeyByteIdx < securityKeyBytes.length; securityKeyByteIdx += SECURITYCHUNK_SIZE)
			{
				chunkBuilder.reset();

				chunkBuilder.write(securityKeyBytes, securityKeyByteIdx, SECURITYCHUNK_SIZE);

				outChunkList.add(chunkBuilder.toByteArray());
			}
		}

		// With no key or a key padded to 128 bytes, the block totals 20 + 128 + 20 = 168 bytes.
		outChunkList.add(SECURITY_END);
	}

	private void addAudioHeaderChunks(final ArrayList<byte[]> outChunkList) throws IOException
	{
		final ByteArrayOutputStream chunkBuilder = new ByteArrayOutputStream();

		// The audio index is always 1 here. With a 36-character UUID the text is 21 + 36 + 10 + 1
		// + 12 = 80 bytes, giving exactly four full 20-byte chunks and no padded remainder.
		final byte[] headerBytes = String.format("TOYFIHEADERsenderUUID%saudioIndex%dTOYFIHEADEND", senderUuidString, 1).getBytes(DEFAULT_CHARSET);
		int headerBytesRemaining = headerBytes.length;

		int headerByteStart = 0;
		while (headerBytesRemaining >= HEADERCHUNK_SIZE)
		{
			chunkBuilder.reset();

			chunkBuilder.write(headerBytes, headerByteStart, HEADERCHUNK_SIZE);

			outChunkList.add(chunkBuilder.toByteArray());

			headerByteStart += HEADERCHUNK_SIZE;
			headerBytesRemaining -= HEADERCHUNK_SIZE;
		}

		// Only a partial tail reaches here; it is completed with zero bytes so every header chunk
		// is 20 bytes.
		if (headerBytesRemaining > 0)
		{
			chunkBuilder.reset();

			chunkBuilder.write(headerBytes, headerByteStart, headerBytesRemaining);
			chunkBuilder.write(new byte[HEADERCHUNK_SIZE - headerBytesRemaining]);  // pad

			outChunkList.add(chunkBuilder.toByteArray());
		}
	}

	private void addAudioMessageChunks(final ArrayList<byte[]> outChunkList) throws IOException
	{
		final ByteArrayOutputStream chunkBuilder = new ByteArrayOutputStream();

		int audioBytesRemaining = audioData.length;
		int audioByteStart = 0;
		// Example: 40 audio bytes give two full chunks here, then 8 bytes plus 8 zeros below,
		// three chunks in all; empty audio adds no chunks.
		while (audioBytesRemaining >= AUDIOCHUNK_SIZE)
		{
			chunkBuilder.reset();

			chunkBuilder.write(audioData, audioByteStart, AUDIOCHUNK_SIZE);

			outChunkList.add(chunkBuilder.toByteArray());

			audioByteStart += AUDIOCHUNK_SIZE;
			audioBytesRemaining -= AUDIOCHUNK_SIZE;
		}

		if (audioBytesRemaining > 0)
		{
			chunkBuilder.reset();

			chunkBuilder.write(audioData, audioByteStart, audioBytesRemaining);
			chunkBuilder.write(new byte[AUDIOCHUNK_SIZE - audioBytesRemaining]);  // pad

			outChunkList.add(chunkBuilder.toByteArray());
		}
	}

	/**
	 * Appends the 7-byte footer constant as the last chunk.
	 */
	private void addFooterChunks(final ArrayList<byte[]> outChunkList) throws IOException
	{
		outChunkList.add(FOOTER_CHUNK);
	}

}
