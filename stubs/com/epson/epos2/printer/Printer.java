/*
 * Stand-in for the Epson ePOS2 SDK: a simulated printer, no device.
 * connect() accepts targets starting with "TCP:", "BT:" or "USB:" and throws Epos2Exception
 * (ERR_CONNECT) otherwise. sendData() "prints": the job's images are appended to a static list
 * that tests read with Printer.printed(), the command buffer is cleared, and the receive listener
 * is called from a new thread with code 0 (success) and getStatus().
 * Tests may call setSimulatedStatus(paper, batteryLevel) to simulate a warning (defaults PAPER_OK,
 * BATTERY_LEVEL_6) and resetSimulation() to clear the printed list and restore the defaults.
 * PAPER_EMPTY makes the printer report itself offline.
 */
package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.epson.epos2.Epos2Exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Printer {
    public static final int FALSE = 0, TRUE = 1;
    public static final int PARAM_DEFAULT = -2;
    public static final int TM_M30 = 20;
    public static final int MODEL_ANK = 0;
    public static final int PAPER_OK = 0, PAPER_NEAR_END = 1, PAPER_EMPTY = 2;
    public static final int BATTERY_LEVEL_0 = 0, BATTERY_LEVEL_1 = 1, BATTERY_LEVEL_2 = 2,
            BATTERY_LEVEL_3 = 3, BATTERY_LEVEL_4 = 4, BATTERY_LEVEL_5 = 5, BATTERY_LEVEL_6 = 6;
    public static final int COLOR_1 = 1, MODE_MONO = 0, HALFTONE_DITHER = 0, COMPRESS_AUTO = 2;
    public static final int CUT_FEED = 1;

    private static final List<Bitmap> PRINTED = new ArrayList<>();
    private static volatile int simPaper = PAPER_OK, simBattery = BATTERY_LEVEL_6;
    private static int jobCount;

    private final List<Bitmap> buffer = new ArrayList<>();
    private volatile ReceiveListener listener;
    private volatile String target;

    public Printer(int series, int lang, Context context) throws Epos2Exception {
        if (context == null) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
    }

    /** Images of every job sent so far, oldest first. */
    public static List<Bitmap> printed() {
        synchronized (PRINTED) { return Collections.unmodifiableList(new ArrayList<>(PRINTED)); }
    }

    public static void setSimulatedStatus(int paper, int batteryLevel) {
        simPaper = paper;
        simBattery = batteryLevel;
    }

    public static void resetSimulation() {
        synchronized (PRINTED) { PRINTED.clear(); }
        setSimulatedStatus(PAPER_OK, BATTERY_LEVEL_6);
    }

    public void setReceiveEventListener(ReceiveListener listener) { this.listener = listener; }

    public synchronized void addImage(Bitmap data, int x, int y, int width, int height, int color,
            int mode, int halftone, double brightness, int compress) throws Epos2Exception {
        if (data == null) throw new Epos2Exception(Epos2Exception.ERR_PARAM);
        buffer.add(data);
    }

    public synchronized void addCut(int type) { }

    public synchronized void clearCommandBuffer() { buffer.clear(); }

    public synchronized void connect(String target, int timeout) throws Epos2Exception {
        if (this.target != null) throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        if (target == null || !(target.startsWith("TCP:") || target.startsWith("BT:")
                || target.startsWith("USB:"))) {
            throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
        }
        this.target = target;
    }

    public synchronized void disconnect() throws Epos2Exception {
        if (target == null) throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
        target = null;
    }

    public PrinterStatusInfo getStatus() {
        boolean connected = target != null;
        return new PrinterStatusInfo(connected ? TRUE : FALSE,
                connected && simPaper != PAPER_EMPTY ? TRUE : FALSE, simPaper, simBattery);
    }

    public void sendData(int timeout) throws Epos2Exception {
        final String jobId;
        synchronized (this) {
            if (target == null) throw new Epos2Exception(Epos2Exception.ERR_ILLEGAL);
            synchronized (PRINTED) {
                PRINTED.addAll(buffer);
                jobId = "job" + (++jobCount);
            }
            buffer.clear();
        }
        final ReceiveListener l = listener;
        final PrinterStatusInfo status = getStatus();
        if (l != null) new Thread(() -> l.onPtrReceive(this, 0, status, jobId)).start();
    }
}
