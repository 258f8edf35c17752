/*
 * Lists every log file as a button labelled with its name and formatted size, and can share all
 * logs at once. A button click stores that file name as the sticky "logFile" entry in IntentHelper
 * and opens LogActivity, which reads it back.
 */
package be.pelvelia.smsgateway

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File

class LogOverzichtActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log_overzicht)

        // Each iteration has its own logFile, so every listener stores the name of its own
        // button's file.
        for (logFile in LogUtility.getLogList()) {
            val btn = Button(findViewById<LinearLayout>(R.id.lnlOverzicht).context)
            btn.setText(logFile + " " + LogUtility.getLogSizeFormatted(logFile))
            findViewById<LinearLayout>(R.id.lnlOverzicht).addView(btn)
            btn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The entry is sticky so LogActivity can read it twice, and a later click
                    // overwrites it.
                    IntentHelper.addStickyObjectForKey(logFile, "logFile")
                    val intent = Intent(this@LogOverzichtActivity, LogActivity::class.java)
                    startActivity(intent)
                }
            })
        }
    }

    fun share(view: View) {
        var filesToAttach = ArrayList<Uri>()
        for (fullFilename in LogUtility.getLogListFullName()) {
            val context = SmsGateway.context
            // Files are only added while the application context is set.
            if (context != null) {
                val file = File(fullFilename)
                val contentUri = FileProvider.getUriForFile(
                    context,
                    "be.pelvelia.smsgateway.fileprovider",
                    file
                )
                filesToAttach.add(contentUri)
            }
        }
        val share = Intent()
        // Sends the whole URI list as EXTRA_STREAM in one intent.
        share.action = Intent.ACTION_SEND_MULTIPLE
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesToAttach)
        share.type = "text/*"
        startActivity(Intent.createChooser(share, "Share logs to.."))
    }

}
