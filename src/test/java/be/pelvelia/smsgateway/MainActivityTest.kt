/*
 * These tests cover MainActivity's start and stop of SmsService, the wake lock and the web server
 * that go with it, and its two settings check boxes. Here main is lateinit and each test opens the
 * activity itself. That lets the first test inspect the permission request and the START intent
 * before the host serves them. Later tests open it through host.openApp, which also serves START,
 * so the service is already running when the checks begin. The After method stops the service only
 * if the app's ServiceState still says STARTED.
 */
package be.pelvelia.smsgateway

import android.Manifest
import android.content.Context
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import java.net.ConnectException
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = AndroidHost()
    private lateinit var main: MainActivity

    @After
    fun stopTheApp() {
        // The check skips tests that already stopped the service themselves, so Stop is only
        // clicked while the service runs.
        if (getServiceState(app) == ServiceState.STARTED) host.stop(main)
    }

    @Test
    fun openingShowsVersionAndAddressAsksPermissionsAndSendsStart() {
        // The activity is built without host.openApp, so no intent has been served yet and the
        // permission request and START are still waiting.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("v1.7", main.findViewById<TextView>(R.id.txvVersie).text)
        assertTrue(main.findViewById<TextView>(R.id.txvIp).text.matches(
            Regex("Adres: http://[0-9.]+:8080|Geen IP adres. Controleer uw netwerk verbinding.")))
        // allow returns what the activity asked for, so this checks that it asks for exactly these
        // two permissions.
        assertEquals(setOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE), host.allow(main).toSet())
        assertEquals(Actions.START.name, shadowOf(app).peekNextStartedService().action)
        // Serving starts the service, so the After check finds it STARTED and stops it.
        host.serve()
    }

    @Test
    fun startMakesTheServiceForegroundWithWakeLockAndWebServer() {
        main = host.openApp()
        val notification = shadowOf(host.runningService()).lastForegroundNotification
        // Tapping the foreground notification must lead back to MainActivity.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(ServiceState.STARTED, getServiceState(app))
        // A GET that answers 200 shows the web server is listening on 8080 while the service runs.
        assertEquals(200, Pc.call("GET").first)
    }

    @Test
    fun stopReleasesTheWakeLockAndStopsTheService() {
        main = host.openApp()
        host.stop(main)
        assertNull(host.runningService())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(ServiceState.STOPPED, getServiceState(app))
        // The refused connection shows the web server closed its port when the service stopped.
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", 8080) }
    }

    @Test
    fun stopWhileStoppedSendsNothing() {
        main = host.openApp()
        host.stop(main)
        main.findViewById<Button>(R.id.btnStop).performClick()
        // The second click starts no service, because Stop is only sent while the service is
        // running.
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun checkBoxesStoreTheirSettingAndShowItAgain() {
        main = host.openApp()
        main.findViewById<CheckBox>(R.id.chkAccentenVervangen).performClick()
        val prefs = app.getSharedPreferences("be.pelvelia.SmsGateway", Context.MODE_PRIVATE)
        // One click on the unchecked box makes the setting true, and it is stored at once.
        assertTrue(prefs.getBoolean("AccentenVervangen", false))

        // A second activity reads the stored values back. The other box stays false because it was
        // never clicked.
        main = host.openApp()
        assertTrue(main.findViewById<CheckBox>(R.id.chkAccentenVervangen).isChecked)
        assertFalse(main.findViewById<CheckBox>(R.id.chkSimkaart2Gebruiken).isChecked)
        main.findViewById<CheckBox>(R.id.chkSimkaart2Gebruiken).performClick()
        assertTrue(prefs.getBoolean("Simkaart2Gebruiken", false))
    }
}
