/*
 * Synchronized in-memory counter yielding 1, 2, … up to Integer.MAX_VALUE, then back to 1, so ids
 * stay positive. The count restarts at 1 with each new instance.
 */
package com.bridevel.util;

//线程安全的内存序列号,从1开始,溢出后重新从1开始
public class SynMemIDGenerator implements IDGenerator {
    private int id = 0;

    public synchronized int nextId(){
        // Resets before incrementing, so ++id never overflows to a negative value.
        if (id == Integer.MAX_VALUE)
            id = 0;
        return ++id;
    }
}
