/*
 * Holds eight public build fields, each starting as an empty string rather than null.
 */
package com.nortebex.sdk;

/**
 * <p>
 * The build info that a UDx library carries, given by its com.nortebex.sdk.BuildInfo class.
 * </p>
 */
public class VerticaBuildInfo {

    public String brand_name = "";
    public String brand_version = "";
    public String codename = "";
    public String build_date = "";
    public String build_machine = "";
    public String branch = "";
    public String revision = "";
    public String checksum = "";
}
