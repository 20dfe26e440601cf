/*
 * Source of int sequence ids through nextId.
 */
package com.bridevel.util;

public interface IDGenerator {
    int nextId();
}
