/*
 * Mutable record for one submit message in the window. It keeps a time, send and retry counters, a
 * sequence id and a message type.
 */
package com.bridevel.slidewindow;

import com.bridevel.message.ISubmitMsg;

public class WND_DATA {
    public long time;
    public int send = 0;
    public int trys = 0;
    public ISubmitMsg submit;
    public int seqid;
    //0普通短信，1彩信
    public int type = 0;

    public WND_DATA(ISubmitMsg submit){
        this.submit = submit;
    }
}
