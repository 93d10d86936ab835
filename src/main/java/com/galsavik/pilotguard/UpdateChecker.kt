package com.galsavik.pilotguard

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object UpdateChecker {
    /** Asks the backend for the latest version and compares it with this app's versionName. */
    suspend fun checkForUpdate(context: Context): UpdateCheckResult = withContext(Dispatchers.IO) {
        val endpoint = context.getString(R.string.backend_latest_version_endpoint)
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
        }
        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                return@withContext UpdateCheckResult.Failed(friendlyErrorMessage(code, null))
            }
            val json = connection.inputStream.bufferedReader().use { it.readText() }.toJsonObjectOrNull()
            val latest = json?.optString("latestVersion").orEmpty()
            if (latest.isBlank()) {
                return@withContext UpdateCheckResult.Failed("The update server sent no version.")
            }
            if (isNewer(latest, appVersion(context))) {
                UpdateCheckResult.UpdateAvailable(latest, json?.optString("downloadUrl").orEmpty())
            } else {
                UpdateCheckResult.UpToDate
            }
        } catch (e: Exception) {
            UpdateCheckResult.Failed(friendlyExceptionMessage(e))
        } finally {
            connection.disconnect()
        }
    }

    /** Compares dotted versions part by part as numbers, so 1.10 is newer than 1.9. */
    private fun isNewer(latest: String, current: String): Boolean {
        val a = latest.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val b = current.split('.').map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }
}
