/*
 * Stand-in for the database server, which is not part of this project. It starts the Java UDx
 * side process from the jar folder as the server does, sends it the server's requests and prints
 * what comes back. It does toward the side process what the server does, and nothing more.
 */
package com.nortebex.stubs;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.nortebex.sdk.BaseDataOID;
import com.nortebex.sdk.BlockReader;
import com.nortebex.sdk.ParamWriter;
import com.nortebex.sdk.ScalarFunctionFactory.strictness;
import com.nortebex.sdk.ScalarFunctionFactory.volatility;
import com.nortebex.sdk.SizedColumnTypes;
import com.nortebex.sdk.State.InputState;
import com.nortebex.sdk.State.StreamState;
import com.nortebex.sdk.UDXFactory.UDXType;
import com.nortebex.sdk.VerticaBlock;
import com.nortebex.sdk.VerticaType;
import com.nortebex.udxfence.UDxConstants;
import com.nortebex.udxfence.UDxExecContext;
import com.nortebex.udxfence.UDxMessages.*;
import com.nortebex.udxfence.UDxRPCMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * One command a run; see USAGE. Exits 0 when all went well, 1 after an ExecutionError (its text
 * on stderr) and 2 when the stand-in itself failed.
 */
public class ServerStandIn {

    static final String USAGE = String.join("\n",
            "usage: stand-in [--jars DIR] [--log DIR] [--files DIR] [--language L] [--dep NAME=PATH]... COMMAND",
            "  probe",
            "  info LIB CLASS",
            "  manifest LIB",
            "  scalar LIB CLASS INPUT [name=value]...",
            "  transform LIB CLASS INPUT [name=value]...",
            "  cancel LIB CLASS INPUT [UDX-OBJECT-ID]",
            "  load LIB SOURCE [FILTER] PARSER --columns NAME:TYPE,... [name=value]...",
            "TYPE is int, float or varchar(N); INPUT has a row a line, its values separated by commas.");

    /** The one node of the stand-in's cluster. */
    static final String NODE = "node0001";

    /** Rows in each block of input. */
    static final int BLOCK_ROWS = 100;

    /** The output bytes a load step may give at once. */
    static final int UDL_CAPACITY = 65536;

    private final PrintStream out;
    private final PrintStream err;
    private Path jars = Paths.get("target/udx");
    private Path logs = Paths.get("target/udx-log");
    private FileStore files = new FileStore(Paths.get("."));
    private String language = "java";
    private String columns;
    private final Map<String, String> dependencies = new LinkedHashMap<String, String>();
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private Process process;
    private int port;

    /** The connection last used, over which ExitProcess goes at the end. */
    private Connection last;

    public ServerStandIn(PrintStream out, PrintStream err) {
        this.out = out;
        this.err = err;
    }

    public static void main(String[] args) {
        System.exit(new ServerStandIn(System.out, System.err).run(args));
    }

    public int run(String[] args) {
        List<String> words = options(args);
        if (words.isEmpty() || !Arrays.asList("probe", "info", "manifest", "scalar", "transform",
                "cancel", "load").contains(words.get(0))) {
            err.println(USAGE);
            return 2;
        }
        try {
            start();
            try {
                command(words);
            } catch (ExecutionFailed e) {
                err.println(e.getMessage());
                exit();
                return 1;
            }
            exit();
            return 0;
        } catch (Exception e) {
            err.println("stand-in: " + e);
            return 2;
        } finally {
            if (process != null) {
                process.destroyForcibly();
            }
        }
    }

    /**
     * Takes the options out of args, wherever they stand; name=value words are UDx parameters.
     *
     * @return the command and its other words
     */
    private List<String> options(String[] args) {
        List<String> words = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i]) {
                case "--jars": jars = Paths.get(value); i++; break;
                case "--log": logs = Paths.get(value); i++; break;
                case "--files": files = new FileStore(Paths.get(value)); i++; break;
                case "--language": language = value; i++; break;
                case "--columns": columns = value; i++; break;
                case "--dep": put(dependencies, value); i++; break;
                default:
                    if (args[i].contains("=") && !words.isEmpty()) {
                        put(params, args[i]);
                    } else {
                        words.add(args[i]);
                    }
            }
        }
        return words;
    }

    /**
     * Puts a NAME=VALUE word into the map.
     */
    private static void put(Map<String, String> map, String word) {
        String[] pair = word.split("=", 2);
        map.put(pair[0], pair[1]);
    }

    private void command(List<String> words) throws Exception {
        String[] w = words.toArray(new String[0]);
        switch (w[0]) {
            case "probe": probe(); break;
            case "info": info(w[1], w[2]); break;
            case "manifest": manifest(w[1]); break;
            case "load": load(w[1], Arrays.copyOfRange(w, 2, w.length)); break;
            default: function(w[0], w[1], w[2], Paths.get(w[3]), w.length > 4 ? w[4] : null);
        }
    }

    /**
     * Starts the side process as the server does: its first argument is a descriptor on which it
     * reports its port, here the stand-in's end of a pipe. Its own output goes to a file beside
     * its log.
     */
    private void start() throws IOException {
        Files.createDirectories(logs);
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder("sh", "-c", "exec \"$0\" --add-opens java.base/java.io=ALL-UNNAMED"
                + " -cp \"$1/VerticaSDK.jar\" com.nortebex.udxfence.VerticaUDxJava 3 \"$2\""
                + " debug-log-on \"$3\" \"$1\" 3>&1 >>\"$3/side-process.out\" 2>&1",
                java, jars.toAbsolutePath().toString(), "stand-in-session",
                logs.toAbsolutePath().toString()).start();
        ReturnGetUDxSideProcessInfo info =
                ReturnGetUDxSideProcessInfo.parseFrom(readFramed(process.getInputStream()));
        port = Integer.parseInt(info.getPort());
        out.println("side process started: port " + port + ", pid " + info.getPid());
    }

    /**
     * @return the body of the one framed message that the side process writes on its descriptor
     */
    static ByteString readFramed(InputStream in) throws IOException {
        ByteBuffer header = ByteBuffer.wrap(in.readNBytes(8)).order(ByteOrder.nativeOrder());
        if (header.limit() < 8 || header.getInt() != UDxConstants.MsgMagicNumber) {
            throw new IOException("The side process did not report its port");
        }
        return UDxMessage.parseFrom(in.readNBytes(header.getInt())).getMsgData();
    }

    /**
     * Sends ExitProcess over the connection last used and reports how the side process ended.
     */
    private void exit() throws Exception {
        last.send(ExitProcess.getDefaultInstance());
        if (process.waitFor(30, TimeUnit.SECONDS)) {
            out.println("side process exited with status " + process.exitValue());
        } else {
            out.println("side process did not exit");
        }
    }

    private void probe() throws Exception {
        Connection c = new Connection();
        c.call(UDxSideProcessProbe.getDefaultInstance(), UDxSideProcessAlive.class);
        out.println("alive");
        c.call(InvokeLogRotate.getDefaultInstance(), ReturnLogRotate.class);
        out.println("log rotated");
        // The side process ends the connection after SetDebugLog, and after CloseSocket.
        c.send(SetDebugLog.newBuilder().setEnable(true).build());
        out.println("debug log on");
        new Connection().send(CloseSocket.getDefaultInstance());
        out.println("socket closed");
        // ExitProcess goes over a connection of its own.
        new Connection();
    }

    private void info(String lib, String cls) throws Exception {
        ReturnGetLibraryInfo info = open(lib, cls, false)
                .call(InvokeGetLibraryInfo.getDefaultInstance(), ReturnGetLibraryInfo.class);
        out.println("brand name: " + info.getBrandName());
        out.println("brand version: " + info.getBrandVersion());
        out.println("codename: " + info.getCodename());
        out.println("build date: " + info.getBuildDate());
        out.println("build machine: " + info.getBuildMachine());
        out.println("branch: " + info.getBranch());
        out.println("revision: " + info.getRevision());
        out.println("checksum: " + info.getChecksum());
        out.println("library suffix: " + info.getLibrarySuffix());
    }

    private void manifest(String lib) throws Exception {
        ReturnGetLibraryManifest manifest = open(lib, "", false).call(InvokeGetLibraryManifest
                .newBuilder().setLibFileFullPath(fullPath(lib)).build(),
                ReturnGetLibraryManifest.class);
        for (int i = 0; i < manifest.getObjNamesCount(); i++) {
            out.println(manifest.getObjNames(i) + ": " + manifest.getObjTypes(i));
        }
        for (int i = 0; i < manifest.getLicenseKeysCount(); i++) {
            out.println(manifest.getLicenseKeys(i) + " = " + manifest.getLicenseValues(i));
        }
    }

    /**
     * Opens a connection for one UDx and sets its context up as the server does.
     *
     * @param full whether the UDx is about to run, so that it needs its parameters and limits
     */
    private Connection open(String lib, String cls, boolean full) throws Exception {
        Connection c = new Connection();
        c.call(InvokeCheckLibrary.newBuilder().setLibFileFullPath(fullPath(lib))
                .setMd5Sum(md5(Paths.get(lib))).build(), ReturnCheckLibrary.class);
        c.call(InvokeSetExecContext.newBuilder().setUdxSQLName(cls).setLibFileFullPath(fullPath(lib))
                .setImplFuncName(cls).setLanguage(language)
                .addAllDependencyNames(dependencies.keySet())
                .addAllDependencyPaths(dependencies.values()).build(), ReturnSetExecContext.class);
        c.call(InvokeSetupContext.getDefaultInstance(), ReturnSetupContext.class);
        if (full) {
            ParamBlock udx = paramBlock(params);
            c.call(InvokeSetupParamReader.newBuilder().setBlock1(udx.getBlock())
                    .addAllParamNames1(udx.getParamNamesList())
                    .addAllParamIndex1(udx.getParamIndexList())
                    .setBlock2(paramBlock(Map.of()).getBlock()).setLocale("en_US.utf8")
                    .setNodeName(NODE).build(), ReturnSetupParamReader.class);
            c.call(InvokeSetResourceLimit.getDefaultInstance(), ReturnSetResourceLimit.class);
        }
        return c;
    }

    private static String fullPath(String lib) {
        return Paths.get(lib).toAbsolutePath().toString();
    }

    private static String md5(Path lib) throws Exception {
        return Files.isRegularFile(lib) ? HexFormat.of().formatHex(
                MessageDigest.getInstance("MD5").digest(Files.readAllBytes(lib))) : "";
    }

    /**
     * @return the parameters, integer where the value is one and varchar otherwise
     */
    static ParamBlock paramBlock(Map<String, String> values) {
        ParamWriter writer = new ParamWriter();
        values.forEach((name, value) -> {
            if (value.matches("-?\\d+")) {
                writer.setLong(name, Long.parseLong(value));
            } else {
                writer.setString(name, value);
            }
        });
        return ParamBlock.newBuilder().setBlock(UDxExecContext.serializeBlock(writer))
                .addAllParamNames(writer.paramNameToIndex.keySet())
                .addAllParamIndex(writer.paramNameToIndex.values()).build();
    }

    /**
     * scalar, transform and cancel: the set-up of the function, then its run on the input.
     */
    private void function(String command, String lib, String cls, Path input, String cancelId)
            throws Exception {
        Connection c = open(lib, cls, true);
        out.println("kind: " + UDXType.values()[c.call(InvokeGetUdxType.getDefaultInstance(),
                ReturnGetUdxType.class).getUdxType()]);
        ReturnGetPrototype prototype =
                c.call(InvokeGetPrototype.getDefaultInstance(), ReturnGetPrototype.class);
        out.println("prototype: " + types(prototype.getArgTypes()) + " -> "
                + types(prototype.getReturnType()) + ", " + strictness.values()[prototype.getStrict()]
                + ", " + volatility.values()[prototype.getVol()]);
        c.call(InvokeGetParameterType.getDefaultInstance(), ReturnGetParameterType.class);
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(input)) {
            rows.add(line.split(",", -1));
        }
        SizedColumnTypes types = argTypes(prototype.getArgTypes(), rows);
        SizedColumnTypesData args = UDxExecContext.serializeSizedColumnTypes(types);
        ReturnGetReturnType returnType = c.call(InvokeGetReturnType.newBuilder().setPhaseNum(-1)
                .setArgTypes(args).build(), ReturnGetReturnType.class);
        out.println("return type: " + types(returnType.getReturnTypes()));
        ReturnGetPerInstanceResources res = c.call(InvokeGetPerInstanceResources
                .getDefaultInstance(), ReturnGetPerInstanceResources.class);
        out.println("resources: " + res.getScratchMemory() + " bytes of memory, "
                + res.getNFileHandles() + " file handles");
        int id = c.call(InvokeSetup.newBuilder().setArgTypes(args).build(), ReturnSetup.class)
                .getUdxObjID();
        List<BlockData> blocks = new ArrayList<BlockData>();
        for (int from = 0; from < rows.size(); from += BLOCK_ROWS) {
            blocks.add(block(types, rows.subList(from, Math.min(from + BLOCK_ROWS, rows.size()))));
        }
        if (command.equals("cancel")) {
            id = cancelId == null ? id : Integer.parseInt(cancelId);
            new Connection().call(InvokeCancel.newBuilder().setUdxObjID(id).build(),
                    ReturnCancel.class);
            out.println("canceled UDx object " + id);
        }
        if (command.equals("transform")) {
            Iterator<BlockData> next = blocks.subList(1, blocks.size()).iterator();
            c.answers = msg -> msg instanceof InvokeReadNextBlock
                    ? (next.hasNext() ? ReturnReadNextBlock.newBuilder().setHasData(true)
                            .setBlock(next.next()).build() : ReturnReadNextBlock.getDefaultInstance())
                    : rows(msg);
            print(c.call(InvokeProcessPartition.newBuilder().setPhaseNum(-1).setBlock(blocks.get(0))
                    .build(), ReturnProcessPartition.class).getBlock());
        } else {
            for (BlockData block : blocks) {
                print(c.call(InvokeProcessBlock.newBuilder().setBlock(block).build(),
                        ReturnProcessBlock.class).getBlock());
            }
        }
        c.call(InvokeDestroy.newBuilder().setArgTypes(args).build(), ReturnDestroy.class);
    }

    /**
     * @return the argument types of the prototype for these rows: the last type repeats for a
     *         function of varargs, and each varchar holds the longest value of its column
     */
    static SizedColumnTypes argTypes(ColumnTypesData prototype, List<String[]> rows) {
        int n = rows.get(0).length, types = prototype.getColTypesCount();
        if (n < types || n > types && !prototype.getVarArgs()) {
            throw new IllegalArgumentException("The input has " + n + " values a row where the"
                    + " function takes " + types(prototype));
        }
        SizedColumnTypes argTypes = new SizedColumnTypes();
        for (int i = 0; i < n; i++) {
            BaseDataOID oid = BaseDataOID.fromLong(prototype.getColTypes(Math.min(i, types - 1)));
            int length = -1;
            for (String[] row : rows) {
                length = Math.max(length, row[i].getBytes(StandardCharsets.UTF_8).length);
            }
            argTypes.addArg(new VerticaType(oid, oid == BaseDataOID.VARCHAR ? length : -1),
                    "arg" + i);
        }
        return argTypes;
    }

    static String types(ColumnTypesData types) {
        StringJoiner joined = new StringJoiner(", ", "(", types.getVarArgs() ? ", ...)" : ")");
        for (long oid : types.getColTypesList()) {
            joined.add(BaseDataOID.fromLong(oid).toString());
        }
        return joined.toString();
    }

    static String types(SizedColumnTypesData data) {
        SizedColumnTypes types = UDxExecContext.deserializeSizedColumnTypes(data);
        StringJoiner joined = new StringJoiner(", ");
        for (int i = 0; i < types.getColumnCount(); i++) {
            joined.add(types.getColumnName(i) + " " + types.getColumnType(i));
        }
        return joined.toString();
    }

    /**
     * @return the rows, in the form they travel in
     */
    static BlockData block(SizedColumnTypes types, List<String[]> rows) {
        VerticaBlock block = new VerticaBlock() {
            {
                ncols = types.getColumnCount();
                for (int i = 0; i < ncols; i++) {
                    VerticaType type = types.getColumnType(i);
                    addCol(ByteBuffer.allocate(rows.size() * type.getMaxSize()), type,
                            types.getColumnName(i));
                }
            }
        };
        for (String[] row : rows) {
            for (int i = 0; i < block.ncols; i++) {
                switch (types.getColumnType(i).getTypeOid()) {
                    case INTEGER: block.setLong(i, Long.parseLong(row[i].trim())); break;
                    case FLOAT: block.setDouble(i, Double.parseDouble(row[i].trim())); break;
                    default: block.setString(i, row[i]);
                }
            }
            // A block that is no writer travels with its first index rows.
            block.index++;
        }
        return UDxExecContext.serializeBlock(block);
    }

    /**
     * Prints each row of the block, its values separated by '|'.
     */
    private void print(BlockData data) {
        BlockReader reader = new BlockReader();
        UDxExecContext.deserializeBlock(data, reader);
        for (; reader.index < reader.count; reader.index++) {
            StringJoiner row = new StringJoiner("|");
            for (int i = 0; i < reader.ncols; i++) {
                switch (reader.getTypeMetaData().getColumnType(i).getTypeOid()) {
                    case INTEGER: row.add(String.valueOf(reader.getLong(i))); break;
                    case FLOAT: row.add(String.valueOf(reader.getDouble(i))); break;
                    default: row.add(reader.getString(i));
                }
            }
            out.println(row);
        }
    }

    /**
     * Answers a UDx that hands a block of rows on: prints them and says there is more room.
     */
    private GeneratedMessageLite rows(GeneratedMessageLite msg) {
        if (!(msg instanceof InvokeGetWriteableBlock)) {
            return null;
        }
        print(((InvokeGetWriteableBlock) msg).getBlock());
        return ReturnGetWriteableBlock.newBuilder().setHasMoreSpace(true).build();
    }

    /**
     * A load, each UDx on its own connection: the sources' bytes go through the filter, if one is
     * named, and into the parser.
     */
    private void load(String lib, String[] udls) throws Exception {
        SizedColumnTypesData table = UDxExecContext.serializeSizedColumnTypes(columns(columns));
        Connection source = open(lib, udls[0], true);
        ReturnPrepareUDL sources = planAndPrepare(source);
        source.call(InvokeGetUDLIsSourceApportionable.getDefaultInstance(),
                ReturnGetUDLIsSourceApportionable.class);
        List<Connection> steps = new ArrayList<Connection>();
        if (udls.length > 2) {
            steps.add(open(lib, udls[1], true));
            planAndPrepare(steps.get(0));
        }
        Connection parser = open(lib, udls[udls.length - 1], true);
        steps.add(parser);
        parser.call(InvokeGetReturnTypeParser.newBuilder().setParams(paramBlock(params))
                .addClusterNodeNames(NODE).setArgTypes(table).build(), ReturnGetReturnType.class);
        parser.call(InvokeSetup.newBuilder().setArgTypes(table).build(), ReturnSetup.class);
        planAndPrepare(parser);
        parser.answers = this::rows;

        for (int i = 0; i < sources.getSrcSizesCount(); i++) {
            ReturnCreateNextUDSource created = source.call(InvokeCreateNextUDSource.newBuilder()
                    .setUdlId(sources.getUdlId()).setSrcNum(i).build(),
                    ReturnCreateNextUDSource.class);
            out.println("source " + created.getName() + ": offset " + created.getPortionOffset()
                    + ", size " + created.getPortionSize() + ", first portion "
                    + created.getPortionIsFirstPortion());
            source.call(InvokeSetupUDL.newBuilder().setArgTypes(table).build(), ReturnSetupUDL.class);
            for (Connection step : steps) {
                step.pending = new byte[0];
                step.call(InvokeSetupUDL.newBuilder().setArgTypes(table).build(),
                        ReturnSetupUDL.class);
            }
            ReturnProcessUDL read;
            do {
                read = source.call(InvokeProcessUDL.newBuilder()
                        .setInputState(InputState.OK.getCode()).setOutputCapacity(UDL_CAPACITY)
                        .build(), ReturnProcessUDL.class);
                byte[] bytes = read.getOutput().toByteArray();
                for (Connection step : steps) {
                    bytes = push(step, bytes, false);
                }
            } while (read.getOutputState() != StreamState.DONE.getCode());
            byte[] rest = new byte[0];
            for (Connection step : steps) {
                rest = push(step, rest, true);
            }
            source.call(InvokeDestroyUDL.newBuilder().setArgTypes(table).build(),
                    ReturnDestroyUDL.class);
            for (Connection step : steps) {
                step.call(InvokeDestroyUDL.newBuilder().setArgTypes(table).build(),
                        ReturnDestroyUDL.class);
            }
        }
    }

    /**
     * @param spec NAME:TYPE,... with TYPE int, float or varchar(N)
     */
    static SizedColumnTypes columns(String spec) {
        SizedColumnTypes types = new SizedColumnTypes();
        for (String column : spec.split(",")) {
            String name = column.split(":")[0], type = column.split(":")[1];
            if (type.equals("int")) {
                types.addInt(name);
            } else if (type.equals("float")) {
                types.addFloat(name);
            } else {
                types.addVarchar(Integer.parseInt(type.replaceAll("\\D", "")), name);
            }
        }
        return types;
    }

    /**
     * Runs the UDx's plan, then its prepare with the parameters the plan wrote.
     */
    private ReturnPrepareUDL planAndPrepare(Connection c) throws Exception {
        ReturnPlanUDL plan = c.call(InvokePlanUDL.newBuilder().addNodeNames(NODE).build(),
                ReturnPlanUDL.class);
        return c.call(InvokePrepareUDL.newBuilder().addClusterNodeNames(NODE)
                .addAllTargetNodeNames(plan.getExecNodeNamesList())
                .setParams(ParamBlock.newBuilder().setBlock(plan.getBlock())
                        .addAllParamNames(plan.getParamNamesList())
                        .addAllParamIndex(plan.getParamIndexList()))
                .build(), ReturnPrepareUDL.class);
    }

    /**
     * Hands bytes to a filter or parser, after those it left unconsumed, until it needs more or
     * is done, printing the records it rejects.
     *
     * @param atEnd whether no bytes follow
     * @return the bytes it gave
     */
    private byte[] push(Connection step, byte[] bytes, boolean atEnd) throws Exception {
        byte[] input = Arrays.copyOf(step.pending, step.pending.length + bytes.length);
        System.arraycopy(bytes, 0, input, step.pending.length, bytes.length);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // An empty input makes the side process keep the bytes it had, so it is sent only at the
        // end, when none are left.
        while (input.length > 0 || atEnd) {
            ReturnProcessUDL r = step.call(InvokeProcessUDL.newBuilder()
                    .setInput(ByteString.copyFrom(input))
                    .setInputState((atEnd ? InputState.END_OF_FILE : InputState.OK).getCode())
                    .setOutputCapacity(UDL_CAPACITY).build(), ReturnProcessUDL.class);
            r.getOutput().writeTo(output);
            input = Arrays.copyOfRange(input, (int) r.getInputConsumed(), input.length);
            StreamState state = StreamState.values()[r.getOutputState()];
            if (state == StreamState.REJECT) {
                out.println("rejected: " + r.getRejectedData() + " (" + r.getRejectedReason() + ")");
            } else if (state != StreamState.OUTPUT_NEEDED) {
                break;
            }
        }
        step.pending = input;
        return output.toByteArray();
    }

    /**
     * An ExecutionError, with its text as the message.
     */
    @SuppressWarnings("serial")
    static class ExecutionFailed extends Exception {
        ExecutionFailed(String msg) {
            super(msg);
        }
    }

    /**
     * One connection to the side process, as the server opens one for each UDx.
     */
    class Connection {

        final Socket sock;

        /** Answers the UDx's requests for blocks, or null for a request it does not take. */
        Function<GeneratedMessageLite, GeneratedMessageLite> answers = msg -> null;

        /** The bytes a filter or parser has not consumed yet. */
        byte[] pending = new byte[0];

        Connection() throws IOException {
            sock = new Socket(InetAddress.getLoopbackAddress(), port);
            last = this;
        }

        void send(GeneratedMessageLite msg) throws Exception {
            last = this;
            UDxRPCMessage.send(sock, msg);
        }

        /**
         * Sends a request and waits for its reply, answering the UDx's own requests meanwhile.
         *
         * @throws ExecutionFailed when an ExecutionError comes instead
         */
        <T> T call(GeneratedMessageLite msg, Class<T> reply) throws Exception {
            send(msg);
            while (true) {
                GeneratedMessageLite got = UDxRPCMessage.recv(sock);
                if (reply.isInstance(got)) {
                    return reply.cast(got);
                } else if (got instanceof ExecutionError) {
                    throw new ExecutionFailed(((ExecutionError) got).getErrMsg().trim());
                }
                GeneratedMessageLite answer = files.answer(got);
                if (answer == null) {
                    answer = answers.apply(got);
                }
                if (answer == null) {
                    throw new IllegalStateException("Unexpected " + got.getClass().getSimpleName()
                            + " while waiting for " + reply.getSimpleName());
                }
                UDxRPCMessage.send(sock, answer);
            }
        }
    }
}
