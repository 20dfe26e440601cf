/*
 * Contract for an outgoing message: a recipient count plus setters for the submit outcome (result,
 * msgId, successful phones, channel and corp).
 */
package com.bridevel.message;

public interface ISubmitMsg {
    void setCorpId(String corpId);
    void setResult(int result);
    void setMsgId(String msgId);
    void setChanId(int chanId);
    void setSuccPhones(String succPhones);
    int getNumberOfPhone();
}
