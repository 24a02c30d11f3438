/*
 * Sets named parameters in the one-row block that ParamReader reads. Each set gives the parameter
 * a fresh column sized for the value, so writing a name again replaces both its value and its
 * type.
 */
package com.nortebex.sdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * <p>
 * Named parameters that a plan writes, for the prepare step to read.
 * </p>
 */
public class ParamWriter extends ParamReader {

    public void setLong(String name, long value) {
        setLong(column(name, new VerticaType(BaseDataOID.INTEGER, -1)), value);
    }

    public void setString(String name, String value) {
        // Sized in UTF-8 bytes, not chars: "é" takes 2 bytes.
        int length = value.getBytes(StandardCharsets.UTF_8).length;
        setString(column(name, new VerticaType(BaseDataOID.VARCHAR, length)), value);
    }

    /**
     * Gives the parameter a column of this type, in place of any it had.
     */
    private int column(String name, VerticaType type) {
        ByteBuffer buf = ByteBuffer.allocate(type.getMaxSize()).order(ByteOrder.nativeOrder());
        Integer col = paramNameToIndex.get(name);
        if (col == null) {
            // A new name takes the next column index and keeps it for later sets.
            col = ncols++;
            paramNameToIndex.put(name, col);
            addCol(buf, type, name);
        } else {
            cols.set(col, buf);
            typeMetaData.types.set(col, type);
        }
        // Parameters always form exactly one row.
        count = 1;
        return col;
    }
}
