/*
 * Runs whole upload flows against the backend that StandInRule starts, and compares the files it
 * wrote under its folder with the sources byte for byte. pickAndDescribe pairs, picks files
 * through the UI, fills shift and pilot and presses upload. runRecordedService then runs the
 * service start that the app recorded. The resume test uploads part of a file by hand and saves a
 * plan that points at that Drive session, so the app must continue from the offset Drive holds.
 */
package com.galsavik.pilotguard

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UploadFlowTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun text(id: Int) = context.getString(id)

    private fun pickAndDescribe(vararg files: File, shift: String = "Night shift 3", pilot: String = "Ann") {
        pairAndStore(context)
        lateinit var activity: Activity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.waitForText(text(R.string.upload_title))
        compose.click(text(R.string.upload_title))
        compose.pickRecordings(activity, *files)
        // The count in multi_files_selected confirms that every picked file was taken before
        // moving on.
        compose.onNodeWithText(context.getString(R.string.multi_files_selected, files.size)).assertExists()
        compose.click(text(R.string.next_button))
        compose.type(text(R.string.mission_name_label), shift)
        compose.type(text(R.string.pilot_name_label), pilot)
        compose.click(text(R.string.upload_button))
    }

    @Test fun uploadsTwoRecordingsByteForByte() {
        // The sizes are not round numbers, so an offset error would show as a byte mismatch below.
        val (big, bigBytes) = standIn.recording("big.mp4", 5 * 1024 * 1024 + 123_457)
        val (small, smallBytes) = standIn.recording("small.mp4", 40_000)
        pickAndDescribe(big, small)
        runRecordedService(context)

        compose.waitForText(text(R.string.uploads_complete))
        assertArrayEquals(bigBytes, File(standIn.folder.root, "big.mp4").readBytes())
        assertArrayEquals(smallBytes, File(standIn.folder.root, "small.mp4").readBytes())
        assertEquals(listOf(true, true), standIn.backend.jobs.values.map { it.finalized })
    }

    @Test fun blankDetailsShowMetadataRequired() {
        pickAndDescribe(standIn.recording("a.mp4", 1000).first, shift = " ")
        // No service start is run, since the form is expected to stop on the blank shift.
        compose.onNodeWithText(text(R.string.metadata_required)).assertExists()
    }

    @Test fun interruptedBatchResumesAtStartFromDriveOffset() {
        val session = pairAndStore(context)
        // 6 MiB plus 99 bytes is 6 291 555 bytes, so after the first 5 242 880-byte chunk, 1 048
        // 675 bytes remain.
        val (file, bytes) = standIn.recording("resume.mp4", 6 * 1024 * 1024 + 99)
        val chunk = 5 * 1024 * 1024
        val created = post("create-drive-session", session.token, """{"originalFilename":"resume.mp4"}""")
        // Slashes may arrive escaped as \/ in the JSON text, so they are restored before the URL
        // is used.
        val uploadUrl = Regex(""""uploadUrl":"([^"]+)"""").find(created)!!.groupValues[1].replace("\\/", "/")
        (URL(uploadUrl).openConnection() as HttpURLConnection).run {
            requestMethod = "PUT"
            doOutput = true
            setRequestProperty("Content-Range", "bytes 0-${chunk - 1}/${bytes.size}")
            outputStream.use { it.write(bytes, 0, chunk) }
            // A 308 means the backend appended the chunk, because it starts at the held size, and
            // has not yet reached the declared total.
            assertEquals(308, responseCode)
        }
        val planned = PersistedFile(Uri.fromFile(file).toString(), "resume.mp4", "video/mp4", bytes.size.toLong(), uploadUrl, "job-1", false)
        UploadPersistence.save(context, PersistedBatch("S1", "Ann", "", "Drone 7", listOf(planned)))

        ActivityScenario.launch(MainActivity::class.java)
        // The saved plan alone must make the app start the upload service at launch, so this waits
        // until that start is recorded.
        compose.waitUntil(20_000) { shadowOf(context as android.app.Application).peekNextStartedService() != null }
        runRecordedService(context)

        compose.waitForText(text(R.string.uploads_complete))
        assertArrayEquals(bytes, File(standIn.folder.root, "resume.mp4").readBytes())
        // Only job-1 exists, so the app reused the saved session instead of creating a new one.
        assertEquals(listOf("job-1"), standIn.backend.jobs.keys.toList())
        assertEquals(true, standIn.backend.jobs["job-1"]?.finalized)
    }

    private fun post(route: String, token: String, body: String): String =
        (URL("http://localhost:8787/api/$route").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Authorization", "Bearer $token")
            outputStream.use { it.write(body.toByteArray()) }
            inputStream.bufferedReader().use { it.readText() }
        }
}
