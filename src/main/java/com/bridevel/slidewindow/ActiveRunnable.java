/*
 * Runnable that forwards its thread's run to CommonSMS.onActive, and does nothing when it was
 * built with a null CommonSMS.
 */
package com.bridevel.slidewindow;

public class ActiveRunnable implements Runnable {
    public CommonSMS comSMS = null;
    public ActiveRunnable(CommonSMS comSMS){
        this.comSMS = comSMS;
    }

    public void run(){
        if (comSMS != null){
            comSMS.onActive();
        }
    }
}
