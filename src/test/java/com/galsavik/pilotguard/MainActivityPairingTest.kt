/*
 * Drives MainActivity through Compose against the backend that StandInRule starts, and checks both
 * the screen and what PairingStore holds afterwards. Each test either goes through pairWith, which
 * fills the pairing code and device label and presses pair, or seeds PairingStore before launch to
 * test how a saved session is checked at start-up.
 */
package com.galsavik.pilotguard

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityPairingTest {
    /**
     * latest = "1.1" makes the backend report a version that the home screen is expected to offer
     * as an update.
     */
    @get:Rule val standIn = StandInRule(latest = "1.1")
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun pairWith(code: String) {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText(context.getString(R.string.pairing_code_label)).performTextInput(code)
        compose.onNodeWithText(context.getString(R.string.device_label_input_label)).performTextInput("Drone 7")
        compose.onNodeWithText(context.getString(R.string.pair_device)).performClick()
    }

    @Test fun pairingWithGoodCodeOpensHomeWithCompany() {
        pairWith(PAIRING_CODE)
        compose.waitForText(context.getString(R.string.company_label, COMPANY))
        compose.onNodeWithText(context.getString(R.string.device_label, "Drone 7")).assertExists()
        assertEquals(COMPANY, PairingStore(context).readSession()?.companyLabel)
    }

    @Test fun blankCodeShowsCodeRequired() {
        // Two spaces, not an empty string, so the code must be trimmed before it is judged blank,
        // and nothing may be stored.
        pairWith("  ")
        compose.waitForText(context.getString(R.string.pairing_code_required))
        assertNull(PairingStore(context).readSession())
    }

    @Test fun tokenNeverIssuedReturnsToPairingWithRepairNotice() {
        // The backend never issued this token and answers 401 to it, so the saved session is
        // expected to be cleared.
        PairingStore(context).saveSession(PairingSession("forged-token", COMPANY, "Drone 7"))
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText(context.getString(R.string.session_revoked_repair))
        compose.onNodeWithText(context.getString(R.string.pair_device)).assertExists()
        assertNull(PairingStore(context).readSession())
    }

    @Test fun homeShowsNewerVersionAsUpdate() {
        // Pairs through PairingApi, not the UI. The cast fails the test if pairing did not
        // succeed.
        val paired = runBlocking { PairingApi.pairDevice(context, PAIRING_CODE, "install-1", "Drone 7") }
        PairingStore(context).saveSession((paired as PairResult.Success).session)
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Version 1.1 is available.")
        compose.onNodeWithText(context.getString(R.string.company_label, COMPANY)).assertExists()
    }
}
