/*
 * A checked exception, so the file-store calls declare it, and methods that cannot declare it must
 * wrap it, as FileSourceFactory.find does.
 */
package com.nortebex.sdk;

/**
 * <p>
 * The server asked, in place of the answer a UDx waited for, that the UDx be destroyed.
 * </p>
 */
@SuppressWarnings("serial")
public class DestroyInvocation extends Exception {

    /** The argument types the UDx is destroyed with. */
    public SizedColumnTypes colTypes;

    public DestroyInvocation(SizedColumnTypes colTypes) {
        this.colTypes = colTypes;
    }
}
