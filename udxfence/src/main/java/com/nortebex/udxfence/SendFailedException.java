/*
 * Checked exception signalling that an RPC message could not be sent, carrying a message or cause.
 */
package com.nortebex.udxfence;

@SuppressWarnings("serial")
public class SendFailedException extends Exception {
    
    SendFailedException(String message) {
        super(message);
    }
    
    SendFailedException(Exception causedBy) {
        super(causedBy);
    }
}
