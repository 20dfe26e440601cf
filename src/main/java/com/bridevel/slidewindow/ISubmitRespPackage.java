/*
 * Submit response that adds a message id, and getSuccPhones returns one String.
 */
package com.bridevel.slidewindow;

public interface ISubmitRespPackage extends IRespPackage {
    String getMsgId();
    String getSuccPhones();
}
