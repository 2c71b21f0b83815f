/*
 * Stand-in for the Epson ePOS2 SDK: a simulated printer, no device. One found device.
 */
package com.epson.epos2.discovery;

public class DeviceInfo {
    private final int deviceType;
    private final String target, deviceName, ipAddress;

    public DeviceInfo(int deviceType, String target, String deviceName, String ipAddress) {
        this.deviceType = deviceType;
        this.target = target;
        this.deviceName = deviceName;
        this.ipAddress = ipAddress;
    }

    public int getDeviceType() { return deviceType; }
    public String getTarget() { return target; }
    public String getDeviceName() { return deviceName; }
    public String getIpAddress() { return ipAddress; }
}
