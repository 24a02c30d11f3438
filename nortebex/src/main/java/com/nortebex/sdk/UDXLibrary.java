/*
 * Describes a library through eight required string getters, from author and versions to licenses
 * and signature, with no default for any of them.
 */
package com.nortebex.sdk;

/**
 * <p>
 * The description of a UDx library, listed in its manifest.
 * </p>
 */
public abstract class UDXLibrary {

    public abstract String getAuthor();

    public abstract String getLibraryBuildTag();

    public abstract String getLibraryVersion();

    public abstract String getLibrarySDKVersion();

    public abstract String getSourceUrl();

    public abstract String getDescription();

    public abstract String getLicensesRequired();

    public abstract String getSignature();
}
