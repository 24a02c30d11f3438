/*
 * Describes the library to the server with fixed strings: its author, build tag, version, the SDK
 * version it targets and a one-line description, while the source URL, required licences and
 * signature are all returned empty.
 */
package com.nortebex.example;

import com.nortebex.sdk.UDXLibrary;

/**
 * <p>
 * The description of the example library.
 * </p>
 */
public class ExampleLibrary extends UDXLibrary {

    @Override
    public String getAuthor() {
        return "Nortebex";
    }

    @Override
    public String getLibraryBuildTag() {
        return "1";
    }

    @Override
    public String getLibraryVersion() {
        return "1.0";
    }

    @Override
    public String getLibrarySDKVersion() {
        return "1.0";
    }

    @Override
    public String getSourceUrl() {
        return "";
    }

    @Override
    public String getDescription() {
        return "One small UDx of each kind";
    }

    @Override
    public String getLicensesRequired() {
        return "";
    }

    @Override
    public String getSignature() {
        return "";
    }
}
