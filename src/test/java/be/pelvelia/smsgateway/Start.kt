package be.pelvelia.smsgateway

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric, its host here, and serves port 8080 until it is stopped
 * (Ctrl-C): mvn -q test -Dtest=Start. The normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val host = AndroidHost()
        val main = host.openApp()
        host.allow(main)
        println(main.findViewById<TextView>(R.id.txvIp).text)
        while (true) {
            host.serve()
            Thread.sleep(5)
        }
    }
}
