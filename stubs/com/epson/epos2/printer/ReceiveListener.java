/*
 * Stand-in for the Epson ePOS2 SDK: a simulated printer, no device. Called after sendData, off
 * the main thread; code 0 means the job printed.
 */
package com.epson.epos2.printer;

public interface ReceiveListener {
    void onPtrReceive(Printer printer, int code, PrinterStatusInfo status, String printJobId);
}
