/*
 * Stand-in for the Epson ePOS2 SDK: a simulated printer, no device. Discovery filter; only the
 * device type is kept (the stand-in reports its one printer regardless).
 */
package com.epson.epos2.discovery;

public class FilterOption {
    private int deviceType = Discovery.TYPE_ALL;

    public void setDeviceType(int deviceType) { this.deviceType = deviceType; }
    public int getDeviceType() { return deviceType; }
}
