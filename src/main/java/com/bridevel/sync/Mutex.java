package com.bridevel.sync;

public class Mutex extends EDU.oswego.cs.dl.util.concurrent.Mutex {
}
