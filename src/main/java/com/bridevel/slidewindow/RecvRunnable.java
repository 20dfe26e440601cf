/*
 * Runnable that calls CommonSMS.onRecv on its thread and skips the call when the reference is
 * null.
 */
package com.bridevel.slidewindow;

public class RecvRunnable implements Runnable {
    public CommonSMS comSMS = null;
    public RecvRunnable(CommonSMS comSMS){
        this.comSMS = comSMS;
    }

    public void run(){
        if (comSMS != null){
            comSMS.onRecv();
        }
    }
}
