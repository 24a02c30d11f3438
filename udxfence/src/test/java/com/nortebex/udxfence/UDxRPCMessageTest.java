/*
 * Sends raw frames from a loopback peer that then closes, and checks the error UDxRPCMessage.recv
 * raises for each malformed case: a wrong magic number, a negative length, a body shorter than its
 * length, and an unknown message type.
 */
package com.nortebex.udxfence;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortebex.sdk.UdfException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class UDxRPCMessageTest {

    private static final int MAGIC = UDxConstants.MsgMagicNumber;

    /**
     * The frame is a 4-byte magic number, then a 4-byte body length, then the body, all in native
     * byte order.
     */
    private static byte[] frame(int magic, int length, byte[] body) {
        return ByteBuffer.allocate(8 + body.length).order(ByteOrder.nativeOrder()).putInt(magic)
                .putInt(length).put(body).array();
    }

    /**
     * @return the error of recv after the peer sends these bytes and closes
     */
    private static String recvError(byte[] bytes) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket server = new ServerSocket(0, 1, loopback);
                Socket sock = new Socket(loopback, server.getLocalPort())) {
            // The peer closes right after writing, so a short body runs into end of stream instead
            // of blocking.
            try (Socket peer = server.accept()) {
                peer.getOutputStream().write(bytes);
            }
            return assertThrows(UdfException.class, () -> UDxRPCMessage.recv(sock)).getMessage();
        }
    }

    @Test
    void rejectsWhatIsNoMessage() throws Exception {
        // 1234 is 0x4d2 in hex, the form the error shows.
        assertTrue(recvError(frame(1234, 0, new byte[0])).contains("header = 0x4d2"));
        assertTrue(recvError(frame(MAGIC, -1, new byte[0])).contains("body length = -1"));
        // The header claims 10 body bytes but only 3 follow.
        assertTrue(recvError(frame(MAGIC, 10, new byte[3])).contains("closed abnormally"));
        // The message is well formed, so only its type, 77, can be rejected.
        byte[] unknown = UDxMessages.UDxMessage.newBuilder().setType(77).build().toByteArray();
        assertTrue(recvError(frame(MAGIC, unknown.length, unknown))
                .contains("unrecognized message type = 77"));
    }
}
