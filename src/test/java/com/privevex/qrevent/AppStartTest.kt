/*
 * Robolectric test that the application object is QRCReaderApp and that the package's launcher
 * activity starts. It checks that the first screen shows exactly an image and a Sign in button, in
 * that order. It also checks that the job creator returns a TicketSyncJob for that job's tag.
 */
package com.privevex.qrevent

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.privevex.qrevent.database.helper.TicketSyncJob
import com.privevex.qrevent.database.helper.TicketSyncJobCreator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Job 1: the app starts as its launcher starts it. `mvn -B test -Dtest=AppStartTest` prints the first screen. */
class AppStartTest : AppTest() {
    @Test
    fun startsTheApplicationAndTheLauncherScreen() {
        assertTrue(app is QRCReaderApp)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The activity class comes from the launcher intent, so the test follows the manifest
        // instead of naming a class. setup() runs create, start and resume.
        val screen = Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<android.app.Activity>, launcher).setup().get()
        println("Started ${app.javaClass.simpleName}, first screen ${screen.javaClass.simpleName}:")
        val shown = mutableListOf<String>()
        // Walks the views depth-first in child order, so the expected list below follows the order
        // of the view tree.
        fun walk(view: View) {
            if (view is TextView) shown += "${view.javaClass.simpleName} \"${view.text}\""
            if (view is ImageView) shown += "ImageView"
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(screen.findViewById(android.R.id.content))
        shown.forEach { println("  $it") }
        assertEquals(listOf("ImageView", "AppCompatButton \"Sign in\""), shown)
        assertTrue(TicketSyncJobCreator().create(TicketSyncJob.TAG) is TicketSyncJob)
    }
}
