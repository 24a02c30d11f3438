/*
 * Serves one server connection for user-defined extensions in the side process. run() receives one
 * RPC message at a time, dispatches it by type to a handler, and each handler replies with a
 * matching Return message on the same socket. setupContext must come first, because it builds the
 * library's class loader, build info and factory that later handlers read. setup or
 * planUDL/prepareUDL/setupUDL then create the per-query objects, the process* handlers feed them
 * data, and destroy or destroyUDL end them. Class loaders, registered source iterators and object
 * IDs are shared across connections through UDxObjectRegistry, while everything else lives in this
 * context's fields.
 */
package com.nortebex.udxfence;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.nortebex.sdk.BaseDataOID;
import com.nortebex.sdk.BlockReader;
import com.nortebex.sdk.BlockWriter;
import com.nortebex.sdk.ColumnTypes;
import com.nortebex.sdk.DataBuffer;
import com.nortebex.sdk.DestroyInvocation;
import com.nortebex.sdk.FilterFactory;
import com.nortebex.sdk.IterativeSourceFactory;
import com.nortebex.sdk.NodeSpecifyingPlanContext;
import com.nortebex.sdk.ParamReader;
import com.nortebex.sdk.ParamWriter;
import com.nortebex.sdk.ParserFactory;
import com.nortebex.sdk.PerColumnParamReader;
import com.nortebex.sdk.PlanContext;
import com.nortebex.sdk.Portion;
import com.nortebex.sdk.RejectedRecord;
import com.nortebex.sdk.ScalarFunction;
import com.nortebex.sdk.ScalarFunctionFactory;
import com.nortebex.sdk.ScalarFunctionFactory.strictness;
import com.nortebex.sdk.ScalarFunctionFactory.volatility;
import com.nortebex.sdk.ServerInterface;
import com.nortebex.sdk.SizedColumnTypes;
import com.nortebex.sdk.SourceIterator;
import com.nortebex.sdk.State.InputState;
import com.nortebex.sdk.State.StreamState;
import com.nortebex.sdk.TransformFunction;
import com.nortebex.sdk.TransformFunctionFactory;
import com.nortebex.sdk.UDFilter;
import com.nortebex.sdk.UDParser;
import com.nortebex.sdk.UDSource;
import com.nortebex.sdk.UDXFactory;
import com.nortebex.sdk.UDXFactory.UDXType;
import com.nortebex.sdk.UDXLibrary;
import com.nortebex.sdk.UDXObject;
import com.nortebex.sdk.UDXObjectCancelable;
import com.nortebex.sdk.UdfException;
import com.nortebex.sdk.UnsizedUDSource;
import com.nortebex.sdk.VResources;
import com.nortebex.sdk.VerticaBlock;
import com.nortebex.sdk.VerticaBuildInfo;
import com.nortebex.sdk.VerticaType;
import com.nortebex.udxfence.UDxMessages.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

//
// Serves the user-defined extension requests that arrive over one server connection.
//
public class UDxExecContext implements Runnable {

    //
    // Constructor
    // @param sock A Socket object connected to the server.
    //
    public UDxExecContext(Socket sock, UDxObjectRegistry udxObjectRegistry) {
        // Only the socket and registry come from the caller. The file manager wraps the same
        // socket. The three info holders are created here so handlers can fill them in directly.
        // Factory, UDx object, build info and UDL objects stay null until setupContext, setup or
        // prepareUDL/createNextUDSource set them.
        this.sock               = sock;
        this.udxObjectRegistry  = udxObjectRegistry;
        this.jarURLConn         = null;
        this.udxFactory         = null;
        this.udxObject          = null;
        this.fileMgr            = new FencedFileManager(sock);
        this.vbi                = null;
        this.udParserInfo       = new UDParserInfo();
        this.udSourceInfo       = new UDSourceInfo();
        this.udlInfo            = new UDLInfo();
        this.udparser           = null;
        this.udfilter           = null;
        this.udsource           = null;
        this.partitionWriter    = null;
    }

    //
    // Helper class to track UDLInfo currently being processed by the server
    //
    class UDLInfo {
        /**
         * Holds the stream buffers that persist across processUDL calls, so a UDL can keep
         * unconsumed input and partly filled output between requests.
         */
        public UDLInfo() {
        }
        /**
         * State returned by the last UDL call. setupUDL sets it to DONE, and processUDL allocates
         * a fresh output buffer only when it is DONE or OUTPUT_NEEDED.
         */
        StreamState lastState;
        DataBuffer input = new DataBuffer();
        /**
         * Byte array backing input.buf. It is replaced each time a processUDL request carries new
         * input bytes.
         */
        byte[] input_data = null;
        DataBuffer output = new DataBuffer();
        byte[] output_data = null;
        /**
         * Offset in output.buf up to which bytes have already been sent. processUDL sends only the
         * bytes from this mark to output.offset, then moves the mark, or resets it to 0 when a new
         * buffer replaces the old one.
         */
        int incremental_output_top = 0;
    }

    //
    // Helper class to track the UDParser object currently being processed by the server
    //
    class UDParserInfo {
        /**
         * Return column types of the parser, recorded by getReturnTypeParser and by setupUDx.
         * prepareCurrentUDLType reads them to size the writer, so one of those must run before
         * prepareUDL.
         */
        public SizedColumnTypes colTypes;
        /**
         * Row writer created in prepareCurrentUDLType and handed to the parser. setupCurrentUDL
         * and processCurrentUDLType call getWriteableBlock on it.
         */
        public FencedStreamWriter writer;
    }

    //
    // Helper class to track UDSource objects currently being processed by the server
    //
    class UDSourceInfo {
        /**
         * Iterator returned by the source factory's prepare(). createNextUDSource calls, possibly
         * from other connections, pull sources from it through the registry.
         */
        public SourceIterator srcIter;
        /**
         * Count of sources already created from srcIter. createNextUDSource compares the server's
         * source number against it, then increments it.
         */
        public int srcNum;
        /**
         * The registered UDSourceInfo, looked up by udlId, whose iterator this connection draws
         * sources from. prepareCurrentUDLType sets it to null on the preparing side.
         */
        public UDSourceInfo parent;
    }

    //
    // Helper method to record the start of any UDx-aware RPC message handler
    //
    private void logUDxAction(String name) {
        // Logs at debug level with the SQL name, implementation class and library path. These read
        // as their initial values until setupContext fills them in.
        UDxLogger.getInstance().debugLog("%s for '%s' (%s) in [%s] ",
                                         name, udxSQLName, implFuncName, libFileFullPath);
    }

    //
    // Main loop for each thread running inside of the side process
    //
    @SuppressWarnings("deprecation")
    public void run() {
        // Logs this context's identity. Each request is a small message that waits for a reply, so
        // TCP_NODELAY is set next; if that fails, the loop still runs with only a warning.
        UDxLogger.getInstance().debugLog("UDxExecContext()::run()", this.toString());
        boolean exit_process = false;
        try {
            this.sock.setTcpNoDelay(true);
        } catch (SocketException e) {
            UDxLogger.getInstance().writeLog(e);
            UDxLogger.getInstance().writeLog("Can't set TCP_NODELAY option, might get latency in RPC message delivery");
        }
        try {
            // Each pass receives one message and handles it. Handler errors are turned into
            // ExecutionError replies and the loop keeps going. Receive failures, ExitProcess,
            // CloseSocket and an unrecognised message end the loop.
            while (true) {
                GeneratedMessageLite msg = null;
                try {
                    msg = UDxRPCMessage.recv(this.sock);
                } catch (Exception e) {
                    // A receive error whose message contains 'has been closed abnormally' is
                    // logged as a normal close; any other receive error is logged in full. Both
                    // end the loop.
                    if (e.getMessage().toLowerCase().contains("has been closed abnormally")) {
                        UDxLogger.getInstance().writeLog("Socket closed successfully");
                        break;
                    } else {
                        UDxLogger.getInstance().writeLog(e);
                        break;
                    }
                }
                try {
                    //
                    // Dispatch on the message type; an unknown message ends the loop.
                    //
                    if (msg instanceof ExitProcess) {
                        // Setting this flag makes the finally block call System.exit(0), after the
                        // object ID has been unregistered and the socket closed.
                        exit_process = true;
                        break;
                    } else if (msg instanceof CloseSocket) {
                        break;
                    } else if (msg instanceof SetDebugLog) {
                        UDxLogger.getInstance().setDebugLog(((SetDebugLog) msg).getEnable());
                        break;
                    } else if (msg instanceof InvokeLogRotate) {
                        UDxLogger.getInstance().writeLog("Log rotate");
                        // Only a log line is written for the rotate request, followed by an empty
                        // acknowledgement.
                        ReturnLogRotate send_msg = ReturnLogRotate.newBuilder()
                                                                  .build();
                        UDxRPCMessage.send(this.sock, send_msg);
                    } else if (msg instanceof UDxSideProcessProbe) {
                        // Liveness probe: it is answered with an empty alive message, and the loop
                        // continues.
                        UDxSideProcessAlive send_msg = UDxSideProcessAlive.newBuilder()
                                                                          .build();
                        UDxRPCMessage.send(this.sock, send_msg);
                    } else if (msg instanceof InvokeGetLibraryInfo) {
                        getLibraryInfo((InvokeGetLibraryInfo) msg);
                    } else if (msg instanceof InvokeGetLibraryManifest) {
                        getLibraryManifest((InvokeGetLibraryManifest) msg);
                    } else if (msg instanceof InvokeCheckLibrary) {
                        checkLibrary((InvokeCheckLibrary) msg);
                    } else if (msg instanceof InvokeSetExecContext) {
                        setupContext((InvokeSetExecContext) msg);
                    } else if (msg instanceof InvokeSetupParamReader) {
                        setupParamReader((InvokeSetupParamReader) msg);
                    } else if (msg instanceof InvokeSetResourceLimit) {
                        setResourceLimit((InvokeSetResourceLimit) msg);
                    } else if (msg instanceof InvokeGetPrototype) {
                        getPrototype((InvokeGetPrototype) msg);
                    } else if (msg instanceof InvokeGetUdxType) {
                        getUdxType((InvokeGetUdxType) msg);
                    } else if (msg instanceof InvokeGetParameterType) {
                        getParameterType((InvokeGetParameterType) msg);
                    } else if (msg instanceof InvokeGetReturnType) {
                        getReturnType((InvokeGetReturnType) msg);
                    } else if (msg instanceof InvokeGetPerInstanceResources) {
                        getPerInstanceResources((InvokeGetPerInstanceResources) msg);
                    } else if (msg instanceof InvokeSetup) {
                        setup((InvokeSetup) msg);
                    } else if (msg instanceof InvokeDestroy) {
                        // The argument types carried in the message are deserialized and passed to
                        // the UDx object's destroy.
                        destroy(deserializeSizedColumnTypes(((InvokeDestroy)msg).getArgTypes()));
                    } else if (msg instanceof InvokeCancel) {
                        cancel((InvokeCancel) msg);
                    } else if (msg instanceof InvokeProcessBlock) {
                        processBlock((InvokeProcessBlock) msg);
                    } else if (msg instanceof InvokeProcessPartition) {
                        processPartition((InvokeProcessPartition) msg);
                    } else if (msg instanceof InvokeGetReturnTypeParser) {
                        getReturnTypeParser((InvokeGetReturnTypeParser) msg);
                    } else if (msg instanceof InvokeSetupUDL) {
                        setupUDL((InvokeSetupUDL) msg);
                    } else if (msg instanceof InvokePlanUDL) {
                        planUDL((InvokePlanUDL) msg);
                    } else if (msg instanceof InvokePrepareUDL) {
                        prepareUDL((InvokePrepareUDL) msg);
                    } else if (msg instanceof InvokeCreateNextUDSource) {
                        createNextUDSource((InvokeCreateNextUDSource) msg);
                    } else if (msg instanceof InvokeGetUDLIsSourceApportionable) {
                        getUDLIsSourceApportionable((InvokeGetUDLIsSourceApportionable) msg);
                    } else if (msg instanceof InvokeProcessUDL) {
                        processUDL((InvokeProcessUDL) msg);
                    } else if (msg instanceof InvokeDestroyUDL) {
                        destroyUDL((InvokeDestroyUDL) msg);
                    } else if (msg instanceof InvokeSetupContext) {
                        // InvokeSetupContext changes no state here and only receives an empty
                        // reply.
                        ReturnSetupContext send_msg = ReturnSetupContext.newBuilder()
                                                                        .build();
                        UDxRPCMessage.send(this.sock, send_msg);
                    } else {
                        UDxLogger.getInstance().writeLog("Unexpected message class: %s", msg.toString());
                        break;
                    }
                } catch (SendFailedException e) {
                    // A failed send means the connection can no longer carry replies. It is
                    // rethrown to the outer catch, which ends the loop instead of trying to send
                    // an error message over the same socket.
                    throw e;
                } catch (UdfException e) {
                    // User errors are reported to the server with their error code. The loop then
                    // waits for the next request, so one failing call does not end the connection.
                    udf_exception_callback(e);
                } catch (DestroyInvocation e) {
                    // DestroyInvocation thrown from a handler is answered by destroying the UDx
                    // object with the column types the exception carries, which sends
                    // ReturnDestroy.
                    this.destroy(e.colTypes);
                } catch (OutOfMemoryError e) {
                    UDxLogger.getInstance().writeLog("OutOfMemoryError caught");
                    unknown_exception_callback(e);
                } catch (java.lang.AssertionError e) {
                    UDxLogger.getInstance().writeLogException(e, "Assertion failed");
                    unknown_exception_callback(e);
                } catch (Throwable e) {
                    UDxLogger.getInstance().writeLogException(e, "Vanilla exception");
                    unknown_exception_callback(e);
                }
            }
        } catch (SendFailedException e) {
            UDxLogger.getInstance().writeLogException(e, "Error in send()");
        } finally {
            // Runs on every exit from the loop. The registry entry is removed (udxObjID is still
            // -1 if setup never ran), then the socket is closed, and only then may the process
            // exit.
            this.udxObjectRegistry.removeUDxObject(this.udxObjID);
            try {
                this.sock.close();
            } catch (IOException e) {
                UDxLogger.getInstance().writeLogException(e, "Error in clean up the connection");
            }
            UDxLogger.getInstance().debugLog("Terminating thread id = 0x%02x", Thread.currentThread().getId());
            if (exit_process) {
                UDxLogger.getInstance().writeLog("Exiting UDx side process");
                System.exit(0);
            }
        }
    }

    /**
     * Builds the header from the SQL name and the exception's error code. For example, code 3 for
     * object f gives 'Error in User Defined Object [f], error code: 3'.
     */
    private void udf_exception_callback(UdfException e) throws SendFailedException {
        StringBuilder sb = new StringBuilder();
        sb.append("Error in User Defined Object [")
          .append(udxSQLName)
          .append("], error code: ")
          .append(e.errorcode);
        sendExecutionError(e, sb.toString());
    }

    /**
     * Same as udf_exception_callback, but the header has no error code, because these throwables
     * carry none.
     */
    private void unknown_exception_callback(Throwable e) throws SendFailedException {
        StringBuilder sb = new StringBuilder();
        sb.append("Unexpected exception in User Defined Object [")
          .append(udxSQLName)
          .append("]");
        sendExecutionError(e, sb.toString());
    }

    /**
     * The reply text is two lines, the header and e.getMessage(); the full exception goes only to
     * the log. A send failure propagates as SendFailedException, which ends run()'s loop.
     */
    private void sendExecutionError(Throwable e, String msgHead) throws SendFailedException {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println(msgHead);
        pw.println(e.getMessage());
        UDxLogger.getInstance().writeLog(e);
        ExecutionError send_msg = ExecutionError.newBuilder()
                                                .setErrMsg(sw.toString())
                                                .build();
        UDxRPCMessage.send(this.sock, send_msg);
    }

    /**
     * Loads the named class through the library's class loader, which setupLanguageContext
     * registers, and creates it with its no-argument constructor. Any load or instantiation
     * failure, and a class that is not a UDXFactory, becomes a UdfException with code 0.
     */
    private UDXFactory findUDXFactoryInLibrary(String implFuncName) throws UdfException {
        assert(this.udxObjectRegistry.getUdxClassLoader(this.libFileFullPath) != null);
        assert(this.vbi.checksum != this.checksum);
        try {
            @SuppressWarnings("rawtypes")
            Class udxFactoryClass = this.udxObjectRegistry.getUdxClassLoader(this.libFileFullPath).loadClass(implFuncName);
            Object obj = udxFactoryClass.newInstance();
            // The instance is created before the type check, so a class that is not a factory
            // still has its constructor run once.
            if (!(obj instanceof UDXFactory)) {
                throw new UdfException(0, String.format("Class %s is not a subclass of UDXFactory", implFuncName));
            } else {
                UDXFactory udx = (UDXFactory) obj;
                UDxLogger.getInstance().debugLog("UDx factory found");
                return udx;
            }
        } catch (NoClassDefFoundError e) {
            throw new UdfException(0, String.format("Couldn't instantiate class %s", implFuncName), e);
        }  catch (ClassNotFoundException e) {
            throw new UdfException(0, String.format("Couldn't instantiate class %s", implFuncName), e);
        } catch (IllegalAccessException e) {
            throw new UdfException(0, String.format("Couldn't instantiate class %s", implFuncName), e);
        } catch (InstantiationException e) {
            throw new UdfException(0, String.format("Couldn't instantiate class %s", implFuncName), e);
        }
    }

    /**
     * The language comes from the library path's extension and must equal the DDL language
     * lowercased. For example, '/lib/a.jar' gives 'java', which matches 'JAVA', while '/lib/a.so'
     * gives '' and is rejected.
     */
    private void setupLanguageContext(String DDLlang) throws UdfException {
        String lang = getLibraryLanguage(this.libFileFullPath);
        if (!lang.equals(DDLlang.toLowerCase())) {
            throw new UdfException(0, String.format("Library file [%s]  is not valid for language [%s]",
                    this.libFileFullPath, DDLlang));
        }
        // The jar must exist on disk before any class loader is built for it.
        File jarFile = new File(this.libFileFullPath);
        if (!jarFile.exists()) {
            throw new UdfException(0, String.format("Error happened in loading jar file: could not find the file %s", this.libFileFullPath));
        }
        //
        // Locate or create a URL classloader for the library and its dependencies.
        // An existing class loader for the library is reused.
        //
        try {
            // One class loader per library path is kept in the shared registry. A later context
            // for the same path reuses it, and its dependency list is not read again.
            if (!this.udxObjectRegistry.hasUdxClassLoader(this.libFileFullPath)) {
                List<URL> urlList = new ArrayList<URL>();
                urlList.add(new File(this.libFileFullPath).toURI().toURL());
                UDxLogger.getInstance().writeLog("Loading VerticaClassLoader");

                // Holds the directories already added for loose class files, so each one appears
                // in the URL list only once.
                Set<String> dirSet = new HashSet<String>();
                Iterator<String> deps = this.dependencies.keySet().iterator();
                while(deps.hasNext()) {
                    String fname = deps.next();
                    File depFile = new File(this.dependencies.get(fname));
                    // A dependency path that does not exist fails the whole load, naming both the
                    // dependency and its path.
                    if(!depFile.exists()) {
                         throw new UdfException(0, String.format(
                             "Error happened in loading dependency file: could not find the file %s at [%s]",
                                                    fname, this.dependencies.get(fname)));
                    }
                    // Files other than .class files are added as URLs directly. A .class file
                    // contributes its parent directory instead. For example, /d/A.class and
                    // /d/B.class add /d only once.
                    if(!depFile.getName().endsWith(".class")) {
                        urlList.add(depFile.toURI().toURL());
                    } else {
                        // Loose class files are found through their directory, added once
                        if (dirSet.add(depFile.getParent())) {
                            urlList.add(depFile.getParentFile().toURI().toURL());
                        }
                    }
                }

                URL[] urls = urlList.toArray(new URL[0]);
                VerticaClassLoader classLoader = new VerticaClassLoader(
                                                          urls, this.getClass().getClassLoader().getParent());
                this.udxObjectRegistry.putUdxClassLoader(this.libFileFullPath, classLoader);
            }
        } catch (Exception e) {
            UDxLogger.getInstance().writeLog(e);
            throw new UdfException(0, "Error happened in loading jar file", e);
        }
        UDxLogger.getInstance().debugLog("Loaded user defined library");
        //
        // Fetch the build info compiled into the library.
        //
        this.vbi = (VerticaBuildInfo) getLibraryBuildInfo();
        // An empty implementation name means no factory class was named, and udxFactory keeps its
        // previous value. Otherwise the factory is instantiated now, after the class loader and
        // build info exist.
        if (!this.implFuncName.equals("")) {
            // An implementation class was named, so instantiate its factory.
            this.udxFactory = findUDXFactoryInLibrary(this.implFuncName);
        }
    }

    //
    // Reads the Vertica build info through the library's own class loader.
    //
    private Object getLibraryBuildInfo() throws UdfException {
        // Loads BuildInfo through the library's own class loader, so the build info reported is
        // the one that loader resolves. get_vertica_build_info must be static; it is still invoked
        // with an instance, which reflection ignores for static methods.
        Method getUDFBuildInfo = null;
        Object bic = null;
        try {
            VerticaClassLoader classLoader = this.udxObjectRegistry.getUdxClassLoader(this.libFileFullPath);
            @SuppressWarnings("rawtypes")
            Class BuildInfoClass = classLoader.loadClass("com.nortebex.sdk.BuildInfo");
            // Logs the resource URL of the BuildInfo class file, showing which jar or directory
            // supplied it.
            URL location = BuildInfoClass.getResource('/' + BuildInfoClass.getName().replace('.', '/') + ".class");
            if (location != null) {
                UDxLogger.getInstance().debugLog("BuildInfo was loaded by %s", location.toString());
            }
            bic = BuildInfoClass.newInstance();
            getUDFBuildInfo = BuildInfoClass.getMethod("get_vertica_build_info");
            // A non-static method of that name is rejected as a prototype mismatch, before any
            // call is attempted.
            if (!Modifier.isStatic(getUDFBuildInfo.getModifiers())) {
                throw new UdfException(0, String.format("Error happened in loading jar file, " +
                        "can't get Vertica build info: [get_vertica_build_info() function prototype mismatch]"));
            }
        } catch (ClassNotFoundException e) {
            UDxLogger.getInstance().writeLog(e);
            throw new UdfException(0, "Error happened in loading jar file, Vertica build info class not found", e);
        } catch (NoSuchMethodException e) {
            UDxLogger.getInstance().writeLog(e);
            throw new UdfException(0, "Error happened in loading jar file, can't get Vertica build info", e);
        } catch (UnsupportedClassVersionError e) {
            UDxLogger.getInstance().writeLog(e);
            throw new UdfException(0, "Error happened in loading jar file, " +
                    "the user library might be built with a new version of JDK", e);
        } catch (InstantiationException e) {
            UDxLogger.getInstance().writeLog(e);
            throw new UdfException(0, "Error happened in loading jar file", e);
        } catch (IllegalAccessException e) {
            UDxLogger.getInstance().writeLog(e);
            throw new UdfException(0, "Error happened in loading jar file", e);
        }
        Object retval = null;
        try {
            // Failures thrown inside the build-info method surface here, wrapped by reflection,
            // and are turned into a UdfException.
            retval = getUDFBuildInfo.invoke(bic);
        } catch (Exception e) {
            UDxLogger.getInstance().writeLog(e);
            throw new UdfException(0, "Error happened in loading jar file, can't get Vertica build info", e);
        }
        return retval;
    }

    private void setupContext(InvokeSetExecContext recv_msg) throws SendFailedException, UdfException{
        // Record which UDx and library this context serves, with its dependencies
        this.udxSQLName     = recv_msg.getUdxSQLName();
        this.libFileFullPath= recv_msg.getLibFileFullPath();
        this.implFuncName   = recv_msg.getImplFuncName();
        this.checksum       = recv_msg.getChecksum();
        String DDLlang      = recv_msg.getLanguage();
        List<String> dependenciesnames = recv_msg.getDependencyNamesList();
        List<String> dependenciespath = recv_msg.getDependencyPathsList();
        // Dependency names and paths are parallel lists paired by index, so the paths list must be
        // at least as long as the names list. A repeated name keeps its last path.
        this.dependencies = new HashMap<String,String>(dependenciesnames.size());
        for(int i=0;i<dependenciesnames.size();i++){
            this.dependencies.put(dependenciesnames.get(i), dependenciespath.get(i));
        }
        // The dependency map is given to the server interface before the library is loaded.
        srvInterface.setDependencies(this.dependencies);
        logUDxAction("setupContext");
        // Loads or reuses the class loader, reads the build info and instantiates the factory. Any
        // failure here throws before a reply is sent, and run() reports it as an error instead.
        setupLanguageContext(DDLlang);
        UDxLogger.getInstance().debugLog("The library checksum is %s", this.vbi.checksum);
        UDxLogger.getInstance().debugLog("The SDK checksum is %s", recv_msg.getChecksum());
        // The library's loader becomes this thread's context class loader, so user code that looks
        // up classes through the context loader finds the library's classes. This stays in effect
        // for later requests on this thread.
        Thread.currentThread().setContextClassLoader(this.udxObjectRegistry.getUdxClassLoader(this.libFileFullPath));
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        UDxLogger.getInstance().debugLog("The current thread context class loader %s", contextClassLoader.getClass().getName());
        // The reply carries the library's own brand version, revision and checksum, not the ones
        // the server sent.
        ReturnSetExecContext send_msg = ReturnSetExecContext.newBuilder()
                                                            .setBrandVersion(this.vbi.brand_version)
                                                            .setRevision(this.vbi.revision)
                                                            .setChecksum(this.vbi.checksum)
                                                            .build();
        UDxRPCMessage.send(this.sock, send_msg);
    }

    /**
     * Fills the server interface with two parameter sets: UDx parameters from block1 and session
     * parameters from block2. Each block is deserialized into a ParamReader, and its
     * name-to-column-index map is then built from parallel name and index lists.
     */
    private void setupParamReader(InvokeSetupParamReader recv_msg) throws SendFailedException, UdfException {
        // Load the UDx parameters and the session parameters into the server interface.
        assert(recv_msg.getParamIndex1Count() == recv_msg.getParamNames1Count());
        ParamReader paramReader = new ParamReader();
        deserializeBlock(recv_msg.getBlock1(), paramReader);
        // Names and indexes are paired by position. A repeated name keeps its last index.
        for (int i = 0; i < recv_msg.getParamIndex1Count(); i++) {
            String key = recv_msg.getParamNames1(i);
            int value = recv_msg.getParamIndex1(i);
            paramReader.paramNameToIndex.put(key, value);
        }
        assert(recv_msg.getParamIndex1Count() == recv_msg.getParamNames1Count());
        ParamReader sessionParamReader = new ParamReader();
        deserializeBlock(recv_msg.getBlock2(), sessionParamReader);
        for (int i = 0; i < recv_msg.getParamIndex2Count(); i++) {
            String key = recv_msg.getParamNames2(i);
            int value = recv_msg.getParamIndex2(i);
            sessionParamReader.paramNameToIndex.put(key, value);
        }
        // The locale, node name and file manager are stored together with both readers, so user
        // code later reads them through srvInterface.
        this.srvInterface.setupInformation(this.udxSQLName, paramReader, sessionParamReader,
                                     recv_msg.getLocale(), recv_msg.getNodeName(), this.fileMgr);
        ReturnSetupParamReader send_msg = ReturnSetupParamReader.newBuilder()
                                                                .build();
        UDxRPCMessage.send(this.sock, send_msg);
    }

    /**
     * Reports the build info loaded by setupContext, so vbi must already be set. The library
     * suffix is filled in through an AtomicReference used as an output parameter.
     */
    private void getLibraryInfo(InvokeGetLibraryInfo recv_msg) throws SendFailedException {
        logUDxAction("getLibraryInfo");
        UDxLogger.getInstance().debugLog("Calling getLibraryInfo()");
        AtomicReference<String> library_suffix = new AtomicReference<String>();
        getLibraryVersionInfo(library_suffix);
        assert(this.vbi.checksum != this.checksum);
        ReturnGetLibraryInfo send_msg = ReturnGetLibraryInfo.newBuilder()
                                                            .setBrandName(this.vbi.brand_name)
                                                            .setBrandVersion(this.vbi.brand_version)
                                                            .setCodename(this.vbi.codename)
                                                            .setBuildDate(this.vbi.build_date)
                                                            .setBuildMachine(this.vbi.build_machine)
                                                            .setBranch(this.vbi.branch)
                                                            .setRevision(this.vbi.revision)
                                                            .setChecksum(this.vbi.checksum)
                                                            .setLibrarySuffix(library_suffix.get())
                                                            .build();
        UDxRPCMessage.send(this.sock, send_msg);
    }

    /**
     * Sets the output parameter to '.jar' for every library.
     */
    private void getLibraryVersionInfo(AtomicReference<String> library_suffix) {
        //
        // Java libraries are always jar files.
        //
        library_suffix.set(".jar");
    }

    /**
     * Takes the text after the last dot anywhere in the path. 'a.jar' gives 'java', a path with no
     * dot also gives 'java', and anything else gives ''. The match is case-sensitive, so 'A.JAR'
     * gives ''.
     */
    private String getLibraryLanguage(String libName) {
        int index = libName.lastIndexOf(".");
        String language = "";
        if (index == -1) {
            language ="java";
        } else {
            String ext = libName.substring(index + 1);
            if (ext.equals("jar")) {
                language = "java";
            }
        }
        return language;
    }

    //
    // Lists the UDx factories and the library metadata defined in the loaded jar.
    //
    private void getLibraryManifest(InvokeGetLibraryManifest msg) throws UdfException, FileNotFoundException, IOException, SendFailedException {
        // Lists the factories and library metadata found in the loaded jar. The loaded-library
        // check uses the path recorded by setupContext; the message's own path appears only in the
        // log and error text.
        UDxLogger.getInstance().debugLog("Calling getLibraryManifest(%s)", msg.getLibFileFullPath());
        if (!this.udxObjectRegistry.hasUdxClassLoader(this.libFileFullPath)) {
            throw new UdfException(0, String.format("Library %s was not loaded", msg.getLibFileFullPath()));
        }
        assert(this.vbi.checksum != this.checksum);
        // names and types are parallel lists, one entry per factory class that could be
        // instantiated.
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> types = new ArrayList<String>();
        ArrayList<String> licensekeys = new ArrayList<String>();
        ArrayList<String> licensevalues = new ArrayList<String>();
        // Every metadata value defaults to an empty string, so the reply still has all eight pairs
        // when no UDXLibrary class is found.
        String author = ""; String lib_build_tag = ""; String lib_version = ""; String lib_sdk_version = "";
        String source_url = ""; String description = ""; String licenses_required = ""; String signature = "";
        //
        // Load and instantiate every class defined in the jar to find the
        // factories and the library description.
        //
        Vector<String> classes = new Vector<String>();
        // The class loader fills the vector with the names of the classes defined in the jar.
        this.udxObjectRegistry.getUdxClassLoader(this.libFileFullPath).getDefinedClasses(this.libFileFullPath, classes);
        for(int i = 0; i < classes.size(); i++) {
            String className = classes.get(i);
            @SuppressWarnings("rawtypes")
            Class cls = null;
            // A class that cannot be loaded, whether not found or failing to link, is skipped so
            // that the remaining classes are still listed.
            try {
                cls = this.udxObjectRegistry.getUdxClassLoader(this.libFileFullPath).loadClass(className);
            } catch (ClassNotFoundException e) {
                UDxLogger.getInstance().debugLog("Exception trying to load this class: %s", className);
                continue;
            } catch (LinkageError le) {
                UDxLogger.getInstance().debugLogException(le, "LinkageError trying to load this class: %s", className);
                continue;
            }
            //
            // Record the name and type of each UDx factory.
            //
            if (UDXFactory.class.isAssignableFrom(cls)) {
                try {
                    Object obj = cls.newInstance();
                    if (obj instanceof UDXFactory) {
                        // Each factory found overwrites this.udxFactory, so after a manifest
                        // request the field holds the last factory instantiated.
                        this.udxFactory = (UDXFactory) obj;
                        String objType = null;
                        //
                        // Map the factory type to its display name.
                        //
                        switch (this.udxFactory.getUDXFactoryType()) {
                            case FUNCTION: objType = "Scalar Function"; break;
                            case TRANSFORM:
                            case MULTI_TRANSFORM: objType = "Transform Function"; break;
                            case ANALYTIC: objType = "Analytic Function"; break;
                            case AGGREGATE: objType = "Aggregate Function"; break;
                            case LOAD_SOURCE: objType = "Load Source Function"; break;
                            case LOAD_FILTER: objType = "Load Filter Function"; break;
                            case LOAD_PARSER: objType = "Load Parser Function"; break;
                            // An unknown factory type throws here, but the catch below swallows
                            // it, so that class is simply left out of the lists.
                            default:
                                throw new UdfException(0, "Unknown extension type");
                        }
                        names.add(className);
                        types.add(objType);
                    }
                } catch (Exception e) {
                    ; // Ignore exceptions
                } catch (LinkageError le) {
                    UDxLogger.getInstance().debugLogException(le, "LinkageError trying to newInstance this UDXFactory: %s", className);
                }
            } else if (UDXLibrary.class.isAssignableFrom(cls)) {
                try {
                    Object obj = cls.newInstance();
                    if (obj instanceof UDXLibrary) {
                        //
                        // Library description; if there are several, the last one wins.
                        //
                        this.udxLibrary = (UDXLibrary) obj;
                        author = this.udxLibrary.getAuthor();
                        lib_build_tag = this.udxLibrary.getLibraryBuildTag();
                        lib_version = this.udxLibrary.getLibraryVersion();
                        lib_sdk_version = this.udxLibrary.getLibrarySDKVersion();
                        source_url = this.udxLibrary.getSourceUrl();
                        description = this.udxLibrary.getDescription();
                        licenses_required = this.udxLibrary.getLicensesRequired();
                        signature = this.udxLibrary.getSignature();
                    }
                } catch (Exception e) {
                    ; // Ignore exceptions
                } catch (LinkageError le) {
                    UDxLogger.getInstance().debugLogException(le, "LinkageError trying to newInstance this UDXLibrary: %s", className);
                }
            }
        }
        // Keys and values are added in matching order, giving eight pairs that the server reads by
        // position or by key.
        licensekeys.add("author");          licensevalues.add(author);
        licensekeys.add("library_build_tag"); licensevalues.add(lib_build_tag);
        licensekeys.add("library_version"); licensevalues.add(lib_version);
        licensekeys.add("library_sdk_version"); licensevalues.add(lib_sdk_version);
        licensekeys.add("source_url");       licensevalues.add(source_url);
        licensekeys.add("description");     licensevalues.add(description);
        licensekeys.add("licenses_required");      licensevalues.add(licenses_required);
        licensekeys.add("signature");       licensevalues.add(signature);
        // The lists are added whole, so the ith name lines up with the ith type.
        ReturnGetLibraryManifest send_msg = ReturnGetLibraryManifest.newBuilder()
                                                                    .addAllObjNames(names)
                                                                    .addAllObjTypes(types)
                                                                    .addAllLicenseKeys(licensekeys)
                                                                    .addAllLicenseValues(licensevalues)
                                                                    .build();
        UDxLogger.getInstance().debugLog("Reached here before sending RPC");
        UDxRPCMessage.send(sock, send_msg);
    }

    /**
     * Logs the path and checksum given by the server, then acknowledges with an empty reply.
     */
    private void checkLibrary(InvokeCheckLibrary recv_msg) throws SendFailedException {
        logUDxAction("checkLibrary");
        UDxLogger.getInstance().debugLog("Calling checkLibrary(%s, %s)", recv_msg.getLibFileFullPath(), recv_msg.getMd5Sum());
        // No check is made here; the request is only acknowledged.
        ReturnCheckLibrary send_msg = ReturnCheckLibrary.newBuilder()
                                                        .build();
        UDxRPCMessage.send(this.sock, send_msg);
    }

    /**
     * Asks the factory for argument and return types. Strictness and volatility come from the
     * factory only for scalar functions; other types send the defaults.
     */
    private void getPrototype(InvokeGetPrototype recv_msg) throws SendFailedException {
        logUDxAction("getPrototype");
        assert(this.vbi.checksum != this.checksum);
        ColumnTypes argTypes = new ColumnTypes();
        ColumnTypes returnType = new ColumnTypes();
        this.udxFactory.getPrototype(srvInterface, argTypes, returnType);
        // These defaults are what the server receives for any factory that is not a scalar
        // function.
        strictness strict = strictness.DEFAULT_STRICTNESS;
        volatility vol = volatility.DEFAULT_VOLATILITY;
        if (this.udxFactory.getUDXFactoryType() == UDXType.FUNCTION) {
            ScalarFunctionFactory sfac = (ScalarFunctionFactory) this.udxFactory;
            strict = sfac.strict;
            vol = sfac.vol;
        }
        // Enums travel as their ordinal numbers, so the server's numbering must follow the
        // declaration order of strictness and volatility.
        ReturnGetPrototype send_msg = ReturnGetPrototype.newBuilder()
                                                        .setArgTypes(serializeColumnTypes(argTypes))
                                                        .setReturnType(serializeColumnTypes(returnType))
                                                        .setStrict(strict.ordinal())
                                                        .setVol(vol.ordinal())
                                                        .build();
        UDxRPCMessage.send(sock, send_msg);
    }

    /**
     * Sends the factory type as its enum ordinal, so the receiver depends on UDXType's declaration
     * order.
     */
    private void getUdxType(InvokeGetUdxType recv_msg) throws SendFailedException {
        logUDxAction("getUdxType");
        assert(this.vbi.checksum != this.checksum);
        int udxtype = this.udxFactory.getUDXFactoryType().ordinal();
        ReturnGetUdxType send_msg = ReturnGetUdxType.newBuilder()
                                                    .setUdxType(udxtype)
                                                    .build();
        UDxRPCMessage.send(sock, send_msg);
    }

    /**
     * The factory fills an empty SizedColumnTypes with the parameters it accepts, and the result
     * is serialized for the server.
     */
    private void getParameterType(InvokeGetParameterType recv_msg) throws SendFailedException, UdfException {
        logUDxAction("getParameterType");
        assert(this.vbi.checksum != this.checksum);
        SizedColumnTypes paramTypes = new SizedColumnTypes();
        this.udxFactory.getParameterType(this.srvInterface, paramTypes);
        ReturnGetParameterType send_msg = ReturnGetParameterType.newBuilder()
                                                                .setParamTypes(serializeSizedColumnTypes(paramTypes))
                                                                .build();
        UDxRPCMessage.send(this.sock, send_msg);
    }

    /**
     * Resolves return types for the given phase. A negative phase calls the factory's
     * getReturnType; isPrepass tells the server which path was taken.
     */
    private void getReturnType(InvokeGetReturnType recv_msg) throws SendFailedException, UdfException {
        logUDxAction("getReturnType");
        assert(this.vbi.checksum != this.checksum);
        SizedColumnTypes returnTypes = new SizedColumnTypes();
        boolean isPrepass = getReturnType(recv_msg.getPhaseNum(), deserializeSizedColumnTypes(recv_msg.getArgTypes()), returnTypes);
        ReturnGetReturnType send_msg = ReturnGetReturnType.newBuilder()
                                                          .setIsPrepass(isPrepass)
                                                          .setReturnTypes(serializeSizedColumnTypes(returnTypes))
                                                          .build();
        UDxRPCMessage.send(this.sock, send_msg);
    }

    /**
     * Rebuilds the parser planning inputs from the message: a ParamWriter from the parameter block
     * and its name map, one ParamReader per column keyed by column name, and the cluster node
     * list.
     */
    private void getReturnTypeParser(InvokeGetReturnTypeParser recv_msg) throws UdfException, SendFailedException {
        logUDxAction("getReturnTypeParser");
        assert(this.vbi.checksum != this.checksum);
        ParamWriter paramWriter = new ParamWriter();
        SizedColumnTypes returnType = new SizedColumnTypes();
        deserializeBlock((recv_msg.getParams()).getBlock(), paramWriter);
        for (int i = 0; i < (recv_msg.getParams()).getParamIndexCount(); ++i) {
            String key = (recv_msg.getParams()).getParamNames(i);
            int value = (recv_msg.getParams()).getParamIndex(i);
            paramWriter.paramNameToIndex.put(key, value);
        }
        PerColumnParamReader pcpr = new PerColumnParamReader();
        List<ParamBlock> paramblocks = recv_msg.getPerColumnParamsList();
        List<String> paramNames = recv_msg.getPerColumnParamNamesList();
        // The per-column names and blocks are parallel lists, and the count comes from the names,
        // so there must be at least that many blocks.
        for (int i = 0; i < recv_msg.getPerColumnParamNamesCount(); i++) {
            ParamReader pr = new ParamReader();
            deserializeBlock(paramblocks.get(i).getBlock(), pr);
            pcpr.paramReaderByCol.put(paramNames.get(i), pr);
        }
        List<String> Nodelist = recv_msg.getClusterNodeNamesList();
        ArrayList<String> nodes = new ArrayList<String>(Nodelist.size());
        for (int i = 0; i < Nodelist.size(); i++) {
            nodes.add(i, Nodelist.get(i));
        }
        PlanContext planCtxt = new PlanContext(paramWriter, nodes);
        // Besides filling returnType for the reply, this stores the types in
        // udParserInfo.colTypes, which prepareUDL later needs to size the row writer.
        getReturnTypeParser(pcpr, planCtxt, deserializeSizedColumnTypes(recv_msg.getArgTypes()), returnType);
        ReturnGetReturnType send_msg = ReturnGetReturnType.newBuilder()
                                                          .setReturnTypes(serializeSizedColumnTypes(returnType))
                                                          .build();
        UDxRPCMessage.send(this.sock, send_msg);
    }

    /**
     * The factory fills a fresh VResources. Its scratch memory and file handle counts are sent as
     * given.
     */
    private void getPerInstanceResources(InvokeGetPerInstanceResources recv_msg) throws SendFailedException {
        logUDxAction("getPerInstanceResources");
        VResources res = new VResources();
        this.udxFactory.getPerInstanceResources(this.srvInterface, res);
        ReturnGetPerInstanceResources send_msg = ReturnGetPerInstanceResources.newBuilder()
                                                                              .setScratchMemory(res.scratchMemory)
                                                                              .setNFileHandles(res.nFileHandles)
                                                                              .build();
        UDxRPCMessage.send(sock, send_msg);
    }

    /**
     * Runs the factory's plan step. It starts from an empty ParamWriter that plan() may fill; the
     * written parameters and chosen target nodes go back to the server for the prepare step.
     */
    private void planUDL(InvokePlanUDL recv_msg) throws UdfException, SendFailedException {
        logUDxAction("planUDL");
        UDxLogger.getInstance().debugLog("Started planUDL()");
        assert(this.vbi.checksum != this.checksum);
        ParamWriter paramWriter = new ParamWriter();
        List<String> Nodelist = recv_msg.getNodeNamesList();
        ArrayList<String> nodes = new ArrayList<String>(Nodelist.size());
        for (int i = 0; i < Nodelist.size(); i++) {
            nodes.add( i, Nodelist.get(i) );
        }
        // The context gets the node names from the message, and the factory may narrow them to
        // target nodes during plan().
        NodeSpecifyingPlanContext planCtxt = new NodeSpecifyingPlanContext(paramWriter, nodes);
        PerColumnParamReader pcpr = new PerColumnParamReader();
        List<ParamBlock> paramblocks = recv_msg.getPerColumnParamsList();
        List<String> paramNames = recv_msg.getPerColumnParamNamesList();
        for (int i = 0; i < recv_msg.getPerColumnParamNamesCount(); i++) {
            ParamReader pr = new ParamReader();
            deserializeBlock(paramblocks.get(i).getBlock(), pr);
            pcpr.paramReaderByCol.put(paramNames.get(i), pr);
        }

        UDxLogger.getInstance().debugLog("About to start planning UDL");
        planCurrentUDLType(planCtxt, pcpr);
        UDxLogger.getInstance().debugLog("Finished planning UDL");

        // Debug-only dump of what plan() wrote. String parameters are shown as text, and every
        // other type is read with getLong.
        ArrayList<String> params = planCtxt.getWriter().getParamNames();
        UDxLogger.getInstance().debugLog("Got %d UDL params", params.size());
        for(int i = 0; i < params.size(); i++) {
            if (planCtxt.getWriter().getType(params.get(i)).isStringType())
                UDxLogger.getInstance().debugLog("Param %d: '%s' => '%s'", i, params.get(i), planCtxt.getWriter().getString(params.get(i)));
            else
                UDxLogger.getInstance().debugLog("Param %d: '%s' => %d <non-string type; rendered as integer>",
                                                 i, params.get(i), planCtxt.getWriter().getLong(params.get(i)));
        }

        ReturnPlanUDL.Builder builder = ReturnPlanUDL.newBuilder();
        ArrayList<String> targetNodes = planCtxt.getTargetNodes();
        builder.addAllExecNodeNames(targetNodes);
        // Names and indexes are added in the same loop, so the ith name matches the ith index in
        // the reply. The order follows the map's iteration order.
        String[] keys = planCtxt.getWriter().paramNameToIndex.keySet().toArray(new String[0]);
        for (int i = 0; i < keys.length; i++) {
            Integer val = planCtxt.getWriter().paramNameToIndex.get(keys[i]);
            builder.addParamNames(keys[i]);
            builder.addParamIndex(val.intValue());
        }

        VerticaBlock vb = planCtxt.getWriter();
        // The parameter block that plan() filled is serialized so prepareUDL can rebuild it on the
        // server's next request.
        builder.setBlock(serializeBlock(vb)).build();
        UDxRPCMessage.send(this.sock, builder.build());
    }

    /**
     * Dispatches planning to the source, filter or parser factory. Any other factory type is only
     * logged, and nothing is planned.
     */
    private void planCurrentUDLType(NodeSpecifyingPlanContext planCtxt, PerColumnParamReader pcpr) throws UdfException {
        assert(this.vbi.checksum != this.checksum);
        switch (this.udxFactory.getUDXFactoryType()) {
        case LOAD_SOURCE:
            UDxLogger.getInstance().debugLog("Planning UDSource");
            planUDSource(planCtxt);
            break;
        case LOAD_FILTER:
            UDxLogger.getInstance().debugLog("Planning UDFilter");
            planUDFilter(planCtxt);
            break;
        case LOAD_PARSER:
            UDxLogger.getInstance().debugLog("Planning UDParser");
            planUDParser(planCtxt, pcpr);
            break;
        default:
            UDxLogger.getInstance().debugLog("Unrecognized UDL factory type: %d", this.udxFactory.getUDXFactoryType());
            break;
        }
        UDxLogger.getInstance().debugLog("Finished planning");
    }

    /**
     * The cast requires a LOAD_SOURCE factory to be an IterativeSourceFactory; otherwise it throws
     * ClassCastException, which run() reports as an unexpected exception.
     */
    private void planUDSource(NodeSpecifyingPlanContext planCtxt) throws UdfException {
        IterativeSourceFactory srcFactory = (IterativeSourceFactory) this.udxFactory;
        srcFactory.plan(this.srvInterface, planCtxt);
    }

    /**
     * The factory's plan receives the server interface and the node-specifying context, which it
     * may change.
     */
    private void planUDFilter(NodeSpecifyingPlanContext planCtxt) throws UdfException {
        FilterFactory fltFactory = (FilterFactory) this.udxFactory;
        fltFactory.plan(this.srvInterface, planCtxt);
    }

    /**
     * Parsers also receive the per-column parameter readers built in planUDL.
     */
    private void planUDParser(NodeSpecifyingPlanContext planCtxt, PerColumnParamReader pcpr) throws UdfException {
        ParserFactory psrFactory = (ParserFactory) this.udxFactory;
        psrFactory.plan(this.srvInterface, pcpr, planCtxt);
    }

    /**
     * Rebuilds the plan context from what the server echoes back: the cluster and target node
     * lists plus the ParamWriter block produced during planUDL. It then creates the UDL object and
     * replies with the source sizes and an id.
     */
    private void prepareUDL(InvokePrepareUDL recv_msg) throws UdfException, SendFailedException  {
        logUDxAction("prepareUDL");
        UDxLogger.getInstance().debugLog("Started prepareUDL()");
        assert(this.vbi.checksum != this.checksum);
        ParamWriter paramWriter = new ParamWriter();
        List<String> CNodelist = recv_msg.getClusterNodeNamesList();
        ArrayList<String> clusternodes = new ArrayList<String>(CNodelist.size());
        for (int i = 0; i < CNodelist.size(); i++) {
            clusternodes.add( i, CNodelist.get(i) );
        }
        List<String> TNodelist = recv_msg.getTargetNodeNamesList();
        ArrayList<String> targetnodes = new ArrayList<String>(TNodelist.size());
        for (int i = 0; i < TNodelist.size(); i++) {
            targetnodes.add( i, TNodelist.get(i) );
        }
        // The parameter block and its name-to-index map are restored into a fresh ParamWriter, so
        // prepare() sees the values written during plan().
        ParamBlock pb = recv_msg.getParams();
        deserializeBlock(pb.getBlock(), paramWriter);
        for (int i = 0; i < pb.getParamIndexCount(); i++) {
            String key = pb.getParamNames(i);
            int value = pb.getParamIndex(i);
            paramWriter.paramNameToIndex.put(key, value);
        }
        NodeSpecifyingPlanContext planCtxt = new NodeSpecifyingPlanContext(paramWriter, clusternodes, targetnodes);
        PerColumnParamReader pcpr = new PerColumnParamReader();
        List<ParamBlock> paramblocks = recv_msg.getPerColumnParamsList();
        List<String> paramNames = recv_msg.getPerColumnParamNamesList();
        for (int i = 0; i < recv_msg.getPerColumnParamNamesCount(); i++) {
            ParamReader pr = new ParamReader();
            deserializeBlock(paramblocks.get(i).getBlock(), pr);
            pcpr.paramReaderByCol.put(paramNames.get(i), pr);
        }
        UDxLogger.getInstance().debugLog("About to start preparing UDL");
        // Stays 0 unless a source factory registers its iterator; filters and parsers therefore
        // return id 0.
        long udlId = 0;
        Vector<Integer> srcSizes = new Vector<Integer>();
        udlId = prepareCurrentUDLType(planCtxt, pcpr, srcSizes);
        UDxLogger.getInstance().debugLog("Finished preparing UDL");
        ReturnPrepareUDL.Builder send_msg = ReturnPrepareUDL.newBuilder();
        // One size per source for LOAD_SOURCE, in source order; the list is empty for filters and
        // parsers.
        for(int i = 0; i < srcSizes.size(); i++) {
            send_msg.addSrcSizes(srcSizes.elementAt(i).intValue());
        }
        send_msg.setUdlId(udlId);
        UDxRPCMessage.send(this.sock, send_msg.build());
        UDxLogger.getInstance().debugLog("Finished prepareUDL()");
    }

    /**
     * Creates the UDL object for the factory type. Exceptions and LinkageErrors from user
     * prepare() code are wrapped as UdfException with the original cause.
     */
    private long prepareCurrentUDLType(NodeSpecifyingPlanContext planCtxt, PerColumnParamReader pcpr, Vector<Integer> srcSizes) throws UdfException, SendFailedException {
        long udlId = 0;
        UDxLogger.getInstance().debugLog("prepareCurrentUDLType()");
        switch (this.udxFactory.getUDXFactoryType()) {
        case LOAD_SOURCE:
            UDxLogger.getInstance().debugLog("Preparing UDSource");
            // This context is the root of the source iteration, so it has no parent and numbering
            // starts at 0.
            this.udSourceInfo.parent = null;
            this.udSourceInfo.srcNum = 0;

            try {
                IterativeSourceFactory srcFactory = (IterativeSourceFactory) this.udxFactory;
                this.udSourceInfo.srcIter = srcFactory.prepare(this.srvInterface, planCtxt);
            } catch (Exception e) {
                UDxLogger.getInstance().debugLogException(e);
                throw new UdfException(0, "Exception in prepare()", e);
            } catch (LinkageError le) {
                UDxLogger.getInstance().debugLogException(le);
                throw new UdfException(0, "LinkageError in prepare", le);
            }

            // The iterator's reported count drives how many sizes are queried. For example, 3
            // sources give sizes for indexes 0, 1 and 2.
            int num_sources = this.udSourceInfo.srcIter.getNumberOfSources();
            srcSizes.ensureCapacity(num_sources);

            UDxLogger.getInstance().debugLog("creating %d sources...", num_sources);
            for (int i = 0; i < num_sources; i++) {
                Integer srcSize = this.udSourceInfo.srcIter.getSizeOfSource(i);
                UDxLogger.getInstance().debugLog("* Source %d has size %d", i, srcSize);
                srcSizes.add(srcSize);
            }

            // Need to register this iterator for future sources to use
            udlId = this.udSourceInfo.hashCode();
            // The id is UDSourceInfo's hashCode, which the class does not override.
            // createNextUDSource on any connection uses the id to find this iterator in the
            // registry.
            this.udxObjectRegistry.addSource(udlId, this.udSourceInfo);
            break;

        case LOAD_FILTER:
            UDxLogger.getInstance().debugLog("Preparing UDFilter");
            try {
                FilterFactory fltFactory = (FilterFactory) this.udxFactory;
                udfilter = fltFactory.prepare(this.srvInterface, planCtxt);
            } catch (Exception e) {
                UDxLogger.getInstance().debugLogException(e);
                throw new UdfException(0, "Exception in prepare()", e);
            } catch (LinkageError le) {
                UDxLogger.getInstance().debugLogException(le, "LinkageError");
                throw new UdfException(0, "LinkageError in prepare()", le);
            }
            break;

        case LOAD_PARSER:
            UDxLogger.getInstance().debugLog("Preparing UDParser");
            try {
                ParserFactory psr = (ParserFactory) this.udxFactory;
                // The parser is built for udParserInfo.colTypes, which must have been set by
                // getReturnTypeParser or setup beforehand.
                udparser = psr.prepare(this.srvInterface, pcpr, planCtxt, this.udParserInfo.colTypes);
                // The writer has one column per return column, and it gets this connection's
                // socket.
                this.udParserInfo.writer = new FencedStreamWriter(this.udParserInfo.colTypes.getColumnCount());
                this.udParserInfo.writer.setSock(this.sock);
                this.udparser.setStreamWriter(this.udParserInfo.writer);
            } catch (Exception e) {
                UDxLogger.getInstance().debugLogException(e);
                throw new UdfException(0, "Exception in prepare()", e);
            } catch (LinkageError le) {
                UDxLogger.getInstance().debugLogException(le, "LinkageError");
                throw new UdfException(0, "LinkageError in prepare()", le);
            }
            break;

        default:
            UDxLogger.getInstance().debugLog("Unrecognized UDL factory type: %d", this.udxFactory.getUDXFactoryType());
            break;
        }
        UDxLogger.getInstance().debugLog("Finished preparing UDL");
        return udlId;
    }

    /**
     * Creates the next source of a prepared load and replies with its URI and portion. A source
     * that is not a UDSource leaves the portion fields at the values of a fresh Portion.
     */
    private void createNextUDSource(InvokeCreateNextUDSource recv_msg) throws SendFailedException, UdfException {
        logUDxAction("createNextUDSource()");
        assert(this.vbi.checksum != this.checksum);
        UDxLogger.getInstance().debugLog("Started createNextUDSource()");
        ReturnCreateNextUDSource.Builder send_msg = ReturnCreateNextUDSource.newBuilder();
        StringBuilder name = new StringBuilder();
        Portion p = new Portion();
        p = createNextUDSource(recv_msg.getUdlId(), recv_msg.getSrcNum(), name, p);
        send_msg.setName(name.toString());
        send_msg.setPortionOffset(p.offset);
        send_msg.setPortionSize(p.size);
        send_msg.setPortionIsFirstPortion(p.is_first_portion);
        UDxRPCMessage.send(this.sock, send_msg.build());
        UDxLogger.getInstance().debugLog("Finished createNextUDSource()");
    }

    /**
     * Looks up the iterator registered under udlId and checks that the server's source number
     * matches the count kept there. It then advances that count and creates the next source into
     * this.udsource. For example, after sources 0 and 1 the count is 2, and the server must ask
     * for 2.
     */
    private Portion createNextUDSource(long udlId, long srcNum, StringBuilder name, Portion p) throws UdfException {
        this.udSourceInfo.parent = this.udxObjectRegistry.getSource(udlId);
        UDxLogger.getInstance().debugLog("Server thinks we're on source %d.  We %s think we're on source %d.",
                                          srcNum, (srcNum == this.udSourceInfo.parent.srcNum) ? " also" : "", this.udSourceInfo.parent.srcNum);
        // The count is incremented before createNextSource runs, so if that call throws, the
        // number stays advanced.
        assert(srcNum == this.udSourceInfo.parent.srcNum);
        ++this.udSourceInfo.parent.srcNum;
        this.udsource = this.udSourceInfo.parent.srcIter.createNextSource(this.srvInterface);
        name.append(this.udsource.getUri());
        // Only sized UDSource objects have a portion; for others the passed-in Portion is returned
        // unchanged.
        if (this.udsource instanceof UDSource) {
            p = ((UDSource)this.udsource).getPortion();
            UDxLogger.getInstance().debugLog("This is a UDSource, its portion offset = %d, size = %d, first portion = %s, name = %s",
                                             p.offset, p.size, (p.is_first_portion ? "true" : "false"), name);
        }
        return p;
    }

    /**
     * Only IterativeSourceFactory implementations are asked; every other factory is reported as
     * not apportionable.
     */
    private void getUDLIsSourceApportionable(InvokeGetUDLIsSourceApportionable recv_msg) throws SendFailedException, UdfException {
        logUDxAction("getUDLIsSourceApportionable()");
        assert(this.vbi.checksum != this.checksum);
        UDxLogger.getInstance().debugLog("Started getUDLIsSourceApportionable(): Apportion Load in Java is not implemented");
        ReturnGetUDLIsSourceApportionable.Builder send_msg = ReturnGetUDLIsSourceApportionable.newBuilder();
        boolean isSourceApportionable = false;
        if (this.udxFactory instanceof IterativeSourceFactory) {
            IterativeSourceFactory srcFactory = (IterativeSourceFactory) this.udxFactory;
            isSourceApportionable = srcFactory.isSourceApportionable();
        }
        send_msg.setIsSourceApportionable(isSourceApportionable);
        UDxRPCMessage.send(this.sock, send_msg.build());
        UDxLogger.getInstance().debugLog("Finished getUDLIsSourceApportionable()");
    }


 // ***************************************************************/
 // * UDLInfo processing method (e.g., UDSource, UDFilter or      */
 // * UDParser) accepts a block of bytes and optionally returns  */
 // * a block of bytes, which is sent back to the server.        */
 // **************************************************************/
    private void processUDL(InvokeProcessUDL recv_msg) throws UdfException, DestroyInvocation, SendFailedException {
        // Runs the current UDL on one input chunk and returns its output, the bytes consumed and
        // its state. Buffers persist in udlInfo between calls, so each reply covers only the new
        // output.
        logUDxAction("processUDL");
        assert(this.vbi.checksum != this.checksum);
        UDxLogger.getInstance().debugLog("Started processUDL(%d bytes)", recv_msg.getInput().size());
        int init_offset = 0;
        ReturnProcessUDL.Builder send_msg = ReturnProcessUDL.newBuilder();
        // New input replaces the buffer only when bytes arrive. An empty input keeps the previous
        // buffer and offset, so unconsumed bytes are offered again. init_offset marks where this
        // call starts.
        if (0 < recv_msg.getInput().size()) {
            this.udlInfo.input_data = recv_msg.getInput().toByteArray();
            this.udlInfo.input.buf = this.udlInfo.input_data;
            init_offset = this.udlInfo.input.offset = (int) recv_msg.getInputOffset();
        }
        
        // At end of file with all input consumed, clear the input left over from before
        if( (recv_msg.getInputState() == InputState.END_OF_FILE.getCode()) && (this.udlInfo.input.buf.length == this.udlInfo.input.offset) ) {
        	// Drops the fully consumed buffer, so at end of file the UDL sees an empty input with
        	// offset 0.
        	this.udlInfo.input.buf = new byte[0];
        	this.udlInfo.input.offset = 0;
        }
        
        // After INPUT_NEEDED, REJECT or other states, the existing output buffer and offset are
        // kept, and the UDL keeps appending to them.
        if (this.udlInfo.lastState == StreamState.DONE || this.udlInfo.lastState == StreamState.OUTPUT_NEEDED) {
            // DONE and OUTPUT_NEEDED both start a fresh output buffer of the requested capacity.
            this.udlInfo.output_data = new byte[(int)recv_msg.getOutputCapacity()];
            this.udlInfo.incremental_output_top = 0;
            this.udlInfo.output.offset = 0;
            this.udlInfo.output.buf = this.udlInfo.output_data;
        }
        // The UDL is called repeatedly while it has made only a little progress. For example, with
        // 1000 input bytes, INPUT_NEEDED at offset 50 triggers another call (50 < 100), while
        // offset 0 or 150 returns to the server.
        do {
            // The wire input state is used directly as an ordinal into InputState.values().
            this.udlInfo.lastState = processCurrentUDLType(this.udlInfo.input, InputState.values()[recv_msg.getInputState()], this.udlInfo.output);
            send_msg.setOutputState(this.udlInfo.lastState.getCode());
            // Both offsets are checked after every call, so an overrun is reported before any
            // bytes are copied.
            if (this.udlInfo.input.offset > this.udlInfo.input.buf.length) {
                String err_msg = String.format("User-Defined Load function indicated that it consumed %d bytes, when only %d were available.",
                                               this.udlInfo.input.offset, this.udlInfo.input.buf.length);
                throw new UdfException(0, err_msg);
            }
            if (this.udlInfo.output.offset > this.udlInfo.output.buf.length) {
                String err_msg = String.format("User-Defined Load function indicated that it produced %d bytes, into a buffer that only had %d bytes of capacity.",
                                               this.udlInfo.output.offset, this.udlInfo.output.buf.length);
                throw new UdfException(0, err_msg);
            }
        // Keep calling the UDL while it has consumed less than a tenth of the input,
        // or produced less than a tenth of the output, but more than nothing.
        } while ((this.udlInfo.lastState == StreamState.INPUT_NEEDED && this.udlInfo.input.offset < this.udlInfo.input.buf.length / 10 && this.udlInfo.input.offset != 0)
                 || (this.udlInfo.lastState == StreamState.OUTPUT_NEEDED && this.udlInfo.output.offset < this.udlInfo.output.buf.length / 10 && this.udlInfo.output.offset != 0));

        // Consumption is measured from where this call started. For example, starting at offset
        // 200 and ending at 700 reports 500 bytes.
        long inputConsumed = 0;
        if (this.udlInfo.input.offset - init_offset == 0) {
            send_msg.setInputConsumed(0);
        } else {
            inputConsumed = this.udlInfo.input.offset - init_offset;
            send_msg.setInputConsumed(inputConsumed);
            if (inputConsumed > this.udlInfo.input_data.length) {
                String err_msg = String.format("User-Defined Load function indicated that it consumed %d bytes, when only %d were available.",
                                               inputConsumed, this.udlInfo.input_data.length);
                throw new UdfException(0, err_msg);
            }
        }
        // The output offset may not fall below what was already sent, because those bytes are
        // already with the server.
        if (this.udlInfo.output.offset < this.udlInfo.incremental_output_top) {
            String err_msg = String.format("User-Defined Load function tried to return %d bytes to the output stream.                                             Rewinding the input stream is not permitted.                                             (Did you forget to account for initial offsets being nonzero?)",
                                           this.udlInfo.incremental_output_top - this.udlInfo.output.offset);
            throw new UdfException(0, err_msg);
        }
        // Copies only the new output. For example, with the mark at 300 and the offset at 800, 500
        // bytes starting at 300 are sent.
        ByteString op = ByteString.copyFrom(this.udlInfo.output.buf, this.udlInfo.incremental_output_top, this.udlInfo.output.offset - this.udlInfo.incremental_output_top);
        send_msg.setOutput(op);

        // On OUTPUT_NEEDED the output buffer is replaced by a new one; otherwise
        // only the part not yet sent is sent next time.
        if (this.udlInfo.lastState == StreamState.OUTPUT_NEEDED) {
            // After OUTPUT_NEEDED, a new buffer of the same size is allocated; the bytes just sent
            // were copied into the reply first.
            this.udlInfo.output.buf = new byte[this.udlInfo.output.buf.length];
            this.udlInfo.output.offset = 0;
            this.udlInfo.incremental_output_top = 0;
        } else {
            // Moves the mark to the current offset, so the next call sends only what is written
            // after it.
            this.udlInfo.incremental_output_top = this.udlInfo.output.offset;
        }

        // REJECT case requires us to look stuff up
        if (this.udlInfo.lastState == StreamState.REJECT) {
            // REJECT is accepted only from parsers; any other UDL type fails with an error instead
            // of sending reject fields.
            UDXType udxType = this.udxFactory.getUDXFactoryType();
            if (udxType != UDXType.LOAD_PARSER) {
                throw new UdfException(0, "Invalid state for non-UDParser: REJECT.  Please update your UDL.");
            }
            StringBuilder rejectedReason = new StringBuilder();
            StringBuilder rejectedData = new StringBuilder();
            StringBuilder rejectedRecTerm = new StringBuilder();
            // The parser's rejected record supplies the reason, the raw data and the record
            // terminator for the reply.
            getRejectedReason(rejectedReason, rejectedData, rejectedRecTerm);
            send_msg.setRejectedData(rejectedData.toString());
            send_msg.setRejectedReason(rejectedReason.toString());
            send_msg.setRejectedRecterm(rejectedRecTerm.toString());
        }
        UDxLogger.getInstance().debugLog("processCurrentUDLType() consumed %d bytes and produced %d bytes,                                                    with a status of %d",
                                         inputConsumed, op.size(), this.udlInfo.lastState.getCode());
        UDxRPCMessage.send(this.sock, send_msg.build());
        UDxLogger.getInstance().debugLog("Finished processUDL()");
    }

    /**
     * Copies the parser's last rejected record into the three builders. Null data becomes an empty
     * string.
     */
    private void getRejectedReason(StringBuilder rejectedReason, StringBuilder rejectedData, StringBuilder rejectedRecTerm) throws UdfException {
        assert(this.udxFactory.getUDXFactoryType() == UDXType.LOAD_PARSER);
        assert(this.vbi.checksum != this.checksum);
        RejectedRecord r = this.udparser.getRejectedRecord();

        rejectedReason.append(r.reason);
        if (null != r.data) {
            rejectedData.append(r.data.toString());
        } else {
            rejectedData.append("");
        }
        rejectedRecTerm.append(r.terminator);
    }

    /**
     * Runs one step of the current UDL. Sources only write output, filters read input and write
     * output, and parsers read input and emit rows through their writer instead of the output
     * buffer.
     */
    private StreamState processCurrentUDLType(DataBuffer input, InputState input_state, DataBuffer output) throws UdfException, DestroyInvocation {
        UDxLogger.getInstance().debugLog("JavaExecContext::processCurrentUDLType(%d bytes in, %d, %d max bytes out)",
                                         input.buf.length - input.offset, input_state.getCode(), output.buf.length - output.offset);
        switch (this.udxFactory.getUDXFactoryType()) {
        case LOAD_SOURCE:
            return this.udsource.process(this.srvInterface, output);
        case LOAD_FILTER:
            return this.udfilter.process(this.srvInterface, input, input_state, output);
        case LOAD_PARSER:
            StreamState ret = this.udparser.process(this.srvInterface, input, input_state);
            // The condition reads as DONE, or end of file with all input consumed, because &&
            // binds tighter than ||.
            if (ret == StreamState.DONE || input_state == InputState.END_OF_FILE && input.offset == input.buf.length) {
                // Hand the rows written so far to the server.
                this.udParserInfo.writer.getWriteableBlock();
            }
            return ret;
        default:
            UDxLogger.getInstance().debugLog("Unrecognized UDL factory type: %d", this.udxFactory.getUDXFactoryType());
            break;
        }
        // Reached only for unrecognised factory types, which therefore report DONE.
        return StreamState.DONE;
    }

    /**
     * Replies with an empty acknowledgement; the message's contents are not read here.
     */
    private void setResourceLimit(InvokeSetResourceLimit recv_msg) throws SendFailedException {
        logUDxAction("setResourceLimit");
        ReturnSetResourceLimit send_msg = ReturnSetResourceLimit.newBuilder()
                                                                .build();
        UDxRPCMessage.send(this.sock, send_msg);
    }

    /**
     * Registers this context before creating the object, and the id is returned so the server can
     * later send InvokeCancel for it on any connection.
     */
    private void setup(InvokeSetup recv_msg) throws SendFailedException, UdfException {
        logUDxAction("setup");
        this.udxObjID = this.udxObjectRegistry.addUDxObject(this);
        assert(this.vbi.checksum != this.checksum);
        // The argument types are needed both to size a transform's output writer and for the user
        // object's setup call.
        SizedColumnTypes colTypes = deserializeSizedColumnTypes(recv_msg.getArgTypes());
        UDxLogger.getInstance().debugLog("creating UDx object");
        setupUDx(colTypes);
        UDxLogger.getInstance().debugLog("UDx object created");
        ReturnSetup send_msg = ReturnSetup.newBuilder()
                                          .setUdxObjID(this.udxObjID)
                                          .build();
        UDxRPCMessage.send(this.sock, send_msg);
    }

    /**
     * Creates and sets up the per-query object. Scalar functions and transforms are built here;
     * for load types only the parser's column types are recorded, because their objects come from
     * prepareUDL or createNextUDSource.
     */
    private void setupUDx(SizedColumnTypes colTypes) throws UdfException {
        assert(this.vbi.checksum != this.checksum);
        switch(this.udxFactory.getUDXFactoryType()) {
        case FUNCTION:
            this.udxObject = ((ScalarFunctionFactory) this.udxFactory).createScalarFunction(this.srvInterface);
            break;
        case TRANSFORM:
            this.udxObject = ((TransformFunctionFactory) this.udxFactory).createTransformFunction(this.srvInterface);
            SizedColumnTypes returnColTypes = new SizedColumnTypes();
            // Phase -1 makes getReturnType call the factory's getReturnType, so the writer's
            // columns match the transform's declared output.
            this.getReturnType(-1, colTypes, returnColTypes);
            // This writer is kept and reused for every single-phase processPartition call, which
            // resets it each time.
            this.partitionWriter = new FencedPartitionWriter(returnColTypes.getColumnCount());
            this.partitionWriter.addCols(returnColTypes);
            this.partitionWriter.getTypeMetaData().setPartitionOrderColumnIdx(returnColTypes);
            break;
        case LOAD_PARSER:
            // Setup's argument types become the parser's column types, overwriting any value set
            // by getReturnTypeParser.
            this.udParserInfo.colTypes = colTypes;
            /* fallthrough */
        case LOAD_SOURCE:
        case LOAD_FILTER:
            // udxObject stays null for load types, so destroy() skips its user call for them.
            this.udxObject = null;
            UDxLogger.getInstance().debugLog("Skipping UDx object creation; not ready at this point");
            return;
        default:
            throw new UdfException(0, "Unrecognized UDx factory type");
        }

        assert(this.udxObject != null);
        UDxLogger.getInstance().debugLog("calling setup()");
        // Reached only for scalar functions and transforms; user errors from setup propagate to
        // run().
        this.udxObject.setup(this.srvInterface, colTypes);
        UDxLogger.getInstance().debugLog("returned from setup()");
    }

    /**
     * Calls setup on the prepared load object, then resets both stream buffers to empty and marks
     * the state DONE before acknowledging.
     */
    private void setupUDL(InvokeSetupUDL recv_msg) throws UdfException, DestroyInvocation, SendFailedException {
        logUDxAction("setupUDL()");
        UDxLogger.getInstance().debugLog("Entered setupUDL()");

        assert(this.vbi.checksum != this.checksum);
        setupCurrentUDL(deserializeSizedColumnTypes(recv_msg.getArgTypes()));
        // Zero-length buffers mean the first processUDL sees no leftover input and allocates
        // output of the capacity the server requests.
        this.udlInfo.input_data = new byte[0];
        this.udlInfo.input.buf = this.udlInfo.input_data;
        this.udlInfo.input.offset = 0;
        this.udlInfo.output_data = new byte[0];
        this.udlInfo.output.buf = this.udlInfo.output_data;
        this.udlInfo.output.offset = 0;
        this.udlInfo.incremental_output_top = 0;

        // DONE makes the first processUDL() allocate a fresh output buffer
        this.udlInfo.lastState = StreamState.DONE;

        // The acknowledgement is sent only after the user's setup has returned without an
        // exception.
        ReturnSetupUDL send_msg = ReturnSetupUDL.newBuilder()
                                                .build();
        UDxRPCMessage.send(this.sock, send_msg);
        UDxLogger.getInstance().debugLog("Finished setupUDL()");
    }

    /**
     * The load object must already exist: prepareUDL creates filters and parsers, and
     * createNextUDSource creates sources.
     */
    private void setupCurrentUDL(SizedColumnTypes sizedColumnTypes) throws UdfException, DestroyInvocation {
        assert(this.udsource == null || this.udfilter == null || this.udparser == null);
        switch (this.udxFactory.getUDXFactoryType()) {
        case LOAD_SOURCE:
            this.udsource.setup(this.srvInterface);
            break;
        case LOAD_FILTER:
            this.udfilter.setup(this.srvInterface);
            break;
        case LOAD_PARSER:
            // Give the writer its column types if it has none yet.
            if (this.udParserInfo.writer.getTypeMetaData().getColumnCount() == 0) {
                this.udParserInfo.writer.addCols(sizedColumnTypes);
            }
            // The writer is given its columns only when it has none, so a repeated setup does not
            // add them twice.
            this.udParserInfo.writer.getWriteableBlock();
            // The parser's setup runs after the writer has its columns and a writable block.
            this.udparser.setup(this.srvInterface, sizedColumnTypes);
            break;
        default:
            throw new UdfException(0, "Unrecognized UDx factory type");
        }
    }

    /**
     * Calls the user object's destroy if one exists, and replies either way. Load objects are
     * ended through destroyUDL instead.
     */
    private void destroy(SizedColumnTypes argTypes) throws SendFailedException {
        logUDxAction("destroy");
        UDxLogger.getInstance().debugLog("calling destroy()");
        if(this.udxObject != null) {
            this.udxObject.destroy(this.srvInterface, argTypes);
        }
        UDxLogger.getInstance().debugLog("returned from destroy()");
        ReturnDestroy send_msg = ReturnDestroy.newBuilder()
                                              .build();
        UDxRPCMessage.send(this.sock, send_msg);
    }

    /**
     * The target is found by id in the shared registry and may belong to another connection. Its
     * cancel runs on this thread while that connection's thread may still be inside user code.
     */
    private void cancel(InvokeCancel msg) throws UdfException, SendFailedException {
        logUDxAction("cancel");
        UDxExecContext ctx = this.udxObjectRegistry.getUDxObject(msg.getUdxObjID());
        if (ctx == null) {
            throw new UdfException(0, String.format("Unrecognized UDx Object ID = %d", msg.getUdxObjID()));
        }
        // The reply is sent only after the user's cancel returns.
        ctx.cancel();
        ReturnCancel send_msg = ReturnCancel.newBuilder()
                                            .build();
        UDxRPCMessage.send(this.sock, send_msg);
    }

    /**
     * The object must implement UDXObjectCancelable; otherwise the cast throws, and run() reports
     * it as an unexpected exception.
     */
    private void cancel() {
        assert  (this.udxObject instanceof UDXObjectCancelable);
        UDXObjectCancelable udxObjectCancelable = (UDXObjectCancelable) this.udxObject;
        UDxLogger.getInstance().debugLog("calling cancel()");
        udxObjectCancelable.cancel(this.srvInterface);
        UDxLogger.getInstance().debugLog("returned from cancel()");
    }

    /**
     * Evaluates a scalar function on one block of rows. The return type is asked of the factory on
     * every call, a writer is sized to the input row count, and the result block goes back with
     * the CPU time measured around the user call.
     */
    private void processBlock(InvokeProcessBlock recv_msg) throws SendFailedException, UdfException {
        logUDxAction("processBlock");
        assert(this.vbi.checksum != this.checksum);
        BlockReader arg_reader = new BlockReader();
        // Input columns are rebuilt from the message, and their type metadata also serves as the
        // argument types for getReturnType.
        deserializeBlock(recv_msg.getBlock(), arg_reader);
        SizedColumnTypes returnColTypes = new SizedColumnTypes();
        this.getReturnType(arg_reader.getTypeMetaData(), returnColTypes);
        // A scalar function has exactly one output column, whose type sizes the writer.
        assert(returnColTypes.getColumnCount() == 1);
        VerticaType returnType = returnColTypes.getColumnType(0);
        BlockWriter res_writer = new BlockWriter(arg_reader.getNumRows(), returnType);
        // The timer measures only the user's processBlock call, not serialization.
        CpuTimer timer = new CpuTimer();
        UDxLogger.getInstance().debugLog("calling processBlock()");
        assert  (this.udxObject instanceof com.nortebex.sdk.ScalarFunction);
        try {
            timer.startTimer();
            ((ScalarFunction) this.udxObject).processBlock(this.srvInterface, arg_reader, res_writer);
            timer.endTimer();
        } catch(DestroyInvocation e) {
            this.destroy(e.colTypes);
        }
        UDxLogger.getInstance().debugLog("returned from processBlock()");
        ReturnProcessBlock ret_msg = ReturnProcessBlock.newBuilder()
                                                       .setBlock(serializeBlock(res_writer))
                                                       .setExecTimeMs(timer.getTimedInterval())
                                                       .build();
        UDxRPCMessage.send(this.sock, ret_msg);
    }

    /**
     * A negative phase uses the single-phase path with the writer prepared in setup. Otherwise a
     * new writer is built for the phase's return types on every call.
     */
    private void processPartition(InvokeProcessPartition recv_msg) throws SendFailedException, UdfException {
        assert(this.vbi.checksum != this.checksum);
        if(recv_msg.getPhaseNum() < 0) {
            this.processPartitionForUDT(recv_msg);
            return;
        }
        logUDxAction("processPartition for multiphase UDT");
        CpuTimer timer = new CpuTimer();
        // The reader and writer share the socket and timer with this handler.
        FencedPartitionReader input_reader = new FencedPartitionReader(this.sock, timer);
        deserializeBlock(recv_msg.getBlock(), input_reader);
        SizedColumnTypes returnColTypes = new SizedColumnTypes();
        this.getReturnType(recv_msg.getPhaseNum(), input_reader.getTypeMetaData(), returnColTypes);
        final int nCols = returnColTypes.getColumnCount();
        FencedPartitionWriter output_writer = new FencedPartitionWriter(nCols, this.sock, timer);
        // Partition and order indices are set on the writer's metadata before its columns are
        // added.
        output_writer.getTypeMetaData().setPartitionOrderColumnIdx(returnColTypes);
        output_writer.addCols(returnColTypes);
        UDxLogger.getInstance().debugLog("calling processPartition() for multiphase UDT");
        // The type check comes after the writer is built, so a non-transform object fails here
        // with a UdfException.
        if(!(this.udxObject instanceof TransformFunction)) {
            throw new UdfException(0, "Not supported UDx type in processPartition()");
        }
        try {
            timer.startTimer();
            ((TransformFunction) this.udxObject).processPartition(this.srvInterface, input_reader, output_writer);
            timer.endTimer();
        } catch(DestroyInvocation e) {
            this.destroy(e.colTypes);
        }
        UDxLogger.getInstance().debugLog("returned from processPartition()");
        ReturnProcessPartition send_msg = ReturnProcessPartition.newBuilder()
                                                                .setBlock(serializeBlock(output_writer))
                                                                .setExecTimeMs(timer.getTimedInterval())
                                                                .build();
        UDxRPCMessage.send(this.sock, send_msg);
    }

    /**
     * Runs a single-phase transform with the writer created by setupUDx, so setup must have run
     * for a transform first.
     */
    private void processPartitionForUDT(InvokeProcessPartition recv_msg) throws SendFailedException, UdfException {
        logUDxAction("processPartitionForUDT");
        CpuTimer timer = new CpuTimer();
        FencedPartitionReader input_reader = new FencedPartitionReader(this.sock, timer);
        deserializeBlock(recv_msg.getBlock(), input_reader);
        this.partitionWriter.setSock(this.sock);
        this.partitionWriter.setTimer(timer);
        // Clears the rows from the previous partition, so each reply holds only this partition's
        // output.
        this.partitionWriter.index = 0;
        this.partitionWriter.resetBuffers();

        UDxLogger.getInstance().debugLog("calling processPartitionForUDT()");
        // Only transforms are accepted; other object types get a UdfException.
        if(this.udxObject instanceof TransformFunction) {
            try {
                timer.startTimer();
                ((TransformFunction) this.udxObject).processPartition(this.srvInterface, input_reader, this.partitionWriter);
                timer.endTimer();
            } catch(DestroyInvocation e) {
                this.destroy(e.colTypes);
            }
            UDxLogger.getInstance().debugLog("returned from processPartitionForUDT()");
            ReturnProcessPartition send_msg = ReturnProcessPartition.newBuilder()
                                                                    .setBlock(serializeBlock(this.partitionWriter))
                                                                    .setExecTimeMs(timer.getTimedInterval())
                                                                    .build();
            UDxRPCMessage.send(this.sock, send_msg);
        } else {
            throw new UdfException(0, "Not supported  UDx type in processPartition()");
        }
    }

    /**
     * Shortcut for phase -1, which always goes to the factory's getReturnType.
     */
    private void getReturnType(SizedColumnTypes argTypes, SizedColumnTypes returnType) throws UdfException {
        assert(this.vbi.checksum != this.checksum);
        this.getReturnType(-1, argTypes, returnType);
    }

    /**
     * Returns false after filling returnType from the factory when phaseNum is negative.
     */
    private boolean getReturnType(int phaseNum, SizedColumnTypes argTypes, SizedColumnTypes returnType) throws UdfException {
        assert(this.vbi.checksum != this.checksum);
        boolean isPrepass;
        if(phaseNum < 0) {
            UDxLogger.getInstance().debugLog("calling getReturnType()");
            this.udxFactory.getReturnType(this.srvInterface, argTypes, returnType);
            isPrepass = false;
        } else {
            assert(false) : "MultiPhase UDT is not supported yet";
            isPrepass = true;
        }
        UDxLogger.getInstance().debugLog("returned from getReturnType()");
        return isPrepass;
    }

    /**
     * Asks the parser factory for its output columns and keeps them for prepareUDL, which builds
     * the row writer from them.
     */
    private void getReturnTypeParser(PerColumnParamReader perColumnParamReader, PlanContext planCtxt, SizedColumnTypes argTypes, SizedColumnTypes returnType) throws UdfException {
        UDxLogger.getInstance().debugLog("calling getReturnTypeParser()");
        ParserFactory psrFactory = (ParserFactory) this.udxFactory;
        psrFactory.getParserReturnType(this.srvInterface, perColumnParamReader, planCtxt, argTypes, returnType);
        this.udParserInfo.colTypes = returnType;
    }

    /**
     * Destroys the current load object with the argument types from the message, then
     * acknowledges.
     */
    private void destroyUDL(InvokeDestroyUDL recv_msg) throws SendFailedException, UdfException {
        logUDxAction("destroyUDL()");
        UDxLogger.getInstance().debugLog("Entered destroyUDL()");
        destroyCurrentUDL(deserializeSizedColumnTypes(recv_msg.getArgTypes()));
        ReturnDestroyUDL send_msg = ReturnDestroyUDL.newBuilder()
                                                    .build();
        UDxRPCMessage.send(this.sock, send_msg);
        UDxLogger.getInstance().debugLog("Finished destroyUDL()");
    }

    /**
     * Calls destroy on the object matching the factory type. Only parsers also receive the
     * argument types.
     */
    private void destroyCurrentUDL(SizedColumnTypes argTypes) throws UdfException {
        switch (this.udxFactory.getUDXFactoryType()) {
        case LOAD_SOURCE:
            this.udsource.destroy(this.srvInterface);
            break;
        case LOAD_FILTER:
            this.udfilter.destroy(this.srvInterface);
            break;
        case LOAD_PARSER:
            this.udparser.destroy(this.srvInterface, argTypes);
            break;
        default:
            throw new UdfException(0, "Unknown UDL type");
        }
    }

    /**
     * The initial SQL name shows up in logs and error messages until setupContext replaces it.
     * checksum holds the value the server sends.
     */
    private String udxSQLName = "name not yet bound", libFileFullPath = "", implFuncName = "", checksum;
    /**
     * -1 until setup registers this context; the finally block in run() removes whatever id is
     * held here.
     */
    private int                         udxObjID = -1;
    private Socket                      sock;
    /**
     * One server interface per context. It carries dependencies and parameters, and is passed to
     * every user callback.
     */
    private ServerInterface             srvInterface = new UDxSideProcessServerInterface();
    private UDxObjectRegistry           udxObjectRegistry;
    private JarURLConnection            jarURLConn;
    /**
     * Set by setupContext, or overwritten by the last factory found during a manifest request.
     */
    private UDXFactory                  udxFactory;
    /**
     * Created only for scalar functions and transforms, in setupUDx.
     */
    private UDXObject                   udxObject;
    /**
     * Last library description instantiated during a manifest request.
     */
    private UDXLibrary                  udxLibrary;
    private FencedFileManager           fileMgr;
    /**
     * Output writer for single-phase transforms, built in setupUDx and reused per partition.
     */
    private FencedPartitionWriter       partitionWriter;
    /**
     * Build info read from the library in setupContext; many handlers read it afterwards.
     */
    private VerticaBuildInfo            vbi;
    /**
     * Dependency name to file path, replaced on each setupContext.
     */
    private HashMap<String, String>     dependencies = new HashMap<String, String>();

    // The following members are used for UDParser
    private UDParserInfo                udParserInfo;
    /**
     * Created by prepareUDL for LOAD_PARSER factories.
     */
    private UDParser                    udparser;

    // The following are used for UDLs
    private UDLInfo                     udlInfo;
    /**
     * Source iteration state of this context. Its hashCode becomes the udlId under which it is
     * registered.
     */
    private UDSourceInfo                udSourceInfo;
    /**
     * Created by prepareUDL for LOAD_FILTER factories.
     */
    private UDFilter                    udfilter;
    /**
     * Created by createNextUDSource for each source in turn.
     */
    private UnsizedUDSource             udsource;

    //
    // Utility methods for translating objects from their native
    // buffer form to/from messages
    //
    public static ColumnTypesData serializeColumnTypes(ColumnTypes colTypes) {
        // Encodes each column type through getLong, in column order, plus the varargs flag.
        com.nortebex.udxfence.UDxMessages.ColumnTypesData.Builder builder
            = com.nortebex.udxfence.UDxMessages.ColumnTypesData.newBuilder();
        int nCols = colTypes.getColumnCount();
        for (int i = 0; i < nCols; ++i) {
            builder.addColTypes(colTypes.getColumnType(i).getLong());
        }
        builder.setVarArgs(colTypes.isVarArgs());
        return builder.build();
    }

    /**
     * Each column becomes a record of type OID, type modifier and name. The last partition and
     * order column indices are sent so the receiver can rebuild the same layout.
     */
    public static SizedColumnTypesData serializeSizedColumnTypes(SizedColumnTypes colTypes) throws UdfException {
        SizedColumnTypesData.Builder builder
            = SizedColumnTypesData.newBuilder();
        for (int i = 0; i < colTypes.getColumnCount(); ++i) {
            int typeMod = colTypes.getColumnType(i).getTypeMod();
            BaseDataOID typeOid = colTypes.getColumnType(i).getTypeOid();
            builder.addColTypes(FieldData.newBuilder()
                                         .setTypeOid(typeOid.getLong())
                                         .setTypeMod(typeMod)
                                         .setName(colTypes.getColumnName(i))
                                         .build());
        }
        builder.setLastPartitionCol(colTypes.getLastPartitionColumnIdx());
        builder.setLastOrderCol(colTypes.getLastOrderColumnIdx());
        return builder.build();
    }

    /**
     * Inverse of serializeSizedColumnTypes. Columns are added in message order, and the partition
     * and order indices are restored last.
     */
    public static SizedColumnTypes deserializeSizedColumnTypes(SizedColumnTypesData data) {
        SizedColumnTypes colTypes = new SizedColumnTypes();
        int ncols = data.getColTypesCount();
        for (int i = 0; i < ncols; ++i) {
            FieldData fd = data.getColTypes(i);
            String fieldName = fd.getName();
            long typeOid = fd.getTypeOid();
            int typeMod = fd.getTypeMod();
            colTypes.addArg(typeOid, typeMod, fieldName);
        }
        int partition_idx = data.getLastPartitionCol();
        int order_idx = data.getLastOrderCol();
        colTypes.setPartitionOrderColumnIdx(partition_idx, order_idx);
        return colTypes;
    }

    /**
     * Packs a block column by column. String columns are sent as per-row length and offset plus a
     * compacted data area; other types are sent as rows times maximum size bytes with an empty
     * area.
     */
    public static BlockData serializeBlock(VerticaBlock vblock) throws UdfException {
        assert(vblock.getTypeMetaData().getColumnCount() == vblock.ncols);
        BlockData.Builder builder
            = BlockData.newBuilder();
        // BlockWriter and ParamWriter report their rows through count, while other blocks, such as
        // the partition writers, report them through index.
        final int row_count = (vblock instanceof BlockWriter) || (vblock instanceof ParamWriter) ? vblock.count : vblock.index;
        builder.setNumRows(row_count);
        builder.setTypeMetaData(serializeSizedColumnTypes(vblock.getTypeMetaData()));
        for (int i = 0; i < vblock.ncols; ++i) {
            VerticaType t = vblock.getTypeMetaData().getColumnType(i);
            ByteBuffer bb = vblock.getColRef(i);
            // Each column buffer is rewound, so packing always starts at row 0 whatever the
            // buffer's current position.
            bb.rewind();
            if (t.isStringType()) {
                // Strings are sent as a fixed part (length, offset) and a variable data part
                StringPacker packer = new StringPacker();
                packer.pack(row_count, bb, t);
                // A stride of 8 matches the fixed part: a 4-byte length and a 4-byte offset per
                // row.
                builder.addColstrides(8);
                builder.addColumnData(packer.getFixedPart());
                builder.addColumnDataArea(packer.getVariablePart());
            } else {
                int len = t.getMaxSize();
                builder.addColstrides(len);
                // Copies rows times maximum size bytes. For example, 100 rows of an 8-byte type
                // send 800 bytes.
                ByteString data = ByteString.copyFrom(bb, row_count * len);
                builder.addColumnData(data);
                // An empty data area keeps the two lists aligned, so column i's data and area
                // share index i.
                builder.addColumnDataArea(ByteString.EMPTY);
            }
        }
        return builder.build();
    }

    /**
     * Rebuilds a block from its message. The column count comes from the number of column data
     * entries, and each column's data and area are wrapped from fresh byte arrays.
     */
    public static void deserializeBlock(com.nortebex.udxfence.UDxMessages.BlockData obj, VerticaBlock vblock) throws UdfException {
        SizedColumnTypes colTypes = deserializeSizedColumnTypes(obj.getTypeMetaData());
        // The row count is taken from the message as sent, without checking it against the column
        // data sizes.
        vblock.ncols = obj.getColumnDataCount();
        vblock.count = obj.getNumRows();

        assert(colTypes.getColumnCount() == vblock.ncols);
        for (int i = 0; i < vblock.ncols; ++i) {
            int colstride = obj.getColstrides(i);
            ByteBuffer arg = ByteBuffer.wrap(obj.getColumnData(i).toByteArray());
            ByteBuffer da = ByteBuffer.wrap(obj.getColumnDataArea(i).toByteArray());
            // Each column is added with its stride, type and name, in message order.
            vblock.addCol(arg, da, colstride, colTypes.getColumnType(i), colTypes.getColumnName(i));
        }
        // The partition and order indices are applied last, onto the block's own metadata.
        vblock.getTypeMetaData().setPartitionOrderColumnIdx(colTypes.getLastPartitionColumnIdx(), colTypes.getLastOrderColumnIdx());
    }

    /**
     * Block size for rows of the given size: room for 128K rows,
     * capped at 16 MB, but always at least 2 rows.
     */
    public static long blockSizeGivenRowSize(long row_size) {
        // For example, 100-byte rows give 13,107,200, which is under the 16,777,216 cap;
        // 1,000-byte rows are capped at 16,777,216; and 10,000,000-byte rows give 20,000,000,
        // because two rows win over the cap.
        long size_for_ideal_rows = row_size * 128 * 1024; // 128K rows
        long max_preferred_blocksize = 16 * 1024 * 1024; // 16 MB
        long size_for_min_rows = row_size * 2; // get at least 2 rows
        return Math.max(size_for_min_rows, Math.min(size_for_ideal_rows, max_preferred_blocksize));
    }

    static class StringPacker {
        /**
         * Each input row occupies the type's maximum size: a 4-byte length, a 4-byte offset field,
         * then a data slot of maxSize - 8 bytes. The first pass sums the positive lengths, and the
         * second writes the fixed and variable parts.
         */
        public void pack(int row_count, ByteBuffer bb, VerticaType t) {
            // to improve memory and data transfer efficiency,
            // skip the unused bytes after the string content
            int total_len = 0, dataFieldSize = t.getMaxSize() - 8;
            // Walks the rows only to total the string bytes, so the variable part can be allocated
            // at its exact size.
            for (int r = 0; r < row_count; ++r) {
                int slen = bb.getInt();
                bb.getInt();
                bb.position(bb.position() + dataFieldSize);
                if (slen > 0) {
                    total_len += slen;
                }

            }
            mFixedPart = ByteBuffer.allocate(row_count * 8);  // length and offset per row
            // Sixteen header bytes, then the string bytes. For example, rows 'ab' and 'xyz' give
            // 16 + 5 = 21 bytes.
            mVariablePart = ByteBuffer.allocate(16 + total_len);
            mFixedPart.order(ByteOrder.nativeOrder());
            mVariablePart.order(ByteOrder.nativeOrder());
            // The header holds total_len twice, as two native-order longs.
            mVariablePart.putLong(total_len);
            mVariablePart.putLong(total_len);
            bb.rewind();
            // Rewound for the copying pass over the same rows.
            for (int r = 0; r < row_count; ++r) {
                int slen = bb.getInt();
                bb.getInt(); // offset field, not used
                mFixedPart.putInt(slen);
                if (slen > 0) {
                    // Offsets count from the start of the variable part, header included. In the
                    // example, 'ab' gets offset 16 and 'xyz' gets 18.
                    mFixedPart.putInt(mVariablePart.position());
                } else {
                    // Rows with zero or negative length get offset 0 and copy no bytes.
                    mFixedPart.putInt(0);
                }
                for (int s = 0; s < slen; ++s) {
                    byte b = bb.get();
                    mVariablePart.put(b);
                }
                // Skips the unused rest of the slot. For a non-positive length the whole slot is
                // skipped, so the next read starts at the next row.
                int remain = dataFieldSize;
                if(slen > 0){
                    remain -= slen;
                }
                // relocate the position for next string
                bb.position(bb.position() + remain);
            }
        }
        /**
         * Rewinding makes copyFrom take the whole buffer, which was allocated to its exact size.
         */
        public ByteString getVariablePart() {
            mVariablePart.rewind();
            return ByteString.copyFrom(mVariablePart);
        }
        /**
         * Rewinding makes the copy start at row 0 of the fixed part.
         */
        public ByteString getFixedPart() {
            mFixedPart.rewind();
            return ByteString.copyFrom(mFixedPart);
        }

        /**
         * Filled by pack, so it must be called before either getter.
         */
        ByteBuffer mFixedPart, mVariablePart;
    }

}
