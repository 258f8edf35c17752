/*
 * Shows the text of one log file and shares that file through a chooser. The file name comes from
 * the sticky IntentHelper entry "logFile", which is read both on creation and on share.
 */
package be.pelvelia.smsgateway

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File

class LogActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log)
        // The entry is sticky, so this read leaves it in place for share().
        var logFile = IntentHelper.getObjectForKey("logFile") as String
        var txv = findViewById<TextView>(R.id.txvLog)
        txv.setText(LogUtility.readLogFile(logFile))
    }

    fun toEnd(view: View)
    {
        val scv = findViewById<ScrollView>(R.id.scvLogDetail)
        scv.fullScroll(View.FOCUS_DOWN)
    }

    fun share(view: View) {
        val context = SmsGateway.context
        if (context != null) {
            val logFile = IntentHelper.getObjectForKey("logFile") as String
            val fullFilename = context.filesDir.absolutePath + "/" + logFile
            val file = File(fullFilename)
            // FileProvider turns the private file into a content URI, and the authority must match
            // a provider the app declares.
            val contentUri = FileProvider.getUriForFile(
                context,
                "be.pelvelia.smsgateway.fileprovider",
                file)
            val share = Intent()
            share.action = Intent.ACTION_SEND
            // Lets the chosen app read the URI.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            share.putExtra(Intent.EXTRA_STREAM, contentUri)
            share.type = "text/*"
            startActivity(Intent.createChooser(share, "Share logs to.."))
        }
    }

}
