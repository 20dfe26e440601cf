/*
 * Command-line demo that connects an ExampleSMS client and submits an SMS to each listed phone,
 * plus an MMS when a file is given. It counts outstanding callbacks in pending, guarded by this
 * object's monitor. Each submit adds one. A successful submit result adds one more, so both a
 * status report and a reply are awaited. Every other callback subtracts one. main blocks in await
 * until pending reaches zero or the timeout passes, then stops the client.
 */
package com.bridevel.example;

import com.bridevel.message.IDeliverMsg;
import com.bridevel.message.IReportMsg;
import com.bridevel.message.ISubmitMsg;
import com.bridevel.slidewindow.MMSCallback;
import com.bridevel.slidewindow.SMSCallback;

import java.io.File;

//示例: 连接网关,向每个号码发送短信(和彩信),打印所有回调,收齐或超时后停止
public class Example implements SMSCallback, MMSCallback {
    /**
     * Overall wait in milliseconds (75 s), counted from the call to await.
     */
    static final long TIME_OUT = 75000;

    private int pending = 0;

    public static void main(String[] args) throws Exception {
        // Six arguments are required; a seventh, the MMS file, is optional.
        if (args.length < 6){
            System.out.println("usage: Example <host> <port> <user> <password> <phones, comma separated> <text> [file to send as MMS]");
            return;
        }
        Example _example = new Example();
        ExampleSMS _client = new ExampleSMS(args[0], Integer.parseInt(args[1]), args[2], args[3], _example);
        _client.setMmsCallback(_example);
        // Any nonzero return from startSMS is treated as failing to connect.
        if (_client.startSMS() != 0){
            System.out.println("cannot reach the gateway at " + args[0] + ":" + args[1]);
            return;
        }
        for (String phone : args[4].split(",")){
            // Counted before submitting, so a callback arriving on another thread is never applied
            // before its expectation.
            _example.expect();
            _client.onSubmitSMS(new ExampleMsg(phone, args[5]));
            if (args.length > 6){
                // The MMS uses its own ExampleMsg carrying the attachment path and size.
                ExampleMsg _mms = new ExampleMsg(phone, args[5]);
                _mms.attachPath = args[6];
                // File.length gives 0 for a missing file; the int cast truncates sizes above
                // Integer.MAX_VALUE.
                _mms.attachsize = (int) new File(args[6]).length();
                _example.expect();
                _client.onSubmitMMS(_mms);
            }
        }
        _example.await();
        _client.stopSMS();
    }

    synchronized void expect(){
        pending++;
    }

    synchronized void await() throws InterruptedException {
        long _end = System.currentTimeMillis() + TIME_OUT;
        // Loops because wait can return early on notifyAll or spuriously; the remaining time is
        // recomputed each pass.
        while (pending > 0 && System.currentTimeMillis() < _end)
            wait(_end - System.currentTimeMillis());
    }

    //打印回调; 发送成功后还等待状态报告和回复
    synchronized boolean received(String what, Object msg, boolean more){
        System.out.println(what + ": " + msg);
        // Trace for one phone with success: expect gives 1, submit result 2, status report 1,
        // incoming reply 0. On failure: expect gives 1, submit result 0.
        pending += more ? 1 : -1;
        notifyAll();
        return true;
    }

    public boolean onSubmitedSMS(ISubmitMsg submitedMsg){
        // A result of 0 counts as success.
        return received("submit result", submitedMsg, ((ExampleMsg) submitedMsg).result == 0);
    }

    public boolean onMTReportSMS(IReportMsg reportMsg){
        return received("status report", reportMsg, false);
    }

    public boolean onDeliverSMS(IDeliverMsg deliverMsg){
        return received("incoming message", deliverMsg, false);
    }

    public boolean onSubmitedMMS(ISubmitMsg submitedMsg){
        return received("MMS result", submitedMsg, ((ExampleMsg) submitedMsg).result == 0);
    }

    public boolean onMTReportMMS(IReportMsg reportMsg){
        return received("MMS report", reportMsg, false);
    }

    public boolean onDeliverMMS(IDeliverMsg deliverMsg){
        return received("MMS deliver", deliverMsg, false);
    }
}
