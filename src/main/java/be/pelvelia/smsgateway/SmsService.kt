/*
 * Runs as a foreground Android service whose job is to keep a WebServer running. onCreate shows a
 * persistent notification and starts the server. A START action acquires a partial wake lock and
 * launches a coroutine that checks the server once a minute. A STOP action releases the lock,
 * leaves the foreground and stops the service. isServiceStarted is shared between those actions
 * and the coroutine: START sets it, STOP clears it, and the loop runs only while it is true, while
 * onDestroy stops the server.
 */
package be.pelvelia.smsgateway

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SmsService : Service() {

    companion object {
        const val TAG = "SmsService"
    }

    private var isServiceStarted = false
    private val webServer = WebServer()

    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Returning null means clients cannot bind; the service runs only through start commands.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        LogUtility.d(TAG, "De service wordt aangemaakt.")

        var notification = createNotification()
        // Goes foreground as soon as the service exists, before onStartCommand sees any action.
        startForeground(1, notification)

        startWebServer()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Sticky restarts can deliver a null intent, which the let skips; only START and STOP do
        // anything, and other actions are ignored.
        intent?.let {
            when (it.action) {
                Actions.START.name -> startService()
                Actions.STOP.name -> stopService()
            }
        }

        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        webServer.stop()
    }

    private fun createNotification(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and later require a channel; lights and vibration are off even though
            // importance is high.
            val notificationChannelId = "SMSGATEWAY SERVICE CHANNEL"

            val channel = NotificationChannel(
                notificationChannelId,
                "SmsGateway notificatie kanaal",
                NotificationManager.IMPORTANCE_HIGH
            ).let {
                it.description = "SmsGateway"
                it.enableLights(false)
                it.enableVibration(false)
                it
            }
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)

            val builder: Notification.Builder = Notification.Builder(
                this,
                notificationChannelId
            )

            return builder
                .setContentTitle("SmsGateway")
                .setContentText("Verstuur SMS berichten via je PC")
                .setContentIntent(
                    PendingIntent.getActivity(
                        this,
                        0,
                        Intent(this, MainActivity::class.java),
                        0
                    )
                )
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker("")
                .setPriority(Notification.PRIORITY_HIGH)
                .build()
        } else {
            // Older versions have no channels, so the priority alone sets how the notification is
            // shown.
            return Notification.Builder(this)
                .setContentTitle("SmsGateway")
                .setContentText("Verstuur SMS berichten via je PC")
                .setContentIntent(
                    PendingIntent.getActivity(
                        this,
                        0,
                        Intent(this, MainActivity::class.java),
                        0
                    )
                )
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker("")
                .setPriority(Notification.PRIORITY_HIGH)
                .build()
        }
    }

    private fun startService() {
        // Repeated START actions are ignored while the service runs, so only one wake lock and one
        // restart loop exist.
        if (isServiceStarted) return
        LogUtility.i(TAG, "Service wordt gestart")
        isServiceStarted = true;
        setServiceState(this, ServiceState.STARTED);

        wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager).run {
            newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EndlessService::lock").apply {
                // Acquired without a timeout, the lock stays held until stopService releases it.
                acquire()
            }
        }


        // Restart the web server every minute if it has stopped
        GlobalScope.launch(Dispatchers.IO) {
            // Once STOP clears the flag, the loop exits at its next check, up to 60 000 ms later.
            while (isServiceStarted == true) {
                launch(Dispatchers.IO) {
                    startWebServer();
                }
                delay(60 * 1000 * 1)
            }
        }
    }

    private fun startWebServer() {
        // Guards against starting a server that is already running, since this runs both from
        // onCreate and from the minute loop.
        if (!webServer.isAlive) {
            webServer.start()
        }
    }

    private fun stopService() {
        LogUtility.i(TAG, "Service wordt gestop")
        try {
            wakeLock?.let {
                if (it.isHeld) {
                    it.release()
                }
            }
            this.stopForeground(true)
            this.stopSelf()
        } catch (e: Exception) {
            LogUtility.e(TAG, "De service werd gestopt zonder gestart te worden: " + e.message)
        }
        // Runs even when the try block throws, so the flag and the state are reset in every case.
        isServiceStarted = false;
        setServiceState(this, ServiceState.STOPPED);
    }
}
