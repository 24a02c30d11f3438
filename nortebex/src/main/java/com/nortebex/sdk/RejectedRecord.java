/*
 * Public fields set by the constructor; DelimitedParser fills them with the reason, the line's
 * text, and either "\n" or an empty terminator.
 */
package com.nortebex.sdk;

/**
 * <p>
 * A record that a parser could not turn into a row.
 * </p>
 */
public class RejectedRecord {

    public String reason;

    /** The record's text. */
    public String data;

    /** The text that ended the record. */
    public String terminator;

    public RejectedRecord(String reason, String data, String terminator) {
        this.reason = reason;
        this.data = data;
        this.terminator = terminator;
    }
}
