/*
 * Each of d, i and e hands its line to Android's log first and then to schrijf, which appends it
 * to a file named after today's date. The listing methods return those files sorted by name, and
 * for yyyy-MM-dd names that order is oldest first. The size and read methods take a bare name such
 * as one from getLogList and resolve it against filesDir. While SmsGateway.context is null,
 * nothing is written, the lists are empty and the size and text are empty strings.
 */
package be.pelvelia.smsgateway

import android.text.format.Formatter
import android.util.Log
import java.io.File
import org.joda.time.DateTime

/**
 * Schrijft elke lijn naar de Android log en naar een logbestand per dag in de files map van de app.
 */
class LogUtility {
    companion object {
        private const val EXTENSIE = ".log"

        fun d(tag: String, message: String) {
            Log.d(tag, message)
            schrijf("D", tag, message)
        }

        fun i(tag: String, message: String) {
            Log.i(tag, message)
            schrijf("I", tag, message)
        }

        fun e(tag: String, message: String) {
            Log.e(tag, message)
            schrijf("E", tag, message)
        }

        /**
         * Locks the companion object, so lines from several threads are appended one whole line at
         * a time.
         */
        @Synchronized
        private fun schrijf(level: String, tag: String, message: String) {
            val map = SmsGateway.context?.filesDir ?: return
            val nu = DateTime.now()
            // The date and the time come from the same instant, so around midnight a line's file
            // and its HH:mm:ss.SSS stamp always agree.
            File(map, nu.toString("yyyy-MM-dd") + EXTENSIE)
                .appendText(nu.toString("HH:mm:ss.SSS") + " " + level + "/" + tag + ": " + message + "\n")
        }

        private fun getLogFiles(): List<File> {
            val map = SmsGateway.context?.filesDir ?: return emptyList()
            return map.listFiles { file -> file.name.endsWith(EXTENSIE) }?.sortedBy { it.name } ?: emptyList()
        }

        fun getLogList(): List<String> = getLogFiles().map { it.name }

        fun getLogListFullName(): List<String> = getLogFiles().map { it.absolutePath }

        fun getLogSizeFormatted(logFile: String): String {
            val context = SmsGateway.context ?: return ""
            return Formatter.formatFileSize(context, File(context.filesDir, logFile).length())
        }

        fun readLogFile(logFile: String): String {
            val map = SmsGateway.context?.filesDir ?: return ""
            return File(map, logFile).readText()
        }
    }
}
