/*
 * Minimal package contract: turn the package into bytes, attach a header, and parse body bytes.
 */
package com.bridevel.slidewindow;

public interface ISMSPackage {
    byte[] getBytes();
    void setHead(ISMSHead head);
    boolean parsePackage(byte[] bodyBytes);
}
