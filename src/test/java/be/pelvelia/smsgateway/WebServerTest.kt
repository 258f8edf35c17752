/*
 * These tests call the web server that the service runs on port 8080, acting as the PC does
 * through Pc. POSTs go through host.whileServing, so the service, its broadcast receivers and the
 * SmsRadio stub keep running while the call waits for its answer. Each test opens the app in a
 * field initializer, and most grant the permissions with host.allow. Results are read from what
 * SmsManager was handed, through ShadowSmsManager's last params, and from the answer text. Some
 * tests also check that the SMS_SENT and SMS_DELIVERED receivers are gone afterwards. The After
 * method resets the Joda clock before stopping the service.
 */
package be.pelvelia.smsgateway

import android.Manifest
import android.content.Intent
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.widget.CheckBox
import be.pelvelia.smsgateway.stubs.SmsRadio
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class WebServerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = AndroidHost()
    private val main = host.openApp()

    @After
    fun stopTheApp() {
        // Restores the system clock that the timeout test offsets, so later tests and the log file
        // names use real time again.
        DateTimeUtils.setCurrentMillisSystem()
        host.stop(main)
    }

    /**
     * The POST runs on another thread because its answer depends on the radio's result, which only
     * arrives while the host serves. The answer function decides what the radio reports on each
     * turn.
     */
    private fun send(text: String, answer: () -> Unit = { SmsRadio.answer() }) =
        host.whileServing(answer) { Pc.form("smsto" to "0470123456", "smsbody" to text) }

    private fun handed(manager: SmsManager) = shadowOf(manager).lastSentMultipartTextMessageParams

    /**
     * These are the receivers still registered for the sent and delivered actions. An empty list
     * means the request unregistered them.
     */
    private fun smsReceivers() = listOf("SMS_SENT", "SMS_DELIVERED").flatMap { shadowOf(app).getReceiversForIntent(Intent(it)) }

    @Test
    fun getAnswersTheUsageText() {
        val (code, text) = Pc.call("GET")
        assertEquals(200, code)
        assertTrue(text.startsWith("Welkom bij de Acme SMS gateway."))
    }

    @Test
    fun postHandsTheSmsToSmsManagerAndAnswersSent() {
        host.allow(main)
        // When SmsRadio reports RESULT_OK for the sent and delivered intents, the answer is the
        // sent text.
        assertEquals(200 to "The SMS has been sent!", send("Hallo"))
        assertEquals("0470123456", handed(SmsManager.getDefault()).destinationAddress)
        assertEquals(listOf("Hallo"), handed(SmsManager.getDefault()).parts)
    }

    @Test
    fun postAnswersTheRadiosErrorAndReleasesItsReceivers() {
        host.allow(main)
        // A radio-off result comes back as status 200 with a Dutch error text, not as an HTTP
        // error.
        val answer = send("Hallo") { SmsRadio.answer(SmsManager.RESULT_ERROR_RADIO_OFF) }
        assertEquals(200 to "Error: De GSM radio staat uit", answer)
        assertEquals(emptyList<Any>(), smsReceivers())
        val unlisted = send("Hallo") { SmsRadio.answer(SmsManager.RESULT_ERROR_LIMIT_EXCEEDED) }
        // A code that has no text of its own is answered as unknown, with the number in brackets.
        assertEquals(200 to "Error: Onbekende fout (${SmsManager.RESULT_ERROR_LIMIT_EXCEEDED})", unlisted)
    }

    @Test
    fun postThatIsNeverSentTimesOutAndReleasesItsReceivers() {
        host.allow(main)
        var clock = 0L
        // The radio never answers, and each turn of the host moves the Joda clock a minute ahead.
        // After the third turn the offset is 180000 ms, past the two minutes the answer names.
        val (code, text) = send("Hallo") { clock += 60_000; DateTimeUtils.setCurrentMillisOffset(clock) }
        assertEquals(200, code)
        // The answer text is passed as the message, so a failure shows the whole answer.
        assertTrue(text, text.endsWith("gaf een timeout. Het duurde langer dan 2 minuten om te versturen."))
        assertEquals(emptyList<Any>(), smsReceivers())
    }

    @Test
    fun postWithoutSimInfoPermissionAnswersError() {
        // Only SEND_SMS is granted, without READ_PHONE_STATE, so the SIM info cannot be read and
        // the server says so in its text.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        assertEquals(200 to "Error: Kon bericht niet versturen. Had geen toegang tot simkaart info.", send("Hallo"))
    }

    @Test
    fun accentsAreStrippedWhenSet() {
        host.allow(main)
        main.findViewById<CheckBox>(R.id.chkAccentenVervangen).performClick()
        // With the box checked, accented letters become plain ones, so één is sent as een.
        send("Hé daar, één keer")
        assertEquals(listOf("He daar, een keer"), handed(SmsManager.getDefault()).parts)
    }

    @Test
    fun secondSimSendsWhenSetAndTwoAreActive() {
        host.allow(main)
        // Two subscriptions with ids 1 and 2 are made active for this test.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).buildSubscriptionInfo())
        val sim1 = SmsManager.getSmsManagerForSubscriptionId(1)
        val sim2 = SmsManager.getSmsManagerForSubscriptionId(2)
        // Clearing the params left by earlier sends on these managers means the checks below see
        // only this test's sends.
        shadowOf(sim1).clearLastSentMultipartTextMessageParams()
        shadowOf(sim2).clearLastSentMultipartTextMessageParams()

        assertEquals(200 to "The SMS has been sent!", send("Via 1"))
        assertEquals(listOf("Via 1"), handed(sim1).parts)
        // With the box unchecked, subscription 1 gets the message and subscription 2 gets nothing.
        assertNull(handed(sim2))

        main.findViewById<CheckBox>(R.id.chkSimkaart2Gebruiken).performClick()
        assertEquals(200 to "The SMS has been sent!", send("Via 2"))
        assertEquals(listOf("Via 2"), handed(sim2).parts)
        // Subscription 1's last params are unchanged, which shows the second message went only to
        // subscription 2.
        assertEquals(listOf("Via 1"), handed(sim1).parts)
    }

    @Test
    fun failureInsideGives500AndOtherMethods404() {
        host.allow(main)
        // An empty destination makes the send fail inside the server. The server answers with 500
        // and the exception's message after Error:.
        val (code, text) = host.whileServing { Pc.form("smsto" to "", "smsbody" to "Hallo") }
        assertEquals(500, code)
        assertEquals("Error: Invalid destinationAddress", text)
        // DELETE, a method the server does not handle, gets a 404.
        assertEquals(404, Pc.call("DELETE").first)
    }
}
