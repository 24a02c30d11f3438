/*
 * Marks its factories as functions and carries strictness and volatility as public fields for
 * subclasses to set, as SumFactory sets vol to IMMUTABLE in its constructor; both start at their
 * DEFAULT values.
 */
package com.nortebex.sdk;

/**
 * <p>
 * The factory of a scalar function, with how it treats null arguments and how its result may
 * change.
 * </p>
 */
public abstract class ScalarFunctionFactory extends UDXFactory {

    public enum strictness {
        DEFAULT_STRICTNESS, CALLED_ON_NULL_INPUT, RETURN_NULL_ON_NULL_INPUT, STRICT
    }

    public enum volatility {
        DEFAULT_VOLATILITY, VOLATILE, STABLE, IMMUTABLE
    }

    public strictness strict = strictness.DEFAULT_STRICTNESS;

    public volatility vol = volatility.DEFAULT_VOLATILITY;

    @Override
    public UDXType getUDXFactoryType() {
        return UDXType.FUNCTION;
    }

    public abstract ScalarFunction createScalarFunction(ServerInterface srvInterface);
}
