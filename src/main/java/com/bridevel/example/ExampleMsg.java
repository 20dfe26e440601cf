/*
 * One mutable class plays every message role: submitted SMS or MMS, incoming SMS or MMS, and
 * status report. A non-empty stat marks a report. Interface setters record a submit's outcome:
 * result, msgId, succPhones, chanId and corpId. ExampleMsgPackage reads and writes the public
 * fields directly. phones holds comma-separated numbers. A long message comes in count parts
 * numbered by idx, and merge joins them.
 */
package com.bridevel.example;

import com.bridevel.message.IDeliverMsg;
import com.bridevel.message.IMMSDeliverMsg;
import com.bridevel.message.IMMSSubmitMsg;
import com.bridevel.message.IReportMsg;

//示例协议的消息: 下发的短信/彩信、上行短信/彩信,或状态报告(stat不为空)
public class ExampleMsg implements IMMSSubmitMsg, IMMSDeliverMsg, IReportMsg {
    /**
     * Defaults of "" keep toString and serialization free of nulls; phones and text come from the
     * constructor.
     */
    public String msgId = "";
    public String from = "";
    public String phones;
    public String text;
    public String stat = "";
    /**
     * 1 of 1 means a single-part message.
     */
    public int idx = 1;
    public int count = 1;
    public String attachPath = "";
    public int attachsize = 0;

    /**
     * 0 means success, as Example checks.
     */
    public int result;
    public int chanId;
    public String corpId;
    public String succPhones;

    public ExampleMsg(String phones, String text){
        this.phones = phones;
        this.text = text;
    }

    public void setCorpId(String corpId){
        this.corpId = corpId;
    }

    public void setResult(int result){
        this.result = result;
    }

    public void setMsgId(String msgId){
        this.msgId = msgId;
    }

    public void setChanId(int chanId){
        this.chanId = chanId;
    }

    public void setSuccPhones(String succPhones){
        this.succPhones = succPhones;
    }

    public int getNumberOfPhone(){
        // "a,b,c" gives 3; split drops trailing empties, so "a,b," gives 2.
        return phones.split(",").length;
    }

    public String getFrom(){
        return from;
    }

    public int getCountOfSms(){
        return count;
    }

    public int getIdxOfSms(){
        return idx;
    }

    public void merge(IDeliverMsg part){
        // Appends in call order, so the caller decides the part order.
        text += ((ExampleMsg) part).text;
    }

    public String getAttachPath(){
        return attachPath;
    }

    public void setAttachPath(String attachPath){
        this.attachPath = attachPath;
    }

    public int getAttachsize(){
        return attachsize;
    }

    //示例协议的附件不压缩,保存后无需处理
    public void postAttach(){
    }

    public String toString(){
        // succPhones appears only once set; a report shows stat in place of text.
        return "msgId=" + msgId + " from=" + from + " to=" + phones + " result=" + result
                + (succPhones != null ? " succPhones=" + succPhones : "")
                + (stat.length() > 0 ? " stat=" + stat : " text=" + text)
                + (attachPath.length() > 0 ? " attach=" + attachPath + " (" + attachsize + " bytes)" : "");
    }
}
