package com.galsavik.pilotguard

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Foreground service that handles the two-phase upload.
 *
 * ## Normal flow
 * 1. Backend call 1 creates a resumable Drive upload session and returns a
 *    direct upload URL.
 * 2. The service then streams the video file bytes in 5 MB chunks directly to
 *    that Drive URL.  The backend is not involved.
 * 3. Backend call 2 finalises the upload after Drive confirms it (HTTP 200/201);
 *    the file's uploadJobId is then reported in [UploadResult.Success].
 *
 * If multiple files are selected each file goes through both phases before
 * the next file begins.
 *
 * ## Crash / force-stop recovery
 *
 * The service persists the upload plan before any network call and
 * checkpoints each file's session URL once the backend has created it.
 * When the service is started without file URIs in its intent,
 * onStartCommand reloads the plan from [UploadPersistence] and resumes
 * rather than starting from scratch.
 *
 * For each file being resumed the service:
 *   a) PUTs to the stored resumable session URL with Content-Range: bytes * / total
 *      (Google's documented status-query form — no data is sent).
 *   b) If Drive returns 200/201 the file was already uploaded: call the backend
 *      finalize endpoint with the saved uploadJobId and mark the file done.
 *   c) If Drive returns 308 with a Range header: resume from the returned
 *      offset by seeking the input stream past the already-confirmed bytes.
 *   d) If Drive returns anything else (e.g. dead session): re-create a fresh
 *      session from the backend before PUTting.
 *
 * A file is only marked "done" in persistence after the backend finalize
 * call succeeds, matching the existing success contract.
 */
class UploadForegroundService : Service() {

    companion object {
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "pg_upload_channel"
        /**
         * 5 * 1024 * 1024 = 5242880 bytes, which is 20 × 262144 (256 KiB).
         */
        private const val CHUNK_SIZE = 5 * 1024 * 1024  // 5 MB — Google requires chunks in multiples of 256 KB

        // A long stall (minutes-scale cellular dead zones, captive portals) must
        // not fail an entire multi-hour upload. Transient errors on a chunk are
        // retried with exponential backoff for up to CHUNK_RETRY_BUDGET_MS before
        // the upload fails.
        private const val CHUNK_RETRY_BUDGET_MS = 30 * 60 * 1000L  // 30 min
        private const val RETRY_BACKOFF_CAP_MS = 30_000L
        // Read timeout for a chunk PUT, so a stalled connection fails and is retried.
        private const val CHUNK_READ_TIMEOUT_MS = 120_000

        // Batch metadata
        const val EXTRA_SHIFT_ID = "shift_id"
        const val EXTRA_PILOT_NAME = "pilot_name"
        const val EXTRA_NOTES = "notes"

        // Multi-file extras
        const val EXTRA_FILE_URIS = "file_uris"
        const val EXTRA_FILE_NAMES = "file_names"
        const val EXTRA_FILE_SIZES = "file_sizes"
        const val EXTRA_FILE_MIME_TYPES = "file_mime_types"

        // Device label forwarded to the backend
        const val EXTRA_DEVICE_LABEL = "device_label"

        // Raw API token for the backend calls. When the service is relaunched
        // without file URIs, the token of the stored pairing session is used instead.
        const val EXTRA_API_TOKEN = "api_token"

        // ── Shared state flow ─────────────────────────────────────────────────
        private val _state = MutableStateFlow(UploadServiceState())

        /** Observable upload state for the ViewModel / UI to collect. */
        internal val state: StateFlow<UploadServiceState> = _state.asStateFlow()

        /** Reset before a new multi-file upload. */
        internal fun resetState(initialStatuses: List<FileUploadStatus>) {
            // isRunning is false here, so the next onStartCommand is not turned away as a running
            // batch.
            _state.value = UploadServiceState(isRunning = false, fileStatuses = initialStatuses, isDone = false)
        }
    }

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the whole scope. The IO dispatcher
     * carries the blocking HttpURLConnection calls.
     */
    private val serviceJob = SupervisorJob()
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)

    // CPU and Wi-Fi locks held for the lifetime of the upload, so Doze and Wi-Fi
    // power-save can neither stall the loop nor silently drop the connection
    // during multi-hour uploads. Released when the batch ends or the service
    // is destroyed.
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    @SuppressLint("WakelockTimeout")
    private fun acquireLocks() {
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // 6h safety timeout so a leaked lock cannot hold the CPU forever.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PilotGuard:upload")
                .apply {
                    setReferenceCounted(false)
                    // setReferenceCounted(false) makes one release free the lock however often
                    // acquire ran. The 6h timeout applies only to the wake lock; the Wi-Fi lock
                    // below is held until released.
                    acquire(6 * 60 * 60 * 1000L)
                }
            @Suppress("DEPRECATION")
            wifiLock = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager)
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "PilotGuard:upload")
                .apply {
                    setReferenceCounted(false)
                    acquire()
                }
        } catch (e: Exception) {
            // If either lock cannot be taken, the upload still runs without it.
            Log.w("PilotGuard", "Could not acquire upload locks: ${e.message}")
        }
    }

    private fun releaseLocks() {
        // isHeld is false once the 6h timeout has lapsed. Errors are swallowed so the second lock
        // and the field reset still run.
        try { wakeLock?.takeIf { it.isHeld }?.release() } catch (_: Exception) {}
        try { wifiLock?.takeIf { it.isHeld }?.release() } catch (_: Exception) {}
        wakeLock = null
        wifiLock = null
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // A batch is already running; leave it alone.
        if (_state.value.isRunning) return START_REDELIVER_INTENT

        // A new start intent always wins. A redelivered one (START_REDELIVER_INTENT after the
        // process was killed) and a relaunch without one resume the persisted batch, which keeps
        // the sessions and done flags.
        val apiToken: String
        val plan: PersistedBatch = when {
            intent != null && (flags and START_FLAG_REDELIVERY) == 0 && intent.getStringArrayListExtra(EXTRA_FILE_URIS)?.isNotEmpty() == true -> {
                val fileUris      = intent.getStringArrayListExtra(EXTRA_FILE_URIS)!!
                val fileNames     = intent.getStringArrayListExtra(EXTRA_FILE_NAMES) ?: arrayListOf()
                // -1 marks every size as unknown when the extra is absent.
                val fileSizes     = intent.getLongArrayExtra(EXTRA_FILE_SIZES) ?: LongArray(fileUris.size) { -1L }
                val fileMimeTypes = intent.getStringArrayListExtra(EXTRA_FILE_MIME_TYPES) ?: arrayListOf()
                val shiftId       = intent.getStringExtra(EXTRA_SHIFT_ID)    ?: ""
                val pilotName     = intent.getStringExtra(EXTRA_PILOT_NAME)  ?: ""
                val notes         = intent.getStringExtra(EXTRA_NOTES)       ?: ""
                val deviceLabel   = intent.getStringExtra(EXTRA_DEVICE_LABEL) ?: ""

                val files = fileUris.mapIndexed { i, uri ->
                    PersistedFile(
                        uri       = uri,
                        name      = fileNames.getOrElse(i) { "file_$i" },
                        mime      = fileMimeTypes.getOrElse(i) { "video/mp4" }.ifBlank { "video/mp4" },
                        size      = fileSizes.getOrElse(i) { -1L },
                        uploadUrl = null,
                        uploadJobId = null,
                        done      = false,
                    )
                }
                apiToken = intent.getStringExtra(EXTRA_API_TOKEN) ?: ""
                PersistedBatch(
                    shiftId       = shiftId,
                    pilotName     = pilotName,
                    notes         = notes,
                    deviceLabel   = deviceLabel,
                    files         = files,
                ).also { UploadPersistence.save(this, it) }
            }

            // No file URIs in the intent, try to resume from persistence.
            else -> {
                val persisted = UploadPersistence.load(this)
                // A relaunch carries no token extra, so the pairing session's token is used.
                val token = PairingStore(this).readSession()?.token
                // Nothing to resume: no saved plan, every file done, or no paired token. The saved
                // plan is cleared, and START_NOT_STICKY keeps the system from restarting the
                // service for it.
                if (persisted == null || persisted.files.none { !it.done } || token.isNullOrBlank()) {
                    UploadPersistence.clear(this)
                    stopSelf()
                    return START_NOT_STICKY
                }
                apiToken = token
                persisted
            }
        }

        val shiftId       = plan.shiftId
        val pilotName     = plan.pilotName
        val notes         = plan.notes
        val deviceLabel   = plan.deviceLabel

        // Initialise live state for the UI
        _state.value = UploadServiceState(
            isRunning    = true,
            fileStatuses = plan.files.map { pf ->
                FileUploadStatus(
                    name     = pf.name,
                    progress = if (pf.done) 100 else 0,
                    result   = if (pf.done) UploadResult.Success(pf.uploadJobId) else null,
                )
            },
        )

        // The notification names the first unfinished file, else the first file, else nothing.
        val firstName = plan.files.firstOrNull { !it.done }?.name ?: plan.files.firstOrNull()?.name ?: ""
        val notification = buildNotification(0, firstName)
        // The three-argument startForeground that takes a service type exists from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        serviceScope.launch {
            // Locks are taken inside the coroutine and released in finally, so they are let go
            // whether the loop ends normally, throws or is cancelled.
            acquireLocks()
            try {
                var hasUnauthorized = false
                // Collect the upload job IDs of all files completed in this batch.
                val uploadJobIds = mutableListOf<String>()

                // Files run one at a time in plan order. After an Unauthorized result the
                // remaining files keep a null result.
                for (i in plan.files.indices) {
                    // A rejected token stops the rest of the batch.
                    if (hasUnauthorized) break
                    val pf = plan.files[i]
                    if (pf.done) {
                        // Already completed in a previous run
                        pf.uploadJobId?.let { uploadJobIds.add(it) }
                        continue
                    }

                    val fileName     = pf.name
                    // Sizes of 0 or -1 become null. That skips the session status query, sends "*"
                    // as the total until end-of-file, and hides progress until then.
                    val fileSize     = pf.size.takeIf { it > 0 }

                    val result = uploadFile(
                        fileIndex = i,
                        fileUri   = Uri.parse(pf.uri),
                        fileName  = fileName,
                        fileSize  = fileSize,
                        mimeType  = pf.mime,
                        // Try to resume using a previously stored session URL for this file
                        existingUploadUrl = pf.uploadUrl,
                        existingJobId     = pf.uploadJobId,
                        shiftId   = shiftId,
                        pilotName = pilotName,
                        notes     = notes,
                        deviceLabel = deviceLabel,
                        apiToken  = apiToken,
                    )
                    if (result is UploadResult.Success) {
                        result.uploadJobId?.let { uploadJobIds.add(it) }
                        // Mark as done in persistence so a future relaunch won't retry it
                        UploadPersistence.markDone(this@UploadForegroundService, i)
                    }
                    if (result == UploadResult.Unauthorized) hasUnauthorized = true
                    if (result is UploadResult.Error) {
                        // The job ID is reread from persistence, not taken from pf, because
                        // uploadFile may have created a new session and checkpointed a different
                        // job ID. pf still holds the value from when the loop started.
                        val reportJobId = UploadPersistence.load(this@UploadForegroundService)
                            ?.files?.getOrNull(i)?.uploadJobId
                        val detail = result.telemetryDetail
                            ?.let { "${result.message} | $it" } ?: result.message
                        reportClientStatus(
                            apiToken = apiToken,
                            deviceLabel = deviceLabel,
                            appVer = appVersion(this@UploadForegroundService),
                            uploadJobId = reportJobId,
                            fileName = fileName,
                            fileSize = fileSize,
                            status = "failed",
                            detail = detail,
                        )
                    }
                    _state.update { current ->
                        val updated = current.fileStatuses.toMutableList()
                        // The index is checked because resetState can replace fileStatuses with a
                        // list of another length while this loop runs.
                        if (i < updated.size) updated[i] = updated[i].copy(result = result)
                        current.copy(fileStatuses = updated)
                    }
                }

                // Clear persisted state once every file succeeded, or when the token was rejected
                val allSucceeded = _state.value.fileStatuses.all { it.result is UploadResult.Success }
                if (allSucceeded || hasUnauthorized) {
                    UploadPersistence.clear(this@UploadForegroundService)
                }

                _state.update { it.copy(
                    isRunning = false,
                    isDone = true,
                    unauthorizedDetected = hasUnauthorized,
                    completedJobIds = uploadJobIds,
                ) }
            } finally {
                releaseLocks()
            }
            // stopForeground(true) also removes the notification; it runs only after the locks are
            // released.
            @Suppress("DEPRECATION")
            stopForeground(true)
            stopSelf()
        }

        // If the process is killed, the system redelivers the original intent, and the batch
        // resumes from the persisted plan.
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        releaseLocks()
        // Cancelling stops the coroutine at its next suspension point, such as the backoff delay.
        // A blocking HTTP call runs on until it returns or times out. The saved plan is kept.
        serviceJob.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private suspend fun uploadFile(
        fileIndex    : Int,
        fileUri      : Uri,
        fileName     : String,
        fileSize     : Long?,
        mimeType     : String,
        existingUploadUrl: String?,
        existingJobId: String?,
        shiftId      : String,
        pilotName    : String,
        notes        : String,
        deviceLabel  : String,
        apiToken     : String,
    ): UploadResult {

        val appVer = appVersion(this)

        // ── Call 1: resume or create the Drive session ─────────────────────
        // If we have a stored session URL from a previous run, query its status
        // first before creating a new one — Google's resumable flow supports
        // checking a session with PUT + Content-Range: bytes * / <total>.
        var uploadUrl   : String?
        var uploadJobId : String? = existingJobId
        var startOffset         = 0L
        var skipUpload          = false
        var capturedFileId: String? = null

        if (existingUploadUrl != null && fileSize != null) {
            when (val status = querySessionStatus(existingUploadUrl, fileSize)) {
                is SessionStatus.Complete -> {
                    capturedFileId   = status.driveFileId
                    // Drive already holds every byte, so streaming is skipped and the file goes
                    // straight to finalize with the stored job ID.
                    skipUpload    = true
                    uploadUrl     = existingUploadUrl
                    startOffset   = 0L
                    Log.d("PilotGuard", "Resumed session for $fileName is already fully uploaded")
                }
                is SessionStatus.Incomplete -> {
                    uploadUrl    = existingUploadUrl
                    startOffset  = status.offset
                    Log.d("PilotGuard", "Resuming $fileName from byte $startOffset/$fileSize")
                }
                SessionStatus.Dead -> {
                    // A new session is created below, and its job ID replaces the stored one.
                    uploadUrl = null   // fall through to create a new session
                }
            }
        } else {
            uploadUrl = null
        }

        // Create a new session if we don't have a usable one
        if (uploadUrl == null) {
            uploadUrl = when (val sessionResult = createDriveSession(
                fileName    = fileName,
                mimeType    = mimeType,
                shiftId     = shiftId,
                pilotName   = pilotName,
                notes       = notes,
                deviceLabel = deviceLabel,
                apiToken    = apiToken,
                appVer      = appVer,
            )) {
                SessionCreateResult.Unauthorized -> return UploadResult.Unauthorized
                is SessionCreateResult.Error -> return UploadResult.Error(sessionResult.message)
                is SessionCreateResult.Ok -> {
                    uploadUrl = sessionResult.uploadUrl
                    uploadJobId = sessionResult.uploadJobId
                    // Checkpoint the session so a future relaunch can resume
                    UploadPersistence.setFileSession(
                        this, fileIndex,
                        sessionResult.uploadUrl, sessionResult.uploadJobId
                    )
                    sessionResult.uploadUrl
                }
            }
        }

        // ── stream the file directly to Drive ───────────
        if (!skipUpload) {
            var chunkResult = performChunkedUpload(
                fileUri   = fileUri,
                fileSize  = fileSize,
                mimeType  = mimeType,
                uploadUrl = uploadUrl,
                fileName  = fileName,
                startOffset = startOffset,
            )
            var sessionRecreated = false
            while (true) {
                // The loop is left only by break on Success or by return.
                when (val result = chunkResult) {
                    is ChunkedUploadResult.Success -> {
                        capturedFileId = result.driveFileId
                        break
                    }
                    is ChunkedUploadResult.DriveFull -> return UploadResult.Error(
                        message = "Google Drive is full. Free up space in the linked Google Drive " +
                                  "(or upgrade its storage), then upload again.",
                        telemetryDetail = "HTTP 403 storageQuotaExceeded: ${result.rawBody}",
                    )
                    is ChunkedUploadResult.Failure -> {
                        val detail = result.httpStatus?.let { "HTTP $it: ${result.rawBody}" }
                        return UploadResult.Error(result.message, detail)
                    }
                    // A dead session is recreated at most once per file in a run; a second
                    // SessionDead ends the file with an error.
                    ChunkedUploadResult.SessionDead -> {
                        // The Drive resumable session expired or was lost.
                        // Recreate it once and retry the whole file from byte 0.
                        if (sessionRecreated) {
                            return UploadResult.Error(
                                "The upload session expired and could not be re-established. " +
                                "Please try again.",
                                telemetryDetail = "session dead after recreate"
                            )
                        }
                        sessionRecreated = true
                        // The new session holds no bytes, so the whole file is sent again from 0.
                        startOffset = 0L
                        when (val s = createDriveSession(
                            fileName    = fileName,
                            mimeType    = mimeType,
                            shiftId     = shiftId,
                            pilotName   = pilotName,
                            notes       = notes,
                            deviceLabel = deviceLabel,
                            apiToken    = apiToken,
                            appVer      = appVer,
                        )) {
                            SessionCreateResult.Unauthorized -> return UploadResult.Unauthorized
                            is SessionCreateResult.Error -> return UploadResult.Error(s.message)
                            is SessionCreateResult.Ok -> {
                                uploadUrl = s.uploadUrl
                                uploadJobId = s.uploadJobId
                                // Checkpointing the replacement session and job ID lets a relaunch
                                // query this session instead of the dead one.
                                UploadPersistence.setFileSession(this, fileIndex, s.uploadUrl, s.uploadJobId)
                                Log.w("PilotGuard", "Recreated Drive session for $fileName after it went dead; retrying from 0")
                            }
                        }
                        chunkResult = performChunkedUpload(
                            fileUri = fileUri,
                            fileSize = fileSize,
                            mimeType = mimeType,
                            uploadUrl = uploadUrl,
                            fileName = fileName,
                            startOffset = startOffset,
                        )
                    }
                }
            }
        }

        // Mark the current file as finalizing: the Drive upload is done and the
        // backend write can take a while.
        val finalizingIdx = _state.value.fileStatuses.indexOfFirst { it.result == null && !it.isFinalizing }
        if (finalizingIdx >= 0) {
            _state.update { current ->
                val updated = current.fileStatuses.toMutableList()
                updated[finalizingIdx] = updated[finalizingIdx].copy(progress = 100, isFinalizing = true)
                current.copy(fileStatuses = updated)
            }
        }
        updateNotification(100, fileName)

        // ── Call 2: finalize the upload ────────────────────────────────────
        return finalizeUpload(
            uploadJobId = uploadJobId,
            driveFileId = capturedFileId,
            shiftId     = shiftId,
            pilotName   = pilotName,
            notes       = notes,
            deviceLabel = deviceLabel,
            mimeType    = mimeType,
            appVer      = appVer,
            apiToken    = apiToken,
        )
    }

    /**
     * POST to the create-drive-session endpoint and return the direct Drive
     * resumable upload URL and the backend-created pending job ID.
     */
    private fun createDriveSession(
        fileName     : String,
        mimeType     : String,
        shiftId      : String,
        pilotName    : String,
        notes        : String,
        deviceLabel  : String,
        apiToken     : String,
        appVer       : String,
    ): SessionCreateResult {
        val url = URL(getString(R.string.backend_upload_endpoint))
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod  = "POST"
            connectTimeout = 30_000
            readTimeout    = 60_000
            doOutput       = true
            setRequestProperty("Authorization", "Bearer $apiToken")
            setRequestProperty("Content-Type", "application/json")
        }

        return try {
            val body = JSONObject().apply {
                put("originalFilename", fileName)
                put("mimeType",         mimeType)
                put("shiftId",          shiftId)
                put("pilotName",        pilotName)
                put("notes",            notes)
                put("deviceLabel",      deviceLabel)
                put("appVersion",       appVer)
            }
            OutputStreamWriter(conn.outputStream).use { w -> w.write(body.toString()) }

            val httpCode = conn.responseCode
            val responseStream = when {
                // errorStream can be null, in which case the body is read as "".
                httpCode in 200..299 -> conn.inputStream
                else                 -> conn.errorStream
            }
            val responseBody = responseStream?.bufferedReader()?.use(BufferedReader::readText) ?: ""
            Log.d("PilotGuard", "create-drive-session response $httpCode: $responseBody")

            when {
                // For the backend, both 401 and 403 mean the token is rejected. A 403 on a Drive
                // chunk PUT is handled differently.
                httpCode == 401 || httpCode == 403 ->
                    SessionCreateResult.Unauthorized

                httpCode in 200..299 -> {
                    val json = responseBody.toJsonObjectOrNull()
                    val uploadUrl = json?.optString("uploadUrl") ?: ""
                    val uploadJobId = json?.optString("uploadJobId")?.takeIf { it.isNotBlank() }
                    val status = json?.optString("status")
                    // Success needs a non-blank uploadUrl and status exactly "session_created". A
                    // missing uploadJobId is allowed and stays null.
                    if (uploadUrl.isNotBlank() && status == "session_created") {
                        SessionCreateResult.Ok(uploadUrl, uploadJobId)
                    } else {
                        SessionCreateResult.Error("Could not prepare the upload. Please try again later.")
                    }
                }
                else -> {
                    // The body's "message" is preferred, then "error"; blank values are ignored.
                    val errorMsg = responseBody.toJsonObjectOrNull()
                        ?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: responseBody.toJsonObjectOrNull()?.optString("error")?.takeIf { it.isNotBlank() }
                    SessionCreateResult.Error(friendlyErrorMessage(httpCode, errorMsg))
                }
            }
        } catch (e: Exception) {
            SessionCreateResult.Error(friendlyExceptionMessage(e))
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Query the current status of an existing Drive resumable session.
     *
     * Per Google's docs, PUT with Content-Range: bytes * / <total> and no body
     * asks Drive how many bytes it has received for this session; the docs call this the "status query".
     *
     *   200/201 → upload is already complete (Drive finalised it)
     *   308     → Drive is alive; Range header says how many bytes it has
     *   anything else (401/404/410/5xx) → session is dead, caller should recreate
     */
    private fun querySessionStatus(uploadUrl: String, totalBytes: Long): SessionStatus {
        // A status query must land *reliably* — if it throws (transient network
        // blip right after an app relaunch) we retry a couple of times.
        // Only if it still can't communicate do we give up.
        var lastError: Exception? = null
        // Only exceptions are retried, three times with no pause between; any HTTP answer returns
        // at once. After three failures the session counts as dead, and the caller creates a new
        // one that starts from byte 0.
        repeat(3) { attempt ->
            val conn = (URL(uploadUrl).openConnection() as HttpURLConnection).apply {
                requestMethod  = "PUT"
                connectTimeout = 30_000
                readTimeout    = 60_000
                doOutput       = true
                // No body and a zero length, as Google's docs specify for the
                // status query. Without a fixed length HttpURLConnection would
                // send `Transfer-Encoding: chunked` instead.
                setFixedLengthStreamingMode(0)
                // e.g. "bytes */1234567890"
                setRequestProperty("Content-Range", "bytes */$totalBytes")
            }
            try {
                // Opening and closing the output stream with nothing written sends the zero-length
                // body.
                conn.outputStream.use { /* write nothing */ }
                val code = conn.responseCode
                Log.d("PilotGuard", "session status query → $code")
                when (code) {
                    200, 201 -> {
                        // Drive already completed the file — read its body so we
                        // can hand the Drive file ID to the backend's finalize step.
                        val body = try {
                            conn.inputStream.bufferedReader().use { it.readText() }
                        } catch (_: Exception) { "" }
                        val fileId = body.toJsonObjectOrNull()?.optString("id")
                        return SessionStatus.Complete(fileId?.ifBlank { null })
                    }
                    308 -> {
                        // Parse the Range header: "bytes=0-<last received byte>"
                        val rangeHeader = conn.getHeaderField("Range") ?: return SessionStatus.Incomplete(0L)
                        val lastByte = rangeHeader
                            .removePrefix("bytes=")
                            .split("-")
                            .lastOrNull()
                            ?.toLongOrNull() ?: -1L
                        // The last byte in Range is inclusive, so the next offset is one past it:
                        // "bytes=0-524287" gives 524288. An unparsable header yields -1 and so
                        // offset 0.
                        return SessionStatus.Incomplete(lastByte + 1L)
                    }
                    else -> return SessionStatus.Dead
                }
            } catch (e: Exception) {
                lastError = e
                Log.w("PilotGuard", "session status query attempt ${attempt + 1} failed: ${e.message}")
            } finally {
                conn.disconnect()
            }
        }
        Log.w("PilotGuard", "session status query gave up: ${lastError?.message}; will recreate session")
        return SessionStatus.Dead
    }

    /**
     * POST to the finalize endpoint once Drive holds the whole file.
     * Returns [UploadResult.Success] with the file's [uploadJobId] on a 2xx response.
     */
    private fun finalizeUpload(
        uploadJobId  : String?,
        driveFileId  : String?,
        shiftId      : String,
        pilotName    : String,
        notes        : String,
        deviceLabel  : String,
        mimeType     : String,
        appVer       : String,
        apiToken     : String,
    ): UploadResult {
        val url = URL(getString(R.string.backend_finalize_upload_endpoint))
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod  = "POST"
            connectTimeout = 30_000
            readTimeout    = 30_000
            doOutput       = true
            setRequestProperty("Authorization", "Bearer $apiToken")
            setRequestProperty("Content-Type", "application/json")
        }

        return try {
            val body = JSONObject().apply {
                // A missing job ID is sent as an empty string.
                put("uploadJobId",      uploadJobId ?: "")
                put("shiftId",          shiftId)
                put("pilotName",        pilotName)
                put("notes",            notes)
                put("deviceLabel",      deviceLabel)
                put("appVersion",       appVer)
                put("mimeType",         mimeType)
                // videoDriveFileId is sent only when Drive's response carried a non-blank id.
                if (driveFileId != null) {
                    put("videoDriveFileId", driveFileId)
                }
            }
            OutputStreamWriter(conn.outputStream).use { w -> w.write(body.toString()) }

            val httpCode = conn.responseCode
            val responseStream = when {
                httpCode in 200..299 -> conn.inputStream
                else                 -> conn.errorStream
            }
            val responseBody = responseStream?.bufferedReader()?.use(BufferedReader::readText) ?: ""
            Log.d("PilotGuard", "finalize response $httpCode: $responseBody")

            when {
                httpCode == 401 || httpCode == 403 -> UploadResult.Unauthorized
                // Success carries the job ID that was sent, not one read from the response body.
                httpCode in 200..299 -> UploadResult.Success(uploadJobId)
                else -> UploadResult.Error(friendlyErrorMessage(httpCode, null))
            }
        } catch (e: Exception) {
            UploadResult.Error(friendlyExceptionMessage(e))
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Best-effort report of a client-side upload status to the backend.
     * Failures are only logged.
     */
    private fun reportClientStatus(
        apiToken     : String,
        deviceLabel  : String,
        appVer       : String,
        uploadJobId  : String?,
        fileName     : String,
        fileSize     : Long?,
        status       : String,
        detail       : String,
    ) {
        try {
            val url = URL(getString(R.string.backend_report_status_endpoint))
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod  = "POST"
                connectTimeout = 15_000
                readTimeout    = 15_000
                doOutput       = true
                setRequestProperty("Authorization", "Bearer $apiToken")
                setRequestProperty("Content-Type", "application/json")
            }
            try {
                val body = JSONObject().apply {
                    put("uploadJobId", uploadJobId ?: "")
                    put("deviceLabel", deviceLabel)
                    put("appVersion",  appVer)
                    put("fileName",    fileName)
                    // -1 marks an unknown size.
                    put("fileSize",    fileSize ?: -1L)
                    put("status",      status)
                    put("detail",      detail)
                }
                OutputStreamWriter(conn.outputStream).use { w -> w.write(body.toString()) }
                // Reading responseCode makes the request complete; the response body is never
                // read.
                Log.d("PilotGuard", "report-client-status → ${conn.responseCode}")
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.w("PilotGuard", "report-client-status failed (ignored): ${e.message}")
        }
    }

    /**
     * Stream [fileUri] to Google Drive in [CHUNK_SIZE] segments via the
     * resumable [uploadUrl].
     *
     * On each successful chunk the overall progress percentage is updated.
     * Returns on Drive's 200/201 confirmation, or an error — including
     * [ChunkedUploadResult.SessionDead] when the session is lost, which
     * triggers a session re-create in the caller before retrying.
     */
    private suspend fun performChunkedUpload(
        fileUri   : Uri,
        fileSize  : Long?,
        mimeType  : String,
        uploadUrl : String,
        fileName  : String,
        startOffset: Long = 0L,   // byte offset to begin from
    ): ChunkedUploadResult {

        val buffer = ByteArray(CHUNK_SIZE)
        // A single long-lived stream the loop reads sequentially; it is only
        // reopened and skipped forward when the offset jumps.
        // A deleted file or a revoked read permission throws here, outside the try below.
        var inputStream: InputStream = try { contentResolver.openInputStream(fileUri) } catch (_: Exception) { null }
            ?: return ChunkedUploadResult.Failure("Could not open file for reading.")
        var offset = startOffset
        var streamPos = 0L          // bytes consumed from the provider in this call
        var lastPercent = -1

        try {
            while (true) {

                // Position the stream at [offset]. Normally this is a no-op; it only
                // re-seeks when resuming from a non-zero start offset or when Drive
                // confirmed a different offset than was sent.
                if (offset != streamPos) {
                    inputStream.close()
                    inputStream = contentResolver.openInputStream(fileUri)
                        ?: return ChunkedUploadResult.Failure("Could not reopen file for resume.")
                    try {
                        skipExactly(inputStream, offset)
                    } catch (e: IOException) {
                        return ChunkedUploadResult.Failure("Could not seek to resume position: ${e.message}")
                    }
                    streamPos = offset
                }

                // Read up to CHUNK_SIZE bytes
                var totalRead = 0
                var isEof          = false
                // A single read may return fewer bytes than asked without being at end-of-file, so
                // reading repeats until the buffer is full or read returns -1. A buffer filled
                // exactly leaves isEof false even if the file ends right there.
                while (totalRead < CHUNK_SIZE) {
                    val bytesRead = inputStream.read(buffer, totalRead, CHUNK_SIZE - totalRead)
                    if (bytesRead < 0) { isEof = true; break }
                    totalRead += bytesRead
                }
                // Zero bytes read means nothing remains past offset, yet Drive has not reported
                // completion with 200/201.
                if (totalRead == 0) {
                    return ChunkedUploadResult.Failure("Upload ended without confirmation from Google Drive.")
                }

                // rangeEnd is inclusive: offset 0 with 5242880 bytes read gives bytes 0-5242879.
                val rangeEnd    = offset + totalRead - 1
                val totalForHeader = if (isEof) offset + totalRead else fileSize
                val totalStr    = totalForHeader?.toString() ?: "*"
                val contentRange = "bytes $offset-$rangeEnd/$totalStr"

                var newOffset = offset
                // Retry this chunk on transient failures until the retry budget runs out.
                val retryDeadline = System.currentTimeMillis() + CHUNK_RETRY_BUDGET_MS
                var backoffAttempt = 0
                while (true) {
                    val conn = (URL(uploadUrl).openConnection() as HttpURLConnection).apply {
                        requestMethod  = "PUT"
                        connectTimeout = 30_000
                        readTimeout    = CHUNK_READ_TIMEOUT_MS
                        doOutput       = true
                        // Send exactly `totalRead` bytes with a fixed Content-Length.
                        setFixedLengthStreamingMode(totalRead.toLong())
                        setRequestProperty("Content-Type", mimeType)
                        setRequestProperty("Content-Range", contentRange)
                    }
                    var retriable = false
                    try {
                        // use closes the stream once all totalRead bytes are written.
                        conn.outputStream.use { out -> out.write(buffer, 0, totalRead) }
                        val httpCode = conn.responseCode
                        Log.d("PilotGuard", "Chunk PUT $contentRange → $httpCode")

                        when {
                            // Final chunk accepted — read Drive's response body,
                            // which includes the file's Drive ID, so we can attach
                            // it to the backend's finalize call.
                            httpCode == 200 || httpCode == 201 -> {
                                val body = try {
                                    conn.inputStream.bufferedReader().use { it.readText() }
                                } catch (_: Exception) { "" }
                                val fileId = body.toJsonObjectOrNull()?.optString("id")
                                return ChunkedUploadResult.Success(fileId?.ifBlank { null })
                            }

                            // Drive stored the chunk and wants more.
                            httpCode == 308 -> {
                                val rangeHeader = conn.getHeaderField("Range")
                                val lastByte = rangeHeader
                                    ?.removePrefix("bytes=")
                                    ?.split("-")
                                    ?.lastOrNull()
                                    ?.toLongOrNull()
                                // If the Range header is missing, assume
                                // Drive accepted the whole chunk as sent.
                                newOffset = if (lastByte != null) lastByte + 1L else offset + totalRead
                            }

                            httpCode == 403 -> {
                                // 403 is AMBIGUOUS for resumable uploads:
                                //  • storageQuotaExceeded → Drive is genuinely full → FATAL
                                //  • rateLimitExceeded    → Drive is briefly throttling → TRANSIENT, retry
                                //  • anything else → treated as a broken session → recreate the session.
                                val body = try {
                                    conn.errorStream?.bufferedReader()?.use { it.readText() }
                                } catch (_: Exception) { null } ?: ""
                                Log.w("PilotGuard", "Chunk PUT 403: ${body.take(300)}")
                                // The quota check comes first, so a body naming both reasons
                                // counts as full rather than throttled.
                                if (body.contains("storageQuotaExceeded", ignoreCase = true)) {
                                    return ChunkedUploadResult.DriveFull(body.take(600))
                                }
                                if (body.contains("rateLimitExceeded", ignoreCase = true)) {
                                    retriable = true   // throttled — back off and retry this chunk
                                } else {
                                    return ChunkedUploadResult.SessionDead   // broken session → recreate
                                }
                            }

                            // 401/404/410 mean the resumable session expired
                            // or was lost; the caller must create a new one.
                            httpCode == 401 || httpCode == 404 || httpCode == 410 ->
                                return ChunkedUploadResult.SessionDead

                            // 5xx is transient from the phone's perspective.
                            // Retry briefly without recreating the session.
                            httpCode in 500..599 -> {
                                Log.w("PilotGuard", "Chunk PUT $contentRange → $httpCode (transient, will retry)")
                                retriable = true
                            }

                            else -> {
                                val err = try {
                                    conn.errorStream?.bufferedReader()?.use { it.readText() }
                                } catch (_: Exception) { null }
                                // The error body is cut to 600 characters for telemetry.
                                return ChunkedUploadResult.Failure(friendlyErrorMessage(httpCode, null), httpCode, err?.take(600))
                            }
                        }
                    } catch (e: Exception) {
                        // Connectivity blips (IOException &c.) are expected in the field —
                        // log at warn and retry the same range.
                        Log.w("PilotGuard", "Chunk PUT $contentRange failed: ${e.javaClass.simpleName}: ${e.message} (will retry)")
                        retriable = true
                    } finally {
                        conn.disconnect()
                    }

                    // Only a 308 reaches here without retriable set; every other non-retriable
                    // case has already returned.
                    if (!retriable) break
                    // Exponential backoff bounded by both a per-sleep cap and the
                    // overall chunk retry budget (~30 min), so an outage ends in
                    // a failure that can be resumed later instead of spinning forever.
                    val backoffMs = minOf(RETRY_BACKOFF_CAP_MS, 1_000L shl minOf(backoffAttempt, 5))
                    // Checked before sleeping, so the upload fails rather than sleep past the
                    // deadline.
                    if (System.currentTimeMillis() + backoffMs > retryDeadline) {
                        return ChunkedUploadResult.Failure(
                            "Upload stalled: no usable connection for over 30 minutes. " +
                                "It will resume where it left off next time the app is opened with a connection."
                        )
                    }
                    delay(backoffMs)
                    backoffAttempt++
                }

                if (totalForHeader != null && totalForHeader > 0L) {
                    val percent = ((newOffset.toDouble() / totalForHeader.toDouble()) * 100.0)
                        .toInt()
                        .coerceIn(0, 99)
                    // Progress only moves forward. If Drive confirms fewer bytes than were sent,
                    // the bar does not step back, and an unchanged percentage does not repost the
                    // notification.
                    if (percent > lastPercent) {
                        _state.update { current ->
                            val updated = current.fileStatuses.toMutableList()
                            // Update whichever file is currently uploading
                            val idx = updated.indexOfFirst { it.result == null && !it.isFinalizing }
                            if (idx >= 0) updated[idx] = updated[idx].copy(progress = percent)
                            current.copy(fileStatuses = updated)
                        }
                        updateNotification(percent, fileName)
                        lastPercent = percent
                    }
                }

                // Drive replied 308 to the last bytes of the file, so there is nothing left to
                // send.
                if (isEof) {
                    // We reached end-of-file but Drive never confirmed with 200/201.
                    return ChunkedUploadResult.Failure("Upload ended without confirmation from Google Drive.")
                }

                // Advance past this chunk using the reported Drive offset.
                offset = newOffset
                // The stream has advanced by exactly the bytes read, while offset follows what
                // Drive confirmed, so the two can differ and force a re-seek on the next pass.
                // Example: chunk 0-5242879 is sent and Drive answers Range bytes=0-4194303, so
                // offset becomes 4194304 while streamPos is 5242880, and the file is reopened and
                // skipped to 4194304.
                streamPos += totalRead
            }
        } catch (e: IOException) {
            // Errors reading or reopening the file end up here. Network errors during a PUT are
            // caught inside the retry loop and retried instead.
            return ChunkedUploadResult.Failure(friendlyExceptionMessage(e))
        } finally {
            inputStream.close()
        }
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Video Uploads",
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = "Shows progress while uploading videos to Google Drive" }
            // Creating a channel with an existing ID on every onCreate is allowed and keeps the
            // user's settings for it.
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(progress: Int, fileName: String): Notification {
        // From API 31 a PendingIntent must declare its mutability, hence FLAG_IMMUTABLE.
        val contentPi = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val text = if (fileName.isNotBlank()) "Uploading $fileName ($progress%)" else "Uploading ($progress%)"
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Uploading video")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setProgress(100, progress, progress == 0)
            .setOngoing(true)
            .setContentIntent(contentPi)
            .build()
    }

    private fun updateNotification(progress: Int, fileName: String) {
        // Notification errors are swallowed, so a progress update can never end the upload.
        try {
            getSystemService(NotificationManager::class.java)
                ?.notify(NOTIFICATION_ID, buildNotification(progress, fileName))
        } catch (_: Exception) {}
    }
}
