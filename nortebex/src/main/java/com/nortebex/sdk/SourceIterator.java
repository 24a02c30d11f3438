/*
 * Lets a load ask how many sources there are and how big each one is, then have them built in
 * order by repeated createNextSource calls.
 */
package com.nortebex.sdk;

/**
 * <p>
 * The sources of a load, created one after the other.
 * </p>
 */
public abstract class SourceIterator {

    public abstract int getNumberOfSources();

    /**
     * @return the bytes the source will give
     */
    public abstract int getSizeOfSource(int sourceNum);

    public abstract UnsizedUDSource createNextSource(ServerInterface srvInterface)
            throws UdfException;
}
