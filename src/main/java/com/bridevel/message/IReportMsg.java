/*
 * Lets callers set a channel id on a report message through one setter.
 */
package com.bridevel.message;

public interface IReportMsg {
    void setChanId(int chanId);
}
