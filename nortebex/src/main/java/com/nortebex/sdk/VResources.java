package com.nortebex.sdk;

/**
 * <p>
 * The resources one instance of a UDx needs.
 * </p>
 */
public class VResources {

    /** Bytes of memory. */
    public long scratchMemory;

    /** Files kept open at once. */
    public int nFileHandles;
}
