/*
 * Drives FencedFileManager over a loopback socket pair whose far end the test controls. Each test
 * first writes a canned reply message on the peer end and then calls the manager, so the manager
 * sends its request and finds the answer already waiting. The tests check that a short write fails
 * and still advances the buffer by the bytes reported, that an oversized read fails and leaves the
 * buffer untouched, and that a listing reply becomes DFSFile objects. Every test gets a fresh
 * connection in setup.
 */
package com.nortebex.udxfence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.nortebex.sdk.DFSFile;
import com.nortebex.sdk.UdfException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The manager against a peer whose reply waits in the socket before the request goes out.
 */
class FencedFileManagerTest {

    private ServerSocket server;
    private Socket peer;
    private FencedFileManager manager;

    @BeforeEach
    void connect() throws Exception {
        // Port 0 takes any free port, and the backlog of 1 is enough for the one client.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        manager = new FencedFileManager(new Socket(InetAddress.getLoopbackAddress(),
                server.getLocalPort()));
        // Accept runs after the client socket connects, which works because the connection waits
        // in the backlog until accepted.
        peer = server.accept();
    }

    @AfterEach
    void close() throws Exception {
        peer.close();
        server.close();
    }

    private void reply(GeneratedMessageLite msg) throws Exception {
        UDxRPCMessage.send(peer, msg);
    }

    @Test
    void aShortWriteIsAnErrorThatLeavesThePositionAfterTheBytesWritten() throws Exception {
        // The peer reports that only 4 of the 10 requested bytes were written.
        reply(UDxMessages.ReturnDFSWrite.newBuilder().setSize(4).build());
        ByteBuffer buffer = ByteBuffer.wrap(new byte[10]);
        UdfException e = assertThrows(UdfException.class, () -> manager.write(7, buffer));
        assertTrue(e.getMessage().contains("less than requested"));
        // The position moves by the 4 bytes reported, not by the 10 asked for and not back to 0.
        assertEquals(4, buffer.position());
    }

    @Test
    void aReadLongerThanAskedForIsAnError() throws Exception {
        // The reply carries 8 bytes against a request for 5, so the read must fail.
        reply(UDxMessages.ReturnDFSRead.newBuilder().setData(ByteString.copyFrom(new byte[8])).build());
        ByteBuffer buffer = ByteBuffer.allocate(8);
        UdfException e = assertThrows(UdfException.class, () -> manager.read(7, buffer, 5));
        assertTrue(e.getMessage().contains("greater than remaining"));
        // Position 0 shows that none of the oversized data was copied into the buffer.
        assertEquals(0, buffer.position());
    }

    @Test
    void aListingBecomesFiles() throws Exception {
        // Each listing entry is a ReturnDFSInit, whose name, directory or file flag and size
        // become the DFSFile fields checked below.
        reply(UDxMessages.ReturnDFSList.newBuilder()
                .addDfsfiles(UDxMessages.ReturnDFSInit.newBuilder().setFilename("d").setIsDir(true))
                .addDfsfiles(UDxMessages.ReturnDFSInit.newBuilder().setFilename("d/f").setIsFile(true)
                        .setSize(12))
                .build());
        List<DFSFile> files = manager.listFiles("d");
        assertEquals(2, files.size());
        assertEquals("d", files.get(0).getName());
        assertTrue(files.get(0).isDir());
        assertFalse(files.get(0).isFile());
        assertEquals("d/f", files.get(1).getName());
        // The entry marked as a file must also report that it exists.
        assertTrue(files.get(1).isFile() && files.get(1).exists());
        assertEquals(12, files.get(1).getSize());
    }
}
