/*
 * Severity of a warning; WARNING is the only level defined.
 */
package com.bridevel.common.warn;

public enum WarnLevel {
    WARNING
}
