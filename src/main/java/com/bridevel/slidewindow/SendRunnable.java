/*
 * Runnable that runs CommonSMS.onSlideWindow on its thread and does nothing when it was built with
 * null.
 */
package com.bridevel.slidewindow;

public class SendRunnable implements Runnable {
    public CommonSMS comSMS = null;

    public SendRunnable(CommonSMS comSMS){
        this.comSMS = comSMS;
    }

    public void run(){
        if (comSMS != null){
            comSMS.onSlideWindow();
        }
    }
}
