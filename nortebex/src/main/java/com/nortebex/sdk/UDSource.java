/*
 * Narrows UnsizedUDSource to a source that also reports, through getPortion, the one Portion of
 * its data it reads.
 */
package com.nortebex.sdk;

/**
 * <p>
 * A source that reads one portion of what it names.
 * </p>
 */
public abstract class UDSource extends UnsizedUDSource {

    public abstract Portion getPortion();
}
