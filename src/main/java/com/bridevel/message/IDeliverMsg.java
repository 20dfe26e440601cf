/*
 * Contract for an incoming message: its sender, its part index and count, merging of parts, and
 * channel and corp tagging.
 */
package com.bridevel.message;

public interface IDeliverMsg {
    void setChanId(int chanId);
    void setCorpId(String corpId);
    String getFrom();
    int getCountOfSms();
    int getIdxOfSms();
    void merge(IDeliverMsg part);
}
