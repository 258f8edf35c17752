package be.pelvelia.smsgateway

import android.app.Application
import android.content.Context

/**
 * Instantie van deze class staat gedurende hele levensduur van de app
 * aan en is bijvoorbeeld te benaderen van een broadcastreceiver
 * met bijvoorbeeld SmsGateway.context
 */
class SmsGateway: Application() {
    companion object {
        private var instance: SmsGateway? = null
        /**
         * This is null until Application.onCreate has run, and it gives the application context
         * rather than an activity.
         */
        val context: Context?
            get() = instance
    }
    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}
