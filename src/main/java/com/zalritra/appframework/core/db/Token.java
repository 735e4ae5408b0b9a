/*
 * Codes telling fillFiled how to parse a column's text into a field; any other value stops the
 * filling with an error.
 */
package com.zalritra.appframework.core.db;

public class Token {
    public static final byte STRING = 0x01;
    public static final byte INT = 0x02;
    public static final byte LONG = 0x03;
    public static final byte BOOLEAN = 0x04;
    public static final byte FLOAT = 0x05;
    public static final byte DOUBLE = 0x06;
}
