/*
 * Fixed 12-byte header made of three big-endian ints: body length, package type as a PackageType
 * ordinal, and sequence id. getHeadBytes writes this layout and parseHead reads it back in the
 * same order. check accepts only body sizes from 0 to 16 MiB.
 */
package com.bridevel.example;

import com.bridevel.slidewindow.ISMSHead;

import java.nio.ByteBuffer;

//示例协议的包头: 包体长度、包类型、序列号,各4字节
public class ExampleHead implements ISMSHead {
    public static final int HEAD_SIZE = 12;
    public static final int MAX_BODY_SIZE = 16 * 1024 * 1024;

    private int bodySize = 0;
    private PackageType packageType = PackageType.PT_Unknown;
    private int seqId = 0;

    public int getHeadSize(){
        return HEAD_SIZE;
    }

    public int getBodySize(){
        return bodySize;
    }

    public void setBodySize(int bodySize){
        this.bodySize = bodySize;
    }

    public PackageType getPackageType(){
        return packageType;
    }

    public void setPackageType(PackageType packageType){
        this.packageType = packageType;
    }

    public byte[] getHeadBytes(){
        // The put order must match the reads in parseHead.
        return ByteBuffer.allocate(HEAD_SIZE).putInt(bodySize).putInt(packageType.ordinal()).putInt(seqId).array();
    }

    public boolean parseHead(byte[] header){
        ByteBuffer _buff = ByteBuffer.wrap(header);
        bodySize = _buff.getInt();
        int _type = _buff.getInt();
        seqId = _buff.getInt();
        // An out-of-range type code yields PT_Unknown and false, yet bodySize and seqId are still
        // taken from the header.
        boolean _bRet = _type >= 0 && _type < PackageType.values().length;
        packageType = _bRet ? PackageType.values()[_type] : PackageType.PT_Unknown;
        return _bRet;
    }

    public void setSeqId(int seqId){
        this.seqId = seqId;
    }

    public int getSeqId(){
        return seqId;
    }

    public int getStat(){
        // The example protocol carries no status, so this is always 0.
        return 0;
    }

    public boolean check(){
        // Rejects negative sizes and anything over 16777216 bytes.
        return bodySize >= 0 && bodySize <= MAX_BODY_SIZE;
    }
}
