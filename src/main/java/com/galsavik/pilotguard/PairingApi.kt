/*
 * Pairs this installation with a backend over HTTP and later checks whether the stored session
 * token is still accepted. pairDevice posts the pairing code and device details as JSON and turns
 * the reply into a PairResult carrying the returned token or an error message. validateSession
 * sends that token as a Bearer header and maps the status code and body fields to Valid, Invalid
 * or Unknown. Both calls run on the IO dispatcher, open their own connection and disconnect it in
 * finally. An endpoint containing "example.com" counts as unconfigured: pairing then fails, while
 * validation passes.
 */
package com.galsavik.pilotguard

import android.content.Context
import android.os.Build
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object PairingApi {
    suspend fun pairDevice(
        context: Context,
        pairingCode: String,
        installationId: String,
        deviceLabel: String
    ): PairResult = withContext(Dispatchers.IO) {
        // Whitespace-only codes count as blank, and this check runs before the endpoint lookup, so
        // a missing code is reported even when no backend is configured.
        if (pairingCode.isBlank()) {
            return@withContext PairResult.Error(context.getString(R.string.pairing_code_required))
        }

        val request = PairingRequest(
            pairingCode = pairingCode,
            installationId = installationId,
            appVersion = appVersion(context),
            deviceModel = Build.MODEL ?: "unknown",
            manufacturer = Build.MANUFACTURER ?: "unknown",
            deviceLabel = deviceLabel
        )
        val endpoint = context.getString(R.string.backend_pairing_endpoint)
        // The placeholder endpoint means the backend has not been configured yet.
        if (endpoint.contains("example.com")) {
            return@withContext PairResult.Error(context.getString(R.string.configure_pairing_endpoint))
        }

        // Opening the connection does not connect yet; the 15-second timeouts apply when the body
        // is written and the status is read inside the try.
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }

        try {
            val payload = JSONObject().apply {
                put("pairingCode", request.pairingCode)
                put("installationId", request.installationId)
                put("appVersion", request.appVersion)
                put("deviceModel", request.deviceModel)
                put("manufacturer", request.manufacturer)
                put("deviceLabel", request.deviceLabel)
            }
            // Closing the writer here completes the request body before responseCode is read; it
            // uses the platform default charset.
            OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write(payload.toString())
            }

            val statusCode = connection.responseCode
            val responseText = if (statusCode in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                // An error reply may have no body; a null errorStream becomes an empty string,
                // which leaves responseJson null.
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            }
            // A non-blank body that is not JSON makes JSONObject throw, and the catch below turns
            // that into an Error.
            val responseJson = responseText.takeIf { it.isNotBlank() }?.let(::JSONObject)

            if (statusCode !in 200..299) {
                // Prefers "message", then "error"; for example status 410 with {"error":"expired"}
                // passes "expired", and with neither field non-blank it passes null.
                val message = responseJson?.optString("message").orEmpty().takeIf { it.isNotBlank() }
                    ?: responseJson?.optString("error").orEmpty().takeIf { it.isNotBlank() }
                return@withContext PairResult.Error(friendlyErrorMessage(statusCode, message))
            }

            // A 2xx reply without a non-blank deviceToken is treated as an invalid response, not a
            // success.
            val token = responseJson?.optString("deviceToken").orEmpty()
            if (token.isBlank()) {
                return@withContext PairResult.Error(context.getString(R.string.pairing_invalid_response))
            }

            return@withContext PairResult.Success(
                PairingSession(
                    token = token,
                    companyLabel = responseJson?.optString("companyLabel").orEmpty().takeIf { it.isNotBlank() },
                    deviceLabel = responseJson?.optString("deviceLabel").orEmpty().takeIf { it.isNotBlank() }
                )
            )
        } catch (error: Exception) {
            // Covers I/O failures, timeouts and JSON parse errors; finally still disconnects after
            // the early returns above.
            PairResult.Error(friendlyExceptionMessage(error))
        } finally {
            connection.disconnect()
        }
    }

    suspend fun validateSession(
        context: Context,
        session: PairingSession
    ): SessionValidationResult = withContext(Dispatchers.IO) {
        val endpoint = context.getString(R.string.backend_validate_session_endpoint)
        // Without a configured backend the session cannot be checked, so it is accepted.
        if (endpoint.contains("example.com")) {
            return@withContext SessionValidationResult.Valid
        }

        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = false
            setRequestProperty("Authorization", "Bearer ${session.token}")
            setRequestProperty("Content-Type", "application/json")
        }

        try {
            val statusCode = connection.responseCode
            // Only 401 and 403 invalidate here; any other non-2xx code, such as 500, yields
            // Unknown.
            if (statusCode == 401 || statusCode == 403) {
                return@withContext SessionValidationResult.Invalid
            }
            if (statusCode !in 200..299) {
                return@withContext SessionValidationResult.Unknown
            }

            val responseText = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val responseJson = responseText.toJsonObjectOrNull()
            // The has and isNull checks keep an absent or null field as null, so only an explicit
            // false counts against the session.
            val valid = if (responseJson != null && responseJson.has("valid") && !responseJson.isNull("valid")) {
                responseJson.optBoolean("valid")
            } else {
                null
            }
            val connected = if (responseJson != null && responseJson.has("connected") && !responseJson.isNull("connected")) {
                responseJson.optBoolean("connected")
            } else {
                null
            }
            // Missing status reads as an empty string, which matches none of the values below.
            val status = responseJson?.optString("status") ?: ""

            // For example {"valid":true,"status":"REVOKED"} gives Invalid, while {} gives Valid
            // because no field says otherwise.
            return@withContext if (
                valid == false ||
                connected == false ||
                status.equals("revoked", ignoreCase = true) ||
                status.equals("invalid", ignoreCase = true) ||
                status.equals("not_connected", ignoreCase = true)
            ) {
                SessionValidationResult.Invalid
            } else {
                SessionValidationResult.Valid
            }
        } catch (_: Exception) {
            // Network errors and timeouts give Unknown rather than Invalid, so a failed check does
            // not by itself reject the session.
            SessionValidationResult.Unknown
        } finally {
            connection.disconnect()
        }
    }
}
