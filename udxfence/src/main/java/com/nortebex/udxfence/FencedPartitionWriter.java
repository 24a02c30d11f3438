package com.nortebex.udxfence;

import com.google.protobuf.GeneratedMessageLite;
import com.nortebex.sdk.DestroyInvocation;
import com.nortebex.sdk.PartitionWriter;
import com.nortebex.sdk.SizedColumnTypes;
import com.nortebex.sdk.UdfException;
import com.nortebex.sdk.VerticaType;

import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Implementation of a fenced PartitionWriter
 * 
 */
public class FencedPartitionWriter extends PartitionWriter {

    /** The socket to communicate with the server */
    private Socket sock;

    /** The timer used to calculate CPU usage time */
    private CpuTimer timer;

    /** a protobuf class that contains the data to be sent back to the server */
    private UDxMessages.BlockData bd;

    /**
     * Leaves sock and timer null. setSock and setTimer must be called before getWriteableBlock
     * runs with rows written.
     */
    public FencedPartitionWriter(int nargs) {
        super(nargs);
    }

    public FencedPartitionWriter(int nargs, Socket sock, CpuTimer timer) {
        super(nargs);
        this.sock = sock;
        this.timer = timer;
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
                        + "count=%d, row size=%d). Increase the maxmemorysize "
                        + "of the JVM (max memory=%d, allocated memory=%d, free memory=%d)",
                        elem_size, count, row_size, mMax, mAlloc, mFree));
            }
            super.addCol(buf, elem_size, dt);
        }
    }

    /**
     * Sends the rows written so far and makes the buffers ready for the next block. With index 0
     * nothing is sent and true is returned, which covers the first call and any empty call.
     */
    @Override
    public boolean getWriteableBlock() throws UdfException, DestroyInvocation {
        // first time called from UdxExecContext we do not have anything to send
        // back to the server so skip this
        boolean has_more_space = true;

        if (index > 0) {
            // end timer
            // report the measured time to the server
            timer.endTimer();

            bd = UDxExecContext.serializeBlock(this);

            GeneratedMessageLite msg = null;
            UDxMessages.InvokeGetWriteableBlock block_finish_msg =
                    UDxMessages.InvokeGetWriteableBlock.newBuilder().setExecTimeMs(
                            timer.getTimedInterval()).setBlock(bd).build();
            try {
                UDxRPCMessage.send(sock, block_finish_msg);
            } catch (SendFailedException e) {
                throw new UdfException(0, "Can't send() in getWriteableBlock() ", e);
            }

            try {
                msg = UDxRPCMessage.recv(sock);
            } catch (Exception e) {
                throw new UdfException(0, "Can't recv() in getWriteableBlock() ", e);
            }

            if (msg instanceof UDxMessages.InvokeDestroy) {
                // there was an error while processing, the server wants the
                // container to close the sandbox
                throw new DestroyInvocation(UDxExecContext
                        .deserializeSizedColumnTypes(((UDxMessages.InvokeDestroy) msg)
                                .getArgTypes()));
            } else if (!(msg instanceof UDxMessages.ReturnGetWriteableBlock)) {
                throw new UdfException(0,
                        "Unexpected message type from server in getWriteableBlock(): "
                                + msg.toString());
            }
            
            // turn on the timer as we process the block
            timer.startTimer();

            UDxMessages.ReturnGetWriteableBlock recv_msg =
                    (UDxMessages.ReturnGetWriteableBlock) msg;
            // the control structures of the executor involve a check (has more
            // space) before the PartitionWriter is called to process the next
            // block of data. This check response is stored in this object
            has_more_space = recv_msg.getHasMoreSpace();
        }

        // Runs on every path, so even a call with no rows hands back reset buffers and a zero row
        // index.
        resetBuffers();
        index = 0;
        return has_more_space;
    }

    public Socket getSock() {
        return sock;
    }

    public void setSock(Socket sock) {
        this.sock = sock;
    }

    public CpuTimer getTimer() {
        return timer;
    }

    public void setTimer(CpuTimer timer) {
        this.timer = timer;
    }
}
