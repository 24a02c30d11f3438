/*
 * Holds one result column with room for rows values of the type's maximum size; next only advances
 * the row index.
 */
package com.nortebex.sdk;

import java.nio.ByteBuffer;

/**
 * <p>
 * Where a scalar function writes one result for each argument row.
 * </p>
 */
public class BlockWriter extends VerticaBlock {

    public BlockWriter(int rows, VerticaType type) {
        ncols = 1;
        count = rows;
        addCol(ByteBuffer.allocate(rows * type.getMaxSize()), type, "");
    }

    /**
     * Moves to the next row.
     */
    public void next() {
        index++;
    }
}
