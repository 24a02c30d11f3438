/*
 * Reads a partition as a sequence of blocks: next walks the rows of the current block and, past
 * its last row, calls readNextBlock, which a subclass implements.
 */
package com.nortebex.sdk;

/**
 * <p>
 * The rows of a partition, read block by block.
 * </p>
 */
public abstract class PartitionReader extends VerticaBlock {

    /**
     * Puts the partition's next block in place of this one.
     *
     * @return false at the end of the partition
     */
    public abstract boolean readNextBlock() throws UdfException, DestroyInvocation;

    /**
     * Empties the block, so that the next one can be added in its place.
     */
    public void clear() {
        // Also resets the counts and the type list, so a block with other columns can follow.
        cols.clear();
        typeMetaData = new SizedColumnTypes();
        ncols = count = index = 0;
    }

    /**
     * Moves to the next row, reading the next block when this one runs out.
     *
     * @return false at the end of the partition
     */
    public boolean next() throws UdfException, DestroyInvocation {
        return ++index < count || readNextBlock();
    }
}
