/*
 * Starts the side process from its command line and sets up the log file. acceptLoop then opens a
 * listening socket on a free port and writes that port, with a PID, as one framed message to an
 * inherited native file descriptor. After that it hands each accepted connection to a new thread
 * running an execution context, and all contexts share one object registry. A background thread
 * polls /proc every 200 ms and exits the process once its parent or grandparent PID changes. The
 * PID helpers read the runtime MXBean name and Linux /proc stat files.
 */
package com.nortebex.udxfence;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Scanner;

/**
 * This is the main class of Java UDx side process.
 */
public class UDxSideProcess
{
	/**
	 * The main loop of Java UDx side process.
	 * 
	 * @param args exactly five command line arguments are expected:
	 *             <server_sock> <session_id> <debug-log-on/other> <log_dir> <unused>
	 */
	public void go(String[] args) {
        // Built only for the startup echo; each argument gets a leading space, e.g. arguments 7
        // and abc print as " 7 abc".
        String commandLine = new String();
        for (int ii = 0; ii < args.length; ii++) {
            commandLine = commandLine + " ";
            commandLine = commandLine + args[ii];
        }
        System.out.print("Starting UDxSideProcess for language Java\n");
        System.out.print("   with arguments: ");
        System.out.println(commandLine);

		// acceptLoop never returns normally, so only a wrong argument count reaches the error exit
		// below.
		if (args.length == 5)
		{
			int vertica_sock = 0;
			try
			{
				vertica_sock = Integer.parseInt(args[0]);
			} catch (NumberFormatException e)
			{
				System.err.printf(
						"Error parsing socket as an integer: %s", args[0]);
				System.exit(1);
			}
			String sessionID = args[1];
			// Debug logging is on only when the third argument equals UDxConstants.DEBUG_LOG_ON
			// exactly; any other text leaves it off.
			boolean debugLogEnabled = UDxConstants.DEBUG_LOG_ON.equals(args[2]);
			// Logger setup must come before everything that logs, including acceptLoop and its
			// monitor thread.
			UDxLogger.getInstance().setup(args[3], debugLogEnabled);
			UDxLogger.getInstance().writeLog("UDx side process (Java) started");
			acceptLoop(vertica_sock, sessionID);
		}
		System.err.println("Java UDx: Wrong command line");
        System.exit(1);
	}

	/**
	 * A class monitoring parent process status. Exits if the parent or grandparent
	 * process exits since there's no point to keep UDxSideProcess running.
	 */
	private class ParentProcessMonitor implements Runnable
	{
		@Override
		public void run()
		{
			// The original PIDs are captured once; on Linux a process whose parent exits is
			// reparented, so a changed parent PID signals that exit.
			int orig_parent_pid = getParentPid(getPid());
			int orig_grand_parent_pid = getParentPid(orig_parent_pid);
			while (true) // Loop until parent process exits.
			{
				// check parent process status
				int parent_pid = getParentPid(getPid());
				if (parent_pid != orig_parent_pid)
				{
					UDxLogger.getInstance().writeLog("Parent process has exited, now exiting this process...");
					System.exit(0);
				}
				// check grandparent process status
				int grand_parent_pid = getParentPid(parent_pid);
				if (grand_parent_pid != orig_grand_parent_pid)
				{
					UDxLogger.getInstance().writeLog("Grand Parent process has exited, now exiting this process...");
					System.exit(0);
				}
				//check again after 200ms
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
					// ignore
				}
			}
		};
	};

	/**
	 * Accept loop: accepts client (UDx worker thread) connections and creates new
	 * threads to handle them.
	 * 
	 * @param vertica_sock socket Vertica expects to be notified of our port through 
	 * @param sessionID the session ID passed from Vertica
	 */
	private void acceptLoop(int vertica_sock, String sessionID)
	{
		// Create a thread monitoring parent process
		new Thread(new ParentProcessMonitor()).start();
		// Create our own socket for accepting connections from Vertica worker:
		ServerSocket udx_sp_sock = null;
		try
		{
			// Port 0 asks the OS for any free port, which is read back with getLocalPort when the
			// reply is built.
			udx_sp_sock = new ServerSocket(0); // argument = 0 --> allocate a free port
		} catch (IOException e)
		{
			UDxLogger.getInstance().writeLog(e);
			UDxLogger.getInstance().writeLog("Could not create a ServerSocket");
			System.exit(1);
		}
		
		// Informing Vertica about our port number
		FileDescriptor vertica_fd = wrapNativeFileDescriptor(vertica_sock);
		if (vertica_fd == null)
		{
			UDxLogger.getInstance().writeLog(
					"Could not convert native fd %d into Java\n", vertica_sock);
			System.exit(1);
		}
		FileOutputStream os = new FileOutputStream(vertica_fd);
		try
		{
			// The PID sent is this process's parent's PID, not its own.
			int pid = getParentPid(getPid());
			UDxMessages.ReturnGetUDxSideProcessInfo msg = UDxMessages.ReturnGetUDxSideProcessInfo.newBuilder()
				.setPort(Integer.toString(udx_sp_sock.getLocalPort()))
				.setPid(pid)
				.build();
			UDxRPCMessage.send(os, msg);
			os.flush();
			// Closing the stream also closes the inherited descriptor, so this one reply is its
			// only use.
			os.close();
		} catch (UnrecognizedMsgTypeException e)
		{
			UDxLogger.getInstance().writeLog(e);
			System.exit(1);
		} catch (IOException e)
		{
			UDxLogger.getInstance().writeLog(e);
			UDxLogger.getInstance().writeLog("Could not connect to Vertica, exiting...");
			System.exit(1);
		}
		// Registry mapping UDx exec context IDs to exec contexts
		UDxObjectRegistry udxObjectRegistry = new UDxObjectRegistry();
		
		while (true)
		{
			Socket thread_sock = null;
			try
			{
				thread_sock = udx_sp_sock.accept();
				// Create an execution context for the accepted client:
				UDxExecContext runUDxObj = new UDxExecContext(thread_sock, udxObjectRegistry);
				Thread thread = new Thread(runUDxObj);
				thread.start();
				UDxLogger.getInstance().debugLog("Created thread 0x%02x on socket=%s",
						thread.getId(), thread_sock.toString());
			} catch (IOException e)
			{
				// A failed accept is logged and the loop continues with the same server socket.
				UDxLogger.getInstance().writeLogException(e, "Accept failed");
			}
		}
	}
	

	public static String getPidStr() {
		String procName = ManagementFactory.getRuntimeMXBean().getName();
		// On HotSpot JVMs the name is commonly pid@hostname, and the part before the first @ is
		// taken.
		String[] ss = procName.split("@");
		return ss[0];
	}

	public static int getPid() {
		int res = 0;
		String pidStr = getPidStr();
		try
		{
			res = Integer.parseInt(pidStr);
		} catch (NumberFormatException e)
		{
			System.err.printf(
					"Error parsing PID into an integer: %s", pidStr);
			System.exit(1);
		}
		return res;
	}

	public static int getParentPid(int pid) {
		StringBuilder sb = new StringBuilder();
		// Reads the Linux-only /proc/<pid>/stat; a missing or unreadable file, e.g. for a PID that
		// no longer exists, exits the process with status 1.
		sb.append("/proc/").append(pid).append("/stat");
		int ppid = 0;
		// the fourth field of /proc/<pid>/stat is the parent PID
		try (Scanner scanner = new Scanner(new FileReader(new File(sb.toString())))) {
			// Skips the first three whitespace-separated tokens (pid, command name and state), so
			// the fourth token is read as the parent PID.
			scanner.next();
			scanner.next();
			scanner.next();
			ppid = scanner.nextInt();
		} catch (Exception e) {
			UDxLogger.getInstance().writeLog(e);
			System.exit(1);
		}

		return ppid;
	}
	
	private FileDescriptor wrapNativeFileDescriptor(int nativeFD) {
		Class<FileDescriptor> clazz = FileDescriptor.class;
		Constructor<FileDescriptor> ctor;
		try {
			ctor = clazz.getDeclaredConstructor(int.class);
		} catch (SecurityException e) {
			UDxLogger.getInstance().writeLog(e);
			return null;
		} catch (NoSuchMethodException e) {
			UDxLogger.getInstance().writeLog(e);
			return null;
		}
		// FileDescriptor's int constructor is not public, so it is reached by reflection; any
		// failure here returns null, which acceptLoop treats as fatal.
		ctor.setAccessible(true);
		try {
			return ctor.newInstance(nativeFD);
		} catch (IllegalArgumentException e) {
			UDxLogger.getInstance().writeLog(e);
			return null;
		} catch (InstantiationException e) {
			UDxLogger.getInstance().writeLog(e);
			return null;
		} catch (IllegalAccessException e) {
			UDxLogger.getInstance().writeLog(e);
			return null;
		} catch (InvocationTargetException e) {
			UDxLogger.getInstance().writeLog(e);
			return null;
		}
	}
}
