/*
 * Uploads a selected recording in up to three HTTP steps on the IO dispatcher. First a JSON POST
 * with the session's bearer token creates an upload session. Then the file bytes are streamed by
 * PUT to the URL the backend returns. If the backend also returned a job id, a JSON POST finalizes
 * the upload. Each step turns 401/403 and other non-2xx codes into an UploadResult and returns
 * early, so a later step runs only after the earlier ones succeed. Exceptions thrown inside the
 * try block become Error.
 */
package com.galsavik.pilotguard

import android.content.Context
import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object UploadApi {
    /**
     * Returns Success carrying the job id, which is null when the backend sent none and finalize
     * was skipped. onDirectUploadProgress fires only when the file size is known and positive.
     */
    suspend fun uploadRecording(
        context: Context,
        session: PairingSession,
        file: SelectedFile,
        metadata: UploadMetadata,
        onDirectUploadProgress: ((Long, Long) -> Unit)? = null,
        onFinalizeStart: (() -> Unit)? = null
    ): UploadResult = withContext(Dispatchers.IO) {
        val createEndpoint = context.getString(R.string.backend_upload_endpoint)
        val finalizeEndpoint = context.getString(R.string.backend_finalize_upload_endpoint)
        // The check runs before any connection is opened, so an endpoint containing this host
        // returns the configure message without touching the network.
        if (createEndpoint.contains("example.com")) {
            return@withContext UploadResult.Error(context.getString(R.string.configure_upload_endpoint))
        }

        // A null or blank MIME type falls back to video/mp4. The same value goes into the metadata
        // and the PUT Content-Type, so the two always match.
        val contentType = file.mimeType?.takeIf { it.isNotBlank() } ?: "video/mp4"
        val conn = (URL(createEndpoint).openConnection() as HttpURLConnection)
        conn.requestMethod = "POST"
        conn.connectTimeout = 30000
        conn.readTimeout = 60000
        conn.doOutput = true
        conn.setRequestProperty("Authorization", "Bearer ${session.token}")
        conn.setRequestProperty("Content-Type", "application/json")

        try {
            val metadataJson = JSONObject().apply {
                put("originalFilename", file.name)
                put("mimeType", contentType)
                put("shiftId", metadata.shiftId)
                put("pilotName", metadata.pilotName)
                put("notes", metadata.notes)
                // A null device label is sent as an empty string, so the key is always present.
                put("deviceLabel", session.deviceLabel ?: "")
                put("appVersion", appVersion(context))
            }.toString()

            Log.d("PilotGuard", "create-drive-session POST: $createEndpoint")

            OutputStreamWriter(conn.outputStream).use { writer ->
                writer.write(metadataJson)
            }

            val code = conn.responseCode
            // The response body is read only after the request body is fully written and the
            // writer is closed.
            val body = readResponseBody(conn, code)
            Log.d("PilotGuard", "create-drive-session response code: $code")
            // The body carries the upload session URL, so only its size is logged.
            Log.d("PilotGuard", "create-drive-session response body: ${body.length} chars")
            // This may be null when the body is not JSON. In that case a 2xx response ends with
            // the prepare error below, and an error response gets no server message.
            val json = body.toJsonObjectOrNull()

            // The auth codes are checked before the generic range, so 401/403 yield Unauthorized
            // rather than Error.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                return@withContext UploadResult.Unauthorized
            }
            if (code !in 200..299) {
                // message is preferred over error, and blank counts as absent. For example,
                // {"message":"","error":"quota"} passes "quota".
                val serverMessage = json?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: json?.optString("error")?.takeIf { it.isNotBlank() }
                return@withContext UploadResult.Error(friendlyErrorMessage(code, serverMessage))
            }

            val uploadUrl = json?.optString("uploadUrl").orEmpty()
            // A blank id becomes null, which later skips the finalize step.
            val uploadJobId = json?.optString("uploadJobId").orEmpty().takeIf { it.isNotBlank() }
            val status = json?.optString("status").orEmpty()
            if (uploadUrl.isBlank()) {
                return@withContext UploadResult.Error("Could not prepare the upload. Please try again later.")
            }

            // A usable URL is not enough: status must equal session_created exactly.
            if (status != "session_created") {
                return@withContext UploadResult.Error("Could not prepare the upload. Please try again later.")
            }

            // Direct PUT of the file to the upload URL returned by the backend.
            Log.d("PilotGuard", "PUT upload to uploadUrl")
            val putConn = (URL(uploadUrl).openConnection() as HttpURLConnection)
            try {
                putConn.requestMethod = "PUT"
                putConn.connectTimeout = 30000
                // The read timeout is 20 minutes (1,200,000 ms), compared with 60 s for the create
                // call.
                putConn.readTimeout = 20 * 60 * 1000
                putConn.doOutput = true
                putConn.setRequestProperty("Content-Type", contentType)
                // With a known size the body is streamed at that fixed length instead of being
                // buffered. A byte count that differs from it makes the stream throw, and the
                // outer catch turns that into Error.
                file.sizeBytes?.takeIf { it > 0 }?.let { size ->
                    putConn.setFixedLengthStreamingMode(size)
                }

                // An early return here still runs both finally blocks, so both connections are
                // disconnected.
                val inputStream = context.contentResolver.openInputStream(file.uri)
                    ?: return@withContext UploadResult.Error("Could not read selected file.")
                inputStream.use { input ->
                    putConn.outputStream.use { output ->
                        val buffer = ByteArray(8 * 1024)
                        var totalRead = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            totalRead += read
                            // Progress is reported after every chunk. For a 20,000-byte file the
                            // calls are (8192, 20000), (16384, 20000) and (20000, 20000).
                            file.sizeBytes?.takeIf { it > 0 }?.let { total ->
                                onDirectUploadProgress?.invoke(totalRead, total)
                            }
                        }
                    }
                }

                val putCode = putConn.responseCode
                Log.d("PilotGuard", "PUT upload response code: $putCode")
                // Unlike the create and finalize steps, a 401/403 here maps to an Error saying the
                // upload expired, not to Unauthorized.
                if (putCode == HttpURLConnection.HTTP_UNAUTHORIZED || putCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    return@withContext UploadResult.Error("Upload expired. Please try again.")
                }
                if (putCode !in 200..299) {
                    return@withContext UploadResult.Error(friendlyErrorMessage(putCode, null))
                }
            } finally {
                putConn.disconnect()
            }

            if (uploadJobId != null) {
                // The callback fires before the finalize connection is opened.
                onFinalizeStart?.invoke()
                Log.d("PilotGuard", "finalize POST: $finalizeEndpoint")
                val finalizeConn = (URL(finalizeEndpoint).openConnection() as HttpURLConnection)
                try {
                    finalizeConn.requestMethod = "POST"
                    finalizeConn.connectTimeout = 30000
                    finalizeConn.readTimeout = 30000
                    finalizeConn.doOutput = true
                    finalizeConn.setRequestProperty("Authorization", "Bearer ${session.token}")
                    finalizeConn.setRequestProperty("Content-Type", "application/json")

                    // The finalize body resends shiftId, pilotName and notes with the job id, but
                    // not the filename, MIME type or device label.
                    val finalizeBody = JSONObject().apply {
                        put("uploadJobId", uploadJobId)
                        put("shiftId", metadata.shiftId)
                        put("pilotName", metadata.pilotName)
                        put("notes", metadata.notes)
                    }.toString()

                    OutputStreamWriter(finalizeConn.outputStream).use { writer ->
                        writer.write(finalizeBody)
                    }

                    val finalizeCode = finalizeConn.responseCode
                    val finalizeResponseBody = readResponseBody(finalizeConn, finalizeCode)
                    Log.d("PilotGuard", "finalize response code: $finalizeCode")
                    Log.d("PilotGuard", "finalize response body: $finalizeResponseBody")

                    if (finalizeCode == HttpURLConnection.HTTP_UNAUTHORIZED || finalizeCode == HttpURLConnection.HTTP_FORBIDDEN) {
                        return@withContext UploadResult.Unauthorized
                    }
                    if (finalizeCode !in 200..299) {
                        return@withContext UploadResult.Error(friendlyErrorMessage(finalizeCode, null))
                    }
                } finally {
                    finalizeConn.disconnect()
                }
            }

            // This is reached only when every step that ran returned 2xx.
            UploadResult.Success(uploadJobId)
        } catch (e: Exception) {
            UploadResult.Error(friendlyExceptionMessage(e))
        } finally {
            // The create connection is disconnected last, after the PUT and finalize connections.
            conn.disconnect()
        }
    }

    /**
     * The stream is chosen by status code: input stream for 2xx, otherwise error stream. A missing
     * error stream gives an empty string.
     */
    private fun readResponseBody(conn: HttpURLConnection, code: Int): String {
        return if (code in 200..299) {
            conn.inputStream.bufferedReader().use { it.readText() }
        } else {
            conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
        }
    }
}
