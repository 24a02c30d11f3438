package com.nortebex.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortebex.udxfence.UDxMessages.ExitProcess;
import com.nortebex.udxfence.UDxMessages.ReturnGetUDxSideProcessInfo;
import com.nortebex.udxfence.UDxRPCMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts the real side process from the jar folder, most of them through the stand-in.
 */
class ServerStandInTest {

    static final String JARS = Paths.get("../target/udx").toAbsolutePath().toString();
    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    static final String LIB = "../example/target/ExampleUDx.jar";
    static final String SUM = "com.nortebex.example.SumFactory";
    static final String WORDS = "com.nortebex.example.WordsFactory";
    static final String EXITED = "side process exited with status 0\n";

    @TempDir
    Path dir;

    record Run(int status, String out, String err) {
    }

    private Run run(String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        List<String> all = new ArrayList<String>(List.of("--jars", JARS, "--log", log().toString()));
        all.addAll(List.of(args));
        int status = new ServerStandIn(new PrintStream(out, true, StandardCharsets.UTF_8),
                new PrintStream(err, true, StandardCharsets.UTF_8)).run(all.toArray(new String[0]));
        return new Run(status, out.toString(StandardCharsets.UTF_8),
                err.toString(StandardCharsets.UTF_8));
    }

    private Path log() {
        return dir.resolve("log");
    }

    private String file(String text) throws Exception {
        return Files.writeString(Files.createTempFile(dir, "input", ".txt"), text).toString();
    }

    @Test
    void startsWithTheReadmeCommandAndAcceptsAConnection() throws Exception {
        Path fifo = dir.resolve("fd3");
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.toString()).start().waitFor());
        Process process = new ProcessBuilder("sh", "-c", "exec \"$0\" --add-opens"
                + " java.base/java.io=ALL-UNNAMED -cp \"$1/VerticaSDK.jar\""
                + " com.nortebex.udxfence.VerticaUDxJava 3 s1 debug-log-on \"$2\" \"$1\" 3>\"$3\"",
                JAVA, JARS, dir.toString(), fifo.toString()).start();
        // Buffered: FileInputStream's own readNBytes seeks, which a FIFO can't.
        try (InputStream fd = new BufferedInputStream(new FileInputStream(fifo.toFile()))) {
            int port = Integer.parseInt(ReturnGetUDxSideProcessInfo
                    .parseFrom(ServerStandIn.readFramed(fd)).getPort());
            try (Socket sock = new Socket(InetAddress.getLoopbackAddress(), port)) {
                UDxRPCMessage.send(sock, ExitProcess.getDefaultInstance());
                assertEquals(0, process.waitFor());
            }
        } finally {
            process.destroyForcibly();
        }
        assertTrue(Files.readString(dir.resolve("UDxFencedProcessesJava.log"))
                .contains("UDx side process (Java) started"));
    }

    @Test
    void wrongCommandLineExitsWithStatus1() throws Exception {
        Process process = new ProcessBuilder(JAVA, "-cp", JARS + "/VerticaSDK.jar",
                "com.nortebex.udxfence.VerticaUDxJava", "3", "s1").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, process.waitFor());
        assertTrue(output.contains("Wrong command line"), output);
    }

    @Test
    void probeLogRotateAndExit() throws Exception {
        Run run = run("probe");
        assertEquals(0, run.status, run.err);
        assertTrue(run.out.endsWith("alive\nlog rotated\ndebug log on\nsocket closed\n" + EXITED),
                run.out);
        assertTrue(Files.readString(log().resolve("UDxFencedProcessesJava.log")).contains("Log rotate"));
    }

    @Test
    void info() {
        Run run = run("info", LIB, SUM);
        assertEquals(0, run.status, run.err);
        assertTrue(run.out.contains("brand name: Nortebex\nbrand version: 1.0\ncodename: example\n"),
                run.out);
        assertTrue(run.out.contains("checksum: nortebex-sdk-1.0\nlibrary suffix: .jar\n"), run.out);
    }

    @Test
    void manifestListsTheFactoriesAndTheLibraryKeys() {
        Run run = run("manifest", LIB);
        assertEquals(0, run.status, run.err);
        for (String line : List.of(SUM + ": Scalar Function", WORDS + ": Transform Function",
                "com.nortebex.example.FileSourceFactory: Load Source Function",
                "com.nortebex.example.UpperFilterFactory: Load Filter Function",
                "com.nortebex.example.DelimitedParserFactory: Load Parser Function",
                "author = Nortebex\nlibrary_build_tag = 1\nlibrary_version = 1.0\n"
                        + "library_sdk_version = 1.0\nsource_url = \n"
                        + "description = One small UDx of each kind\nlicenses_required = \n"
                        + "signature = \n")) {
            assertTrue(run.out.contains(line), line);
        }
    }

    @Test
    void loadErrorsComeBackWhileTheConnectionGoesOn() {
        String[][] cases = {
            {"is not valid for language [python]", "--language", "python", "info", LIB, SUM},
            {"could not find the file /no/such.jar", "info", "/no/such.jar", SUM},
            // A percent sign in the logged exception's text must not stop the error's reply.
            {"could not find the file /no/50%.jar", "info", "/no/50%.jar", SUM},
            {"Error happened in loading jar file", "--dep", "extra=/no/such.jar", "info", LIB, SUM},
            {"Couldn't instantiate class com.nortebex.example.Missing", "info", LIB,
                "com.nortebex.example.Missing"},
            {"Class com.nortebex.example.ExampleLibrary is not a subclass of UDXFactory", "info",
                LIB, "com.nortebex.example.ExampleLibrary"},
        };
        for (String[] c : cases) {
            Run run = run(List.of(c).subList(1, c.length).toArray(new String[0]));
            assertEquals(1, run.status, c[0]);
            assertTrue(run.err.contains(c[0]), run.err);
            // The stand-in sends ExitProcess over the connection that got the error.
            assertTrue(run.out.endsWith(EXITED), run.out);
        }
    }

    @Test
    void scalarOverTwoBlocks() throws Exception {
        StringBuilder input = new StringBuilder();
        StringBuilder sums = new StringBuilder();
        for (int i = 0; i < ServerStandIn.BLOCK_ROWS + 50; i++) {
            input.append(i).append(",").append(2 * i).append(",-1\n");
            sums.append(3 * i - 1).append("\n");
        }
        Run run = run("scalar", LIB, SUM, file(input.toString()));
        assertEquals(0, run.status, run.err);
        assertTrue(run.out.contains("kind: FUNCTION\n"
                + "prototype: (INTEGER, INTEGER, ...) -> (INTEGER), DEFAULT_STRICTNESS, IMMUTABLE\n"
                + "return type: sum INTEGER\nresources: 0 bytes of memory, 0 file handles\n"
                + sums + EXITED), run.out);
    }

    @Test
    void transformOutputSpansWriteableBlocks() throws Exception {
        // A 20000-byte word makes the output varchar so wide that a block holds 838 rows.
        String wide = "x".repeat(20000);
        StringBuilder input = new StringBuilder(wide + "\n");
        StringBuilder words = new StringBuilder(wide + "\n");
        for (int i = 0; i < 3 * ServerStandIn.BLOCK_ROWS; i++) {
            input.append("a" + i + "  b" + i + " c" + i + "\n");
            words.append("a" + i + "\nb" + i + "\nc" + i + "\n");
        }
        Run run = run("transform", LIB, WORDS, file(input.toString()));
        assertEquals(0, run.status, run.err);
        assertTrue(run.out.contains("return type: word VARCHAR(20000)\n"), run.out);
        assertTrue(run.out.contains(words + EXITED));
    }

    @Test
    void cancelStopsTheFunctionAndAnUnknownIdIsAnError() throws Exception {
        String input = file("1,2\n");
        Run canceled = run("cancel", LIB, SUM, input);
        assertEquals(1, canceled.status);
        assertTrue(canceled.out.contains("canceled UDx object 0\n"), canceled.out);
        assertTrue(canceled.err.contains("The sum was canceled"), canceled.err);

        Run unknown = run("cancel", LIB, SUM, input, "99");
        assertEquals(1, unknown.status);
        assertTrue(unknown.err.contains("Unrecognized UDx Object ID = 99"), unknown.err);
    }

    @Test
    void theFunctionsMessagesReachTheLog() throws Exception {
        assertEquals(0, run("scalar", LIB, SUM, file("1,2\n")).status);
        assertEquals(0, run("transform", LIB, WORDS, file("some words\n")).status);
        String log = Files.readString(log().resolve("UDxFencedProcessesJava.log"));
        assertTrue(log.contains("[UserMessage] Summing 2 integers a row\n"), log);
        assertTrue(log.contains("[UserMessage] Splitting arg0 into words\n"), log);
    }

    @Test
    void loadThroughSourceFilterAndParser() {
        Run run = run("load", LIB, "com.nortebex.example.FileSourceFactory",
                "com.nortebex.example.UpperFilterFactory",
                "com.nortebex.example.DelimitedParserFactory", "--columns", "id:int,name:varchar(8)",
                "files=people-1.txt,people-2.txt", "--files", "../example/data/load");
        assertEquals(0, run.status, run.err);
        assertTrue(run.out.contains("source people-1.txt: offset 0, size 14, first portion true\n"
                + "1|ALICE\n2|BOB\n"
                + "source people-2.txt: offset 0, size 24, first portion true\n"
                + "rejected: FOUR|DAVE ('FOUR' is not an integer)\n3|CAROL\n5|ERIN\n" + EXITED),
                run.out);
    }
}
