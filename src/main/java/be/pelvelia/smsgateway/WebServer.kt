/*
 * Serves HTTP on port 8080. A GET returns usage text. A POST is read as multipart form data: the
 * raw body is split on its boundary, and the "smsto" and "smsbody" fields are passed to
 * SmsServer.sendSMS. Any other method gets a 404. A POST answers with status 200 whether the send
 * succeeded or returned an error string, and with 500 only when something throws.
 */
package be.pelvelia.smsgateway

import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayOutputStream

class WebServer : NanoHTTPD(8080) {

    override fun serve(session: IHTTPSession): Response {

        if (session.method == Method.POST) {
            try {
                // The cast exposes bodySize, and reading stops after that many bytes so the loop
                // never waits for data past the body.
                var remaining = (session as HTTPSession).bodySize // size of the request body
                val out = ByteArrayOutputStream()
                val chunk = ByteArray(8192) // byte buffer

                // read the body into the buffer as it arrives
                while (remaining > 0) {
                    // Each read asks for at most 8192 bytes or what remains. A 10000-byte body
                    // takes a read of 8192, then one of 1808.
                    val read = session.inputStream.read(chunk, 0, minOf(chunk.size.toLong(), remaining).toInt())
                    // If the stream ends early, the bytes read so far are kept and parsed.
                    if (read < 0) break
                    out.write(chunk, 0, read)
                    remaining -= read
                }

                val body = String(out.toByteArray()) // buffer to string

                // get the boundary that splits the parameters (and cleaning it)
                val boundary = session.headers["content-type"]?.substring(session.headers["content-type"]?.toUpperCase()
                        ?.indexOf("BOUNDARY=")!! + 9)?.trim('"') ?: ""

                // The boundary is split on without its leading "--", so each part ends with
                // "\r\n--" before the next boundary.
                val splitted = body.split(boundary)

                var bericht = ""
                var nummer: String = ""

                // loop through boundary array
                for (entry: String in splitted) {

                    // check if the entry contains the body
                    if (entry.startsWith("\r\nContent-Disposition: form-data; name=\"smsbody\"\r\n\r\n")) {

                        // Dropping the last "\r\n--" leaves just the field value.
                        bericht = entry.substringAfter("\"smsbody\"\r\n\r\n").substringBeforeLast("\r\n--")

                    } // check if the entry contains the number

                    else if (entry.startsWith("\r\nContent-Disposition: form-data; name=\"smsto\"\r\n\r\n")) {

                        nummer = entry.substringAfter("\"smsto\"\r\n\r\n").substringBeforeLast("\r\n--")

                    }

                }

                // A null result means the SMS was sent, and any other value is the error text.
                val errorString = SmsServer.sendSMS(nummer, bericht)

                if (errorString == null) return newFixedLengthResponse("The SMS has been sent!") // code 200
                else return newFixedLengthResponse("Error: $errorString") // code 200

            } catch (e: Throwable) {

                // Any exception from reading, parsing or sending ends up here as a 500 with its
                // message.
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain",
                    "Error: ${e.message}")
                // code 500

            }
        } else if (session.method == Method.GET) {

            return newFixedLengthResponse("Welkom bij de Acme SMS gateway. \n" +
                    "\n" +
                    "Om een SMS te versturen, stuur je een POST request naar dit adres. \n" +
                    "Het POST request moet form-data bevatten. De velden:\n" +
                    "   - \"smsto\": Het telefoonnummer van de ontvanger\n" +
                    "   - \"smsbody\": De tekst die in het bericht moet\n" +
                    "\n" +
                    "Indien het bericht succesvol is verzonden wordt de tekst \"The SMS has been sent!\" terug gestuurd.\n" +
                    "Indien het bericht niet successvol is verzonden wordt de fout terug gestuurd.")
            // code 200

        } else {

            return newFixedLengthResponse(
                Response.Status.NOT_FOUND, "text/plain",
                "Things went wrong"
            )
            // code 404

        }
    }

}
