/*
 * Checks that rows written into a block come back unchanged after UDxExecContext.serializeBlock
 * and deserializeBlock fill a reader. One test writes a single varchar column, including an empty
 * string and a non-ASCII character, with BlockWriter and reads it with BlockReader. The other
 * writes int, float and varchar columns with FencedPartitionWriter and reads them with
 * FencedPartitionReader.
 */
package com.nortebex.udxfence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nortebex.sdk.BaseDataOID;
import com.nortebex.sdk.BlockReader;
import com.nortebex.sdk.BlockWriter;
import com.nortebex.sdk.SizedColumnTypes;
import com.nortebex.sdk.VerticaType;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Rows written by a UDx, put through serializeBlock and deserializeBlock, read back the same.
 */
class BlockRoundTripTest {

    @Test
    void blockWriterStringsReadBack() {
        List<String> values = List.of("hello", "", "h\u00e9y");
        // The writer is sized to exactly the number of values, so every row it holds is written.
        BlockWriter writer = new BlockWriter(values.size(), new VerticaType(BaseDataOID.VARCHAR, 5));
        for (String value : values) {
            writer.setString(0, value);
            writer.next();
        }
        BlockReader reader = new BlockReader();
        UDxExecContext.deserializeBlock(UDxExecContext.serializeBlock(writer), reader);

        List<String> read = new ArrayList<String>();
        // A do-while reads the current row before calling next, so the reader is expected to sit
        // on the first row once deserialized.
        do {
            read.add(reader.getString(0));
        } while (reader.next());
        assertEquals(values, read);
    }

    @Test
    void partitionWriterRowsReadBack() throws Exception {
        SizedColumnTypes types = new SizedColumnTypes();
        types.addInt("i");
        types.addFloat("f");
        types.addVarchar(3, "s");
        FencedPartitionWriter writer = new FencedPartitionWriter(3);
        writer.addCols(types);
        for (int r = 0; r < 3; r++) {
            // r - 1 gives -1, 0 and 1, so a negative long is covered too.
            writer.setLong(0, r - 1);
            writer.setDouble(1, r * 1.5);
            // Row 1 writes an empty string, and rows 0 and 2 write "ab0" and "ab2", which fill the
            // declared width of 3.
            writer.setString(2, r == 1 ? "" : "ab" + r);
            writer.next();
        }
        // Both constructor arguments are null, so the test relies on deserialization not needing
        // them.
        FencedPartitionReader reader = new FencedPartitionReader(null, null);
        UDxExecContext.deserializeBlock(UDxExecContext.serializeBlock(writer), reader);

        // Only the rows written travel, not the whole block.
        assertEquals(3, reader.getNumRows());
        // The row is moved by setting index directly rather than by calling next.
        for (; reader.index < 3; reader.index++) {
            int r = reader.index;
            assertEquals(r - 1, reader.getLong(0));
            assertEquals(r * 1.5, reader.getDouble(1));
            assertEquals(r == 1 ? "" : "ab" + r, reader.getString(2));
        }
    }
}
