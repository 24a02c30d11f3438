/*
 * Adds nothing to PartitionWriter but its own type; the constructor passes the column count
 * straight on.
 */
package com.nortebex.sdk;

/**
 * <p>
 * Where a parser writes its rows; it works as a PartitionWriter does.
 * </p>
 */
public abstract class StreamWriter extends PartitionWriter {

    public StreamWriter(int ncols) {
        super(ncols);
    }
}
