package com.galsavik.pilotguard

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONObject

/** The backend's own message when it sent one, else a plain sentence for the status code. */
internal fun friendlyErrorMessage(code: Int, message: String?): String {
    if (!message.isNullOrBlank()) return message
    return when (code) {
        400 -> "The server did not accept the request."
        401, 403 -> "This device is not authorized. Please pair it again."
        404 -> "The server could not find what was asked for."
        in 500..599 -> "The server had a problem. Please try again later."
        else -> "The request failed (HTTP $code)."
    }
}

internal fun friendlyExceptionMessage(e: Exception): String = when (e) {
    is UnknownHostException, is ConnectException -> "No connection to the server. Check your internet connection."
    is SocketTimeoutException -> "The server took too long to answer. Please try again."
    else -> "Something went wrong. Please try again."
}

internal fun String.toJsonObjectOrNull(): JSONObject? = try {
    JSONObject(this)
} catch (_: Exception) {
    null
}

/** The manifest's versionName. */
internal fun appVersion(context: Context): String =
    context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"

/** Skips exactly [count] bytes; throws IOException when the stream ends first. */
internal fun skipExactly(stream: InputStream, count: Long) {
    var remaining = count
    while (remaining > 0) {
        val skipped = stream.skip(remaining)
        if (skipped > 0) {
            remaining -= skipped
        } else if (stream.read() < 0) {
            throw IOException("Stream ended $remaining bytes before the resume position")
        } else {
            remaining--
        }
    }
}
