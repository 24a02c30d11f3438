/*
 * Public fields: a start offset, a size in bytes, and a first-portion flag.
 */
package com.nortebex.sdk;

/**
 * <p>
 * The part of a source's bytes that one source reads.
 * </p>
 */
public class Portion {

    public long offset;

    public long size;

    public boolean is_first_portion;
}
