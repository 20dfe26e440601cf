/*
 * Package contract that adds access to a deliver message, a report message and the isReport flag.
 */
package com.bridevel.slidewindow;

import com.bridevel.message.IDeliverMsg;
import com.bridevel.message.IReportMsg;

public interface IDeliverPackage extends ISMSPackage {
    IDeliverMsg getDeliverMsg();
    IReportMsg getReportMsg();
    boolean isReport();
}
