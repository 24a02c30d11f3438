/*
 * A process-wide singleton wraps a java.util.logging Logger that appends to one file in a
 * caller-given directory. Each record is formatted with a timestamp, the process tag and PID, the
 * current thread id, and a DEBUG marker for fine-level records. setup must run before any write
 * method, because each of them dereferences the logger field that setup assigns. The INFO and FINE
 * helpers share that logger, and setDebugLog decides whether FINE records reach the file.
 */
package com.nortebex.udxfence;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

// Class containing logging help
public class UDxLogger
{
	
	// Singleton pattern:
    private static final UDxLogger instance = new UDxLogger();
    private UDxLogger()	{};
    public static UDxLogger getInstance() 
    {
        return instance;
    }
    
    /**
     * Fixed-width pattern with milliseconds, shared by every call to format.
     */
    private static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private static final String processName = "Java";
	
	private class UDxLogFormatter extends SimpleFormatter
	{
		@Override
		public String format(LogRecord record) {
			StringBuilder builder = new StringBuilder();
			builder.append(df.format(new Date(record.getMillis())))
				.append(" [");
			builder.append(UDxLogger.processName).append("-");
			builder.append(UDxSideProcess.getPidStr());
			builder.append("] ");
			// Logger.log runs handlers synchronously, so this is the id of the thread that logged;
			// ids above 255 just print more hex digits, e.g. 300 prints 0x12c.
			builder.append(String.format("0x%02x ", Thread.currentThread().getId()));
			// FINE (500) and finer levels get the DEBUG tag, while INFO (800) and above do not.
			if (record.getLevel().intValue() <= Level.FINE.intValue())
			{
				builder.append("[DEBUG] ");
			}
			builder.append(formatMessage(record)).append("\n");
			
			return builder.toString();
		}		
	}
	
	private String logFileFullPath;
	private Logger logger;
	
	void setup(String logDir, boolean debugLogEnabled) {
		logger = Logger.getLogger("UDxLoggerJava");
		logFileFullPath = logDir + '/' + "UDxFencedProcessesJava.log";
		try {
			// Opening in append mode (second argument true) keeps lines from earlier runs; if the
			// file cannot be opened the process exits with status 1, so either the handler is
			// installed or nothing runs on.
			FileHandler fh = new FileHandler(logFileFullPath, true);
		    fh.setFormatter(new UDxLogFormatter());
		    logger.addHandler(fh);
		    // Without this, records would also reach the root logger's console handler.
		    logger.setUseParentHandlers(false);
		    setDebugLog(debugLogEnabled);
		} catch (SecurityException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	// utility functions for the regular and debug log:
	void writeLog(String format, Object... args) {
		logger.log(Level.INFO, String.format(format, args));
	}
	
	void writeLog(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		// The stack trace is passed as an argument to %s rather than used as the format, so
		// percent signs inside it are not interpreted.
		writeLog("%s", sw.toString());
	}

	void writeLogException(Throwable e, String format, Object... args) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		// Message and stack trace form one INFO record, joined by a newline so the trace starts on
		// its own line.
		logger.log(Level.INFO, String.format(format, args) + "\n" + sw.toString());
	}
	
	void debugLog(String format, Object... args) {
		logger.log(Level.FINE, String.format(format, args));
	}
	
	void debugLogException(Throwable e, String format, Object... args) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		logger.log(Level.FINE, String.format(format, args) + "\n" + sw.toString());
	}
	
	void debugLogException(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		logger.log(Level.FINE, sw.toString());
	}
	
	/**
	 * ALL lets FINE records from the debug helpers through, while INFO drops them at the logger
	 * before any handler sees them.
	 */
	void setDebugLog(boolean enable) {
		if (enable)
		{
			logger.setLevel(Level.ALL);
		} else
		{
			logger.setLevel(Level.INFO);
		}
	}

}
