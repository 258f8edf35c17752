package be.pelvelia.smsgateway

import java.net.HttpURLConnection
import java.net.URL

/** The PC's side: calls to the app's web server on this machine, as curl makes them. */
object Pc {
    fun call(method: String, body: String? = null, contentType: String? = null): Pair<Int, String> {
        val connection = URL("http://127.0.0.1:8080/").openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        val code = connection.responseCode
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        return code to stream.bufferedReader().use { it.readText() }
    }

    /** A POST of multipart/form-data, as curl -F sends it. */
    fun form(vararg fields: Pair<String, String>): Pair<Int, String> {
        val boundary = "------------------------3c5bd8a0e1f27b94"
        val body = fields.joinToString("") { (name, value) ->
            "--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n"
        } + "--$boundary--\r\n"
        return call("POST", body, "multipart/form-data; boundary=$boundary")
    }
}
