/*
 * Keeps two parallel lists, types and names, and every add method extends both through addArg, so
 * index i in getColumnType and getColumnName always names the same column. The partition and order
 * indexes are stored apart from the columns and are never checked against the column count.
 */
package com.nortebex.sdk;

import java.util.ArrayList;

/**
 * <p>
 * Named columns with their sized types, and the last partition and order column indexes (-1 for
 * none).
 * </p>
 */
public class SizedColumnTypes {

    final ArrayList<VerticaType> types = new ArrayList<VerticaType>();
    private final ArrayList<String> names = new ArrayList<String>();
    private int lastPartitionColumnIdx = -1;
    private int lastOrderColumnIdx = -1;

    public void addArg(VerticaType type, String name) {
        types.add(type);
        names.add(name);
    }

    /**
     * Turns a raw type id into its BaseDataOID through BaseDataOID.fromLong, then adds the column
     * as the other addArg does.
     */
    public void addArg(long typeOid, int typeMod, String name) {
        addArg(new VerticaType(BaseDataOID.fromLong(typeOid), typeMod), name);
    }

    public void addInt(String name) {
        // -1 is the modifier the fixed-width types carry, so VerticaType.getMaxSize gives 8 bytes
        // for this column.
        addArg(new VerticaType(BaseDataOID.INTEGER, -1), name);
    }

    public void addFloat(String name) {
        addArg(new VerticaType(BaseDataOID.FLOAT, -1), name);
    }

    /**
     * @param length the most bytes a value holds
     * @param name   the column's name
     */
    public void addVarchar(int length, String name) {
        // The length becomes the type modifier, so a varchar of length 20 takes 20 + 8 = 28 bytes
        // a row in a VerticaBlock.
        addArg(new VerticaType(BaseDataOID.VARCHAR, length), name);
    }

    public int getColumnCount() {
        return types.size();
    }

    public VerticaType getColumnType(int i) {
        return types.get(i);
    }

    public String getColumnName(int i) {
        return names.get(i);
    }

    public void setPartitionOrderColumnIdx(int lastPartitionColumnIdx, int lastOrderColumnIdx) {
        this.lastPartitionColumnIdx = lastPartitionColumnIdx;
        this.lastOrderColumnIdx = lastOrderColumnIdx;
    }

    /**
     * Takes the partition and order column indexes of other.
     */
    public void setPartitionOrderColumnIdx(SizedColumnTypes other) {
        setPartitionOrderColumnIdx(other.lastPartitionColumnIdx, other.lastOrderColumnIdx);
    }

    public int getLastPartitionColumnIdx() {
        return lastPartitionColumnIdx;
    }

    public int getLastOrderColumnIdx() {
        return lastOrderColumnIdx;
    }
}
