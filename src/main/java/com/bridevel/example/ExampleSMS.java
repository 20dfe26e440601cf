/*
 * Plugs the example protocol into CommonSMS by supplying its header and package factories.
 * Incoming-side packages are created empty. Outgoing responses are built already filled with
 * result "0" and a description. Peer login is checked against this client's own user and passwd.
 * The MMS factories reuse the SMS ones, because ExampleMsgPackage carries both kinds.
 * Multi-recipient submits are enabled, and the successful numbers are worked out from the failed
 * list.
 */
package com.bridevel.example;

import com.bridevel.message.ISubmitMsg;
import com.bridevel.slidewindow.CommonSMS;
import com.bridevel.slidewindow.IDeliverPackage;
import com.bridevel.slidewindow.IRespPackage;
import com.bridevel.slidewindow.ISMSHead;
import com.bridevel.slidewindow.ISMSPackage;
import com.bridevel.slidewindow.ISubmitMultiRespPackage;
import com.bridevel.slidewindow.ISubmitRespPackage;
import com.bridevel.slidewindow.SMSCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//示例协议的客户端
public class ExampleSMS extends CommonSMS {
    public static final String SP_NUM = "10690000";

    public ExampleSMS(String host, int port, String user, String passwd, SMSCallback msgCallback){
        super(host, port, user, passwd, "", SP_NUM, "", 0, 1, 16, 60000, 3, 0, 0, msgCallback);
        // The trailing separator lets a file name be appended directly.
        setAttachFolder(System.getProperty("java.io.tmpdir") + File.separator);
    }

    protected ISMSHead createSMSHead(){
        return new ExampleHead();
    }

    protected ISMSPackage createLoginPackage(){
        // user goes in field 0 and passwd in field 1, the indexes the peer-login check reads.
        return new ExamplePackage(user, passwd);
    }

    protected IRespPackage createLoginRespPackage(){
        return new ExampleRespPackage();
    }

    //对端登录: 检查用户名和密码
    protected IRespPackage createLoginRespPackage(ISMSPackage loginPackage){
        ExamplePackage _login = (ExamplePackage) loginPackage;
        // A missing field reads as "" and so fails the check; a failure answers with result "3".
        boolean _bRet = user.equals(_login.field(0)) && passwd.equals(_login.field(1));
        return _bRet ? new ExampleRespPackage("0", "ok") : new ExampleRespPackage("3", "wrong user or password");
    }

    protected ISMSPackage createActiveTestPackage(){
        // No fields, so the body encodes to zero bytes.
        return new ExamplePackage();
    }

    protected IRespPackage createActiveTestRespPackage(){
        return new ExampleRespPackage();
    }

    protected IDeliverPackage createDeliverPackage(){
        // msg stays null until parsePackage succeeds; getBytes or isReport before that throws
        // NullPointerException.
        return new ExampleMsgPackage(null);
    }

    protected IRespPackage createDeliverRespPackage(IDeliverPackage deliverPackage){
        return new ExampleRespPackage("0", "deliver received");
    }

    protected IDeliverPackage createReportPackage(){
        return new ExampleMsgPackage(null);
    }

    protected IRespPackage createReportRespPackage(IDeliverPackage reportPackage){
        // Echoes the report's msgId as the third field, read by getMsgId; the package must already
        // be parsed.
        return new ExampleRespPackage("0", "report received", ((ExampleMsgPackage) reportPackage).msg.msgId);
    }

    protected IRespPackage createLogoutRespPackage(){
        return new ExampleRespPackage("0", "bye");
    }

    protected ISubmitRespPackage createSubmitRespPackage(){
        return new ExampleRespPackage();
    }

    protected ISubmitMultiRespPackage createSubmitMultiRespPackage(){
        return new ExampleRespPackage();
    }

    protected boolean isSupportSubmitMulti(){
        return true;
    }

    //群发成功的号码: 除去响应中失败的号码
    protected void postSubmitMultiResp(ISubmitMsg inMsg, ISubmitMultiRespPackage inResp){
        // Copied into an ArrayList because the Arrays.asList view is fixed-size and removeAll on
        // it would throw. Example: phones "a,b,c" with failed "b" gives "a,c"; an empty failed
        // field removes nothing.
        List _succ = new ArrayList(Arrays.asList(((ExampleMsg) inMsg).phones.split(",")));
        _succ.removeAll(inResp.getFailed());
        inMsg.setSuccPhones(String.join(",", _succ));
    }

    /**
     * Stamps the inherited spNum as sender on the caller's message object itself, then wraps that
     * same object.
     */
    protected ISMSPackage createSubmitPackage(ISubmitMsg submit){
        ((ExampleMsg) submit).from = spNum;
        return new ExampleMsgPackage((ExampleMsg) submit);
    }

    protected IDeliverPackage createMMSDeliverPackage(){
        return new ExampleMsgPackage(null);
    }

    protected IRespPackage createMMSDeliverRespPackage(IDeliverPackage smsPackage){
        // MMS packages share the SMS layout, so SMS and MMS responses are identical.
        return createDeliverRespPackage(smsPackage);
    }

    protected ISubmitRespPackage createMMSSubmitRespPackage(){
        return new ExampleRespPackage();
    }

    protected ISMSPackage createMMSSubmitPackage(ISubmitMsg submit){
        return createSubmitPackage(submit);
    }

    protected IDeliverPackage createMMSReportPackage(){
        return new ExampleMsgPackage(null);
    }

    protected IRespPackage createMMSReportRespPackage(IDeliverPackage smsPackage){
        return createReportRespPackage(smsPackage);
    }

    protected ISMSPackage createQueryReportPackage(String inMsgs){
        // A single field holding the msgId string exactly as passed in.
        return new ExamplePackage(inMsgs);
    }
}
