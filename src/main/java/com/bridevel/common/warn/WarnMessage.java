/*
 * Immutable warning record whose toString renders level, trigger, source and content, e.g.
 * "WARNING TRIGGER_CHANNEL_ERROR src: text". NIOSocketServer.warn logs that string.
 */
package com.bridevel.common.warn;

public class WarnMessage {
    private final TriggerType triggerType;
    private final WarnLevel level;
    private final String source;
    private final String content;

    public WarnMessage(TriggerType triggerType, WarnLevel level, String source, String content){
        this.triggerType = triggerType;
        this.level = level;
        this.source = source;
        this.content = content;
    }

    public String toString(){
        return level+" "+triggerType+" "+source+": "+content;
    }
}
