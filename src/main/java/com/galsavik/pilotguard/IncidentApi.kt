package com.galsavik.pilotguard

import android.content.Context
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal object IncidentApi {
    suspend fun submitReport(
        context: Context,
        session: PairingSession,
        shiftId: String,
        flightDate: String,
        pilotName: String,
        description: String,
        uploadedJobIds: List<String>,
    ): IncidentResult = withContext(Dispatchers.IO) {
        val endpoint = context.getString(R.string.backend_incident_endpoint)
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Authorization", "Bearer ${session.token}")
            setRequestProperty("Content-Type", "application/json")
        }

        try {
            OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write(
                    JSONObject()
                        .put("shiftId", shiftId)
                        .put("flightDate", flightDate)
                        .put("pilotName", pilotName)
                        .put("description", description)
                        .put("uploadJobIds", JSONArray(uploadedJobIds))
                        .toString()
                )
            }

            val code = connection.responseCode
            if (code !in 200..299) {
                val body = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                val backendMessage = body.toJsonObjectOrNull()?.let {
                    it.optString("message").takeIf(String::isNotBlank)
                        ?: it.optString("error").takeIf(String::isNotBlank)
                }
                return@withContext IncidentResult.Error(friendlyErrorMessage(code, backendMessage))
            }

            connection.inputStream.bufferedReader().use { it.readText() }
            IncidentResult.Success
        } catch (e: Exception) {
            IncidentResult.Error(friendlyExceptionMessage(e))
        } finally {
            connection.disconnect()
        }
    }
}
