/*
 * Keeps one batch under a fixed key and rewrites it whole on every change. save turns the batch
 * and each file entry into JSON objects, and load rebuilds them. setFileSession and markDone each
 * load the batch, replace one file entry by index with a copy, and save the full batch again. Both
 * do nothing when no batch is stored or the index is out of range. hasIncomplete reads the same
 * stored batch, and clear deletes it.
 */
package com.galsavik.pilotguard

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the active upload batch as JSON in SharedPreferences.
 */
object UploadPersistence {
    private const val PREFS = "upload_store"
    private const val KEY = "active_batch"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun save(context: Context, batch: PersistedBatch) {
        val filesArr = JSONArray()
        batch.files.forEach { f ->
            filesArr.put(JSONObject().apply {
                put("uri", f.uri)
                put("name", f.name)
                put("mime", f.mime)
                put("size", f.size)
                // Null session fields are written as JSONObject.NULL so the key still exists and
                // load's isNull check turns them back into null.
                put("uploadUrl", f.uploadUrl ?: JSONObject.NULL)
                put("uploadJobId", f.uploadJobId ?: JSONObject.NULL)
                put("done", f.done)
            })
        }
        val json = JSONObject().apply {
            put("shiftId", batch.shiftId)
            put("pilotName", batch.pilotName)
            put("notes", batch.notes)
            put("deviceLabel", batch.deviceLabel)
            put("files", filesArr)
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate load sees the new batch.
        prefs(context).edit().putString(KEY, json.toString()).apply()
    }

    fun load(context: Context): PersistedBatch? {
        val raw = prefs(context).getString(KEY, null) ?: return null
        return try {
            val json = JSONObject(raw)
            // A batch saved without a "files" array loads with an empty file list.
            val filesArr = json.optJSONArray("files") ?: JSONArray()
            val files = (0 until filesArr.length()).map { i ->
                val o = filesArr.getJSONObject(i)
                // Missing fields get defaults here: mime becomes "video/mp4", size becomes -1 and
                // done becomes false.
                PersistedFile(
                    uri = o.getString("uri"),
                    name = o.optString("name"),
                    mime = o.optString("mime", "video/mp4"),
                    size = o.optLong("size", -1),
                    uploadUrl = if (o.isNull("uploadUrl")) null else o.optString("uploadUrl").takeIf { it.isNotBlank() },
                    uploadJobId = if (o.isNull("uploadJobId")) null else o.optString("uploadJobId").takeIf { it.isNotBlank() },
                    done = o.optBoolean("done", false)
                )
            }
            PersistedBatch(
                shiftId = json.optString("shiftId"),
                pilotName = json.optString("pilotName"),
                notes = json.optString("notes"),
                deviceLabel = json.optString("deviceLabel"),
                files = files
            )
        } catch (_: Exception) {
            // Malformed JSON or a file entry without "uri" makes load report no batch at all
            // instead of throwing.
            null
        }
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY).apply()
    }

    fun hasIncomplete(context: Context): Boolean {
        val batch = load(context) ?: return false
        // An empty file list counts as complete and returns false.
        return batch.files.any { !it.done }
    }

    fun setFileSession(context: Context, index: Int, uploadUrl: String?, uploadJobId: String?) {
        val batch = load(context) ?: return
        if (index !in batch.files.indices) return
        val files = batch.files.toMutableList()
        files[index] = files[index].copy(uploadUrl = uploadUrl, uploadJobId = uploadJobId)
        save(context, batch.copy(files = files))
    }

    fun markDone(context: Context, index: Int) {
        val batch = load(context) ?: return
        if (index !in batch.files.indices) return
        val files = batch.files.toMutableList()
        files[index] = files[index].copy(done = true)
        save(context, batch.copy(files = files))
    }
}
