package com.bridevel.slidewindow;

import static com.bridevel.slidewindow.TestGateways.*;
import static org.junit.Assert.*;

import com.bridevel.example.ExampleMsg;
import com.bridevel.example.ExamplePackage;
import com.bridevel.example.ExampleSMS;
import com.bridevel.slidewindow.ISMSHead.PackageType;

import org.junit.After;
import org.junit.Test;

//滑动窗口、重连、对端请求和长短信合并的规则; 网关由测试自己扮演
public class CommonSMSRulesTest {
    Recorder recorder = new Recorder();
    FakeGateway gateway;
    ExampleSMS client;

    @After
    public void stop() throws Exception {
        if (client != null)
            client.stopSMS();
        if (gateway != null)
            gateway.close();
    }

    void connect() throws Exception {
        gateway = new FakeGateway();
        client = new ExampleSMS("127.0.0.1", gateway.server.getLocalPort(), USER, PASSWD, recorder);
        client.timeout = 300;
        client.trys = 2;
        client.startSMS();
        gateway.login();
        waitFor(client::isConnected);
    }

    @Test
    public void unansweredSubmitIsSentTrysTimesThenReportedFailed() throws Exception {
        connect();
        client.onSubmitSMS(new ExampleMsg("13800000001", "hi"));
        gateway.next(PackageType.PT_Submit);
        int _seqId = gateway.head.getSeqId();
        gateway.next(PackageType.PT_Submit);
        assertEquals(_seqId, gateway.head.getSeqId());
        assertEquals(-1, recorder.next("submit").result);
        waitFor(() -> client.getFreespace() == 16);
    }

    @Test
    public void resendResultCodeIsSentAgainInsteadOfReported() throws Exception {
        connect();
        client.addResendResultCode(8);
        client.onSubmitSMS(new ExampleMsg("13800000001", "hi"));
        gateway.next(PackageType.PT_Submit);
        gateway.write(PackageType.PT_SubmitResp, gateway.head.getSeqId(), "8", "busy");
        gateway.next(PackageType.PT_Submit);
        gateway.write(PackageType.PT_SubmitResp, gateway.head.getSeqId(), "0", "ok", "id-1", "13800000001");
        assertEquals("id-1", recorder.next("submit").msgId);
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
        client = new ExampleSMS("127.0.0.1", 1, USER, PASSWD, recorder);
        client.addMoToLongSMSMap(part(2, "world"));
        client.addMoToLongSMSMap(part(2, "world"));
        assertTrue(recorder.queue("deliver").isEmpty());
        client.addMoToLongSMSMap(part(1, "hello "));
        assertEquals("hello world", recorder.next("deliver").text);
        assertTrue(recorder.queue("deliver").isEmpty());
    }
}
