/*
 * Sends an SMS synchronously for a caller and reports the outcome as a string: null when the radio
 * confirmed the send, otherwise an error text. sendSMS optionally strips accents and records an
 * SmsStatus under a fresh UUID in the shared map. It then registers one receiver for the sent
 * broadcast and one for the delivery broadcast, picks an SmsManager and hands over the message.
 * Finally it blocks until the sent receiver marks the status or two minutes pass. initialize must
 * run first, because it supplies the Context that sendSMS, the receivers and the preferences all
 * depend on.
 */
package be.pelvelia.smsgateway

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.joda.time.DateTime

class SmsServer {
    /**
     * Per-message state shared between the thread blocked in sendSMS and the sent receiver on the
     * main thread. Verstuurd means a sent result arrived, whether success or failure, Fout holds
     * its error text, and AanmaakTijd starts the two-minute timeout.
     */
    class SmsStatus {
        /**
         * Volatile so the waiting loop sees the receiver's write; because the receiver sets Fout
         * before Verstuurd, a reader that sees true also sees that Fout.
         */
        @Volatile var Verstuurd: Boolean = false
        var Fout: String? = null
        var AanmaakTijd: DateTime = DateTime.now()
    }

    companion object {
        private const val TAG = "SmsServer"
        /**
         * Null until initialize runs; while it is null, sendSMS sends nothing and returns an error
         * text.
         */
        private var context: Context? = null

        /**
         * Holds one entry per sendSMS call that is still in progress, keyed by the id carried in
         * the broadcast extras. Web server threads and the main thread's receivers use it at once.
         */
        private var messages : MutableMap<UUID, SmsStatus> = ConcurrentHashMap()

        /**
         * Must be called before sendSMS; it copies SmsGateway.context as it is at the moment of
         * the call.
         */
        fun initialize() {
            context = SmsGateway.context
        }

        /**
         * NFD splits an accented letter into its base letter and combining marks, and the regex
         * deletes runs of those marks, so "café" becomes "cafe"; letters with no decomposition are
         * kept as they are.
         */
        fun stripAccents(s: String): String {
            val normalized = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
            val regex = "\\p{InCombiningDiacriticalMarks}+".toRegex()
            return regex.replace(normalized, "")
        }

        /**
         * Blocks the calling thread for up to two minutes. The sent receiver runs on the main
         * thread, so a call made from the main thread cannot see its result before the timeout.
         */
        fun sendSMS(phoneNumber: String, message: String): String? {
            var message = message
            val sharedPreferences = context?.getSharedPreferences("be.pelvelia.SmsGateway", Context.MODE_PRIVATE)
            // Accent stripping only happens when the preference is true; a missing preference or
            // context leaves the text unchanged.
            if (sharedPreferences?.getBoolean("AccentenVervangen", false) == true) {
                message = stripAccents(message)
            }

            val messageId: UUID = UUID.randomUUID()
            // The entry exists before any receiver is registered, so a receiver handling a live
            // send always finds it.
            messages[messageId] = SmsStatus()
            LogUtility.i(TAG, "Bericht ($messageId) versturen naar $phoneNumber met inhoud $message")

            val localReceiverContext = context
            if (localReceiverContext != null) {
                val sentIntent = Intent("SMS_SENT")
                // setPackage keeps the broadcast inside this app, and the berichtId extra lets
                // each receiver recognise its own message.
                sentIntent.setPackage(localReceiverContext.packageName)
                sentIntent.putExtra("berichtId", messageId.toString())
                // The request code differs per message because PendingIntents that differ only in
                // extras count as the same one; a shared code would hand a second send the first
                // send's intent and id.
                val sentPI = PendingIntent.getBroadcast(localReceiverContext, messageId.hashCode(), sentIntent, 0)

                val deliveredIntent = Intent("SMS_DELIVERED")
                deliveredIntent.setPackage(localReceiverContext.packageName)
                deliveredIntent.putExtra("berichtId", messageId.toString())
                val deliveredPI = PendingIntent.getBroadcast(localReceiverContext, messageId.hashCode(), deliveredIntent, 0)


                // Every registered sent receiver hears every SMS_SENT broadcast, so each one
                // ignores other ids; after handling its own it records the result and unregisters
                // itself.
                val sentReceiver = object : BroadcastReceiver() {
                    override fun onReceive(receiverContext: Context, receiverIntent: Intent) {
                        if (receiverIntent.getStringExtra("berichtId") == messageId.toString()) {
                            // resultCode is the code the system attached when firing sentPI; every
                            // non-OK code stores a Dutch error text, e.g. RESULT_ERROR_NO_SERVICE
                            // stores "Geen ontvangst".
                            when (resultCode) {
                                Activity.RESULT_OK -> {
                                    LogUtility.i(TAG, "Bericht ($messageId) is verzonden")
                                }
                                SmsManager.RESULT_ERROR_GENERIC_FAILURE -> {
                                    // Without an errorCode extra the stored text reads "Generieke
                                    // fout (-1)".
                                    val errorCode = receiverIntent.getIntExtra("errorCode", -1)
                                    LogUtility.i(TAG, "Bericht ($messageId) kon niet verzonden worden: Generieke fout ($errorCode)")
                                    messages[messageId]?.Fout = "Generieke fout ($errorCode)"
                                }
                                SmsManager.RESULT_ERROR_RADIO_OFF -> {
                                    LogUtility.i(TAG, "Bericht ($messageId) kon niet verzonden worden: De GSM radio staat uit")
                                    messages[messageId]?.Fout = "De GSM radio staat uit"
                                }
                                SmsManager.RESULT_ERROR_NULL_PDU -> {
                                    LogUtility.i(TAG, "Bericht ($messageId) kon niet verzonden worden: Null PDU")
                                    messages[messageId]?.Fout = "Null PDU"
                                }
                                SmsManager.RESULT_ERROR_NO_SERVICE -> {
                                    LogUtility.i(TAG, "Bericht ($messageId) kon niet verzonden worden: Geen ontvangst")
                                    messages[messageId]?.Fout = "Geen ontvangst"
                                }
                                else -> {
                                    LogUtility.i(TAG, "Bericht ($messageId) kon niet verzonden worden: Onbekende fout ($resultCode)")
                                    messages[messageId]?.Fout = "Onbekende fout ($resultCode)"
                                }
                            }
                            // Set after Fout and for every outcome, including failures; this ends
                            // the wait loop in sendSMS.
                            messages[messageId]?.Verstuurd = true
                            localReceiverContext.unregisterReceiver(this);
                        }
                    }
                }
                localReceiverContext.registerReceiver(sentReceiver, IntentFilter("SMS_SENT"))

                // Delivery reports only reach the log and never affect the return value; after a
                // successful send this receiver stays registered until the report for its id
                // arrives.
                val deliveredReceiver = object : BroadcastReceiver() {
                    override fun onReceive(receiverContext: Context, receiverIntent: Intent) {
                        if (receiverIntent.getStringExtra("berichtId") == messageId.toString()) {
                            when (resultCode) {
                                Activity.RESULT_OK -> LogUtility.i(TAG, "Bericht ($messageId) is afgeleverd")
                                Activity.RESULT_CANCELED -> LogUtility.i(TAG, "Bericht ($messageId) is niet afgeleverd")
                            }
                            // Unregisters for any result code, including codes the when above
                            // leaves unlogged.
                            localReceiverContext.unregisterReceiver(this)
                        }
                    }
                }
                localReceiverContext.registerReceiver(deliveredReceiver, IntentFilter("SMS_DELIVERED"))

                // From API 22 the SIM choice needs subscription info, which requires
                // READ_PHONE_STATE; older devices and single-SIM setups use the default
                // SmsManager.
                val smsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (ContextCompat.checkSelfPermission(localReceiverContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        // Nothing will ever broadcast for this messageId, so its receivers and entry go.
                        localReceiverContext.unregisterReceiver(sentReceiver)
                        localReceiverContext.unregisterReceiver(deliveredReceiver)
                        messages.remove(messageId)
                        return "Kon bericht niet versturen. Had geen toegang tot simkaart info."
                    }

                    var subscriptionManager = SubscriptionManager.from(context);
                    // With two active SIM cards, the preference decides which one sends the message
                    if (subscriptionManager.activeSubscriptionInfoCount > 1) {
                        // Only the first two active subscriptions are considered, in the order the
                        // list returns them.
                        var subscriptionInfoList: List<SubscriptionInfo> = subscriptionManager.activeSubscriptionInfoList
                        val sim1 = subscriptionInfoList[0]
                        val sim2 = subscriptionInfoList[1]
                        val smsSim1 = SmsManager.getSmsManagerForSubscriptionId(sim1.subscriptionId)
                        val smsSim2 = SmsManager.getSmsManagerForSubscriptionId(sim2.subscriptionId)
                        // Only true selects the second SIM; false, a missing preference or a null
                        // context all select the first.
                        when (context?.getSharedPreferences("be.pelvelia.SmsGateway", Context.MODE_PRIVATE)?.getBoolean("Simkaart2Gebruiken", false)) {
                            true -> {
                                smsSim2
                            }
                            else -> {
                                smsSim1
                            }
                        }
                    }
                    else {
                        SmsManager.getDefault()
                    }
                }
                else {
                    SmsManager.getDefault()
                }

                var sentPIs = ArrayList<PendingIntent>().apply {
                    add(sentPI)
                }
                var deliveredPIs = ArrayList<PendingIntent>().apply {
                    add(deliveredPI)
                }
                // divideMessage splits long text into SMS-sized parts that go out as one multipart
                // message, with the single sent intent and the single delivered intent wrapped in
                // lists.
                smsManager.sendMultipartTextMessage(phoneNumber, null, smsManager.divideMessage(message), sentPIs, deliveredPIs)
                // Spins without sleeping while the status is unsent and less than two minutes old;
                // if the entry were missing, both checks would fail and the loop would end at
                // once.
                while (messages[messageId]?.Verstuurd == false
                    && messages[messageId]?.AanmaakTijd?.isAfter(DateTime.now().minusMinutes(2)) == true) {
                    // Wait until the sent receiver reports a result or two minutes have passed
                }

                // A successful send leaves Fout null, so null is returned.
                var foutmelding = messages[messageId]?.Fout
                if (messages[messageId]?.Verstuurd == false &&
                    messages[messageId]?.AanmaakTijd?.isAfter(DateTime.now().minusMinutes(2)) == false) {
                    // Any earlier error text is kept on its own line before the timeout text; a
                    // null Fout yields the timeout sentence alone.
                    foutmelding = if (foutmelding == null) "" else foutmelding + "\n"
                    foutmelding += "Bericht ($messageId) gaf een timeout. Het duurde langer dan 2 minuten om te versturen."
                    // No sent broadcast came, so its receiver is still registered.
                    localReceiverContext.unregisterReceiver(sentReceiver)
                }
                // A message that was not sent gets no delivery report either.
                if (foutmelding != null) localReceiverContext.unregisterReceiver(deliveredReceiver)
                // The entry is removed in every case that reaches here.
                messages.remove(messageId)
                return foutmelding
            }
            else {
                LogUtility.e(TAG, "LocalContext is null")
                // Reached when initialize has not run or copied a null context.
                return "LocalContext is null"
            }

        }
    }
}
