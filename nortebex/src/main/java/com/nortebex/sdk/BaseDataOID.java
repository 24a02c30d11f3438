/*
 * Maps each base type to a numeric OID and back. fromLong searches the values in order, so
 * fromLong(3) gives VARCHAR, while fromLong(4) throws UdfException.
 */
package com.nortebex.sdk;

/**
 * <p>
 * The base data types of UDx arguments and results, each with the type OID it travels under.
 * </p>
 */
public enum BaseDataOID {
    /**
     * OIDs must stay distinct, or fromLong returns the first type with the shared value.
     */
    INTEGER(1), FLOAT(2), VARCHAR(3);

    private final long oid;

    BaseDataOID(long oid) {
        this.oid = oid;
    }

    public long getLong() {
        return oid;
    }

    /**
     * @param oid a type OID as {@link #getLong()} gives it
     * @return the type with that OID
     * @throws UdfException when no type has it
     */
    public static BaseDataOID fromLong(long oid) {
        for (BaseDataOID type : values()) {
            if (type.oid == oid) {
                return type;
            }
        }
        throw new UdfException(0, "Unknown type OID " + oid);
    }
}
