/*
 * Shared helpers for both gateway test classes. startStub runs the gateway program in a child JVM,
 * and waitFor polls its log or the client's state. Recorder files each client callback in a
 * per-kind queue that tests drain with next. FakeGateway lets a test play the gateway itself on a
 * loopback socket, reading and writing example-protocol packets.
 */
package com.bridevel.slidewindow;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bridevel.example.ExampleHead;
import com.bridevel.example.ExampleMsg;
import com.bridevel.example.ExamplePackage;
import com.bridevel.message.IDeliverMsg;
import com.bridevel.message.IReportMsg;
import com.bridevel.message.ISubmitMsg;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

//测试用: 启动stubs/的网关、记录回调、由测试自己扮演网关
class TestGateways {
    static final String USER = "user";
    static final String PASSWD = "secret";

    //启动stubs/SMSGateway.java,空闲2秒即发ActiveTest
    static Process startStub(int port, File log) throws Exception {
        // The .java file runs in source mode with target/classes on the classpath, so the classes
        // must be compiled and the working directory must be the project root. The last argument
        // makes the gateway send ActiveTest after 2 idle seconds.
        String _java = System.getProperty("java.home") + "/bin/java";
        Process _stub = new ProcessBuilder(_java, "-cp", "target/classes", "stubs/SMSGateway.java",
                "" + port, USER, PASSWD, "2").redirectErrorStream(true).redirectOutput(log).start();
        waitFor(() -> read(log).contains("listening"));
        return _stub;
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a port. The socket is closed on return so that the gateway
        // can bind that port.
        try (ServerSocket _socket = new ServerSocket(0)) {
            return _socket.getLocalPort();
        }
    }

    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (IOException e) {
            // A missing or unreadable log reads as empty, so a waitFor condition is simply false
            // and is polled again.
            return "";
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms and fails with timed out after 20 seconds. A condition that is already
        // true returns without sleeping.
        long _end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < _end);
            Thread.sleep(50);
        }
    }

    //按种类记录回调
    static class Recorder implements SMSCallback, MMSCallback {
        final Map<String, BlockingQueue<ExampleMsg>> events = new ConcurrentHashMap<>();

        /**
         * A queue is created on first use by either side, so a test can start waiting before the
         * callback has run.
         */
        BlockingQueue<ExampleMsg> queue(String kind) {
            return events.computeIfAbsent(kind, k -> new LinkedBlockingQueue<>());
        }

        ExampleMsg next(String kind) throws InterruptedException {
            // Waits up to 20 seconds, then fails with "no" plus the kind, so a missing callback
            // fails the test instead of hanging it.
            ExampleMsg _msg = queue(kind).poll(20, TimeUnit.SECONDS);
            assertNotNull("no " + kind, _msg);
            return _msg;
        }

        boolean add(String kind, Object msg) {
            // Callbacks must hand over ExampleMsg instances, or the cast throws. add on the
            // unbounded queue returns true.
            return queue(kind).add((ExampleMsg) msg);
        }

        public boolean onSubmitedSMS(ISubmitMsg msg) { return add("submit", msg); }
        public boolean onMTReportSMS(IReportMsg msg) { return add("report", msg); }
        public boolean onDeliverSMS(IDeliverMsg msg) { return add("deliver", msg); }
        public boolean onSubmitedMMS(ISubmitMsg msg) { return add("submitMMS", msg); }
        public boolean onMTReportMMS(IReportMsg msg) { return add("reportMMS", msg); }
        public boolean onDeliverMMS(IDeliverMsg msg) { return add("deliverMMS", msg); }
    }

    //测试自己扮演网关,收发示例协议的包
    static class FakeGateway implements AutoCloseable {
        /**
         * Bound to loopback on a system-picked port that connect() gives the client. Accept and
         * reads time out after 10 seconds, so a stalled test fails.
         */
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Socket socket;
        DataInputStream in;
        /**
         * Holds the head of the last packet read by next, which tests use to get seq ids.
         */
        ExampleHead head;

        FakeGateway() throws IOException {
            server.setSoTimeout(10000);
        }

        void accept() throws IOException {
            socket = server.accept();
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
        }

        //读到type类型的包为止,跳过其他包
        ExamplePackage next(ISMSHead.PackageType type) throws IOException {
            // One package object parses each body in turn, so the returned object holds the
            // matching packet's body. Only head and body are read, so bytes sent after a body,
            // such as an MMS attachment, stay in the stream.
            ExamplePackage _pack = new ExamplePackage();
            do {
                head = new ExampleHead();
                byte[] _headBytes = new byte[head.getHeadSize()];
                in.readFully(_headBytes);
                head.parseHead(_headBytes);
                byte[] _body = new byte[head.getBodySize()];
                in.readFully(_body);
                _pack.parsePackage(_body);
            } while (head.getPackageType() != type);
            return _pack;
        }

        void write(ISMSHead.PackageType type, int seqId, String... fields) throws IOException {
            ExampleHead _head = new ExampleHead();
            _head.setPackageType(type);
            _head.setSeqId(seqId);
            byte[] _body = new ExamplePackage(fields).getBytes();
            // The head carries the encoded body's length, so the fields are encoded before the
            // head is written.
            _head.setBodySize(_body.length);
            socket.getOutputStream().write(_head.getHeadBytes());
            socket.getOutputStream().write(_body);
        }

        void login() throws IOException {
            accept();
            next(ISMSHead.PackageType.PT_Login);
            write(ISMSHead.PackageType.PT_LoginResp, head.getSeqId(), "0", "ok");
        }

        public void close() throws IOException {
            server.close();
            if (socket != null)
                socket.close();
        }
    }
}
