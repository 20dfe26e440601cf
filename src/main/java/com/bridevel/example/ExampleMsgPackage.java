/*
 * Carries one ExampleMsg as nine '\0'-separated fields in a fixed order: msgId, from, phones,
 * stat, idx, count, attachPath, attachsize, text. getBytes rebuilds fields from msg on each call.
 * A successful parsePackage replaces msg with a new object. The same class serves submit, deliver
 * and report packages.
 */
package com.bridevel.example;

import com.bridevel.message.IDeliverMsg;
import com.bridevel.message.IReportMsg;
import com.bridevel.message.ISubmitMsg;
import com.bridevel.slidewindow.IDeliverPackage;
import com.bridevel.slidewindow.ISubmitPackage;

//带一条消息的包: Submit、Deliver、Report、Forward及彩信的同类包
public class ExampleMsgPackage extends ExamplePackage implements ISubmitPackage, IDeliverPackage {
    public ExampleMsg msg;

    public ExampleMsgPackage(ExampleMsg msg){
        this.msg = msg;
    }

    public byte[] getBytes(){
        // Indexes here must match those read in parsePackage; text goes last.
        fields = new String[]{msg.msgId, msg.from, msg.phones, msg.stat, "" + msg.idx, "" + msg.count,
                msg.attachPath, "" + msg.attachsize, msg.text};
        return super.getBytes();
    }

    public boolean parsePackage(byte[] bodyBytes){
        super.parsePackage(bodyBytes);
        // Any other field count returns false and keeps the old msg; non-numeric idx, count or
        // size throws NumberFormatException.
        boolean _bRet = fields.length == 9;
        if (_bRet){
            msg = new ExampleMsg(fields[2], fields[8]);
            msg.msgId = fields[0];
            msg.from = fields[1];
            msg.stat = fields[3];
            msg.idx = Integer.parseInt(fields[4]);
            msg.count = Integer.parseInt(fields[5]);
            msg.attachPath = fields[6];
            msg.attachsize = Integer.parseInt(fields[7]);
        }
        return _bRet;
    }

    public ISubmitMsg getSubmitMsg(){
        return msg;
    }

    public IDeliverMsg getDeliverMsg(){
        return msg;
    }

    public IReportMsg getReportMsg(){
        return msg;
    }

    public boolean isReport(){
        // A report is recognised only by a non-empty stat.
        return msg.stat.length() > 0;
    }
}
