/*
 * Sets the order of a load source's calls: setup, then process called again and again, each call
 * filling output from its offset, until it returns DONE, then destroy. Only process and getUri
 * must be written.
 */
package com.nortebex.sdk;

import com.nortebex.sdk.State.StreamState;

/**
 * <p>
 * A source of the bytes that a load reads.
 * </p>
 */
public abstract class UnsizedUDSource {

    public void setup(ServerInterface srvInterface) throws UdfException, DestroyInvocation {
    }

    /**
     * Writes bytes into output, from its offset on, and moves the offset past them.
     *
     * @return OUTPUT_NEEDED when output is full and more bytes follow, DONE after the last
     */
    public abstract StreamState process(ServerInterface srvInterface, DataBuffer output)
            throws UdfException, DestroyInvocation;

    public void destroy(ServerInterface srvInterface) throws UdfException {
    }

    /**
     * @return the name of what the source reads
     */
    public abstract String getUri();
}
