/*
 * Stand-in for the Epson ePOS2 SDK: a simulated printer, no device. start() reports one stand-in
 * printer (target "TCP:127.0.0.1", name "TM-m30 (stand-in)", address "127.0.0.1", TYPE_PRINTER),
 * posted to the main looper; stop() cancels a report not yet delivered.
 */
package com.epson.epos2.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.epson.epos2.Epos2Exception;

public class Discovery {
    public static final int TYPE_ALL = 0, TYPE_PRINTER = 1;

    private static Handler handler;
    private static Runnable pending;

    public static synchronized void start(Context context, FilterOption filter,
            final DiscoveryListener listener) throws Epos2Exception {
        if (context == null || filter == null || listener == null) {
            throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        }
        stop();
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        final DeviceInfo info = new DeviceInfo(TYPE_PRINTER, "TCP:127.0.0.1",
                "TM-m30 (stand-in)", "127.0.0.1");
        pending = () -> listener.onDiscovery(info);
        handler.post(pending);
    }

    public static synchronized void stop() throws Epos2Exception {
        if (pending != null) handler.removeCallbacks(pending);
        pending = null;
    }
}
