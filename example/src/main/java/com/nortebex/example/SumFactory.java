/*
 * Adds two or more integer arguments per row. The factory declares the signature and an immutable
 * result. Each Sum adds every argument column of a row, writes one result per row, and stops with
 * an error once cancel() has been called.
 */
package com.nortebex.example;

import com.nortebex.sdk.BlockReader;
import com.nortebex.sdk.BlockWriter;
import com.nortebex.sdk.ColumnTypes;
import com.nortebex.sdk.ScalarFunction;
import com.nortebex.sdk.ScalarFunctionFactory;
import com.nortebex.sdk.ServerInterface;
import com.nortebex.sdk.SizedColumnTypes;
import com.nortebex.sdk.UDXObjectCancelable;
import com.nortebex.sdk.UdfException;

/**
 * <p>
 * A scalar function: the sum of two or more integers.
 * </p>
 */
public class SumFactory extends ScalarFunctionFactory {

    public SumFactory() {
        // IMMUTABLE: the same arguments always give the same sum.
        vol = volatility.IMMUTABLE;
    }

    @Override
    public void getPrototype(ServerInterface srvInterface, ColumnTypes argTypes,
            ColumnTypes returnType) {
        argTypes.addInt();
        argTypes.addInt();
        // The last int may repeat, so the function takes two or more.
        argTypes.setVarArgs(true);
        returnType.addInt();
    }

    @Override
    public void getReturnType(ServerInterface srvInterface, SizedColumnTypes argTypes,
            SizedColumnTypes returnType) {
        returnType.addInt("sum");
    }

    @Override
    public ScalarFunction createScalarFunction(ServerInterface srvInterface) {
        return new Sum();
    }

    static class Sum extends ScalarFunction implements UDXObjectCancelable {

        /**
         * volatile, so a cancel() made on another thread is seen by the loop in processBlock.
         */
        private volatile boolean canceled;

        @Override
        public void setup(ServerInterface srvInterface, SizedColumnTypes argTypes) {
            srvInterface.log("Summing %d integers a row", argTypes.getColumnCount());
        }

        @Override
        public void processBlock(ServerInterface srvInterface, BlockReader argReader,
                BlockWriter resWriter) {
            // do-while because the reader is already on the block's first row; cancellation is
            // checked once per row. E.g. a row (1, 2, 3) writes 6.
            do {
                if (canceled) {
                    throw new UdfException(0, "The sum was canceled");
                }
                long sum = 0;
                for (int i = 0; i < argReader.getTypeMetaData().getColumnCount(); i++) {
                    sum += argReader.getLong(i);
                }
                resWriter.setLong(0, sum);
                resWriter.next();
            } while (argReader.next());
        }

        @Override
        public void cancel(ServerInterface srvInterface) {
            canceled = true;
        }
    }
}
