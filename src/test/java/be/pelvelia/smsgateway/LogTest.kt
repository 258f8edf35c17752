/*
 * These tests drive the app through AndroidHost. Each one opens MainActivity and reaches
 * LogOverzichtActivity with the btnLog button. It then follows every activity that screen starts
 * with host.next. The tests check three things: that a line MainActivity logs reaches both
 * ShadowLog and today's file, that the overview lists each file with its size, and that sharing
 * sends FileProvider content URIs wrapped in a chooser with read permission. The After method
 * stops the service that openApp started.
 */
package be.pelvelia.smsgateway

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LogTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = AndroidHost()
    /**
     * Opening the app in a field initializer runs before every test. Each test therefore begins
     * with the service started and MainActivity's opening line already logged.
     */
    private val main = host.openApp()

    @After
    fun stopTheApp() = host.stop(main)

    private fun overview(): LogOverzichtActivity {
        main.findViewById<Button>(R.id.btnLog).performClick()
        return host.next(main, LogOverzichtActivity::class.java)
    }

    /**
     * These are the URIs the share intents are expected to carry. The name is a bare file name
     * such as today's yyyy-MM-dd.log.
     */
    private fun uri(name: String) = Uri.parse("content://be.pelvelia.smsgateway.fileprovider/logs/$name")

    /**
     * Unwraps the chooser that a Delen button starts. It also checks that the inner intent grants
     * read access, without which the receiving app could not open the URIs.
     */
    private fun shared(from: Activity): Intent {
        val chooser = shadowOf(from).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        return share
    }

    @Test
    fun appLinesGoToAndroidsLogAndTheFileThatTheOverviewOpens() {
        val line = "MainActivity geopend met " + main.findViewById<TextView>(R.id.txvIp).text
        assertTrue(ShadowLog.getLogsForTag(MainActivity.TAG).any { it.msg == line })

        val overview = overview()
        // Child 1 is the button for the only log file, today's, because each test gets a fresh
        // files folder.
        val button = overview.findViewById<LinearLayout>(R.id.lnlOverzicht).getChildAt(1) as Button
        // The button shows the name, a space and the size as Formatter gives it, for example a
        // .log name followed by 1,2 kB.
        assertTrue(button.text.matches(Regex("\\d{4}-\\d{2}-\\d{2}\\.log [0-9.,]+ (B|kB)")))
        button.performClick()
        val log = host.next(overview, LogActivity::class.java)
        assertTrue(log.findViewById<TextView>(R.id.txvLog).text.contains("D/MainActivity: $line\n"))
    }

    @Test
    fun overviewSharesEveryLogFile() {
        // Writing an older dated file first gives two files. Sorted by name, the older one is
        // child 1 and today's file is child 2.
        File(app.filesDir, "2026-01-01.log").writeText("oud\n")
        val overview = overview()
        val today = (overview.findViewById<LinearLayout>(R.id.lnlOverzicht).getChildAt(2) as Button).text.split(" ")[0]
        host.click(overview, "Delen")
        val share = shared(overview)
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        // The stream list must follow getLogFiles' name order, with the older file before today's.
        assertEquals(listOf(uri("2026-01-01.log"), uri(today)),
            share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun logScrollsToTheEndAndSharesItsFile() {
        // Two hundred lines make the text taller than the ScrollView, so Naar einde has somewhere
        // to scroll to.
        repeat(200) { LogUtility.i("LogTest", "lijn $it") }
        val overview = overview()
        val button = overview.findViewById<LinearLayout>(R.id.lnlOverzicht).getChildAt(1) as Button
        button.performClick()
        val log = host.next(overview, LogActivity::class.java)
        val scroll = log.findViewById<ScrollView>(R.id.scvLogDetail)
        assertEquals(0, scroll.scrollY)
        host.click(log, "Naar einde")
        // Idling the main looper for a second lets any posted or animated scroll finish before
        // scrollY is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The end position is the content height minus the view height. For example, content of
        // 5000 and a view of 800 gives a scrollY of 4200.
        assertEquals(scroll.getChildAt(0).height - scroll.height, scroll.scrollY)

        host.click(log, "Delen")
        val share = shared(log)
        assertEquals(Intent.ACTION_SEND, share.action)
        // The single share carries the file of the clicked button, which is named by the first
        // word of its text.
        assertEquals(uri(button.text.split(" ")[0]), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }
}
