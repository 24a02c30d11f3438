package com.nortebex.udxfence;

/**
 * Constants used in UDx framework.
 * 
 */
public class UDxConstants {

    /**
     * Key telling whether debug logging is enabled.
     */
    public static final String DEBUG_LOG_ON = "debug-log-on";

    /**
     * Magic number to identify UDx RPC messages. The number that is checked
     * against when receiving a message, to decide that we are receiving data
     * in the right format.
     */
    public static final int MsgMagicNumber = 20110501;
}
