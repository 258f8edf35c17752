/*
 * Stand-in for the phone's SMS radio, which Robolectric does not have. It is a Robolectric shadow of
 * SmsManager: Robolectric's ShadowSmsManager records each message that SmsManager is handed, this
 * shadow queues it as well, and answer() reports every queued message back through its sent and,
 * once sent, its delivered PendingIntents, as the radio of a phone does. Robolectric has no SMS
 * service either: the default SmsManager sends with the default SMS subscription, as that service
 * picks it on a phone.
 */
package be.pelvelia.smsgateway.stubs

import android.app.Activity
import android.app.PendingIntent
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.util.ReflectionHelpers

@Implements(SmsManager::class)
class SmsRadio : ShadowSmsManager() {
    companion object {
        private val handed = ConcurrentLinkedQueue<TextMultipartParams>()

        /**
         * Sends the sent PendingIntents of every message handed since the last call with resultCode,
         * and, when that is RESULT_OK (the message has been sent), its delivered PendingIntents.
         */
        fun answer(resultCode: Int = Activity.RESULT_OK) {
            while (true) {
                val message = handed.poll() ?: return
                val delivered = if (resultCode == Activity.RESULT_OK) message.deliveryIntents else emptyList()
                (message.sentIntents + delivered).forEach { it?.send(resultCode) }
            }
        }
    }

    @RealObject
    private lateinit var manager: SmsManager

    @Implementation
    protected fun getSubscriptionId(): Int {
        val id = ReflectionHelpers.getField<Int>(manager, "mSubId")
        return if (id == SubscriptionManager.DEFAULT_SUBSCRIPTION_ID) SubscriptionManager.getDefaultSmsSubscriptionId() else id
    }

    @Implementation
    override fun sendMultipartTextMessage(
        destinationAddress: String?, scAddress: String?, parts: ArrayList<String>?,
        sentIntents: ArrayList<PendingIntent>?, deliveryIntents: ArrayList<PendingIntent>?
    ) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents)
        handed.add(lastSentMultipartTextMessageParams)
    }
}
