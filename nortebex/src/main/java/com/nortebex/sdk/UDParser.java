/*
 * Sets the order of a load parser's calls: setStreamWriter must run before process, since rows go
 * to the protected writer field, which is null until then. process then runs over the input again
 * and again until it returns DONE. A parser has to keep what it rejected so that getRejectedRecord
 * can describe the last REJECT.
 */
package com.nortebex.sdk;

import com.nortebex.sdk.State.InputState;
import com.nortebex.sdk.State.StreamState;

/**
 * <p>
 * Turns the bytes of a load into rows, written to its StreamWriter.
 * </p>
 */
public abstract class UDParser {

    protected StreamWriter writer;

    public void setStreamWriter(StreamWriter writer) {
        this.writer = writer;
    }

    public void setup(ServerInterface srvInterface, SizedColumnTypes returnType)
            throws UdfException, DestroyInvocation {
    }

    /**
     * Reads input from its offset, moving the offset past the bytes consumed.
     *
     * @return INPUT_NEEDED when the input is used up, REJECT after consuming a record that
     *         getRejectedRecord() then describes, DONE at the end of the input
     */
    public abstract StreamState process(ServerInterface srvInterface, DataBuffer input,
            InputState inputState) throws UdfException, DestroyInvocation;

    public void destroy(ServerInterface srvInterface, SizedColumnTypes returnType)
            throws UdfException {
    }

    /**
     * @return the record that the last REJECT stood for
     */
    public abstract RejectedRecord getRejectedRecord() throws UdfException;
}
