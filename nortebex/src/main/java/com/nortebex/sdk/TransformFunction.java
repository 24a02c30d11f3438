/*
 * Declares the one step a transform must supply, processPartition, which reads rows from a
 * PartitionReader and writes results to a PartitionWriter; setup and destroy come from UDXObject.
 */
package com.nortebex.sdk;

/**
 * <p>
 * A function that reads a partition of rows and writes any number of rows.
 * </p>
 */
public abstract class TransformFunction extends UDXObject {

    public abstract void processPartition(ServerInterface srvInterface, PartitionReader inputReader,
            PartitionWriter outputWriter) throws UdfException, DestroyInvocation;
}
