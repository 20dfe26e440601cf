/*
 * Debug-level hex dump of byte arrays to the class's log4j logger.
 */
package com.bridevel.util;

import org.apache.log4j.Logger;

public class Util {
    private static final Logger log = Logger.getLogger(Util.class);

    //以十六进制输出字节
    public static void printBytes(String description, byte[] bytes){
        // Skips the formatting cost when debug is off and ignores null arrays.
        if (!log.isDebugEnabled() || bytes == null)
            return;
        StringBuilder _sb = new StringBuilder(description).append(':');
        // Formatting a byte as %02x gives two hex digits, even for negative bytes: {1, -1} gives
        // "desc: 01 ff".
        for (byte b : bytes)
            _sb.append(String.format(" %02x", b));
        log.debug(_sb);
    }
}
