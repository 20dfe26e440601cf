/*
 * Marker interface declaring no methods.
 */
package com.bridevel.message;

public interface ICallback {
}
