/*
 * Callback contract for multimedia messages with three hooks, for deliveries, submitted messages
 * and reports. Each hook returns a boolean to its caller.
 */
package com.bridevel.slidewindow;

import com.bridevel.message.ICallback;
import com.bridevel.message.IDeliverMsg;
import com.bridevel.message.IReportMsg;
import com.bridevel.message.ISubmitMsg;

public interface MMSCallback extends ICallback {
    boolean onDeliverMMS(IDeliverMsg deliverMsg);
    boolean onSubmitedMMS(ISubmitMsg submitedMsg);
    boolean onMTReportMMS(IReportMsg reportMsg);
}
