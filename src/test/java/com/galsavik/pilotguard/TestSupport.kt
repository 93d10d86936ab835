package com.galsavik.pilotguard

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.galsavik.pilotguard.stubs.StandInBackend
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

/** Plays the host's part: runs the service start that the app recorded. */
fun runRecordedService(context: Context) {
    val intent = shadowOf(context as Application).nextStartedService
    Robolectric.buildService(UploadForegroundService::class.java, intent).create().startCommand(0, 1)
}
