package com.nortebex.udxfence;

import com.google.protobuf.GeneratedMessageLite;
import com.nortebex.sdk.DestroyInvocation;
import com.nortebex.sdk.SizedColumnTypes;
import com.nortebex.sdk.StreamWriter;
import com.nortebex.sdk.UdfException;
import com.nortebex.sdk.VerticaType;

import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * StreamWriter that ships blocks to the server the same way as FencedPartitionWriter, but without
 * CPU timing.
 */
public class FencedStreamWriter extends StreamWriter {

    /** The socket to communicate with the server */
    private Socket sock;

    /** a protobuf class that contains the data to be sent back to the server */
    private UDxMessages.BlockData bd;

    /**
     * Leaves sock null. setSock must be called before getWriteableBlock runs with rows written.
     */
    public FencedStreamWriter(int nargs) {
        super(nargs);
    }

    @Override
    public void addCols(SizedColumnTypes returnColTypes) throws UdfException {
        super.setRowCount(returnColTypes);

        // create a buffer for each output column
        // of length 'count' times its maximum size
        for (int i = 0; i < returnColTypes.getColumnCount(); i++) {
            VerticaType dt = returnColTypes.getColumnType(i);
            int elem_size = dt.getMaxSize();
            ByteBuffer buf = null;
            try {
                buf = ByteBuffer.allocate(count * elem_size);
            } catch (OutOfMemoryError e) {
                Runtime runtime = Runtime.getRuntime();
                long mMax = runtime.maxMemory();
                long mAlloc = runtime.totalMemory();
                long mFree = runtime.freeMemory();
                long row_size = super.getRowSize(returnColTypes);
                throw new UdfException(0, String.format("Out of memory (element size=%d, block row "
                        + "count=%d, row_size=%d). Increase the maxmemorysize "
                        + "of the JVM (max memory=%d, allocated memory=%d, free memory=%d)",
                        elem_size, count, row_size, mMax, mAlloc, mFree));
            }
            super.addCol(buf, elem_size, dt);
        }
    }

    public void setSock(Socket sock) {
        this.sock = sock;
    }

    public Socket getSock() {
        return sock;
    }

    /**
     * Sends the rows written so far and asks whether more output fits. With index 0 nothing is
     * sent and true is returned without asking the server.
     */
    public boolean getWriteableBlock() throws UdfException, DestroyInvocation {
        // first time called from UDxExecContext we do not have anything to send
        // back to the server so skip this
        boolean has_more_space = true;

        if (index > 0) {

            bd = UDxExecContext.serializeBlock(this);

            GeneratedMessageLite msg = null;
            UDxMessages.InvokeGetWriteableBlock block_finish_msg =
                    UDxMessages.InvokeGetWriteableBlock.newBuilder().setExecTimeMs(0).setBlock(bd)
                            .build();

            try {
                UDxRPCMessage.send(this.sock, block_finish_msg);
            } catch (SendFailedException e) {
                throw new UdfException(0, "Can't send() in getWriteableBlock() ", e);
            }
            try {
                msg = UDxRPCMessage.recv(this.sock);
            } catch (Exception e) {
                throw new UdfException(0, "Can't recv() in getWriteableBlock() ", e);
            }

            if (msg instanceof UDxMessages.InvokeDestroy) {
                // there was an error while processing, the server wants the
                // container to close the sandbox
                throw new DestroyInvocation(UDxExecContext
                        .deserializeSizedColumnTypes(((UDxMessages.InvokeDestroy) msg)
                                .getArgTypes()));
            }

            if (!(msg instanceof UDxMessages.ReturnGetWriteableBlock)) {
                throw new UdfException(0,
                        "Unexpected message type from server in getWriteableBlock(): "
                                + msg.toString());
            }

            UDxMessages.ReturnGetWriteableBlock recv_msg =
                    (UDxMessages.ReturnGetWriteableBlock) msg;
            // the control structures of the executor involve a check (has more
            // space) before the StreamWriter is called to process the next
            // block of data. This check response is stored in this object
            has_more_space = recv_msg.getHasMoreSpace();

        }
        // Runs on every path, so the next block always starts from reset buffers at row 0.
        resetBuffers();
        index = 0;
        return has_more_space;
    }
}
