/*
 * Stand-in for the Epson ePOS2 SDK: a simulated printer, no device. A snapshot of the
 * simulated printer's state; values are Printer.TRUE/FALSE, PAPER_* and BATTERY_LEVEL_*.
 */
package com.epson.epos2.printer;

public class PrinterStatusInfo {
    private final int connection, online, paper, batteryLevel;

    public PrinterStatusInfo(int connection, int online, int paper, int batteryLevel) {
        this.connection = connection;
        this.online = online;
        this.paper = paper;
        this.batteryLevel = batteryLevel;
    }

    public int getConnection() { return connection; }
    public int getOnline() { return online; }
    public int getPaper() { return paper; }
    public int getBatteryLevel() { return batteryLevel; }
}
