/*
 * Generic body of text fields joined by '\0' and UTF-8 encoded; parsePackage splits them back.
 * Subclasses give the fields meaning by position.
 */
package com.bridevel.example;

import com.bridevel.slidewindow.ISMSHead;
import com.bridevel.slidewindow.ISMSPackage;

import java.nio.charset.StandardCharsets;

//示例协议的包体: UTF-8文本字段,以'\0'分隔(Login: 用户名、密码; Query: msgId列表)
public class ExamplePackage implements ISMSPackage {
    public String[] fields;
    protected ISMSHead head;

    public ExamplePackage(String... fields){
        this.fields = fields;
    }

    public String field(int idx){
        // A missing field reads as "" rather than throwing.
        return idx < fields.length ? fields[idx] : "";
    }

    public byte[] getBytes(){
        return String.join("\0", fields).getBytes(StandardCharsets.UTF_8);
    }

    public void setHead(ISMSHead head){
        this.head = head;
    }

    public boolean parsePackage(byte[] bodyBytes){
        // Limit -1 keeps trailing empty fields, so "a\0\0" gives 3 fields. A null body gives none;
        // an empty body gives one "".
        fields = bodyBytes == null ? new String[0] : new String(bodyBytes, StandardCharsets.UTF_8).split("\0", -1);
        return true;
    }
}
