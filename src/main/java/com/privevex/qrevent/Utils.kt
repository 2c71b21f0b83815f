/*
 * Keeps small app-wide helpers in one object. The last sync time and a first-use flag live in the
 * private "qrevent" shared preferences. The bundled ticket list is parsed from an asset with Gson.
 * Dates are written and compared as UTC "yyyy-MM-dd HH:mm:ss" text, and each call builds a new
 * SimpleDateFormat, so callers on different threads never share a formatter.
 */
package com.privevex.qrevent

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.privevex.qrevent.database.entities.Ticket
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * Shared helpers: sync state kept in the app's preferences, the bundled ticket file, connectivity
 * and the UTC date text that the server uses.
 */
object Utils {
    private const val PREFS = "qrevent"
    private const val LAST_SYNCED_TIME = "last_synced_time"
    private const val IS_FIRST_USE = "is_first_use"
    private const val TICKETS_FILE = "tickets.json"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Falls back to the default passed here until setLastSyncedTime stores a value; a non-null
     * default is what lets the !! hold.
     */
    fun getLastSyncedTime(context: Context): String = prefs(context).getString(LAST_SYNCED_TIME, "")!!

    fun setLastSyncedTime(context: Context, time: String) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later get in this process already sees the new time.
        prefs(context).edit().putString(LAST_SYNCED_TIME, time).apply()
    }

    /**
     * Reads true until flagFirstUsed stores false; nothing in this object sets it back to true.
     */
    fun getIsFirstUse(context: Context): Boolean = prefs(context).getBoolean(IS_FIRST_USE, true)

    fun flagFirstUsed(context: Context) {
        prefs(context).edit().putBoolean(IS_FIRST_USE, false).apply()
    }

    /**
     * Reads the whole asset into memory. The anonymous TypeToken carries the element type
     * List<Ticket> that a plain List class would lose, so Gson builds Ticket objects. A missing
     * asset makes open throw IOException.
     */
    fun loadTicketsFromAssets(context: Context): List<Ticket> {
        val json = context.assets.open(TICKETS_FILE).bufferedReader().use { it.readText() }
        return Gson().fromJson(json, object : TypeToken<List<Ticket>>() {}.type)
    }

    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, activeNetworkInfo is null, and the safe call compared with true
        // gives false instead of throwing.
        return manager.activeNetworkInfo?.isConnected == true
    }

    private fun utcFormat(): SimpleDateFormat {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Without this the device's own zone would be used; with it, 12:00 local time in UTC+8 is
        // written as 04:00.
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format
    }

    fun getUTCDateInReqdFormat(): String = utcFormat().format(Date())

    /** Reads the server's format, and also the unpadded "2027-1-5 0:0:0" that the issue screen writes. */
    fun isDateInFuture(date: String): Boolean = utcFormat().parse(date).after(Date())

    /**
     * Returns nothing and only logs. For each signing certificate it logs the Base64 SHA-1 digest
     * of the certificate bytes under the tag KeyHash. Any exception is logged and swallowed.
     */
    fun getKeyHash(context: Context) {
        try {
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            for (signature in info.signatures) {
                val digest = MessageDigest.getInstance("SHA")
                digest.update(signature.toByteArray())
                Log.d("KeyHash", Base64.encodeToString(digest.digest(), Base64.NO_WRAP))
            }
        } catch (e: Exception) {
            Log.d("KeyHash", "Key hash unavailable: " + e.localizedMessage)
        }
    }
}
