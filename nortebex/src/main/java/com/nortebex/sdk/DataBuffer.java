/*
 * Pairs a byte array with the offset that readers and writers advance as they go.
 */
package com.nortebex.sdk;

/**
 * <p>
 * Bytes, and the offset up to which they have been consumed or produced.
 * </p>
 */
public class DataBuffer {

    public byte[] buf;

    public int offset;
}
