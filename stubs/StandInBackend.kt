/*
 * Stand-in for the company backend and for Google Drive's resumable upload URL, which can't be had
 * here. It serves the routes and fields that PilotGuard sends and reads, on localhost, and keeps
 * what it receives in memory: issued device tokens, upload jobs, Drive sessions, reports. Completed
 * Drive files are written under a folder by their original names. It prints one line per request.
 *
 * Start: see README ("The stand-in backend"). The tests start it in-process.
 */
package com.galsavik.pilotguard.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class StandInBackend(
    private val port: Int,
    /** Pairing code to the company it pairs with. */
    private val pairingCodes: Map<String, String>,
    private val latestVersion: String,
    private val quotaBytes: Long,
    private val folder: File,
) {
    class Job(val id: String, val fileName: String, val driveSessionId: String, var finalized: Boolean = false)
    class DriveSession(val id: String, val fileName: String) {
        val data = ByteArrayOutputStream()
        var fileId: String? = null
    }

    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    private val tokens = mutableSetOf<String>()
    val jobs = linkedMapOf<String, Job>()
    val driveSessions = linkedMapOf<String, DriveSession>()
    val reports = CopyOnWriteArrayList<JSONObject>()
    val statusReports = CopyOnWriteArrayList<JSONObject>()
    private var storedBytes = 0L

    fun start(): StandInBackend {
        folder.mkdirs()
        server.createContext("/") { exchange ->
            val (status, note) = try {
                synchronized(this) { handle(exchange) }
            } catch (e: Exception) {
                reply(exchange, 500, JSONObject().put("message", e.toString())) to "failed: $e"
            }
            println("stand-in: ${exchange.requestMethod} ${exchange.requestURI.path} -> $status $note")
            exchange.close()
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    fun driveUrl(sessionId: String) = "http://localhost:$port/drive/$sessionId"

    private fun handle(ex: HttpExchange): Pair<Int, String> {
        val path = ex.requestURI.path
        if (path.startsWith("/drive/")) return drive(ex, path.removePrefix("/drive/"))
        if (path == "/api/latest-version") {
            val download = "http://localhost:$port/download/pilotguard-$latestVersion.apk"
            return reply(ex, 200, JSONObject().put("latestVersion", latestVersion).put("downloadUrl", download)) to
                "latest $latestVersion"
        }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }.let(::JSONObject)
        if (path == "/api/pair-device") {
            val code = body.optString("pairingCode")
            val company = pairingCodes[code]
                ?: return reply(ex, 404, JSONObject().put("message", "Pairing code $code is not known.")) to "refused $code"
            val token = UUID.randomUUID().toString()
            tokens += token
            val json = JSONObject().put("deviceToken", token).put("companyLabel", company)
                .put("deviceLabel", body.optString("deviceLabel"))
            return reply(ex, 200, json) to "paired '${body.optString("deviceLabel")}' with $company"
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token !in tokens) return reply(ex, 401, JSONObject().put("message", "Unknown device token.")) to "unauthorized"
        return when (path) {
            "/api/validate-session" -> reply(ex, 200, JSONObject().put("valid", true)) to "valid"
            "/api/create-drive-session" -> {
                val name = body.optString("originalFilename")
                val session = DriveSession(UUID.randomUUID().toString(), name)
                val job = Job("job-${jobs.size + 1}", name, session.id)
                driveSessions[session.id] = session
                jobs[job.id] = job
                val json = JSONObject().put("uploadUrl", driveUrl(session.id)).put("uploadJobId", job.id)
                    .put("status", "session_created")
                reply(ex, 200, json) to "${job.id} for $name"
            }
            "/api/finalize-upload" -> {
                val job = jobs[body.optString("uploadJobId")]
                when {
                    job == null -> reply(ex, 404, JSONObject().put("message", "No such upload job.")) to "no job"
                    driveSessions[job.driveSessionId]?.fileId == null ->
                        reply(ex, 409, JSONObject().put("message", "The Drive file is not complete.")) to "${job.id} incomplete"
                    else -> {
                        job.finalized = true
                        reply(ex, 200, JSONObject().put("status", "finalized")) to "${job.id} finalized"
                    }
                }
            }
            "/api/report-status" -> {
                statusReports += body
                reply(ex, 200, JSONObject().put("status", "recorded")) to "status ${body.optString("status")} ${body.optString("fileName")}"
            }
            "/api/incident", "/api/arrest" -> {
                val blank = listOf("shiftId", "flightDate", "pilotName", "description").filter { body.optString(it).isBlank() }
                val ids = body.optJSONArray("uploadJobIds")
                val jobIds = (0 until (ids?.length() ?: 0)).map { ids!!.getString(it) }
                val unknown = jobIds.filter { jobs[it]?.finalized != true }
                when {
                    blank.isNotEmpty() ->
                        reply(ex, 400, JSONObject().put("message", "Missing ${blank.joinToString()}.")) to "missing $blank"
                    unknown.isNotEmpty() ->
                        reply(ex, 400, JSONObject().put("message", "Upload ${unknown.joinToString()} was never finalized.")) to
                            "unknown jobs $unknown"
                    else -> {
                        reports += body.put("kind", path.removePrefix("/api/"))
                        reply(ex, 200, JSONObject().put("reportId", "report-${reports.size}")) to
                            "${path.removePrefix("/api/")} report with $jobIds"
                    }
                }
            }
            else -> reply(ex, 404, JSONObject().put("message", "No route $path.")) to "no route"
        }
    }

    /** Drive's resumable session URL: PUT with or without Content-Range, and the status query. */
    private fun drive(ex: HttpExchange, id: String): Pair<Int, String> {
        val session = driveSessions[id] ?: return reply(ex, 404, JSONObject().put("message", "Not found")) to "no session"
        val bytes = ex.requestBody.readBytes()
        val range = ex.requestHeaders.getFirst("Content-Range")
        if (session.fileId == null) {
            val match = range?.let { Regex("""bytes (\*|(\d+)-(\d+))/(\*|\d+)""").matchEntire(it) }
            val start = match?.groupValues?.get(2)?.toLongOrNull()
            val total = match?.groupValues?.get(4)?.toLongOrNull()
            if (range == null || start == session.data.size().toLong()) {
                if (storedBytes + bytes.size > quotaBytes) {
                    val error = JSONObject().put("error", JSONObject().put("message", "The user's Drive storage quota has been exceeded.")
                        .put("errors", JSONArray().put(JSONObject().put("reason", "storageQuotaExceeded"))))
                    return reply(ex, 403, error) to "storageQuotaExceeded for ${session.fileName}"
                }
                session.data.write(bytes)
                storedBytes += bytes.size
            }
            if (range == null || total == session.data.size().toLong()) {
                session.fileId = "drive-${UUID.randomUUID()}"
                File(folder, session.fileName).writeBytes(session.data.toByteArray())
            }
        }
        // A finished upload is answered here with 200 and a JSON body that holds only the id.
        // Drive answers with 200 or 201 and a file resource that, by default, also carries kind,
        // name and mimeType.
        session.fileId?.let { return reply(ex, 200, JSONObject().put("id", it)) to "${session.fileName} complete" }
        val held = session.data.size()
        if (held > 0) ex.responseHeaders.add("Range", "bytes=0-${held - 1}")
        ex.sendResponseHeaders(308, -1)
        return 308 to "${session.fileName} holds $held bytes"
    }

    private fun reply(ex: HttpExchange, status: Int, json: JSONObject): Int {
        val out = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, out.size.toLong())
        ex.responseBody.use { it.write(out) }
        return status
    }
}

/** Settings: --port, --codes CODE=Company,..., --latest, --quota (bytes), --folder. */
fun main(args: Array<String>) {
    val settings = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val codes = settings["codes"].orEmpty().split(',').filter { it.isNotBlank() }
        .associate { it.substringBefore('=') to it.substringAfter('=', "Stand-in Company") }
    StandInBackend(
        port = settings["port"]?.toInt() ?: 8787,
        pairingCodes = codes,
        latestVersion = settings["latest"] ?: "1.0",
        quotaBytes = settings["quota"]?.toLong() ?: Long.MAX_VALUE,
        folder = File(settings["folder"] ?: "target/stand-in-drive"),
    ).start()
    println("stand-in backend on http://localhost:${settings["port"] ?: 8787} with codes ${codes.keys}")
}
