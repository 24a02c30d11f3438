/*
 * Describes a file-store entry by name, together with the manager it came from.
 * FileManager.initDFSFile fills in the directory flag, file flag and size through the setters,
 * while the existence flag is fixed at construction.
 */
package com.nortebex.sdk;

/**
 * <p>
 * A file or directory in the server's file store.
 * </p>
 */
public class DFSFile {

    /** Who sees a file written. */
    public enum DFSScope {
        GLOBAL, LOCAL
    }

    /** Where a file written is kept. */
    public enum DFSDistribution {
        REPLICATED, SINGLE_NODE
    }

    private final String name;
    private final FileManager fileManager;
    private boolean dir;
    private boolean file;
    /**
     * Final, so it never changes after construction; a lookup reports existence through
     * initDFSFile's return value instead.
     */
    private final boolean exists;
    private long size;

    public DFSFile(String name, FileManager fileManager, boolean dir, boolean file, boolean exists,
            long size) {
        this.name = name;
        this.fileManager = fileManager;
        this.dir = dir;
        this.file = file;
        this.exists = exists;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    public boolean isDir() {
        return dir;
    }

    public void setDir(boolean dir) {
        this.dir = dir;
    }

    public boolean isFile() {
        return file;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    public boolean exists() {
        return exists;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
