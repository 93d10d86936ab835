package com.galsavik.pilotguard

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BackendApiTest {
    @get:Rule val standIn = StandInRule(latest = "1.10")
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun pair(code: String = PAIRING_CODE) =
        runBlocking { PairingApi.pairDevice(context, code, "install-1", "Drone 7") }

    @Test fun unknownPairingCodeReturnsBackendMessage() {
        assertEquals(PairResult.Error("Pairing code NOPE is not known."), pair("NOPE"))
    }

    @Test fun sessionValidationIsUnknownWhenNoBackendAnswers() {
        val session = (pair() as PairResult.Success).session
        assertEquals(SessionValidationResult.Valid, runBlocking { PairingApi.validateSession(context, session) })
        standIn.backend.stop()
        assertEquals(SessionValidationResult.Unknown, runBlocking { PairingApi.validateSession(context, session) })
    }

    @Test fun updateCheckComparesVersionsAsNumbers() {
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        info.versionName = "1.10"
        assertEquals(UpdateCheckResult.UpToDate, runBlocking { UpdateChecker.checkForUpdate(context) })
        info.versionName = "1.9"
        val result = runBlocking { UpdateChecker.checkForUpdate(context) } as UpdateCheckResult.UpdateAvailable
        assertEquals("1.10", result.latestVersion)
        assertEquals("http://localhost:8787/download/pilotguard-1.10.apk", result.downloadUrl)
    }

    @Test fun directUploadLeavesSameBytesAndFinalizesJob() {
        val session = (pair() as PairResult.Success).session
        val bytes = Random(7).nextBytes(300_000)
        val file = File(standIn.folder.newFolder("phone"), "flight.mp4").apply { writeBytes(bytes) }
        val selected = SelectedFile(Uri.fromFile(file), "flight.mp4", "video/mp4", bytes.size.toLong())
        val result = runBlocking { UploadApi.uploadRecording(context, session, selected, UploadMetadata("S1", "Ann", "")) }

        assertEquals(UploadResult.Success("job-1"), result)
        assertArrayEquals(bytes, File(standIn.folder.root, "flight.mp4").readBytes())
        assertEquals(true, standIn.backend.jobs["job-1"]?.finalized)
    }

    @Test fun reportsWithUnfinalizedJobReturnBackendMessage() {
        val session = (pair() as PairResult.Success).session
        val incident = runBlocking {
            IncidentApi.submitReport(context, session, "S1", "2026-12-01", "Ann", "Bird strike", listOf("job-9"))
        }
        val arrest = runBlocking {
            ArrestApi.submitReport(context, session, "S1", "2026-12-01", "Ann", "Trespass", listOf("job-9"))
        }
        assertEquals(IncidentResult.Error("Upload job-9 was never finalized."), incident)
        assertEquals(ArrestResult.Error("Upload job-9 was never finalized."), arrest)
    }
}
