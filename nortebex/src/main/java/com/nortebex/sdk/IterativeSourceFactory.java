/*
 * Marks its factories as load sources, with a plan that does nothing by default.
 */
package com.nortebex.sdk;

/**
 * <p>
 * The factory of a load's sources. plan() runs once and writes the parameters that prepare()
 * reads on each node; prepare() gives the sources.
 * </p>
 */
public abstract class IterativeSourceFactory extends UDXFactory {

    @Override
    public UDXType getUDXFactoryType() {
        return UDXType.LOAD_SOURCE;
    }

    public void plan(ServerInterface srvInterface, NodeSpecifyingPlanContext planCtxt)
            throws UdfException {
    }

    public abstract SourceIterator prepare(ServerInterface srvInterface,
            NodeSpecifyingPlanContext planCtxt) throws UdfException;

    /**
     * false unless a subclass overrides it; FileSource, for one, reports each file as a single
     * whole portion.
     */
    public boolean isSourceApportionable() {
        return false;
    }
}
