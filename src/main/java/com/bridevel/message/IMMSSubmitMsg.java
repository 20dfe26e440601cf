/*
 * Outgoing MMS: adds read access to the attachment path and size.
 */
package com.bridevel.message;

public interface IMMSSubmitMsg extends ISubmitMsg {
    String getAttachPath();
    int getAttachsize();
}
