/*
 * Base for messages that serialize into an ordered list of byte chunks; build creates a fresh list
 * and lets the subclass append its chunks in order.
 */
package com.pelrivo.toyfimessaging.toy.blemessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class BleMessage
{
////////////////////////////////////////////////////////////////////////////
// PUBLIC METHODS
////////////////////////////////////////////////////////////////////////////
	public List<byte[]> build() throws IOException
	{
		final ArrayList<byte[]> outChunkList = new ArrayList<>();
		buildChunks(outChunkList);
		return outChunkList;
	}

	protected abstract void buildChunks(final ArrayList<byte[]> outChunkList) throws IOException;
}
