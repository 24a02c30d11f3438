/*
 * Sets the order of a load filter's calls: setup, then process called again and again with an
 * input and an output buffer, then destroy. setup and destroy do nothing unless overridden, so
 * only process must be written.
 */
package com.nortebex.sdk;

import com.nortebex.sdk.State.InputState;
import com.nortebex.sdk.State.StreamState;

/**
 * <p>
 * Changes the bytes of a load on their way from the source to the parser.
 * </p>
 */
public abstract class UDFilter {

    public void setup(ServerInterface srvInterface) throws UdfException, DestroyInvocation {
    }

    /**
     * Reads input from its offset and writes output from its offset, moving each offset past
     * the bytes consumed or produced.
     *
     * @return INPUT_NEEDED when the input is used up, OUTPUT_NEEDED when the output is full, DONE
     *         when all is done at the end of the input
     */
    public abstract StreamState process(ServerInterface srvInterface, DataBuffer input,
            InputState inputState, DataBuffer output) throws UdfException, DestroyInvocation;

    public void destroy(ServerInterface srvInterface) throws UdfException {
    }
}
