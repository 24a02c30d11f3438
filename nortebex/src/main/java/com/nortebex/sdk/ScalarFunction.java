/*
 * processBlock gets a block of argument rows and must write one result per row before it returns.
 */
package com.nortebex.sdk;

/**
 * <p>
 * A function that gives one result for each row of its arguments.
 * </p>
 */
public abstract class ScalarFunction extends UDXObject {

    public abstract void processBlock(ServerInterface srvInterface, BlockReader argReader,
            BlockWriter resWriter) throws UdfException, DestroyInvocation;
}
