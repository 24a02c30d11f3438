/*
 * Stand-in for the database server's file store: it answers the file requests of a UDx, as the
 * server does, with real file operations on a local folder.
 */
package com.nortebex.stubs;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.nortebex.udxfence.UDxMessages.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

class FileStore {

    private final Path root;

    /** The files open for reading or writing, by id. */
    private final Map<Long, FileChannel> open = new HashMap<Long, FileChannel>();

    private long nextId = 1;

    FileStore(Path root) {
        this.root = root;
    }

    /**
     * @return the answer to a file request, an ExecutionError when the file operation fails, or
     *         null for a request of another kind
     */
    GeneratedMessageLite answer(GeneratedMessageLite msg) {
        try {
            return perform(msg);
        } catch (IOException | RuntimeException e) {
            return ExecutionError.newBuilder().setErrMsg(e.toString()).build();
        }
    }

    private GeneratedMessageLite perform(GeneratedMessageLite msg) throws IOException {
        if (msg instanceof InvokeDFSOpenForRead) {
            return ReturnDFSOpenForRead.newBuilder()
                    .setReaderId(open(((InvokeDFSOpenForRead) msg).getFilename(),
                            StandardOpenOption.READ)).build();
        } else if (msg instanceof InvokeDFSOpenForWrite) {
            return ReturnDFSOpenForWrite.newBuilder()
                    .setWriterId(open(((InvokeDFSOpenForWrite) msg).getFilename(),
                            StandardOpenOption.WRITE, StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING)).build();
        } else if (msg instanceof InvokeDFSRead) {
            InvokeDFSRead read = (InvokeDFSRead) msg;
            FileChannel file = channel(read.getReaderId());
            ByteBuffer data = ByteBuffer.allocate(read.getSize());
            while (data.hasRemaining() && file.read(data) > 0) {
                // Fewer bytes than asked for only at the end of the file.
            }
            return ReturnDFSRead.newBuilder().setData(ByteString.copyFrom(data.flip())).build();
        } else if (msg instanceof InvokeDFSSeek) {
            InvokeDFSSeek seek = (InvokeDFSSeek) msg;
            FileChannel file = channel(seek.getReaderId());
            long from = seek.getOrigin() == 0 ? 0 : seek.getOrigin() == 1 ? file.position() : file.size();
            file.position(from + seek.getOffset());
            return ReturnDFSSeek.newBuilder().setNewOffset(file.position()).build();
        } else if (msg instanceof InvokeDFSWrite) {
            InvokeDFSWrite write = (InvokeDFSWrite) msg;
            FileChannel file = channel(write.getWriterId());
            ByteBuffer data = write.getData().asReadOnlyByteBuffer();
            while (data.hasRemaining()) {
                file.write(data);
            }
            return ReturnDFSWrite.newBuilder().setSize(write.getData().size()).build();
        } else if (msg instanceof InvokeDFSClose) {
            channel(((InvokeDFSClose) msg).getReaderWriterId()).close();
            open.remove(((InvokeDFSClose) msg).getReaderWriterId());
            return ReturnDFSClose.getDefaultInstance();
        } else if (msg instanceof InvokeDFSDelete) {
            InvokeDFSDelete delete = (InvokeDFSDelete) msg;
            Path path = path(delete.getFilename());
            if (delete.getIsRecursive()) {
                try (Stream<Path> paths = Files.walk(path)) {
                    for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                        Files.delete(p);
                    }
                }
            } else {
                Files.delete(path);
            }
            return ReturnDFSDelete.getDefaultInstance();
        } else if (msg instanceof InvokeDFSList) {
            ReturnDFSList.Builder list = ReturnDFSList.newBuilder();
            try (Stream<Path> paths = Files.list(path(((InvokeDFSList) msg).getFilename()))) {
                for (Path p : (Iterable<Path>) paths.sorted()::iterator) {
                    list.addDfsfiles(init(root.relativize(p).toString()));
                }
            }
            return list.build();
        } else if (msg instanceof InvokeDFSInit) {
            return init(((InvokeDFSInit) msg).getFilename());
        }
        return null;
    }

    private ReturnDFSInit init(String name) throws IOException {
        Path path = path(name);
        boolean exists = Files.exists(path);
        return ReturnDFSInit.newBuilder().setFilename(name).setIsDir(Files.isDirectory(path))
                .setIsFile(Files.isRegularFile(path)).setSize(exists ? Files.size(path) : 0)
                .setExists(exists).build();
    }

    /**
     * @return the file of that name below the folder; a leading '/' names the folder itself
     */
    private Path path(String name) {
        return root.resolve(name.replaceFirst("^/+", ""));
    }

    private long open(String name, StandardOpenOption... options) throws IOException {
        open.put(nextId, FileChannel.open(path(name), options));
        return nextId++;
    }

    private FileChannel channel(long id) throws IOException {
        FileChannel file = open.get(id);
        if (file == null) {
            throw new IOException("No file is open with id " + id);
        }
        return file;
    }
}
