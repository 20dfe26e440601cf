/*
 * Checks the client end to end against the gateway program in stubs/SMSGateway.java, which is
 * started once as a child process for the whole class. Results arrive through the Recorder's
 * per-kind queues. The gateway's log of recv and sent lines, with fields shown split by |, records
 * what crossed the link, and the tests poll both with waitFor. Each test connects a fresh client
 * and stopClient() stops it, while the gateway runs until the class ends.
 */
package com.bridevel.slidewindow;

import static com.bridevel.slidewindow.TestGateways.*;
import static org.junit.Assert.*;

import com.bridevel.example.ExampleHead;
import com.bridevel.example.ExampleMsg;
import com.bridevel.example.ExampleSMS;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

//各项工作经由示例协议与stubs/的网关
public class CommonSMSTest {
    /**
     * The text is 87 characters, over the gateway's 70-character part size, so replies come back
     * in two parts (70 + 17) that the client must merge.
     */
    static final String LONG_TEXT = "This reply is longer than one part, so the gateway sends it back in two parts to merge.";

    static int port;
    static File log;
    static Process stub;

    Recorder recorder = new Recorder();
    ExampleSMS client;

    @BeforeClass
    public static void startStub() throws Exception {
        port = freePort();
        log = File.createTempFile("gateway", ".log");
        stub = TestGateways.startStub(port, log);
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    @After
    public void stopClient() {
        client.stopSMS();
    }

    ExampleSMS start(String passwd) {
        client = new ExampleSMS("127.0.0.1", port, USER, passwd, recorder);
        client.setMmsCallback(recorder);
        assertEquals(0, client.startSMS());
        return client;
    }

    void connect() throws Exception {
        start(PASSWD);
        waitFor(client::isConnected);
    }

    @Test
    public void linkLogsInKeepsAliveStopsAndStartsAgain() throws Exception {
        connect();
        // The gateway sends ActiveTest after 2 idle seconds, so the first wait sees the client's
        // answer. With lastdataFlowTime zeroed on every poll, the client is expected to send its
        // own ActiveTest. The seq= suffix keeps recv PT_ActiveTestResp lines from matching.
        waitFor(() -> read(log).contains("recv PT_ActiveTestResp"));
        waitFor(() -> {
            client.lastdataFlowTime = 0;
            return read(log).contains("recv PT_ActiveTest seq=");
        });
        client.stopSMS();
        assertFalse(client.isConnected());
        waitFor(() -> read(log).contains("recv PT_Logout"));
        assertEquals(0, client.startSMS());
        waitFor(client::isConnected);
    }

    @Test
    public void wrongPasswordLeavesTheClientReconnecting() throws Exception {
        start("wrong");
        // Bad credentials get code 3. seq=0 is the seq of the client's first Login, and the |
        // after 3 is the separator before the next field.
        waitFor(() -> read(log).contains("sent PT_LoginResp seq=0 3|"));
        waitFor(client::isReconnecting);
        assertFalse(client.isConnected());
    }

    @Test
    public void sendSMSFreesTheWindowAndReportsResult() throws Exception {
        connect();
        client.onSubmitSMS(new ExampleMsg("13800000001", "hi"));
        ExampleMsg _result = recorder.next("submit");
        assertEquals(0, _result.result);
        assertFalse(_result.msgId.isEmpty());
        assertEquals(1, _result.chanId);
        assertEquals("13800000001", _result.succPhones);
        // After a successful submit, the window slot must come back (16 free) and the client must
        // be idle before the next send.
        waitFor(() -> client.getFreespace() == 16 && !client.isBusy());

        // Two numbers go out as PT_SubmitMulti. The gateway fails bad because it is not all
        // digits, so only 13800000002 is reported as succeeded.
        client.onSubmitSMS(new ExampleMsg("13800000002,bad", "hi"));
        _result = recorder.next("submit");
        assertTrue(read(log).contains("recv PT_SubmitMulti"));
        assertEquals("13800000002", _result.succPhones);
    }

    @Test
    public void speedControlSpacesTheSubmits() throws Exception {
        connect();
        client.controlMtSpeed(5);
        long _start = System.currentTimeMillis();
        for (int i = 0; i < 3; i++)
            client.onSubmitSMS(new ExampleMsg("1380000000" + i, "hi"));
        // Draining all three results keeps their answers inside the measured time, which the speed
        // limit is expected to stretch to at least 380 ms.
        for (int i = 0; i < 3; i++)
            recorder.next("submit");
        assertTrue(System.currentTimeMillis() - _start >= 380);
    }

    @Test
    public void receiveReportsAndMergedIncomingMessages() throws Exception {
        connect();
        client.onSubmitSMS(new ExampleMsg("13800000003", LONG_TEXT));
        String _msgId = recorder.next("submit").msgId;
        ExampleMsg _report = recorder.next("report");
        assertEquals(_msgId, _report.msgId);
        assertEquals("DELIVRD", _report.stat);
        // The gateway logs the client's answer to the report with its fields joined by |, so the
        // second check finds an answer that quotes this msgId.
        waitFor(() -> read(log).contains("recv PT_ReportResp seq=") && read(log).contains("report received|" + _msgId));
        ExampleMsg _reply = recorder.next("deliver");
        assertEquals("13800000003", _reply.from);
        assertEquals(LONG_TEXT, _reply.text);

        // With assembly off, the same two-part reply arrives as two deliver events, part 1 and
        // then part 2.
        client.setMoAssemble(false);
        client.onSubmitSMS(new ExampleMsg("13800000003", LONG_TEXT));
        assertEquals(1, recorder.next("deliver").idx);
        assertEquals(2, recorder.next("deliver").idx);
    }

    @Test
    public void forwardBetweenGatewaysIsAnsweredAndHandedOn() throws Exception {
        connect();
        // In this mode the gateway sends both the report and the reply as PT_Forward packets. The
        // client must still sort them into report and deliver callbacks and answer each with
        // ForwardResp.
        client.setGW2GW(true);
        client.onSubmitSMS(new ExampleMsg("13800000004", "hi"));
        assertEquals(0, recorder.next("submit").result);
        assertEquals("DELIVRD", recorder.next("report").stat);
        assertEquals("hi", recorder.next("deliver").text);
        waitFor(() -> read(log).contains("recv PT_ForwardResp"));
    }

    @Test
    public void mmsAttachmentComesBackSaved() throws Exception {
        connect();
        File _file = File.createTempFile("attach", ".jpg");
        byte[] _bytes = new byte[5000];
        // Seed 1 gives the same 5000 bytes on every run. The gateway returns them as the reply's
        // attachment, which the client saves under its attach folder and keeps the .jpg ending.
        new Random(1).nextBytes(_bytes);
        Files.write(_file.toPath(), _bytes);
        ExampleMsg _mms = new ExampleMsg("13800000005", "picture");
        _mms.attachPath = _file.getPath();
        _mms.attachsize = _bytes.length;
        client.onSubmitMMS(_mms);
        assertEquals(0, recorder.next("submitMMS").result);
        assertEquals("DELIVRD", recorder.next("reportMMS").stat);
        ExampleMsg _deliver = recorder.next("deliverMMS");
        assertTrue(_deliver.attachPath.startsWith(client.getAttachFolder()) && _deliver.attachPath.endsWith(".jpg"));
        assertArrayEquals(_bytes, Files.readAllBytes(new File(_deliver.attachPath).toPath()));
    }

    @Test
    public void queryAndReservePackets() throws Exception {
        connect();
        assertTrue(client.queryReport("42"));
        waitFor(() -> read(log).contains("recv PT_Query seq=") && read(log).contains("sent PT_QueryResp"));

        ExampleHead _head = new ExampleHead();
        // Body size 4 matches ping. The gateway echoes a reserve body unchanged under the next
        // package type, here PT_Reserve3Resp.
        _head.setPackageType(ISMSHead.PackageType.PT_Reserve3);
        _head.setBodySize(4);
        ReserveObject _resp = client.submitReservePack(_head, "ping".getBytes());
        assertEquals(ISMSHead.PackageType.PT_Reserve3Resp, _resp.getRespHead().getPackageType());
        assertEquals("ping", new String(_resp.getRespBodyBytes()));
    }

    @Test
    public void monitorTellsLinkAndWindowState() throws Exception {
        connect();
        assertEquals("true", client.monitor().get("connected"));
        assertEquals("16", client.monitor().get("wndSemaphore"));
    }
}
