/*
 * Describes a UDx and declares what its objects need. Only getUDXFactoryType must be overridden;
 * getPrototype, getReturnType, getParameterType and getPerInstanceResources do nothing by default
 * and leave their output arguments as they came in.
 */
package com.nortebex.sdk;

/**
 * <p>
 * The factory of a UDx: it describes the UDx and creates its objects. A factory class needs a
 * public constructor without arguments.
 * </p>
 */
public abstract class UDXFactory {

    public enum UDXType {
        FUNCTION, TRANSFORM, MULTI_TRANSFORM, ANALYTIC, AGGREGATE, LOAD_SOURCE, LOAD_FILTER,
        LOAD_PARSER
    }

    public abstract UDXType getUDXFactoryType();

    /**
     * Gives the types of the arguments and of the results.
     */
    public void getPrototype(ServerInterface srvInterface, ColumnTypes argTypes,
            ColumnTypes returnType) {
    }

    /**
     * Gives the sized types of the results for these arguments.
     */
    public void getReturnType(ServerInterface srvInterface, SizedColumnTypes argTypes,
            SizedColumnTypes returnType) throws UdfException {
    }

    /**
     * Gives the types of the parameters the UDx takes.
     */
    public void getParameterType(ServerInterface srvInterface, SizedColumnTypes parameterTypes)
            throws UdfException {
    }

    /**
     * Does nothing by default, so res keeps whatever values it was handed.
     */
    public void getPerInstanceResources(ServerInterface srvInterface, VResources res) {
    }
}
