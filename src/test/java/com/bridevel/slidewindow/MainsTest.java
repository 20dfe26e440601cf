/*
 * Runs two main methods: App must print exactly 300, which is caught by swapping System.out, and
 * MyObject must return within 10 seconds.
 */
package com.bridevel.slidewindow;

import static org.junit.Assert.assertEquals;

import com.bridevel.App;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainsTest {
    @Test
    public void appPrints300() {
        PrintStream _out = System.out;
        ByteArrayOutputStream _buff = new ByteArrayOutputStream();
        System.setOut(new PrintStream(_buff));
        try {
            App.main(new String[0]);
        } finally {
            // System.out is restored in finally, so a throwing main does not leave later tests
            // writing into the buffer.
            System.setOut(_out);
        }
        assertEquals("300", _buff.toString().trim());
    }

    @Test(timeout = 10000)
    public void myObjectWakesItsThreadsAndEnds() {
        MyObject.main(new String[0]);
    }
}
