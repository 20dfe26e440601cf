/*
 * Response package contract that adds a numeric result code and a text description.
 */
package com.bridevel.slidewindow;

public interface IRespPackage extends ISMSPackage {
    int getResult();
    String getResultDesc();
}
