/*
 * Stores rows column by column, one ByteBuffer per column in native byte order, and keeps their
 * types and names in typeMetaData, which addCol extends in step with cols. Reads and writes go
 * through the current row index: slot multiplies it by the column's getMaxSize to find the byte
 * offset, so callers move index themselves between rows. addCol with a dataArea first rebuilds a
 * string column from length-offset pairs into the slot layout that the getters and setters expect.
 */
package com.nortebex.sdk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * <p>
 * A block of rows, held column by column. A column holds count * getMaxSize() bytes in native
 * byte order, row r at r * getMaxSize(). A fixed-width value fills its slot; a string slot holds
 * an int length, an unused int, then the text.
 * </p>
 *
 * <p>
 * The typed getters and setters read and write the current row, index.
 * </p>
 */
public class VerticaBlock {

    /** The number of columns. */
    public int ncols;

    /** The number of rows the block holds, or has room for. */
    public int count;

    /** The current row. */
    public int index;

    protected SizedColumnTypes typeMetaData = new SizedColumnTypes();

    protected ArrayList<ByteBuffer> cols = new ArrayList<ByteBuffer>();

    public SizedColumnTypes getTypeMetaData() {
        return typeMetaData;
    }

    public ByteBuffer getColRef(int i) {
        return cols.get(i);
    }

    public int getNumRows() {
        return count;
    }

    /**
     * Adds a column in the form it travels in. A fixed-width column comes as its slots, colstride
     * being the width. A string column comes as an (int length, int offset) pair per row,
     * colstride 8, each offset counted from the start of dataArea; it is laid out in slots here.
     * Neither form changes ncols.
     */
    public void addCol(ByteBuffer data, ByteBuffer dataArea, int colstride, VerticaType type,
            String name) {
        if (type.isStringType()) {
            // The pairs are read in native byte order, so they must have been written that way.
            data.order(ByteOrder.nativeOrder());
            // rows comes from data's limit, so the pair buffer must end right after its last pair:
            // with colstride 8 and limit 24 there are 3 rows.
            int rows = data.limit() / colstride, size = type.getMaxSize();
            ByteBuffer slots = ByteBuffer.allocate(rows * size).order(ByteOrder.nativeOrder());
            for (int r = 0; r < rows; r++) {
                int len = data.getInt(r * colstride);
                slots.putInt(r * size, len);
                // Copies len bytes from the stored offset in dataArea into the slot, after its
                // 8-byte header; the unused int stays zero because allocate zero-fills the buffer.
                slots.put(r * size + 8, dataArea.array(), data.getInt(r * colstride + 4), len);
            }
            data = slots;
        }
        addCol(data, type, name);
    }

    /**
     * Adds a column already laid out in slots.
     */
    protected void addCol(ByteBuffer buf, VerticaType type, String name) {
        cols.add(buf.order(ByteOrder.nativeOrder()));
        typeMetaData.addArg(type, name);
    }

    private int slot(int col) {
        // With index 2 and a varchar(20) column, the offset is 2 * 28 = 56.
        return index * typeMetaData.getColumnType(col).getMaxSize();
    }

    public long getLong(int col) {
        return cols.get(col).getLong(slot(col));
    }

    public double getDouble(int col) {
        return cols.get(col).getDouble(slot(col));
    }

    public String getString(int col) {
        ByteBuffer buf = cols.get(col);
        byte[] text = new byte[buf.getInt(slot(col))];
        buf.get(slot(col) + 8, text);
        return new String(text, StandardCharsets.UTF_8);
    }

    public void setLong(int col, long value) {
        cols.get(col).putLong(slot(col), value);
    }

    public void setDouble(int col, double value) {
        cols.get(col).putDouble(slot(col), value);
    }

    /**
     * @throws UdfException when the text, in UTF-8, is longer than the column's type allows
     */
    public void setString(int col, String value) {
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        // The 8-byte header is taken out of the slot, so a varchar(20) holds up to 20 bytes of
        // UTF-8, which is fewer characters when they take several bytes each.
        int room = typeMetaData.getColumnType(col).getMaxSize() - 8;
        if (text.length > room) {
            throw new UdfException(0, String.format(
                    "A string of %d bytes does not fit column %d, which holds %d", text.length, col,
                    room));
        }
        ByteBuffer buf = cols.get(col);
        buf.putInt(slot(col), text.length);
        buf.putInt(slot(col) + 4, 0);
        buf.put(slot(col) + 8, text);
    }
}
