/*
 * Stand-in for the Epson ePOS2 SDK: a simulated printer, no device. Told of each found device.
 */
package com.epson.epos2.discovery;

public interface DiscoveryListener {
    void onDiscovery(DeviceInfo deviceInfo);
}
