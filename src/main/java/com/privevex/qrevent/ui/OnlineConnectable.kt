/*
 * Handles a Merlin connectivity gain for MainActivity. It shows an "Online." toast, switches the
 * internet icon to the wifi_on drawable and, 800 ms later, posts TriggerSyncRunnable to start a
 * sync.
 */
package com.privevex.qrevent.ui

import android.os.Handler
import android.support.v4.content.ContextCompat
import android.widget.ImageView
import android.widget.Toast

import com.novoda.merlin.registerable.connection.Connectable
import com.privevex.qrevent.R

internal class OnlineConnectable(private val activity: MainActivity) : Connectable {
    override fun onConnect() {
        Toast.makeText(activity, "Online.", Toast.LENGTH_LONG).show()

        activity.findViewById<ImageView>(R.id.internetIcon).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.wifi_on))
        Handler().postDelayed(TriggerSyncRunnable(activity), 800L)
    }
}
