/*
 * Program entry point that only prints the number 300 to standard output.
 */
package com.bridevel;

public class App {
    public static void main(String[] args) {
        System.out.println(300);
    }
}
