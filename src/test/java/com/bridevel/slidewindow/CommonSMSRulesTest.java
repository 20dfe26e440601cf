/*
 * Tests resends, failure reports, peer requests, reconnects and long-message merging against a
 * FakeGateway that the test drives by hand. connect() starts the client before the fake accepts
 * and answers its login, because login() blocks in accept until the client dials in. It then waits
 * for the link. stop() closes the client and then the gateway after each test.
 */
package com.bridevel.slidewindow;

import static com.bridevel.slidewindow.TestGateways.*;
import static org.junit.Assert.*;

import com.bridevel.example.ExampleMsg;
import com.bridevel.example.ExamplePackage;
import com.bridevel.example.ExampleSMS;
import com.bridevel.slidewindow.ISMSHead.PackageType;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

//滑动窗口、重连、对端请求和长短信合并的规则; 网关由测试自己扮演
public class CommonSMSRulesTest {
    Recorder recorder = new Recorder();
    FakeGateway gateway;
    ExampleSMS client;
    int trys = 2;

    @After
    public void stop() throws Exception {
        // Either field can be null: the merge test never creates a gateway, and a failed connect()
        // can leave either unset.
        if (client != null)
            client.stopSMS();
        if (gateway != null)
            gateway.close();
    }

    void connect() throws Exception {
        gateway = new FakeGateway();
        client = new ExampleSMS("127.0.0.1", gateway.server.getLocalPort(), USER, PASSWD, recorder);
        client.timeout = 300;
        client.trys = trys;
        client.startSMS();
        gateway.login();
        waitFor(client::isConnected);
    }

    @Test
    public void unansweredSubmitIsSentTrysTimesThenReportedFailed() throws Exception {
        connect();
        client.onSubmitSMS(new ExampleMsg("13800000001", "hi"));
        gateway.next(PackageType.PT_Submit);
        // The gateway reads Submit twice and never answers. With trys at 2, the second Submit is
        // the resend and carries the same seq id. The client then reports result -1 and the free
        // window returns to 16.
        int _seqId = gateway.head.getSeqId();
        gateway.next(PackageType.PT_Submit);
        assertEquals(_seqId, gateway.head.getSeqId());
        assertEquals(-1, recorder.next("submit").result);
        waitFor(() -> client.getFreespace() == 16);
    }

    //网关不读时附件发不完: zip留着待重发,失败交给彩信回调
    @Test
    public void unsentMMSKeepsItsZipAndIsReportedToTheMMSCallback() throws Exception {
        trys = 1;
        connect();
        client.setMmsCallback(recorder);
        File _zip = File.createTempFile("attach", ".zip");
        _zip.deleteOnExit();
        // 32 << 20 gives 33,554,432 zero bytes, far more than socket buffers hold. Once the fake
        // stops reading after the PT_SubmitMMS body, the client cannot finish sending the
        // attachment.
        Files.write(_zip.toPath(), new byte[32 << 20]);
        ExampleMsg _mms = new ExampleMsg("13800000001", "picture");
        _mms.attachPath = _zip.getPath();
        _mms.attachsize = (int) _zip.length();
        client.onSubmitMMS(_mms);
        // With trys at 1, the test expects result -101 on the MMS callback and expects the zip to
        // still be on disk.
        gateway.next(PackageType.PT_SubmitMMS);
        assertEquals(-101, recorder.next("submitMMS").result);
        assertTrue(_zip.isFile());
    }

    @Test
    public void resendResultCodeIsSentAgainInsteadOfReported() throws Exception {
        connect();
        // A code 8 answer should bring another Submit instead of a callback. Only the later code 0
        // answer, carrying msgId id-1, reaches the recorder.
        client.addResendResultCode(8);
        client.onSubmitSMS(new ExampleMsg("13800000001", "hi"));
        gateway.next(PackageType.PT_Submit);
        gateway.write(PackageType.PT_SubmitResp, gateway.head.getSeqId(), "8", "busy");
        gateway.next(PackageType.PT_Submit);
        gateway.write(PackageType.PT_SubmitResp, gateway.head.getSeqId(), "0", "ok", "id-1", "13800000001");
        assertEquals("id-1", recorder.next("submit").msgId);
        // The pause leaves time for a stray second submit callback, so the empty queue shows that
        // code 8 was never reported.
        Thread.sleep(500);
        assertTrue(recorder.queue("submit").isEmpty());
    }

    @Test
    public void peerLoginAndLogoutAreAnsweredAndDroppedLinkIsRestored() throws Exception {
        connect();
        gateway.write(PackageType.PT_Login, 7, USER, PASSWD);
        assertEquals("0", gateway.next(PackageType.PT_LoginResp).field(0));
        gateway.write(PackageType.PT_Logout, 8);
        ExamplePackage _resp = gateway.next(PackageType.PT_LogoutResp);
        assertEquals(8, gateway.head.getSeqId());
        assertEquals("bye", _resp.field(1));

        // Closing the socket drops the link. login() then accepts the client's new connection on
        // the same server socket, which shows that the client reconnected.
        gateway.socket.close();
        gateway.login();
        waitFor(client::isConnected);
    }

    ExampleMsg part(int idx, String text) {
        ExampleMsg _part = new ExampleMsg("10690000", text);
        _part.from = "13800000001";
        _part.idx = idx;
        _part.count = 2;
        return _part;
    }

    @Test
    public void longMessageIsMergedInOrderAndRepeatedPartNotCounted() throws Exception {
        // Port 1 and no startSMS: the parts go straight into the merge map and no link is used.
        client = new ExampleSMS("127.0.0.1", 1, USER, PASSWD, recorder);
        client.addMoToLongSMSMap(part(2, "world"));
        // Part 2 arrives twice before part 1. The result must be one delivery of hello world in
        // index order, and the duplicate must not cause a second delivery.
        client.addMoToLongSMSMap(part(2, "world"));
        assertTrue(recorder.queue("deliver").isEmpty());
        client.addMoToLongSMSMap(part(1, "hello "));
        assertEquals("hello world", recorder.next("deliver").text);
        assertTrue(recorder.queue("deliver").isEmpty());
    }
}
