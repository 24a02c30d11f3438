/*
 * Turns '|'-separated lines into table rows during a load. getParserReturnType copies the table's
 * columns, and prepare hands those columns to a DelimitedParser. process cuts the input buffer
 * into whole lines and passes each to write, which checks the field count against the columns and
 * fills one row. A line that write refuses becomes the parser's rejected record, which the caller
 * fetches through getRejectedRecord after process returns REJECT.
 */
package com.nortebex.example;

import com.nortebex.sdk.BaseDataOID;
import com.nortebex.sdk.DataBuffer;
import com.nortebex.sdk.DestroyInvocation;
import com.nortebex.sdk.ParserFactory;
import com.nortebex.sdk.PerColumnParamReader;
import com.nortebex.sdk.PlanContext;
import com.nortebex.sdk.RejectedRecord;
import com.nortebex.sdk.ServerInterface;
import com.nortebex.sdk.SizedColumnTypes;
import com.nortebex.sdk.State.InputState;
import com.nortebex.sdk.State.StreamState;
import com.nortebex.sdk.UDParser;

import java.nio.charset.StandardCharsets;

/**
 * <p>
 * A load parser: a row for each line, its values separated by '|'. A line with another number of
 * fields than the table has columns, or with a value that is not the integer its column takes,
 * is rejected.
 * </p>
 */
public class DelimitedParserFactory extends ParserFactory {

    @Override
    public void getParserReturnType(ServerInterface srvInterface,
            PerColumnParamReader perColumnParamReader, PlanContext planCtxt,
            SizedColumnTypes argTypes, SizedColumnTypes returnType) {
        // The parser writes exactly the table's columns, in their order and with their names and
        // sizes, so write can match field i to column i.
        for (int i = 0; i < argTypes.getColumnCount(); i++) {
            returnType.addArg(argTypes.getColumnType(i), argTypes.getColumnName(i));
        }
    }

    @Override
    public UDParser prepare(ServerInterface srvInterface, PerColumnParamReader perColumnParamReader,
            PlanContext planCtxt, SizedColumnTypes returnType) {
        return new DelimitedParser(returnType);
    }

    static class DelimitedParser extends UDParser {

        private final SizedColumnTypes columns;
        private RejectedRecord rejected;

        DelimitedParser(SizedColumnTypes columns) {
            this.columns = columns;
        }

        @Override
        public StreamState process(ServerInterface srvInterface, DataBuffer input,
                InputState inputState) throws DestroyInvocation {
            boolean atEnd = inputState == InputState.END_OF_FILE;
            // Each pass handles one line, and offset only moves past complete lines, so the bytes
            // of an unfinished line are still unread when INPUT_NEEDED is returned.
            while (input.offset < input.buf.length) {
                int end = input.offset;
                while (end < input.buf.length && input.buf[end] != '\n') {
                    end++;
                }
                if (end == input.buf.length && !atEnd) {
                    // The rest of the line is still to come.
                    return StreamState.INPUT_NEEDED;
                }
                String line = new String(input.buf, input.offset, end - input.offset,
                        StandardCharsets.UTF_8);
                // Skips the newline; a last line with no newline ends at the buffer's end, so
                // offset stops at length. E.g. "1|2\n3|4" at end of file gives "1|2" with offset
                // 4, then "3|4" with offset 7.
                input.offset = Math.min(end + 1, input.buf.length);
                String reason = write(line);
                if (reason != null) {
                    // offset is already past the line, so process resumes at the next one; the
                    // terminator is "\n" only when a newline ended the line.
                    rejected = new RejectedRecord(reason, line, end < input.buf.length ? "\n" : "");
                    return StreamState.REJECT;
                }
            }
            return atEnd ? StreamState.DONE : StreamState.INPUT_NEEDED;
        }

        /**
         * Writes the line's row.
         *
         * @return why the line is rejected, or null
         */
        private String write(String line) throws DestroyInvocation {
            // The limit -1 keeps trailing empty fields: "a|b|" has 3 fields, not 2.
            String[] fields = line.split("\\|", -1);
            if (fields.length != columns.getColumnCount()) {
                return String.format("%d fields where %d columns are", fields.length,
                        columns.getColumnCount());
            }
            for (int i = 0; i < fields.length; i++) {
                if (columns.getColumnType(i).getTypeOid() != BaseDataOID.INTEGER) {
                    writer.setString(i, fields[i]);
                    continue;
                }
                try {
                    writer.setLong(i, Long.parseLong(fields[i].trim()));
                } catch (NumberFormatException e) {
                    // The row is not moved past, so the next line writes over it.
                    return String.format("'%s' is not an integer", fields[i]);
                }
            }
            writer.next();
            return null;
        }

        @Override
        public RejectedRecord getRejectedRecord() {
            return rejected;
        }
    }
}
