package com.nortebex.udxfence;

import com.google.protobuf.GeneratedMessageLite;
import com.nortebex.sdk.DestroyInvocation;
import com.nortebex.sdk.PartitionReader;
import com.nortebex.sdk.UdfException;

import java.net.Socket;

/**
 * Implementation of a fenced PartitionReader
 * 
 */
public class FencedPartitionReader extends PartitionReader {

    /** The socket to communicate with the server */
    private Socket sock;

    /** The timer used to calculate CPU usage time */
    private CpuTimer timer;

    public FencedPartitionReader(Socket sock, CpuTimer timer) {
        super();
        this.sock = sock;
        this.timer = timer;
    }

    /**
     * Asks the server for the next block and reports, with the request, the CPU time spent since
     * the timer last started. The timer restarts only after a valid reply, so waiting on the
     * server is never counted. A destroy or unexpected reply leaves it stopped.
     */
    @Override
    public boolean readNextBlock() throws UdfException, DestroyInvocation {
        // turn off the timer and report the used CPU time since the last
        // block read
        timer.endTimer();

        GeneratedMessageLite msg = null;

        UDxMessages.InvokeReadNextBlock need_input_msg =
                UDxMessages.InvokeReadNextBlock.newBuilder().setExecTimeMs(
                        timer.getTimedInterval()).build();
        try {
            UDxRPCMessage.send(sock, need_input_msg);
        } catch (SendFailedException e) {
            throw new UdfException(0, "Can't send() in readNextBlock() ", e);
        }
        
        try {
            msg = UDxRPCMessage.recv(sock);
        } catch (Exception e) {
            throw new UdfException(0, "Can't recv() in readNextBlock() ", e);
        }

        if (msg instanceof UDxMessages.InvokeDestroy) {
            // there was an error while processing, the server wants the
            // container to close the sandbox
            throw new DestroyInvocation(UDxExecContext
                    .deserializeSizedColumnTypes(((UDxMessages.InvokeDestroy) msg).getArgTypes()));
        }

        else if (!(msg instanceof UDxMessages.ReturnReadNextBlock)) {
            throw new UdfException(0, "Unexpected message type from server in readNextBlock(): "
                    + msg.toString());
        }

        // turn on the timer as we process the block
        timer.startTimer();

        UDxMessages.ReturnReadNextBlock recv_msg = (UDxMessages.ReturnReadNextBlock) msg;

        // No data marks the end of the partition. The reader is not cleared in that case.
        if (!recv_msg.getHasData()) {
            return false;
        }

        // Cleared before deserializing, so the new block replaces the previous one instead of
        // adding to it.
        clear();
        try {
            UDxExecContext.deserializeBlock(recv_msg.getBlock(), this);
        } catch (UdfException e) {
            throw new UdfException(0, "Received invalid block, failed to deserialize: ", e);
        }
        
        return true;
    }

}
