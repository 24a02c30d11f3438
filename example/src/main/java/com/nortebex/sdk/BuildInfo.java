/*
 * Returns the same fixed strings on every call, building a new info object each time; nothing is
 * read from the build environment.
 */
package com.nortebex.sdk;

/**
 * <p>
 * The build info compiled into this library. The side process reads it through the library's own
 * class loader, so each library carries its own BuildInfo and the SDK jar holds none.
 * </p>
 */
public class BuildInfo {

    public static VerticaBuildInfo get_vertica_build_info() {
        VerticaBuildInfo info = new VerticaBuildInfo();
        info.brand_name = "Nortebex";
        info.brand_version = "1.0";
        info.codename = "example";
        info.build_date = "2026-12-16";
        info.build_machine = "any";
        info.branch = "main";
        info.revision = "1";
        info.checksum = "nortebex-sdk-1.0";
        return info;
    }
}
