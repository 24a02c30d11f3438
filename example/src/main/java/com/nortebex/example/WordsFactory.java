/*
 * Splits each varchar argument into words and writes one output row per word. processPartition
 * walks every row of the partition, and PartitionReader.next and PartitionWriter.next move across
 * blocks for it.
 */
package com.nortebex.example;

import com.nortebex.sdk.ColumnTypes;
import com.nortebex.sdk.DestroyInvocation;
import com.nortebex.sdk.PartitionReader;
import com.nortebex.sdk.PartitionWriter;
import com.nortebex.sdk.ServerInterface;
import com.nortebex.sdk.SizedColumnTypes;
import com.nortebex.sdk.TransformFunction;
import com.nortebex.sdk.TransformFunctionFactory;

/**
 * <p>
 * A transform function: a row for each word of a varchar column.
 * </p>
 */
public class WordsFactory extends TransformFunctionFactory {

    @Override
    public void getPrototype(ServerInterface srvInterface, ColumnTypes argTypes,
            ColumnTypes returnType) {
        argTypes.addVarchar();
        returnType.addVarchar();
    }

    @Override
    public void getReturnType(ServerInterface srvInterface, SizedColumnTypes argTypes,
            SizedColumnTypes returnType) {
        // No word is longer than the text it comes from.
        returnType.addArg(argTypes.getColumnType(0), "word");
    }

    @Override
    public TransformFunction createTransformFunction(ServerInterface srvInterface) {
        return new WordsFunction();
    }

    static class WordsFunction extends TransformFunction {

        @Override
        public void setup(ServerInterface srvInterface, SizedColumnTypes argTypes) {
            srvInterface.log("Splitting %s into words", argTypes.getColumnName(0));
        }

        @Override
        public void processPartition(ServerInterface srvInterface, PartitionReader inputReader,
                PartitionWriter outputWriter) throws DestroyInvocation {
            // do-while because the reader starts on the partition's first row.
            do {
                // Leading whitespace gives an empty first word, which is skipped below: "  a b"
                // splits into "", "a", "b" and writes two rows, and an empty string writes none.
                for (String word : inputReader.getString(0).split("\\s+")) {
                    if (!word.isEmpty()) {
                        // Each word is a row of its own; next moves on and hands a full block on.
                        outputWriter.setString(0, word);
                        outputWriter.next();
                    }
                }
            } while (inputReader.next());
        }
    }
}
