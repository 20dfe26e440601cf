/*
 * Names what caused a warning; its only value marks a channel error.
 */
package com.bridevel.common.warn;

public enum TriggerType {
    TRIGGER_CHANNEL_ERROR
}
