/*
 * Frames protobuf messages over a socket. Each message is wrapped in an envelope holding an
 * integer type code and the serialized payload, and the envelope is preceded by an 8-byte header
 * carrying a magic number and the envelope length, both in the host's native byte order. send
 * looks up the type code from the message's class. recv reads and checks the header, reads exactly
 * the body, and turns the code back into a message by reflectively calling that class's static
 * parseFrom. The static block builds the code-to-class tables that both directions rely on.
 */
package com.nortebex.udxfence;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.nortebex.sdk.UdfException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class UDxRPCMessage
{
	
	/**
	 * Any failure, including an unmapped message class or an I/O error, is rewrapped as
	 * SendFailedException, so socket callers handle a single type.
	 */
	public static void send(Socket sock, GeneratedMessageLite msg) throws SendFailedException {
		try {
			send(sock.getOutputStream(), msg);
		} catch (Exception e) {
			throw new SendFailedException(e);
		}
	}
	
	/**
	 * Header and body go out as two writes with no flush, so callers that need the bytes
	 * delivered, like the descriptor stream in acceptLoop, flush themselves.
	 */
	public static void send(OutputStream os, GeneratedMessageLite msg) throws
		UnrecognizedMsgTypeException, IOException {
		// Create an UDxMessage object:
		UDxMessages.UDxMessage realmsg = UDxMessages.UDxMessage.newBuilder()
				.setType(getTypeInt(msg))
				.setMsgData(msg.toByteString())
				.build();
		// serialize the UDxMessage object and send it:
		// 1. serialize:
		byte[] sermsg = realmsg.toByteArray();
		// 2. get length:
		int data_len = sermsg.length;
		// Construct byte array message header (magic number, body length) in
		// native byte ordering:
		ByteBuffer buf = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());
		// Example: a 300-byte envelope gives four bytes of the magic number, then 300 as four
		// bytes, both little-endian on x86 hosts, so the peer must share the host's byte order.
		byte[] msg_header = buf.putInt(UDxConstants.MsgMagicNumber)
				.putInt(data_len)
				.array();
		// 3. send:
		os.write(msg_header);
		os.write(sermsg);
	}

	/**
	 * Blocks until one full message arrives; a wrong magic number or negative length throws
	 * UdfException before any body byte is read, and end of stream partway through also throws.
	 */
	public static GeneratedMessageLite recv(Socket sock) throws IOException, UdfException {
		// This is the byte array received as a message header:
		byte[] msg_header = new byte[8];
		recvall(sock, msg_header);
		ByteBuffer buf = ByteBuffer.wrap(msg_header).order(ByteOrder.nativeOrder());
		int magicNumber = buf.getInt();
		if (magicNumber != UDxConstants.MsgMagicNumber) {
			throw new UdfException(0, String.format("Got UDx message with header = 0x%x",
					magicNumber));
		}
		int data_len = buf.getInt();
		// The length is read as a signed int, so a value with the high bit set comes out negative
		// and is rejected; zero passes, giving an empty body whose envelope parses with type 0,
		// which makeMessage rejects as unrecognized.
		if (data_len < 0) {
			throw new UdfException(0, String.format("Got UDx message with body length = %d",
					data_len));
		}
		// Receive the length of serialized UDxMessage object, precisely:
		byte[] msg_body = recvBody(sock, data_len);
		// A body that is not a valid envelope makes parseFrom throw
		// InvalidProtocolBufferException, an IOException, which propagates to the caller.
		UDxMessages.UDxMessage realmsg = UDxMessages.UDxMessage.parseFrom(msg_body);
		return makeMessage(realmsg.getType(), realmsg.getMsgData());
	}
	
	private static byte[] recvBody(Socket sock, int bodyLen) throws IOException, UdfException {
		InputStream is = sock.getInputStream();
		// Reads at most 64 KiB per call, so a large declared length does not allocate the whole
		// buffer up front; e.g. 150000 bytes takes at least three reads of up to 65536, 65536 and
		// 18928 bytes.
		int chunkLen = Math.min(bodyLen, 65536);
		ByteArrayOutputStream body = new ByteArrayOutputStream(chunkLen);
		byte[] chunk = new byte[chunkLen];
		int remaining = bodyLen;
		while (remaining > 0) {
			// read may return fewer bytes than asked, so only the r bytes actually read are copied
			// and subtracted from remaining.
			int r = is.read(chunk, 0, Math.min(chunk.length, remaining));
			if (r < 0) {
				throw new UdfException(0, 
						"Socket " + sock.toString() + " has been closed abnormally");
			}
			body.write(chunk, 0, r);
			remaining -= r;
		}
		return body.toByteArray();
	}

	/**
	 * Fills the whole buffer or throws; used for the fixed 8-byte header, where a short read would
	 * misalign the magic number and length.
	 */
	private static void recvall(Socket sock, byte[] buf) throws IOException, UdfException {
		InputStream is = sock.getInputStream();
		int len = 0;
		while (len < buf.length) {
			int r = is.read(buf, len, buf.length - len);
			if (r < 0) {
				throw new UdfException(0, 
						"Socket " + sock.toString() + " has been closed abnormally");
			} else {
				len += r;
			}
		}
	}

	/**
	 * An unknown code throws UdfException to the caller, while a class lacking a static
	 * parseFrom(ByteString), or a payload that fails to parse, ends the process with status 1.
	 */
	private static GeneratedMessageLite makeMessage(int msgType, ByteString msgData) throws UdfException {
		Class<?> msgClass = msgTypeToMsgClass.get(msgType);
		if (msgClass == null) {
			throw new UdfException(0, "Got unrecognized message type = " + msgType);
		}
		Method parseFrom = null;
		try {
			parseFrom = msgClass.getMethod("parseFrom", ByteString.class);
			if (Modifier.isStatic(parseFrom.getModifiers()) == false) {
				UDxLogger.getInstance().writeLog("Parse method is not static for message type %d", msgType);
				System.exit(1);
			}
		} catch (NoSuchMethodException e) {
			UDxLogger.getInstance().writeLog(e);
			UDxLogger.getInstance().writeLog("Can't find parse method for message type %d", msgType);
			System.exit(1);
		}
		Object msg = null;
		try {
			// parseFrom is static, so the receiver is null; msgData holds the inner message bytes,
			// not the envelope.
			msg = parseFrom.invoke(null, msgData);
		} catch (Exception e) {
			UDxLogger.getInstance().writeLogException(e, "Failed to parse message");
			System.exit(1);
		}
		return (GeneratedMessageLite) msg;
	}

	private static int getTypeInt(GeneratedMessageLite msg) throws UnrecognizedMsgTypeException {
		// Lookup is by exact runtime class, so a subclass of a mapped message class is not found
		// and raises UnrecognizedMsgTypeException.
		Integer typeInt = msgClassToMsgType.get(msg.getClass());
		if (typeInt == null)
		{
			throw new UnrecognizedMsgTypeException(
					"Got undefined UDx message with class " + msg.getClass().getName());
		}
		return typeInt;
	}
	
	/**
	 * Both tables are filled once in the static initializer and only read afterwards.
	 */
	private final static Map<Class, Integer> msgClassToMsgType = new HashMap<Class, Integer>();
	private final static Map<Integer, Class> msgTypeToMsgClass = new HashMap<Integer, Class>();
	
	static {
		// Each code must be unique and must match the numbering the peer uses; if two classes
		// shared a code, the reverse table would keep whichever one the HashMap iteration visits
		// last.
		msgClassToMsgType.put(UDxMessages.ExecutionError.class, 1);
		msgClassToMsgType.put(UDxMessages.ExitProcess.class, 2);
		msgClassToMsgType.put(UDxMessages.CloseSocket.class, 3);
		msgClassToMsgType.put(UDxMessages.SetDebugLog.class, 4);
		msgClassToMsgType.put(UDxMessages.UDxZygoteProcessReady.class, 5);
		
		msgClassToMsgType.put(UDxMessages.UDxSideProcessProbe.class, 6);
		msgClassToMsgType.put(UDxMessages.UDxSideProcessAlive.class, 7);
		msgClassToMsgType.put(UDxMessages.InvokeLogRotate.class, 8);
		msgClassToMsgType.put(UDxMessages.ReturnLogRotate.class, 9);
		
		msgClassToMsgType.put(UDxMessages.InvokeGetUDxSideProcessInfo.class, 10);
		msgClassToMsgType.put(UDxMessages.ReturnGetUDxSideProcessInfo.class, 11);
		
		msgClassToMsgType.put(UDxMessages.InvokeSetExecContext.class, 12);
		msgClassToMsgType.put(UDxMessages.ReturnSetExecContext.class, 13);
		msgClassToMsgType.put(UDxMessages.InvokeGetLibraryInfo.class, 14);
		msgClassToMsgType.put(UDxMessages.ReturnGetLibraryInfo.class, 15);
		
		msgClassToMsgType.put(UDxMessages.InvokeGetLibraryManifest.class, 16);
		msgClassToMsgType.put(UDxMessages.ReturnGetLibraryManifest.class, 17);
		
		msgClassToMsgType.put(UDxMessages.InvokeSetupParamReader.class, 18);
		msgClassToMsgType.put(UDxMessages.ReturnSetupParamReader.class, 19);
		
		msgClassToMsgType.put(UDxMessages.InvokeSetResourceLimit.class, 20);
		msgClassToMsgType.put(UDxMessages.ReturnSetResourceLimit.class, 21);
		
		msgClassToMsgType.put(UDxMessages.InvokeCheckLibrary.class, 22);
		msgClassToMsgType.put(UDxMessages.ReturnCheckLibrary.class, 23);
		msgClassToMsgType.put(UDxMessages.InvokeGetUdxType.class, 24);
		msgClassToMsgType.put(UDxMessages.ReturnGetUdxType.class, 25);
		msgClassToMsgType.put(UDxMessages.InvokeGetPrototype.class, 26);
		msgClassToMsgType.put(UDxMessages.ReturnGetPrototype.class, 27);
		
		msgClassToMsgType.put(UDxMessages.InvokeGetReturnType.class, 28);
		msgClassToMsgType.put(UDxMessages.ReturnGetReturnType.class, 29);
		msgClassToMsgType.put(UDxMessages.InvokeGetParameterType.class, 30);
		msgClassToMsgType.put(UDxMessages.ReturnGetParameterType.class, 31);
		
		msgClassToMsgType.put(UDxMessages.InvokeGetUDTTotalPhaseNumber.class, 32);
		msgClassToMsgType.put(UDxMessages.ReturnGetUDTTotalPhaseNumber.class, 33);
		
		msgClassToMsgType.put(UDxMessages.InvokeGetPerInstanceResources.class, 34);
		msgClassToMsgType.put(UDxMessages.ReturnGetPerInstanceResources.class, 35);
		
		msgClassToMsgType.put(UDxMessages.InvokeSetup.class, 36);
		msgClassToMsgType.put(UDxMessages.ReturnSetup.class, 37);
		msgClassToMsgType.put(UDxMessages.InvokeDestroy.class, 38);
		msgClassToMsgType.put(UDxMessages.ReturnDestroy.class, 39);
		msgClassToMsgType.put(UDxMessages.InvokeCancel.class, 40);
		msgClassToMsgType.put(UDxMessages.ReturnCancel.class, 41);
		
		msgClassToMsgType.put(UDxMessages.InvokeSetupBlockInfo.class, 42);
		msgClassToMsgType.put(UDxMessages.ReturnSetupBlockInfo.class, 43);
		
		msgClassToMsgType.put(UDxMessages.InvokeProcessBlock.class, 44);
		msgClassToMsgType.put(UDxMessages.ReturnProcessBlock.class, 45);
		
		msgClassToMsgType.put(UDxMessages.InvokeProcessPartition.class, 46);
		msgClassToMsgType.put(UDxMessages.ReturnProcessPartition.class, 47);
		
		msgClassToMsgType.put(UDxMessages.InvokeGetWriteableBlock.class, 48);
		msgClassToMsgType.put(UDxMessages.ReturnGetWriteableBlock.class, 49);
		msgClassToMsgType.put(UDxMessages.InvokeReadNextBlock.class, 50);
		msgClassToMsgType.put(UDxMessages.ReturnReadNextBlock.class, 51);

		msgClassToMsgType.put(UDxMessages.InvokePlanUDL.class, 52);
		msgClassToMsgType.put(UDxMessages.ReturnPlanUDL.class, 53);
		msgClassToMsgType.put(UDxMessages.InvokePrepareUDL.class, 54);
		msgClassToMsgType.put(UDxMessages.ReturnPrepareUDL.class, 55);
		msgClassToMsgType.put(UDxMessages.InvokeCreateNextUDSource.class, 56);
		msgClassToMsgType.put(UDxMessages.ReturnCreateNextUDSource.class, 57);
		
		msgClassToMsgType.put(UDxMessages.InvokeSetupUDL.class, 58);
		msgClassToMsgType.put(UDxMessages.ReturnSetupUDL.class, 59);
		
		msgClassToMsgType.put(UDxMessages.InvokeProcessUDL.class, 60);
		msgClassToMsgType.put(UDxMessages.ReturnProcessUDL.class, 61);
		
		msgClassToMsgType.put(UDxMessages.InvokeDestroyUDL.class, 62);
		msgClassToMsgType.put(UDxMessages.ReturnDestroyUDL.class, 63);
		
		msgClassToMsgType.put(UDxMessages.InvokeGetReturnTypeParser.class, 64);
		msgClassToMsgType.put(UDxMessages.InvokeSetupContext.class, 65);
		msgClassToMsgType.put(UDxMessages.ReturnSetupContext.class, 66);
		
		msgClassToMsgType.put(UDxMessages.InvokeDFSOpenForRead.class, 67);
		msgClassToMsgType.put(UDxMessages.ReturnDFSOpenForRead.class, 68);
		msgClassToMsgType.put(UDxMessages.InvokeDFSRead.class, 69);
		msgClassToMsgType.put(UDxMessages.ReturnDFSRead.class, 70);
		msgClassToMsgType.put(UDxMessages.InvokeDFSSeek.class, 71);
		msgClassToMsgType.put(UDxMessages.ReturnDFSSeek.class, 72);
		
		msgClassToMsgType.put(UDxMessages.InvokeDFSWrite.class, 73);
		msgClassToMsgType.put(UDxMessages.ReturnDFSWrite.class, 74);
		msgClassToMsgType.put(UDxMessages.InvokeDFSClose.class, 75);
		msgClassToMsgType.put(UDxMessages.ReturnDFSClose.class, 76);
		
		msgClassToMsgType.put(UDxMessages.InvokeDFSDelete.class, 79);
		msgClassToMsgType.put(UDxMessages.ReturnDFSDelete.class, 80);
		
		msgClassToMsgType.put(UDxMessages.InvokeDFSInit.class, 81);
		msgClassToMsgType.put(UDxMessages.ReturnDFSInit.class, 82);
		msgClassToMsgType.put(UDxMessages.InvokeDFSOpenForWrite.class, 83);
		msgClassToMsgType.put(UDxMessages.ReturnDFSOpenForWrite.class, 84);
		
		msgClassToMsgType.put(UDxMessages.InvokeDFSList.class, 85);
		msgClassToMsgType.put(UDxMessages.ReturnDFSList.class, 86);
		
		msgClassToMsgType.put(UDxMessages.InvokeGetUDLIsSourceApportionable.class, 87);
		msgClassToMsgType.put(UDxMessages.ReturnGetUDLIsSourceApportionable.class, 88);
		
		// The reverse table is derived from the forward one, so adding a single pair above updates
		// both directions.
		for (Map.Entry<Class, Integer> entry : msgClassToMsgType.entrySet()) {
			msgTypeToMsgClass.put(entry.getValue(), entry.getKey());
		}
	}
}
