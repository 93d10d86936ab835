package com.galsavik.pilotguard

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlin.random.Random
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.galsavik.pilotguard.stubs.StandInBackend
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

const val PAIRING_CODE = "PAIR-4711"
const val COMPANY = "Skyline Drones"

/** Runs the stand-in backend on the port that the backend_* strings name, for one test. */
class StandInRule(private val latest: String = "1.0", private val quota: Long = Long.MAX_VALUE) : ExternalResource() {
    val folder = TemporaryFolder()
    lateinit var backend: StandInBackend

    override fun before() {
        folder.create()
        backend = StandInBackend(8787, mapOf(PAIRING_CODE to COMPANY), latest, quota, folder.root).start()
    }

    /** A recording of [size] random bytes, and its bytes. */
    fun recording(name: String, size: Int): Pair<File, ByteArray> {
        val bytes = Random(size).nextBytes(size)
        return File(folder.newFolder(), name).apply { writeBytes(bytes) } to bytes
    }

    override fun after() {
        backend.stop()
        folder.delete()
    }
}

/** Waits, running the main looper, until some node shows [text] (the backend answers on other threads). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Pairs with the stand-in and stores the session, as the pairing screen does. */
fun pairAndStore(context: Context): PairingSession {
    val result = runBlocking { PairingApi.pairDevice(context, PAIRING_CODE, "install-1", "Drone 7") }
    return (result as PairResult.Success).session.also { PairingStore(context).saveSession(it) }
}

/** Plays the host's part: runs the service start that the app recorded, with the host's [flags]. */
fun runRecordedService(context: Context, flags: Int = 0) {
    val intent = shadowOf(context as Application).nextStartedService
    Robolectric.buildService(UploadForegroundService::class.java, intent).create().startCommand(flags, 1)
}

/** Clicks select_recordings and answers the system picker with [files]. */
fun ComposeTestRule.pickRecordings(activity: Activity, vararg files: File) {
    onNodeWithText(activity.getString(R.string.select_recordings)).performScrollTo().performClick()
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
    val clip = ClipData.newRawUri(null, Uri.fromFile(files[0]))
    files.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it))) }
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
}

fun ComposeTestRule.type(label: String, text: String) = onNodeWithText(label).performScrollTo().performTextInput(text)

fun ComposeTestRule.click(label: String) = onNodeWithText(label).performScrollTo().performClick()
