/*
 * Client for file operations served by the database process, carried over the socket passed at
 * construction. Each public method builds one request message, hands it to performRPC, checks that
 * the reply has the matching return type and unpacks it. performRPC sends, then blocks for exactly
 * one reply on the same socket, so calls are strictly sequential and one request must be answered
 * before the next is sent. Reads and writes larger than MAX_CHUNK_SIZE are split into several
 * round trips. Reader and writer ids returned by the open methods are the handles later passed to
 * read, seek, write and the close methods.
 */
package com.nortebex.udxfence;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.nortebex.sdk.DFSFile;
import com.nortebex.sdk.DestroyInvocation;
import com.nortebex.sdk.FileManager;
import com.nortebex.sdk.UdfException;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FencedFileManager extends FileManager {

    /** The socket for connecting back to server */
    private Socket sockfd;

    /**
     * Maximum chunk size to read or write in a single RPC message.
     */
    private static int MAX_CHUNK_SIZE = 68000000;

    /**
     * The socket is kept by reference and shared by every RPC this manager makes; it is not opened
     * or closed here.
     */
    public FencedFileManager(Socket sfd) {
        sockfd = sfd;
    }

    /**
     * Any send failure and any exception from recv are wrapped in UdfException, and an
     * InvokeDestroy reply is turned into DestroyInvocation, so callers only need to test for their
     * own expected return type.
     */
    private GeneratedMessageLite performRPC(GeneratedMessageLite send_msg) throws UdfException,
            DestroyInvocation {

        GeneratedMessageLite msg = null;
        try {
            UDxRPCMessage.send(sockfd, send_msg);
        } catch (SendFailedException e) {
            throw new UdfException(0, "Can't send() in performRPC() ", e);
        }

        try {
            msg = UDxRPCMessage.recv(sockfd);
        } catch (Exception e) {
            throw new UdfException(0, "Can't recv() in getWriteableBlock() ", e);
        }

        // Checked before the caller's type test, because the server can answer any request with a
        // destroy order instead of the expected reply.
        if (msg instanceof UDxMessages.InvokeDestroy) {
            // there was an error while processing, the server wants the
            // container to close the sandbox
            throw new DestroyInvocation(UDxExecContext
                    .deserializeSizedColumnTypes(((UDxMessages.InvokeDestroy) msg).getArgTypes()));
        }

        return msg;
    }

    /**
     * Returns the server-assigned reader id, to be used with read, seek and closeReader.
     */
    public long openForRead(String fileName) throws UdfException, DestroyInvocation {
        UDxMessages.InvokeDFSOpenForRead send_msg =
                UDxMessages.InvokeDFSOpenForRead.newBuilder().setFilename(fileName).build();
        GeneratedMessageLite msg = performRPC(send_msg);

        if (!(msg instanceof UDxMessages.ReturnDFSOpenForRead)) {
            throw new UdfException(0, "Unexpected message type from server in OpenForRead(): "
                    + msg.toString());
        }

        UDxMessages.ReturnDFSOpenForRead recv_msg = (UDxMessages.ReturnDFSOpenForRead) msg;

        return recv_msg.getReaderId();
    }

    /**
     * Break down the size in the single read request into chunks of size
     * MAX_CHUNK_SIZE, send a RPC for each chunk. At last, return the total size
     * of the read.
     * 
     */
    public int read(long readerID, ByteBuffer buffer, int size) throws UdfException,
            DestroyInvocation {
        int remaining = size;
        int readSoFar = 0;
        int chunk_size = 0;
        int readSize = 0;

        // Example: size 150000000 asks for 68000000, 68000000, then 14000000 bytes. The loop also
        // stops as soon as a reply carries fewer bytes than requested, which is taken as the end
        // of the available data, so the result can be less than size. With size 0 one zero-byte
        // request is still sent and 0 is returned.
        do {
            chunk_size = remaining > MAX_CHUNK_SIZE ? MAX_CHUNK_SIZE : remaining;

            UDxMessages.InvokeDFSRead send_msg =
                    UDxMessages.InvokeDFSRead.newBuilder().setReaderId(readerID).setSize(chunk_size)
                            .build();
            GeneratedMessageLite msg = performRPC(send_msg);

            if (!(msg instanceof UDxMessages.ReturnDFSRead)) {
                throw new UdfException(0, "Unexpected message type from server in read(): "
                        + msg.toString());
            }

            UDxMessages.ReturnDFSRead recv_msg = (UDxMessages.ReturnDFSRead) msg;

            // The reply's data is appended at the buffer's current position, so the caller's
            // buffer must have room for size bytes from there.
            readSize = recv_msg.getData().size();
            if (readSize > remaining) {
                throw new UdfException(0, "Read size " + readSize
                        + " greater than remaining capacity " + remaining);
            }

            // copyfrom ByteString to ByteBuffer, at the parameter buffer
            recv_msg.getData().copyTo(buffer);

            readSoFar += readSize;
            remaining -= readSize;

        } while ((remaining > 0) && (readSize == chunk_size));
        return readSoFar;
    }

    /**
     * Offset and origin are passed through unchanged; the returned value is the new position
     * reported by the server.
     */
    public long seek(long readerID, long offset, int origin) throws UdfException, DestroyInvocation {

        UDxMessages.InvokeDFSSeek send_msg =
                UDxMessages.InvokeDFSSeek.newBuilder().setReaderId(readerID).setOffset(offset)
                        .setOrigin(origin).build();
        GeneratedMessageLite msg = performRPC(send_msg);

        if (!(msg instanceof UDxMessages.ReturnDFSSeek)) {
            throw new UdfException(0, "Unexpected message type from server in seek(): "
                    + msg.toString());
        }

        UDxMessages.ReturnDFSSeek recv_msg = (UDxMessages.ReturnDFSSeek) msg;
        return recv_msg.getNewOffset();
    }

    public long openForWrite(String fName, DFSFile.DFSScope dfsScope,
            DFSFile.DFSDistribution dfsDistrib) throws UdfException, DestroyInvocation {

        // Scope and distribution go on the wire as enum ordinals, so reordering the DFSFile enum
        // constants would change the values the server receives.
        UDxMessages.InvokeDFSOpenForWrite send_msg =
                UDxMessages.InvokeDFSOpenForWrite.newBuilder().setFilename(fName)
                        .setScope(dfsScope.ordinal()).setDistribution(dfsDistrib.ordinal()).build();
        GeneratedMessageLite msg = performRPC(send_msg);

        if (!(msg instanceof UDxMessages.ReturnDFSOpenForWrite)) {
            throw new UdfException(0, "Unexpected message type from server in openForWrite(): "
                    + msg.toString());
        }

        UDxMessages.ReturnDFSOpenForWrite recv_msg = (UDxMessages.ReturnDFSOpenForWrite) msg;
        return recv_msg.getWriterId();
    }

    /**
     * Sends the bytes between the buffer's position and limit; on success it leaves the position
     * at the limit and returns the count.
     */
    public int write(long writerID, ByteBuffer buffer) throws UdfException, DestroyInvocation {

        int remaining = buffer.remaining();
        int curPos = buffer.position();

        ByteString bs;
        int chunk_size;

        // An empty buffer is rejected before any message is sent.
        if (remaining == 0) {
            throw new UdfException(
                    0,
                    String
                            .format(
                                    "Zero bytes remaining in the buffer for writing out to the file. "
                                            + "Current position of the buffer is %d and the limit is %d.",
                                    buffer.position(), buffer.limit()));
        }

        int writtenSoFar = 0;

        do {
            chunk_size = remaining > MAX_CHUNK_SIZE ? MAX_CHUNK_SIZE : remaining;

            // copyFrom reads chunk_size bytes and advances the buffer's position, so successive
            // chunks follow one another. Example: 100000000 bytes go out as 68000000 then
            // 32000000.
            bs = ByteString.copyFrom(buffer, chunk_size);
            UDxMessages.InvokeDFSWrite send_msg =
                    UDxMessages.InvokeDFSWrite.newBuilder().setWriterId(writerID).setData(bs)
                            .build();

            GeneratedMessageLite msg = performRPC(send_msg);

            if (!(msg instanceof UDxMessages.ReturnDFSWrite)) {
                throw new UdfException(0, "Unexpected message type from server in write(): "
                        + msg.toString());
            }

            UDxMessages.ReturnDFSWrite recv_msg = (UDxMessages.ReturnDFSWrite) msg;

            // The reply size must equal the chunk exactly; a short write first moves the position
            // to just after the bytes the server confirmed, so the caller can see how much was
            // written before the exception.
            if (recv_msg.getSize() < chunk_size) {
                writtenSoFar += recv_msg.getSize();
                buffer.position(curPos + writtenSoFar);

                throw new UdfException(0, "Actual bytes written " + recv_msg.getSize()
                        + " less than requested bytes to write " + chunk_size);
            } else if (recv_msg.getSize() > chunk_size) {
                throw new UdfException(0, "Actual bytes written " + recv_msg.getSize()
                        + " more than requested bytes to write " + chunk_size);
            }

            writtenSoFar += recv_msg.getSize();
            remaining -= recv_msg.getSize();

        } while (remaining > 0);

        // Sets the position from the starting point and the confirmed total rather than relying on
        // where copyFrom left it.
        buffer.position(curPos + writtenSoFar);

        return writtenSoFar;
    }

    /**
     * Readers and writers share one close message, told apart by the isRead flag.
     */
    public void closeReader(long readerID) throws UdfException, DestroyInvocation {

        UDxMessages.InvokeDFSClose send_msg =
                UDxMessages.InvokeDFSClose.newBuilder().setReaderWriterId(readerID).setIsRead(true)
                        .build();
        GeneratedMessageLite msg = performRPC(send_msg);

        if (!(msg instanceof UDxMessages.ReturnDFSClose)) {
            throw new UdfException(0, "Unexpected message type from server in closeReader(): "
                    + msg.toString());
        }
    }

    public void closeWriter(long writerID) throws UdfException, DestroyInvocation {
        UDxMessages.InvokeDFSClose send_msg =
                UDxMessages.InvokeDFSClose.newBuilder().setReaderWriterId(writerID).setIsRead(false)
                        .build();
        GeneratedMessageLite msg = performRPC(send_msg);

        if (!(msg instanceof UDxMessages.ReturnDFSClose)) {
            throw new UdfException(0, "Unexpected message type from server in closeWriter(): "
                    + msg.toString());
        }
    }

    /**
     * Returns 0 whenever the reply has the expected type; any other reply or a destroy order
     * becomes an exception.
     */
    public int deleteIt(String fileName, boolean isRecursive) throws UdfException,
            DestroyInvocation {

        UDxMessages.InvokeDFSDelete send_msg =
                UDxMessages.InvokeDFSDelete.newBuilder().setFilename(fileName)
                        .setIsRecursive(isRecursive).build();
        GeneratedMessageLite msg = performRPC(send_msg);

        if (!(msg instanceof UDxMessages.ReturnDFSDelete)) {
            throw new UdfException(0, "Unexpected message type from server in deleteIt(): "
                    + msg.toString());
        }

        return 0;
    }

    public List<DFSFile> listFiles(String fileName) throws UdfException, DestroyInvocation {

        UDxMessages.InvokeDFSList send_msg =
                UDxMessages.InvokeDFSList.newBuilder().setFilename(fileName).build();
        GeneratedMessageLite msg = performRPC(send_msg);

        if (!(msg instanceof UDxMessages.ReturnDFSList)) {
            throw new UdfException(0, "Unexpected message type from server in listFiles(): "
                    + msg.toString());
        }

        List<DFSFile> fileList = new ArrayList<DFSFile>();
        UDxMessages.ReturnDFSList recv_msg = (UDxMessages.ReturnDFSList) msg;
        // Each returned entry becomes a DFSFile tied to this manager; an empty reply yields an
        // empty list.
        for (int index = 0; index < recv_msg.getDfsfilesCount(); index++) {
            UDxMessages.ReturnDFSInit contained_msg = recv_msg.getDfsfiles(index);
            DFSFile file =
                    new DFSFile(contained_msg.getFilename(), this, contained_msg.getIsDir(),
                            contained_msg.getIsFile(), true, contained_msg.getSize());
            fileList.add(file);
        }
        return fileList;
    }

    public boolean initDFSFile(DFSFile file) throws UdfException, DestroyInvocation {
        UDxMessages.InvokeDFSInit send_msg =
                UDxMessages.InvokeDFSInit.newBuilder().setFilename(file.getName()).build();
        GeneratedMessageLite msg = performRPC(send_msg);

        if (!(msg instanceof UDxMessages.ReturnDFSInit)) {
            throw new UdfException(0, "Unexpected message type from server in initDFSFile(): "
                    + msg.toString());
        }

        UDxMessages.ReturnDFSInit recv_msg = (UDxMessages.ReturnDFSInit) msg;

        // Directory, file and size values are copied into the caller's DFSFile before the
        // existence flag is returned, whether or not the file exists.
        file.setDir(recv_msg.getIsDir());
        file.setFile(recv_msg.getIsFile());
        file.setSize(recv_msg.getSize());

        return recv_msg.getExists();
    }

    /**
     * Empty body, so nothing is released when this object is finalized.
     */
    @Override
    public void finalize() {
    }
}
