/*
 * Pairs a BaseDataOID with a modifier and derives a value's size and its display text from them;
 * only VARCHAR counts as a string type, and only a string type uses the modifier.
 */
package com.nortebex.sdk;

/**
 * <p>
 * A data type with its modifier. The modifier of a varchar is its length in bytes; the
 * fixed-width types have none (-1).
 * </p>
 */
public class VerticaType {

    private final BaseDataOID typeOid;
    private final int typeMod;

    public VerticaType(BaseDataOID typeOid, int typeMod) {
        this.typeOid = typeOid;
        this.typeMod = typeMod;
    }

    public BaseDataOID getTypeOid() {
        return typeOid;
    }

    public int getTypeMod() {
        return typeMod;
    }

    public boolean isStringType() {
        return typeOid == BaseDataOID.VARCHAR;
    }

    /**
     * @return the bytes one value takes in a block: 8 for an integer or a float; for a varchar an
     *         int length, an unused int, then room for the text
     */
    public int getMaxSize() {
        // A varchar(20) gives 28; every other type gives 8, whatever its modifier.
        return isStringType() ? typeMod + 8 : 8;
    }

    @Override
    public String toString() {
        // Appends the modifier in parentheses only for a string type.
        return isStringType() ? typeOid + "(" + typeMod + ")" : typeOid.toString();
    }
}
