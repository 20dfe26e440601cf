/*
 * Holds the parts of one multi-part incoming message from one sender. It keeps the expected part
 * count, the parts received so far and the holder's creation time. getSmsArray returns the live
 * list itself, so callers add parts to it in place. toString reports progress, e.g. "from 123,
 * 2/3".
 */
package com.bridevel.slidewindow;

import java.util.ArrayList;
import java.util.List;

//同一来源长短信已收到的各部分
public class FromAndSMSCount {
    private final String from;
    private final int smscount;
    private final List smsArray = new ArrayList();
    private final long addTimeMillis = System.currentTimeMillis();

    public FromAndSMSCount(String from, int smscount){
        this.from = from;
        this.smscount = smscount;
    }

    public String getFrom(){
        return from;
    }

    public int getSmscount(){
        return smscount;
    }

    public List getSmsArray(){
        return smsArray;
    }

    public long getAddTimeMillis(){
        return addTimeMillis;
    }

    public String toString(){
        return "from "+from+", "+smsArray.size()+"/"+smscount;
    }
}
