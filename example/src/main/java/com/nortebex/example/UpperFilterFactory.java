/*
 * Copies load bytes from input to output, changing only 'a' through 'z' to upper case. Other bytes
 * pass unchanged, including every byte of a multi-byte UTF-8 character, which is negative as a
 * Java byte.
 */
package com.nortebex.example;

import com.nortebex.sdk.DataBuffer;
import com.nortebex.sdk.FilterFactory;
import com.nortebex.sdk.PlanContext;
import com.nortebex.sdk.ServerInterface;
import com.nortebex.sdk.State.InputState;
import com.nortebex.sdk.State.StreamState;
import com.nortebex.sdk.UDFilter;

/**
 * <p>
 * A load filter: upper-cases the ASCII letters passing through it.
 * </p>
 */
public class UpperFilterFactory extends FilterFactory {

    @Override
    public UDFilter prepare(ServerInterface srvInterface, PlanContext planCtxt) {
        return new UpperFilter();
    }

    static class UpperFilter extends UDFilter {

        @Override
        public StreamState process(ServerInterface srvInterface, DataBuffer input,
                InputState inputState, DataBuffer output) {
            // Copies as much as both buffers allow: with 10 input bytes left and 4 bytes of room,
            // 4 are copied and OUTPUT_NEEDED asks for a new output buffer.
            int n = Math.min(input.buf.length - input.offset, output.buf.length - output.offset);
            for (int i = 0; i < n; i++) {
                byte b = input.buf[input.offset++];
                output.buf[output.offset++] = b >= 'a' && b <= 'z' ? (byte) (b - 'a' + 'A') : b;
            }
            if (input.offset < input.buf.length) {
                return StreamState.OUTPUT_NEEDED;
            }
            return inputState == InputState.END_OF_FILE ? StreamState.DONE
                    : StreamState.INPUT_NEEDED;
        }
    }
}
