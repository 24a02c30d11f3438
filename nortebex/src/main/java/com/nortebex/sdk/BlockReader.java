/*
 * next pre-increments the row index: with count 3 and starting from row 0, it returns true, true,
 * then false.
 */
package com.nortebex.sdk;

/**
 * <p>
 * The argument rows of one block, as a scalar function reads them.
 * </p>
 */
public class BlockReader extends VerticaBlock {

    /**
     * @return false when there is no next row
     */
    public boolean next() {
        return ++index < count;
    }
}
