/*
 * Abstract access to the server's file store, built on long ids. openForRead and openForWrite
 * return an id, read, seek and write take it, and closeReader or closeWriter ends it. A caller
 * must therefore open before use and close afterwards. Every method may throw UdfException or
 * DestroyInvocation while it waits for the server.
 */
package com.nortebex.sdk;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * <p>
 * The server's file store, as a UDx reaches it. Each call waits for the server's answer.
 * </p>
 */
public abstract class FileManager {

    /**
     * @return the id that read, seek and closeReader take
     */
    public abstract long openForRead(String fileName) throws UdfException, DestroyInvocation;

    /**
     * Reads up to size bytes into buffer, from its position on.
     *
     * @return the bytes read: fewer than size at the end of the file
     */
    public abstract int read(long readerID, ByteBuffer buffer, int size)
            throws UdfException, DestroyInvocation;

    /**
     * @param origin 0 for the start of the file, 1 for the current offset, 2 for the end
     * @return the new offset
     */
    public abstract long seek(long readerID, long offset, int origin)
            throws UdfException, DestroyInvocation;

    /**
     * @return the id that write and closeWriter take
     */
    public abstract long openForWrite(String fileName, DFSFile.DFSScope dfsScope,
            DFSFile.DFSDistribution dfsDistrib) throws UdfException, DestroyInvocation;

    /**
     * Writes the bytes between the buffer's position and its limit.
     *
     * @return the bytes written
     */
    public abstract int write(long writerID, ByteBuffer buffer)
            throws UdfException, DestroyInvocation;

    /**
     * Ends a reader id from openForRead; FileSource calls it once a short read shows the end of
     * the file.
     */
    public abstract void closeReader(long readerID) throws UdfException, DestroyInvocation;

    /**
     * Ends a writer id from openForWrite.
     */
    public abstract void closeWriter(long writerID) throws UdfException, DestroyInvocation;

    public abstract int deleteIt(String fileName, boolean isRecursive)
            throws UdfException, DestroyInvocation;

    /**
     * @return the entries of a directory
     */
    public abstract List<DFSFile> listFiles(String fileName) throws UdfException, DestroyInvocation;

    /**
     * Fills in whether the file is a directory or a file, and its size.
     *
     * @return whether it exists
     */
    public abstract boolean initDFSFile(DFSFile file) throws UdfException, DestroyInvocation;
}
