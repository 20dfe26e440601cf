package com.bridevel.sync;

public class Semaphore extends EDU.oswego.cs.dl.util.concurrent.Semaphore {
    public Semaphore(long initialPermits){
        super(initialPermits);
    }
}
