package com.galsavik.pilotguard

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.galsavik.pilotguard.stubs.StandInBackend
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder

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
