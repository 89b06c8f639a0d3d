package com.pelrivo.toyfimessaging.util;

/**
 * Encodes 16bit PCM to IMA-ADPCM and decodes it back.
 *
 * Decoding and encoding use precomputed tables.
 */
public final class Adpcm
{
    static class DecodeState
    {
        public short prevSample = 0;
        public int   prevIndex  = 0;
    }

    /**
     * The 89 IMA-ADPCM step sizes; the index is always clamped to 0..88.
     */
    private static final short[] TABLE_STEPSIZE  = new short[] {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37,
        41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173,
        190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658,
        724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
        7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350,
        22385, 24623, 27086, 29794, 32767 };

    /**
     * Looked up by the full 4-bit code, so the sign bit (8) gives the same index change as the
     * magnitude bits alone.
     */
    private static final int[]   TABLE_INDEXCHANGE = new int[] { -1, -1, -1, -1,
                                                                 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };

	/**
	 * Decodes all encoded audio at once.
	 *
	 * @param srcSamples
	 *            Source encoded audio
	 * @return Destination decoded audio
	 */
	public static short[] decodeMem(final byte[] srcSamples)
	{
		final DecodeState state = new DecodeState();

		// Each byte holds two 4-bit codes, high nibble first, so the output has twice as many
		// samples.
		final short[] destSamples = new short[srcSamples.length << 1];

        int destIdx = 0;
		for (byte sample : srcSamples)
		{
            final int code = sample & 0xff;
			destSamples[destIdx++] = bitDecode(state, code >> 4);
			destSamples[destIdx++] = bitDecode(state, code & 0x0f);
		}

		return destSamples;
	}

	/**
	 * Encodes all PCM data at once.
	 *
	 * @param srcSamples
	 *            Source PCM audio
	 * @return Destination encoded audio
	 */
	public static byte[] encodeMem(final short[] srcSamples)
	{
		final DecodeState state = new DecodeState();
		// Odd sample counts round up; the last byte's low nibble is then 0.
		final byte[] destBits = new byte[(srcSamples.length + 1) >> 1];

        int srcIdx  = 0;
        int destIdx = 0;
		while (srcIdx < srcSamples.length)
		{
			int byteCode = bitEncode(state, srcSamples[srcIdx++]) << 4;
			if (srcIdx < srcSamples.length)
				byteCode |= bitEncode(state, srcSamples[srcIdx++]);
			destBits[destIdx++] = (byte) (byteCode & 0xff);
		}
		return destBits;
	}

	////////////////////////////////////////////////////////////////////////////

	/**
	 * Computes a single sample decode.
	 * @param state The decoding state
	 * @param code The ADPCM encoded sample
	 * @return The decoded sample
	 */
	private static short bitDecode(final DecodeState state, final int code)
	{
        int sample = state.prevSample;
        int index  = state.prevIndex;

        final int step = TABLE_STEPSIZE[index];

        // Reconstructs step * (magnitude + 0.5) / 4 with shifts, e.g. step 16 and magnitude 5
        // gives 2 + 16 + 4 = 20.
        int diffq = step >> 3;
        if ((code & 4) != 0)
			diffq += step;
		if ((code & 2) != 0)
			diffq += step >> 1;
		if ((code & 1) != 0)
			diffq += step >> 2;
		if ((code & 8) != 0)
			sample -= diffq;
		else
			sample += diffq;
		// Clamped to +/-32767, so -32768 is never produced.
		sample = Math.max(-32767, Math.min(32767, sample));

		index += TABLE_INDEXCHANGE[code];
		index = Math.max(0, Math.min(TABLE_STEPSIZE.length - 1, index));

		state.prevSample = (short) sample;
		state.prevIndex = index;

		return (short) sample;
	}

	/**
	 * Computes a single sample encode.
	 * @param state The encoding state.
	 * @param sampleIn The sample to encode
	 * @return The encoded sample
	 */
	private static byte bitEncode(final DecodeState state, final short sampleIn)
	{
        int sample = state.prevSample;
        int index  = state.prevIndex;

        final int step = TABLE_STEPSIZE[index];
        int code  = 0;
        // The encoder updates its state exactly as the decoder does, so both track the same
        // predicted sample.
        int diff  = sampleIn - sample;
        if (diff < 0)
		{
			code |= 8;
			diff = -diff;
		}
        int diffq = step >> 3;
        if (diff >= step)
		{
			code |= 4;
			diff -= step;
			diffq += step;
		}
        int halfStep = step >> 1;
        if (diff >= halfStep)
		{
			code |= 2;
			diff -= halfStep;
			diffq += halfStep;
		}
        halfStep >>= 1;
        if (diff >= halfStep)
		{
			code |= 1;
			diffq += halfStep;
		}
		if ((code & 8) != 0)
			sample -= diffq;
		else
			sample += diffq;
		sample = Math.max(-32767, Math.min(32767, sample));

		index += TABLE_INDEXCHANGE[code];
		index = Math.max(0, Math.min(TABLE_STEPSIZE.length - 1, index));

		state.prevSample = (short) sample;
		state.prevIndex = index;

		return (byte) (code & 15);
	}
}
