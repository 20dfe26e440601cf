/*
 * Package contract that exposes the submit message it carries.
 */
package com.bridevel.slidewindow;

import com.bridevel.message.ISubmitMsg;

public interface ISubmitPackage extends ISMSPackage {
    ISubmitMsg getSubmitMsg();
}
