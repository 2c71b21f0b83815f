/*
 * Picks a random unused ticket from the local database and prints it as a QR code. A click on
 * nextPrint calls randomizeNext, which queries off the UI thread and then asks for confirmation.
 * printTicket stores the ticket in currentTicket and opens PrinterDiscoveryActivity.
 * onActivityResult saves the chosen printer's details and calls processPrinting, and
 * PrintProcessor then reports back through the listener callbacks, which update the status views
 * on the UI thread.
 */
package com.privevex.qrevent.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import com.epson.epos2.printer.Printer
import com.epson.epos2.printer.PrinterStatusInfo
import com.privevex.qrevent.R
import com.privevex.qrevent.database.AppDatabase
import com.privevex.qrevent.printer.PrintProcessor
import com.privevex.qrevent.printer.PrinterDiscoveryActivity
import com.privevex.qrevent.printer.ShowMsg
import com.privevex.qrevent.printer.Utility
import kotlinx.android.synthetic.main.activity_issue_print.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class IssueAndPrintActivity : AppCompatActivity(),
        PrintProcessor.PrintProcessListener{

    /**
     * Null until onCreate; randomizeNext checks it before querying.
     */
    var appDatabase : AppDatabase? = null
    /**
     * Set by printTicket before printer discovery starts; onActivityResult starts printing only
     * when it is non-null.
     */
    var currentTicket : String? = null
    var mPrinterName : String? = null
    var mTarget : String? = null
    var mInterface : String? = null
    var mAddress : String? = null
    /**
     * Device type from the discovery result; it is 0 when the extra is absent.
     */
    var mDeviceType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_issue_print)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        appDatabase = AppDatabase.getAppDatabase(this)
        setListeners()
    }


    private fun setListeners() {
        nextPrint.setOnClickListener {
            randomizeNext()
        }
    }

    private fun randomizeNext() {
        ticketStatus.text = "Finding next ticket to print.."
        if(appDatabase!= null) {
            doAsync {
                // Runs on a doAsync background thread; the result is passed to uiThread because
                // views may only be changed there.
                val nextTicket = appDatabase?.ticketsDAO()?.randomUnusedTicket()
                uiThread {
                    if (nextTicket != null){
                        confirmPrintTicket(nextTicket.ticketQRCode)
                    }else{
                        ticketStatus.text = "Could not find random unused ticket."
                    }

                }
            }
        }else{
            ticketStatus.text = "Database unavailable."
        }
    }

    /**
     * Printing starts only on the positive button; Cancel just clears the status text.
     */
    fun confirmPrintTicket(ticketQR:String) {

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Confirm")
        builder.setMessage("Print ticket ?")

        builder.setPositiveButton("Print"){
            dialog, which ->
            printTicket(ticketQR)
        }

        builder.setNegativeButton("Cancel"){
            dialog, which ->
            ticketStatus.text = ""
        }
        builder.create().show()
    }

    private fun printTicket(ticketQR: String?) {
        currentTicket = ticketQR
        ticketStatus.text = "Printing ticket .."
        // A printer is chosen anew for every print, and printing resumes in onActivityResult,
        // which does not check this request code.
        startActivityForResult(Intent(this, PrinterDiscoveryActivity::class.java), 0)
    }



    /**
     * Builds the QR bitmap for currentTicket, shows it on screen and hands the same bitmap to
     * PrintProcessor along with the stored printer fields. An exception is only logged, so the
     * status text stays "Printing ticket ..".
     */
    private fun processPrinting() {

        try {
            val qrBitmap = Utility.createQRCodeBitmapWithBackground(this, currentTicket)
            qrCodeImg.setImageBitmap(qrBitmap)
            val printProcessor = PrintProcessor(this, currentTicket, this,mPrinterName,mDeviceType,mAddress,mInterface,mTarget)
            printProcessor.requestPrint(qrBitmap)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posted to the UI thread because the view is changed here.
     */
    override fun onPrintingStatusUpdated(status: String?) {
        runOnUiThread {
            printStatus.text = status
        }
    }

    override fun onPrinterWarning(status: PrinterStatusInfo?) {
        if (status == null) {
            return
        }

        runOnUiThread {
            // Messages are joined with no separator, and an empty result clears any earlier
            // warning text.
            var warnings = ""
            if (status.paper == Printer.PAPER_NEAR_END) {
                warnings += getString(R.string.handlingmsg_warn_receipt_near_end)
            }

            if (status.batteryLevel == Printer.BATTERY_LEVEL_1) {
                warnings += getString(R.string.handlingmsg_warn_battery_near_end)
            }


            printWarning.text = warnings
        }
    }

    override fun onPrintException(e: Exception) {
        runOnUiThread {
            ShowMsg.showException(e, "Print Error", this)
        }
    }

    override fun onPrintError(error: String?) {
        runOnUiThread {
            printError.text = error
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId){
            // A null item is still treated as handled, the home arrow closes the screen and any
            // other item returns false.
            null -> {}
            android.R.id.home -> finish()
            else -> return false
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelling discovery returns early and keeps the earlier printer fields and
        // currentTicket.
        if (data == null || resultCode != Activity.RESULT_OK) {
            return
        }

        val printerTarget = data.getStringExtra(getString(R.string.title_target))
        val iface = data.getStringExtra(getString(R.string.title_interface))
        val address = data.getStringExtra(getString(R.string.title_address))
        // Overwritten on every result, unlike the string extras below, which replace stored values
        // only when present.
        mDeviceType = data.getIntExtra(getString(R.string.title_devicetype), 0)
        val printerName = data.getStringExtra(getString(R.string.title_printername))

        if(printerName != null){
            mPrinterName = printerName
            pName.text = "Printer $printerName"
        }

        if(printerTarget != null) {
            target.text = "Target: $printerTarget"
            mTarget = printerTarget
        }
        if(iface != null) {
            interfc.text = "Interface: $iface"
            mInterface = iface
        }
        if(address != null) {
            this.address.text = "Address: $address"
            mAddress = address
        }

        // The ticket was stored by printTicket before discovery opened.
        if(currentTicket != null){
            //Printing is already in inProcess
            processPrinting()
        }
    }

    companion object {
        /**
         * Builds an Intent to open this screen from the given context.
         */
        fun makeIntent(context: Context) : Intent{
            return Intent(context,IssueAndPrintActivity::class.java)
        }
    }
}
