/*
 * Incoming MMS: adds a reassignable attachment path, its size and a postAttach hook.
 */
package com.bridevel.message;

public interface IMMSDeliverMsg extends IDeliverMsg {
    String getAttachPath();
    void setAttachPath(String attachPath);
    int getAttachsize();
    void postAttach();
}
