/*
 * Callback contract for text messages with three hooks, for deliveries, submitted messages and
 * reports. Each hook returns a boolean to its caller.
 */
package com.bridevel.slidewindow;

import com.bridevel.message.ICallback;
import com.bridevel.message.IDeliverMsg;
import com.bridevel.message.IReportMsg;
import com.bridevel.message.ISubmitMsg;

public interface SMSCallback extends ICallback {
    boolean onDeliverSMS(IDeliverMsg deliverMsg);
    boolean onSubmitedSMS(ISubmitMsg submitedMsg);
    boolean onMTReportSMS(IReportMsg reportMsg);
}
