/*
 * Tests the upload service without the UI. Each test saves a plan with UploadPersistence or calls
 * startUploads. finish then runs the recorded service start and waits for
 * UploadForegroundService.state to report done. The backend's quota is set to 1 000 000 bytes so
 * that a larger file fills it.
 */
package com.galsavik.pilotguard

import android.app.Service
import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UploadServiceTest {
    @get:Rule val standIn = StandInRule(quota = 1_000_000)
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun finish(flags: Int = 0): UploadServiceState {
        runRecordedService(context, flags)
        // first suspends until a state with isDone arrives, and withTimeout fails the test after
        // 20 s instead of letting it hang.
        return runBlocking { withTimeout(20_000) { UploadForegroundService.state.first { it.isDone } } }
    }

    private fun start(session: PairingSession, file: File, size: Long) =
        startUploads(context, session, listOf(SelectedFile(Uri.fromFile(file), file.name, "video/mp4", size)), "S1", "Ann", "")

    @Test fun deadSessionIsCreatedAnewAndSentFromStart() {
        pairAndStore(context)
        val (file, bytes) = standIn.recording("dead.mp4", 200_000)
        // The backend never created a session named gone, so it answers 404. The service is
        // expected to create a new session, which becomes job-1, and to send the whole file again.
        val planned = PersistedFile(Uri.fromFile(file).toString(), "dead.mp4", "video/mp4", 200_000, standIn.backend.driveUrl("gone"), "job-old", false)
        UploadPersistence.save(context, PersistedBatch("S1", "Ann", "", "Drone 7", listOf(planned)))
        resumeUploads(context)

        assertEquals(listOf("job-1"), finish().completedJobIds)
        assertArrayEquals(bytes, File(standIn.folder.root, "dead.mp4").readBytes())
        // The plan is removed once the batch finishes.
        assertNull(UploadPersistence.load(context))
    }

    @Test fun redeliveredStartResumesTheSavedPlan() {
        val session = pairAndStore(context)
        val (first, _) = standIn.recording("kept.mp4", 1000)
        val (second, _) = standIn.recording("next.mp4", 1000)
        val files = listOf(first, second).map { SelectedFile(Uri.fromFile(it), it.name, "video/mp4", 1000) }
        // startUploads records a service start. The plan saved next overwrites the one it saved,
        // in the state a run killed after its first file would leave it.
        startUploads(context, session, files, "S1", "Ann", "")
        // What the killed run saved: the first file was uploaded and finalized as job-9.
        val plan = files.map { PersistedFile(it.uri.toString(), it.name, "video/mp4", 1000, null, null, false) }
        UploadPersistence.save(context, PersistedBatch("S1", "Ann", "", "Drone 7", plan))
        UploadPersistence.setFileSession(context, 0, null, "job-9")
        UploadPersistence.markDone(context, 0)

        // With START_FLAG_REDELIVERY the saved plan wins, so job-9 is reported first and only
        // next.mp4 reaches the backend, as job-1.
        assertEquals(listOf("job-9", "job-1"), finish(Service.START_FLAG_REDELIVERY).completedJobIds)
        assertEquals(listOf("next.mp4"), standIn.backend.jobs.values.map { it.fileName })
    }

    @Test fun unreadableFileFailsAndIsReported() {
        val session = pairAndStore(context)
        // The file is never written, so opening it must fail.
        start(session, File(standIn.folder.root, "deleted.mp4"), 1000)

        val result = finish().fileStatuses.single().result as UploadResult.Error
        assertEquals("Could not open file for reading.", result.message)
        assertEquals("failed", standIn.backend.statusReports.single().getString("status"))
    }

    @Test fun fullDriveFailsTheFileAndReportsIt() {
        val session = pairAndStore(context)
        // 1 500 000 bytes exceeds the 1 000 000-byte quota, so the backend refuses the data with a
        // 403 and the reason storageQuotaExceeded.
        val (file, _) = standIn.recording("full.mp4", 1_500_000)
        start(session, file, 1_500_000)

        val result = finish().fileStatuses.single().result as UploadResult.Error
        assertTrue(result.message.startsWith("Google Drive is full"))
        val report = standIn.backend.statusReports.single()
        assertEquals("failed", report.getString("status"))
        assertEquals("job-1", report.getString("uploadJobId"))
        assertTrue(report.getString("detail").contains("storageQuotaExceeded"))
    }

    @Test fun rejectedTokenEndsBatchAndClearsPlan() {
        val (file, _) = standIn.recording("a.mp4", 1000)
        // The backend never issued this token and answers 401 to it, so no job may be created.
        start(PairingSession("forged-token", null, "Drone 7"), file, 1000)

        assertTrue(finish().unauthorizedDetected)
        assertNull(UploadPersistence.load(context))
        assertTrue(standIn.backend.jobs.isEmpty())
    }
}
