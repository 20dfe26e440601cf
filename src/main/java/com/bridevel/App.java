package com.bridevel;

public class App {
    public static void main(String[] args) {
        System.currentTimeMillis();
        System.out.println(300);
    }
}
