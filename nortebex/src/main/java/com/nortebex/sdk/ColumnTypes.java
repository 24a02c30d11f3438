/*
 * Records prototype types in the order they are added, which is the argument or result order, plus
 * a flag for a repeating last type.
 */
package com.nortebex.sdk;

import java.util.ArrayList;

/**
 * <p>
 * The types of a prototype's arguments or results, without sizes.
 * </p>
 */
public class ColumnTypes {

    /**
     * Ordered: index i holds the i-th argument or result.
     */
    private final ArrayList<BaseDataOID> types = new ArrayList<BaseDataOID>();
    private boolean varArgs;

    public void addInt() {
        types.add(BaseDataOID.INTEGER);
    }

    public void addFloat() {
        types.add(BaseDataOID.FLOAT);
    }

    public void addVarchar() {
        types.add(BaseDataOID.VARCHAR);
    }

    public int getColumnCount() {
        return types.size();
    }

    /**
     * Throws IndexOutOfBoundsException for i outside 0 to getColumnCount() - 1, as ArrayList.get
     * does.
     */
    public BaseDataOID getColumnType(int i) {
        return types.get(i);
    }

    public boolean isVarArgs() {
        return varArgs;
    }

    /**
     * @param varArgs true when the last type may repeat, for a function that takes any number of
     *                such arguments
     */
    public void setVarArgs(boolean varArgs) {
        this.varArgs = varArgs;
    }
}
