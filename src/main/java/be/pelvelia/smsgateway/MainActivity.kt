/*
 * Main screen that starts the SMS service on creation, offers start, stop and log buttons, shows
 * the device's IPv4 URL and keeps two checkbox settings in shared preferences. Commands reach
 * SmsService as an intent whose action is an Actions name, and a stop is dropped when the stored
 * ServiceState is STOPPED. Each time the screen comes back, onResume rebuilds the listeners and
 * checkbox states and asks for the SMS and phone-state permissions.
 */
package be.pelvelia.smsgateway

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException

class MainActivity : AppCompatActivity() {

    companion object {
        const val TAG = "MainActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        SmsServer.initialize()
        // Runs on every creation, so recreating the activity sends START again.
        this.actionOnService(Actions.START)
    }

    override fun onResume() {
        super.onResume()
        findViewById<TextView>(R.id.txvVersie).text = "v1.7"
        val ipAddress = getLocalIpAddress()
        if (ipAddress != null) {
            findViewById<TextView>(R.id.txvIp).text = "Adres: http://" + ipAddress + ":8080"
        }
        else {
            findViewById<TextView>(R.id.txvIp).text = "Geen IP adres. Controleer uw netwerk verbinding."
        }
        LogUtility.d(TAG, "MainActivity geopend met " + findViewById<TextView>(R.id.txvIp).text)
        // Listeners are set anew on each resume and replace the previous ones.
        findViewById<Button>(R.id.btnStart).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                LogUtility.d(TAG, "Start service geklikt.")
                actionOnService(Actions.START)
            }
        })
        findViewById<Button>(R.id.btnStop).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                LogUtility.d(TAG, "Stop service geklikt.")
                actionOnService(Actions.STOP)
            }
        })
        findViewById<Button>(R.id.btnLog).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@MainActivity,LogOverzichtActivity::class.java)
                startActivity(intent)
            }
        })
        // Zet de vinkjes van accenten vervangen en simkaart selectie goed
        var accentenVervangen = false
        var simkaart2Gebruiken = false
        // This is the same preferences file that ServiceState.kt uses for the service state.
        var prefs = getSharedPreferences("be.pelvelia.SmsGateway", Context.MODE_PRIVATE)
        if (prefs != null) {
            accentenVervangen = prefs.getBoolean("AccentenVervangen",false)
            simkaart2Gebruiken = prefs.getBoolean("Simkaart2Gebruiken",false)
        }
        // On the first resume no listener is attached yet, so restoring the values writes nothing
        // back. On later resumes the earlier listeners fire and store the same value again.
        findViewById<CheckBox>(R.id.chkAccentenVervangen).isChecked = accentenVervangen
        findViewById<CheckBox>(R.id.chkSimkaart2Gebruiken).isChecked = simkaart2Gebruiken
        findViewById<CheckBox>(R.id.chkAccentenVervangen).setOnCheckedChangeListener { buttonView, isChecked ->
            toggleAccentenVervangen(isChecked)
        }
        findViewById<CheckBox>(R.id.chkSimkaart2Gebruiken).setOnCheckedChangeListener { buttonView, isChecked ->
            toggleSimkaart2Gebruiken(isChecked)
        }
        requestPermission()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun getLocalIpAddress(): String? {
        try {
            val en = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val intf = en.nextElement()
                val enumIpAddr = intf.getInetAddresses()
                while (enumIpAddr.hasMoreElements()) {
                    val inetAddress = enumIpAddr.nextElement()
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        return inetAddress.hostAddress
                    }
                }
            }
        } catch (ex: SocketException) {
            ex.printStackTrace()
        }

        return null
    }

    fun toggleAccentenVervangen(value: Boolean) {
        var prefs = getSharedPreferences("be.pelvelia.SmsGateway", Context.MODE_PRIVATE)
        if (prefs != null) {
            var editor = prefs.edit()
            editor.putBoolean("AccentenVervangen",value)
            // commit() writes synchronously, and the value is read back at the next onResume.
            editor.commit()
        }
    }

    fun toggleSimkaart2Gebruiken(value: Boolean) {
        var prefs = getSharedPreferences("be.pelvelia.SmsGateway", Context.MODE_PRIVATE)
        if (prefs != null) {
            var editor = prefs.edit()
            editor.putBoolean("Simkaart2Gebruiken",value)
            editor.commit()
        }
    }

    private fun actionOnService(action: Actions) {
        // STOP is skipped when the stored state is already STOPPED, but START is always sent, even
        // to a running service.
        if (getServiceState(this) == ServiceState.STOPPED && action == Actions.STOP) return
        val intent = Intent(this, SmsService::class.java)
        intent.action = action.name
        // From Android 8.0, a service started this way must promote itself with startForeground
        // within a short time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        }
        else {
            startService(intent)
        }
    }

    fun requestPermission() {
        // Each permission is checked and requested on its own, both with request code 200, so the
        // code alone cannot tell the two results apart.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            LogUtility.i(TAG,"De app heeft het recht nog niet om SMSen te versutren")
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.SEND_SMS), 200)
        } else {
            LogUtility.d(TAG,"De app heeft het recht SMSen te versturen")
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            LogUtility.i(TAG,"De app heeft het recht nog niet om de simkaart info te lezen")
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE), 200)
        } else {
            LogUtility.d(TAG,"De app heeft het recht om de simkaart info te lezen")
        }
    }
}
