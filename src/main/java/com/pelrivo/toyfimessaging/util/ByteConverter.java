/*
 * Static helpers converting between 16-bit values and two-byte arrays in either byte order.
 */
package com.pelrivo.toyfimessaging.util;

public class ByteConverter
{
    public static int bytesToShortBigEndian(final byte[] bytes)
    {
        return bytesToShortBigEndian(bytes, 0);
    }

    public static int bytesToShortBigEndian(final byte[] bytes, final int offset)
    {
        // Masks each byte before shifting, so the result is unsigned from 0 to 65535: bytes FF FE
        // give 65534, not -2.
        return ((bytes[offset] & 0xff) << 8) | (bytes[offset+1] & 0xff);
    }

    public static int bytesToShortLittleEndian(final byte[] bytes)
    {
        return bytesToShortLittleEndian(bytes, 0);
    }

    public static int bytesToShortLittleEndian(final byte[] bytes, final int offset)
    {
        return ((bytes[offset+1] & 0xff) << 8) | (bytes[offset] & 0xff);
    }

    public static byte[] shortToBytesBigEndian(final int shortVal)
    {
        // Only the low 16 bits are kept: 0x12345 becomes bytes 23 45.
        byte[] bytes = {(byte)((shortVal & 0xffff) >> 8), (byte)(shortVal & 0xff)};
        return bytes;
    }

    public static byte[] shortToBytesLittleEndian(final int shortVal)
    {
        byte[] bytes = new byte[2];
        // Little-endian puts the low byte first, at index 0.
        bytes[1] = (byte)((shortVal & 0xffff) >> 8);
        bytes[0] = (byte)(shortVal & 0xff);
        return bytes;
    }
}
