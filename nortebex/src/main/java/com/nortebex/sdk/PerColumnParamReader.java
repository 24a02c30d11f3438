/*
 * Maps a column name to that column's own parameters, held as a ParamReader.
 */
package com.nortebex.sdk;

import java.util.HashMap;

/**
 * <p>
 * The parameters given to single columns, by column name.
 * </p>
 */
public class PerColumnParamReader {

    public HashMap<String, ParamReader> paramReaderByCol = new HashMap<String, ParamReader>();
}
