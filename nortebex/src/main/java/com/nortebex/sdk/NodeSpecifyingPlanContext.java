/*
 * Adds a list of target nodes to the plan context, kept apart from the cluster's node list.
 */
package com.nortebex.sdk;

import java.util.ArrayList;

/**
 * <p>
 * A plan context in which plan() chooses the nodes that the load runs on.
 * </p>
 */
public class NodeSpecifyingPlanContext extends PlanContext {

    private ArrayList<String> targetNodes;

    /**
     * Targets every node of the cluster until plan() chooses others.
     */
    public NodeSpecifyingPlanContext(ParamWriter writer, ArrayList<String> clusterNodes) {
        // Copies the cluster list, so editing the targets in place leaves getClusterNodes()
        // unchanged.
        this(writer, clusterNodes, new ArrayList<String>(clusterNodes));
    }

    public NodeSpecifyingPlanContext(ParamWriter writer, ArrayList<String> clusterNodes,
            ArrayList<String> targetNodes) {
        super(writer, clusterNodes);
        this.targetNodes = targetNodes;
    }

    public ArrayList<String> getTargetNodes() {
        return targetNodes;
    }

    public void setTargetNodes(ArrayList<String> targetNodes) {
        // Stores the list as given, not a copy.
        this.targetNodes = targetNodes;
    }
}
