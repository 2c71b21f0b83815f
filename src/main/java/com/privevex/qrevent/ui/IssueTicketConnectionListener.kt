/*
 * Handles a network connection for IssueTicketActivity. It shows an "Online." toast and switches
 * the internet icon to its on state. After 800 ms it asks the activity to sync tickets.
 */
package com.privevex.qrevent.ui

import android.os.Handler
import android.support.v4.content.ContextCompat
import android.widget.ImageView
import android.widget.Toast
import com.novoda.merlin.registerable.connection.Connectable
import com.privevex.qrevent.R

class IssueTicketConnectionListener(val activity:IssueTicketActivity) : Connectable {
    override fun onConnect() {
        Toast.makeText(activity,"Online.", Toast.LENGTH_LONG).show()
        activity.findViewById<ImageView>(R.id.internetIcon).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.wifi_on))

        // Handler() binds to the looper of the calling thread, so the delayed triggerSync runs on
        // that thread.
        Handler().postDelayed(object:Runnable{
            override fun run() {
                activity.triggerSync()
            }
        },800)
    }

}
