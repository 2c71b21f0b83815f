/*
 * Prints one ticket's bitmap on the chosen Epson printer. requestPrint works on a background
 * thread: it builds one job (image + cut), connects, checks the printer is usable and sends.
 * Progress, warnings, errors and exceptions go to the PrintProcessListener (off the main thread);
 * the printer is disconnected after the receive callback.
 */
package com.privevex.qrevent.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;

/**
 * Registered as each job's receive listener, so onPtrReceive receives the printer's answer to the
 * job that print sends.
 */
public class PrintProcessor implements ReceiveListener {

    public interface PrintProcessListener {
        void onPrintingStatusUpdated(String status);
        void onPrinterWarning(PrinterStatusInfo status);
        void onPrintException(Exception e);
        void onPrintError(String error);
    }

    private final Context context;
    private final PrintProcessListener listener;
    private final String printerName, target;

    public PrintProcessor(Context context, String ticket, PrintProcessListener listener,
            String printerName, int deviceType, String address, String iface, String target) {
        // Keeps the application context, because the print thread can outlive the calling screen.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.printerName = printerName;
        this.target = target;
    }

    public void requestPrint(final Bitmap bitmap) {
        // A null target means no printer was chosen. The error is reported on the caller's thread,
        // and no thread is started.
        if (target == null) {
            listener.onPrintError("No printer selected.");
            return;
        }
        // Each call starts its own thread with its own Printer, so printing never runs on the
        // caller's thread.
        new Thread(() -> print(bitmap), "PrintProcessor").start();
    }

    private void print(Bitmap bitmap) {
        Printer printer;
        try {
            // The model is fixed to TM_M30 with the ANK language. A failure here ends the attempt
            // before any connection is made.
            printer = new Printer(Printer.TM_M30, Printer.MODEL_ANK, context);
        } catch (Epos2Exception e) {
            listener.onPrintError("Could not set up the printer.");
            listener.onPrintException(e);
            return;
        }
        // Records whether connect succeeded, so the catch below knows whether to disconnect or
        // only clear the buffered commands.
        boolean connected = false;
        try {
            printer.setReceiveEventListener(this);
            // The job is built before connecting: the whole bitmap as one-bit monochrome with
            // dithering, then a feed and cut.
            printer.addImage(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), Printer.COLOR_1,
                    Printer.MODE_MONO, Printer.HALFTONE_DITHER, Printer.PARAM_DEFAULT,
                    Printer.COMPRESS_AUTO);
            printer.addCut(Printer.CUT_FEED);

            listener.onPrintingStatusUpdated("Connecting..");
            printer.connect(target, Printer.PARAM_DEFAULT);
            connected = true;

            // Checked after connecting and before sendData, so a printer that is out of paper or
            // offline is never sent the job.
            PrinterStatusInfo status = printer.getStatus();
            String problem = problemOf(status);
            if (problem != null) {
                listener.onPrintingStatusUpdated("Print failed");
                listener.onPrinterWarning(status);
                listener.onPrintError(problem);
                // Disconnects here, because a job that was never sent gets no receive callback.
                finish(printer);
                return;
            }
            listener.onPrintingStatusUpdated("Printing..");
            // The outcome arrives later in onPtrReceive, which also starts the disconnect.
            printer.sendData(Printer.PARAM_DEFAULT);
        } catch (Epos2Exception e) {
            listener.onPrintingStatusUpdated("Print failed");
            // For example, if sendData fails after connecting to a printer named "Front desk", the
            // message is "Printing failed on Front desk."; if the name is null, the target is
            // shown instead.
            listener.onPrintError((connected ? "Printing failed on " : "Could not connect to ")
                    + (printerName != null ? printerName : target) + ".");
            listener.onPrintException(e);
            if (connected) finish(printer); else printer.clearCommandBuffer();
        }
    }

    /**
     * Returns the first problem found, checked in this order, or null if the printer is connected,
     * not out of paper and online. A paper state other than PAPER_EMPTY passes this check.
     */
    private static String problemOf(PrinterStatusInfo status) {
        if (status.getConnection() == Printer.FALSE) return "Printer is not connected.";
        if (status.getPaper() == Printer.PAPER_EMPTY) return "Printer is out of paper.";
        if (status.getOnline() == Printer.FALSE) return "Printer is offline.";
        return null;
    }

    @Override
    public void onPtrReceive(final Printer printer, int code, PrinterStatusInfo status, String jobId) {
        // Code 0 counts as success; any other code is reported by its number. In both cases the
        // status is also passed to onPrinterWarning.
        if (code == 0) {
            listener.onPrintingStatusUpdated("Print success");
        } else {
            listener.onPrintingStatusUpdated("Print failed");
            listener.onPrintError("Printer reported error code " + code + ".");
        }
        listener.onPrinterWarning(status);
        // Disconnecting runs on a new thread, so this callback returns before disconnect starts.
        new Thread(() -> finish(printer), "PrintProcessor-disconnect").start();
    }

    /**
     * Clears the job and detaches this listener before disconnecting. A failed disconnect is
     * reported to the listener instead of being thrown.
     */
    private void finish(Printer printer) {
        printer.clearCommandBuffer();
        printer.setReceiveEventListener(null);
        try {
            printer.disconnect();
        } catch (Epos2Exception e) {
            listener.onPrintException(e);
        }
    }
}
