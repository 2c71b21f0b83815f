/*
 * Stand-in for the Epson ePOS2 SDK: a simulated printer, no device. Thrown by the stand-in's
 * Printer and Discovery calls; getErrorStatus() tells which ERR_* case it was.
 */
package com.epson.epos2;

public class Epos2Exception extends Exception {
    public static final int ERR_PARAM = 1;
    public static final int ERR_CONNECT = 2;
    public static final int ERR_ILLEGAL = 5;
    public static final int ERR_PROCESSING = 6;

    private final int errorStatus;

    public Epos2Exception(int errorStatus) {
        super("Epos2 error status " + errorStatus);
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() { return errorStatus; }
}
