/*
 * Looks up parameters by name. paramNameToIndex maps each name to a column of the single-row
 * block, and getType, getLong and getString all go through column(), which fails for unknown
 * names.
 */
package com.nortebex.sdk;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>
 * Named parameters: one row, a column for each parameter.
 * </p>
 */
public class ParamReader extends VerticaBlock {

    /** Each parameter's column. */
    public HashMap<String, Integer> paramNameToIndex = new HashMap<String, Integer>();

    public ArrayList<String> getParamNames() {
        // Returns a fresh list on each call, in HashMap order, which need not follow the order the
        // parameters were set in.
        return new ArrayList<String>(paramNameToIndex.keySet());
    }

    public VerticaType getType(String name) {
        return typeMetaData.getColumnType(column(name));
    }

    public long getLong(String name) {
        return getLong(column(name));
    }

    public String getString(String name) {
        return getString(column(name));
    }

    /**
     * @throws UdfException when there is no parameter of that name
     */
    protected int column(String name) {
        Integer col = paramNameToIndex.get(name);
        if (col == null) {
            throw new UdfException(0, "No parameter named " + name);
        }
        return col;
    }
}
