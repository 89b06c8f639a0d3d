/*
 * Builds a one-chunk message holding only a fixed 20-byte ASCII erase command.
 */
package com.pelrivo.toyfimessaging.toy.blemessage;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class BleMessageErase extends BleMessage
{
////////////////////////////////////////////////////////////////////////////
// STATIC VARIABLES
////////////////////////////////////////////////////////////////////////////
	private static final byte[] COMMAND_ERASE    = "TOYFIERASECOMMANDBEG".getBytes(Charset.forName("US-ASCII"));


////////////////////////////////////////////////////////////////////////////
// PUBLIC METHODS
////////////////////////////////////////////////////////////////////////////

	public BleMessageErase()
	{
	}

	@Override
	protected void buildChunks(final ArrayList<byte[]> outChunkList) throws IOException
	{
		// The shared static array itself is added, so receivers of the list must not alter it; the
		// message has no fields and always builds the same chunk.
		outChunkList.add(COMMAND_ERASE);
	}
}
