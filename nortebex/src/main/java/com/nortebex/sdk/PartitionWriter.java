/*
 * Collects a transform function's output rows block by block. setRowCount fixes how many rows a
 * block holds, and next fills rows until the block is full. It then calls getWriteableBlock, which
 * a subclass implements to hand the block on.
 */
package com.nortebex.sdk;

import java.nio.ByteBuffer;

/**
 * <p>
 * Where a transform function writes its rows, block by block.
 * </p>
 */
public abstract class PartitionWriter extends VerticaBlock {

    public PartitionWriter(int ncols) {
        this.ncols = ncols;
    }

    /**
     * Sets the row count and gives each column room for a block of these types.
     */
    public abstract void addCols(SizedColumnTypes types) throws UdfException;

    /**
     * Hands the rows written so far on and starts a new block at row 0.
     *
     * @return false when no more output fits
     */
    public abstract boolean getWriteableBlock() throws UdfException, DestroyInvocation;

    /**
     * Sets count to the rows of one block of these types: room for 128K rows, capped at 16 MB,
     * but always at least 2 rows.
     */
    public void setRowCount(SizedColumnTypes types) {
        long rowSize = getRowSize(types);
        // E.g. 8-byte rows: min(1 MB, 16 MB) = 1 MB, so 131072 rows; 200-byte rows are capped at
        // 16 MB, so 83886 rows; for 10 MB rows the 2-row floor of 20 MB wins, so 2 rows.
        long blockSize = Math.max(rowSize * 2, Math.min(rowSize * 128 * 1024, 16 * 1024 * 1024));
        count = (int) (blockSize / rowSize);
    }

    public long getRowSize(SizedColumnTypes types) {
        long rowSize = 0;
        for (int i = 0; i < types.getColumnCount(); i++) {
            rowSize += types.getColumnType(i).getMaxSize();
        }
        return rowSize;
    }

    /**
     * @param buf      count * elemSize bytes
     * @param elemSize the type's getMaxSize()
     */
    public void addCol(ByteBuffer buf, int elemSize, VerticaType type) {
        addCol(buf, type, "");
    }

    /**
     * Rewinds every column for a new block.
     */
    public void resetBuffers() {
        // clear() sets each position to 0 and each limit to capacity without erasing any bytes.
        for (ByteBuffer buf : cols) {
            buf.clear();
        }
    }

    /**
     * Moves to the next row, handing the block on when it is full.
     *
     * @return false when no more output fits
     */
    public boolean next() throws UdfException, DestroyInvocation {
        return ++index < count || getWriteableBlock();
    }
}
