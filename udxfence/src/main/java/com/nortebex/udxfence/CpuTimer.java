package com.nortebex.udxfence;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Measures CPU time of one thread between startTimer and endTimer. Both calls must run on the same
 * thread, because getCurrentThreadCpuTime reads whichever thread calls it.
 */
public class CpuTimer {
    /**
     * bean used to get CPU timing for java thread
     */
    private ThreadMXBean bean = ManagementFactory.getThreadMXBean();

    /** start of the time interval */
    private long start;

    /** end of the time interval */
    private long end;

    /** time interval in microseconds */
    private long timed_interval;

    public CpuTimer() {
        if (!bean.isCurrentThreadCpuTimeSupported()) {
            UDxLogger.getInstance().writeLog(
                    "The hosting JVM does not support support CPU time "
                            + "measurement for the current thread, Vertica "
                            + "will not be able to profile Java UDx");
            // With no bean, both readings are 0, so every reported interval is 0 rather than an
            // error.
            this.bean = null;
        }
    }

    /**
     * when the JVM has just started the working loop and is waiting for data to
     * process
     */
    void startTimer() {
        start = bean != null ? bean.getCurrentThreadCpuTime() : 0;
    }

    /**
     * when the JVM finished processing and is waiting for more data
     */
    void endTimer() {
        end = bean != null ? bean.getCurrentThreadCpuTime() : 0;

        // the CPU time is measured in nanoseconds,
        // the interval is kept in microseconds
        timed_interval = (end - start) / 1000;
    }

    long getTimedInterval() {
        return this.timed_interval;
    }
}
