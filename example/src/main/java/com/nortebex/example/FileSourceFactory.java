/*
 * Reads whole files from the server's file store as load input. plan checks that every
 * comma-separated name in the "files" parameter is an existing file and stores the list in the
 * plan context. prepare reads the list back and returns an iterator that makes one FileSource per
 * name, in list order. Each FileSource opens its file in setup and copies it into output buffers
 * until a short read shows the end.
 */
package com.nortebex.example;

import com.nortebex.sdk.DFSFile;
import com.nortebex.sdk.DataBuffer;
import com.nortebex.sdk.DestroyInvocation;
import com.nortebex.sdk.FileManager;
import com.nortebex.sdk.IterativeSourceFactory;
import com.nortebex.sdk.NodeSpecifyingPlanContext;
import com.nortebex.sdk.Portion;
import com.nortebex.sdk.ServerInterface;
import com.nortebex.sdk.SourceIterator;
import com.nortebex.sdk.State.StreamState;
import com.nortebex.sdk.UDSource;
import com.nortebex.sdk.UdfException;
import com.nortebex.sdk.UnsizedUDSource;

import java.nio.ByteBuffer;

/**
 * <p>
 * A load source: a source for each file of the server's file store named in the parameter
 * "files", the names separated by commas.
 * </p>
 */
public class FileSourceFactory extends IterativeSourceFactory {

    @Override
    public void plan(ServerInterface srvInterface, NodeSpecifyingPlanContext planCtxt) {
        String files = srvInterface.getParamReader().getString("files");
        // Names are not trimmed, and split drops trailing empty strings, so "a,b," gives two
        // names; a missing name fails the plan through find.
        for (String name : files.split(",")) {
            find(srvInterface, name);
        }
        planCtxt.getWriter().setString("files", files);
    }

    @Override
    public SourceIterator prepare(ServerInterface srvInterface,
            NodeSpecifyingPlanContext planCtxt) {
        String[] names = planCtxt.getWriter().getString("files").split(",");
        return new SourceIterator() {
            private int next;

            @Override
            public int getNumberOfSources() {
                return names.length;
            }

            @Override
            public int getSizeOfSource(int sourceNum) {
                // Looks the file up again, as only the names cross from plan to prepare.
                return (int) find(srvInterface, names[sourceNum]).getSize();
            }

            @Override
            public UnsizedUDSource createNextSource(ServerInterface srvInterface) {
                // next counts the sources handed out, so the n-th call opens the n-th name.
                return new FileSource(find(srvInterface, names[next++]));
            }
        };
    }

    /**
     * @return the file of that name, with its size
     * @throws UdfException when there is no such file
     */
    static DFSFile find(ServerInterface srvInterface, String name) {
        FileManager fileManager = srvInterface.getFileManager();
        // dir, file and size are placeholders that initDFSFile fills in; exists is final, so
        // existence comes from initDFSFile's return value.
        DFSFile file = new DFSFile(name, fileManager, false, false, false, 0);
        try {
            if (fileManager.initDFSFile(file) && file.isFile()) {
                return file;
            }
        } catch (DestroyInvocation e) {
            // plan and the iterator's methods do not declare the checked DestroyInvocation, so it
            // is wrapped in the unchecked UdfException.
            throw new UdfException(0, "Destroyed while looking for " + name, e);
        }
        throw new UdfException(0, "No file named " + name);
    }

    static class FileSource extends UDSource {

        private final DFSFile file;
        private long reader;

        FileSource(DFSFile file) {
            this.file = file;
        }

        @Override
        public void setup(ServerInterface srvInterface) throws DestroyInvocation {
            reader = srvInterface.getFileManager().openForRead(file.getName());
        }

        @Override
        public StreamState process(ServerInterface srvInterface, DataBuffer output)
                throws DestroyInvocation {
            FileManager fileManager = srvInterface.getFileManager();
            int room = output.buf.length - output.offset;
            int read = fileManager.read(reader, ByteBuffer.wrap(output.buf, output.offset, room),
                    room);
            output.offset += read;
            // A full read means more may follow; a short one marks the end of the file. E.g. with
            // 64K of room, a 100K file takes two calls: 64K and OUTPUT_NEEDED, then 36K and DONE.
            if (read == room) {
                return StreamState.OUTPUT_NEEDED;
            }
            fileManager.closeReader(reader);
            return StreamState.DONE;
        }

        @Override
        public String getUri() {
            return file.getName();
        }

        @Override
        public Portion getPortion() {
            // The whole file is one portion, with offset left at 0.
            Portion portion = new Portion();
            portion.size = file.getSize();
            portion.is_first_portion = true;
            return portion;
        }
    }
}
