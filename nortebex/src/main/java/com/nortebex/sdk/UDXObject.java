/*
 * Gives the objects that process data empty setup and destroy hooks, which subclasses override as
 * needed.
 */
package com.nortebex.sdk;

/**
 * <p>
 * An object that a factory creates to process data.
 * </p>
 */
public abstract class UDXObject {

    public void setup(ServerInterface srvInterface, SizedColumnTypes argTypes) {
    }

    public void destroy(ServerInterface srvInterface, SizedColumnTypes argTypes) {
    }
}
