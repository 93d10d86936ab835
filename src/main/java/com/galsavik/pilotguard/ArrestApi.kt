/*
 * Sends a report to the backend as a JSON POST and turns the outcome into either nothing or a
 * message to show. submitReport passes the arrest endpoint resource to postReport, which returns
 * null on success; submitReport maps null to Success and any message to Error. postReport runs on
 * the IO dispatcher and sends the session token as a bearer header. A non-2xx status or an
 * exception raised inside the try block both become a message string instead of an exception.
 */
package com.galsavik.pilotguard

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.OutputStreamWriter

internal object ArrestApi {
    suspend fun submitReport(
        context: Context,
        session: PairingSession,
        shiftId: String,
        flightDate: String,
        pilotName: String,
        description: String,
        uploadJobIds: List<String>,
    ): ArrestResult = postReport(context, R.string.backend_arrest_endpoint, session, shiftId, flightDate, pilotName, description, uploadJobIds)
        ?.let { ArrestResult.Error(it) } ?: ArrestResult.Success

    /** Posts a report to [endpointId]; null when the backend took it, else the message to show. IncidentApi uses it too. */
    suspend fun postReport(
        context: Context,
        endpointId: Int,
        session: PairingSession,
        shiftId: String,
        flightDate: String,
        pilotName: String,
        description: String,
        uploadJobIds: List<String>,
    ): String? = withContext(Dispatchers.IO) {
        // The URL comes from a string resource id, so each caller chooses its backend path by
        // passing a different resource.
        val endpoint = context.getString(endpointId)
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Authorization", "Bearer ${session.token}")
            setRequestProperty("Content-Type", "application/json")
        }

        try {
            // Closing the writer with use flushes the body before responseCode is read. An empty
            // uploadJobIds list is sent as an empty JSON array.
            OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write(
                    JSONObject()
                        .put("shiftId", shiftId)
                        .put("flightDate", flightDate)
                        .put("pilotName", pilotName)
                        .put("description", description)
                        .put("uploadJobIds", JSONArray(uploadJobIds))
                        .toString()
                )
            }

            val code = connection.responseCode
            // Any status outside 200..299, such as 401 or 500, returns early with a message, and
            // the finally block still disconnects.
            if (code !in 200..299) {
                val body = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // Uses a non-blank "message" field, then falls back to "error". If the body is
                // empty, is not a JSON object, or has both fields blank, backendMessage is null.
                val backendMessage = body.toJsonObjectOrNull()?.let {
                    it.optString("message").takeIf(String::isNotBlank)
                        ?: it.optString("error").takeIf(String::isNotBlank)
                }
                return@withContext friendlyErrorMessage(code, backendMessage)
            }

            // The success body is read and discarded, so only the status code decides the result.
            connection.inputStream.bufferedReader().use { it.readText() }
            null
        } catch (e: Exception) {
            // Failures while writing or reading, including the 15-second timeouts, are returned as
            // a message rather than thrown.
            friendlyExceptionMessage(e)
        } finally {
            // Runs on every path, including the early return for error statuses.
            connection.disconnect()
        }
    }
}
