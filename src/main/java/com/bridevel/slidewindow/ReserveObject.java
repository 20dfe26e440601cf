/*
 * Mutable holder that pairs a request header with its response header and response body bytes. It
 * is read and written through plain accessors that neither copy nor check the values.
 */
package com.bridevel.slidewindow;

public class ReserveObject {
    ISMSHead head;
    ISMSHead respHead;

    byte[] respBodyBytes;

    public ISMSHead getHead(){
        return head;
    }

    public void setHead(ISMSHead head){
        this.head = head;
    }

    public ISMSHead getRespHead(){
        return respHead;
    }

    public void setRespHead(ISMSHead head){
        this.respHead = head;
    }

    public byte[] getRespBodyBytes(){
        return respBodyBytes;
    }

    public void setRespBodyBytes(byte[] bodyBytes){
        this.respBodyBytes = bodyBytes;
    }
}
