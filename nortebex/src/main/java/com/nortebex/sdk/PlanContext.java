/*
 * Holds the parameter writer that plan fills and prepare reads back, as FileSourceFactory does
 * with "files", and the cluster's node names; both are kept as given.
 */
package com.nortebex.sdk;

import java.util.ArrayList;

/**
 * <p>
 * What a load's plan step sees: the parameters it passes on to prepare, and the cluster's nodes.
 * </p>
 */
public class PlanContext {

    private final ParamWriter writer;
    private final ArrayList<String> clusterNodes;

    public PlanContext(ParamWriter writer, ArrayList<String> clusterNodes) {
        this.writer = writer;
        this.clusterNodes = clusterNodes;
    }

    public ParamWriter getWriter() {
        return writer;
    }

    public ArrayList<String> getClusterNodes() {
        return clusterNodes;
    }
}
