package com.bridevel.sync;

import java.util.Map;

public class SyncMap extends EDU.oswego.cs.dl.util.concurrent.SyncMap {
    public SyncMap(Map map, Mutex mutex){
        super(map, mutex);
    }
}
