/*
 * Marks its factories as TRANSFORM through getUDXFactoryType and leaves each subclass to build the
 * function in createTransformFunction.
 */
package com.nortebex.sdk;

/**
 * <p>
 * The factory of a transform function.
 * </p>
 */
public abstract class TransformFunctionFactory extends UDXFactory {

    @Override
    public UDXType getUDXFactoryType() {
        return UDXType.TRANSFORM;
    }

    public abstract TransformFunction createTransformFunction(ServerInterface srvInterface);
}
