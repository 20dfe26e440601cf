/*
 * Contract for a package header that holds a package type, sequence id, body size and status.
 * getHeadBytes turns the header into bytes, and parseHead fills it from bytes and returns a
 * boolean; getHeadSize and getBodySize give the two lengths of the package.
 */
package com.bridevel.slidewindow;

public interface ISMSHead {
    /**
     * Each request type is followed directly by its Resp value. PT_Unknown comes first, so its
     * ordinal is 0, and the nine reserve pairs sit at the end.
     */
    enum PackageType{
        PT_Unknown,
        PT_Login,
        PT_LoginResp,
        PT_Submit,
        PT_SubmitResp,
        PT_Deliver,
        PT_DeliverResp,
        PT_Report,
        PT_ReportResp,
        PT_ActiveTest,
        PT_ActiveTestResp,
        PT_Query,
        PT_QueryResp,
        PT_Cancel,
        PT_CancelResp,
        PT_Logout,
        PT_LogoutResp,
        PT_DeliverMMS,
        PT_DeliverMMSResp,
        PT_SubmitMMS,
        PT_SubmitMMSResp,
        PT_ReportMMS,
        PT_ReportMMSResp,
        PT_Forward,
        PT_ForwardResp,
        PT_SubmitMulti,
        PT_SubmitMultiResp,

        PT_Reserve1,
        PT_Reserve1Resp,
        PT_Reserve2,
        PT_Reserve2Resp,
        PT_Reserve3,
        PT_Reserve3Resp,
        PT_Reserve4,
        PT_Reserve4Resp,
        PT_Reserve5,
        PT_Reserve5Resp,
        PT_Reserve6,
        PT_Reserve6Resp,
        PT_Reserve7,
        PT_Reserve7Resp,
        PT_Reserve8,
        PT_Reserve8Resp,
        PT_Reserve9,
        PT_Reserve9Resp,
    }
    int getHeadSize();
    int getBodySize();
    void setBodySize(int bodySize);
    PackageType getPackageType();
    void setPackageType(PackageType packageType);

    byte[] getHeadBytes();
    boolean parseHead(byte[] header);

    /**
     * The sequence id set here is read back through getSeqId.
     */
    void setSeqId(int seqId);
    int getSeqId();

    int getStat();

    boolean check();
}
