/*
 * Marks its factories as load filters; plan does nothing unless overridden, and prepare must
 * return the filter that processes the bytes.
 */
package com.nortebex.sdk;

/**
 * <p>
 * The factory of a load's filter.
 * </p>
 */
public abstract class FilterFactory extends UDXFactory {

    @Override
    public UDXType getUDXFactoryType() {
        return UDXType.LOAD_FILTER;
    }

    public void plan(ServerInterface srvInterface, PlanContext planCtxt) throws UdfException {
    }

    public abstract UDFilter prepare(ServerInterface srvInterface, PlanContext planCtxt)
            throws UdfException;
}
