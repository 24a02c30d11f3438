/*
 * Marks its factories as load parsers. getParserReturnType chooses the parser's columns from the
 * table's, and prepare receives those columns as returnType and builds the parser; plan does
 * nothing unless overridden.
 */
package com.nortebex.sdk;

/**
 * <p>
 * The factory of a load's parser.
 * </p>
 */
public abstract class ParserFactory extends UDXFactory {

    @Override
    public UDXType getUDXFactoryType() {
        return UDXType.LOAD_PARSER;
    }

    /**
     * Optional; a parser that needs no planning leaves it empty.
     */
    public void plan(ServerInterface srvInterface, PerColumnParamReader perColumnParamReader,
            PlanContext planCtxt) throws UdfException {
    }

    /**
     * @param returnType the columns the parser writes
     */
    public abstract UDParser prepare(ServerInterface srvInterface,
            PerColumnParamReader perColumnParamReader, PlanContext planCtxt,
            SizedColumnTypes returnType) throws UdfException;

    /**
     * Gives the columns the parser writes, for the columns of the table loaded (argTypes).
     */
    public abstract void getParserReturnType(ServerInterface srvInterface,
            PerColumnParamReader perColumnParamReader, PlanContext planCtxt,
            SizedColumnTypes argTypes, SizedColumnTypes returnType) throws UdfException;
}
