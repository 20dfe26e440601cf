/*
 * Standalone demo of wait and notifyAll on one shared static monitor. main starts two threads that
 * each wait on obj, then calls notifyAll while holding obj and joins both threads.
 */
package com.bridevel.slidewindow;

public class MyObject implements Runnable {
    public static void main(String[] args){
        try{
            Thread thr = new Thread(obj);
            thr.start();

            Thread thr2 = new Thread(obj);
            thr2.start();

            synchronized (obj) {
                System.out.println("nofityall...");
                obj.notifyAll();
                System.out.println("done nofityall!");
            }

            thr.join();
            thr2.join();

        }catch (Exception ex){
            System.out.println(ex.toString());
        }
    }

    public void run(){
        synchronized (obj){
            System.out.println("\twaiting...");
            try{
                // wait releases obj's lock, which lets main enter its synchronized block. The 5000
                // ms timeout ends the wait if notifyAll ran before this thread began waiting.
                obj.wait(5000);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
            System.out.println("\tdone waiting!");
        }
    }

    /**
     * Static, so it is created when the class loads, before main uses it.
     */
    private static MyObject obj = new MyObject();
}
