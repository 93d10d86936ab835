/*
 * Checks that incident and arrest reports reach the backend with the ids of their finalized upload
 * jobs, and that a blank field stops the form before anything is uploaded. fillReport pairs, opens
 * the chosen form, fills it, answers the file picker and submits. runRecordedService then runs the
 * upload service start that the app only recorded, and after that the report is expected to be
 * sent.
 */
package com.galsavik.pilotguard

import android.app.Activity
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ReportFlowTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun text(id: Int) = context.getString(id)

    private fun fillReport(button: Int, submit: Int, description: String, vararg files: File) {
        pairAndStore(context)
        lateinit var activity: Activity
        // The Activity is captured because pickRecordings needs it to see and answer the picker
        // intent.
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.waitForText(text(button))
        compose.click(text(button))
        compose.type(text(R.string.mission_name_label), "Night shift 3")
        compose.type(text(R.string.flight_date_label), "2026-12-01")
        compose.type(text(R.string.pilot_name_label), "Ann")
        compose.type(text(R.string.incident_description_label), description)
        compose.pickRecordings(activity, *files)
        compose.click(text(submit))
    }

    @Test fun incidentReportCarriesBothFinalizedJobIds() {
        // The backend names jobs job-1, job-2 in creation order, so the expected list below
        // assumes the files are uploaded in the order they were picked.
        val files = arrayOf(standIn.recording("one.mp4", 30_000).first, standIn.recording("two.mp4", 50_000).first)
        fillReport(R.string.incident_report_button, R.string.incident_submit_button, "Bird strike", *files)
        runRecordedService(context)

        compose.waitForText(text(R.string.incident_success))
        val report = standIn.backend.reports.single()
        assertEquals("incident", report.getString("kind"))
        assertEquals("Bird strike", report.getString("description"))
        assertEquals("""["job-1","job-2"]""", report.getJSONArray("uploadJobIds").toString())
    }

    @Test fun arrestReportCarriesItsFinalizedJobId() {
        // The single job gets job-1 because it is the first job the backend creates in this test.
        fillReport(R.string.arrest_report_button, R.string.arrest_submit_button, "Trespass", standIn.recording("one.mp4", 30_000).first)
        runRecordedService(context)

        compose.waitForText(text(R.string.arrest_success))
        val report = standIn.backend.reports.single()
        assertEquals("arrest", report.getString("kind"))
        assertEquals("""["job-1"]""", report.getJSONArray("uploadJobIds").toString())
    }

    @Test fun blankDescriptionShowsAllFieldsRequired() {
        // A single space counts as blank.
        fillReport(R.string.incident_report_button, R.string.incident_submit_button, " ", standIn.recording("one.mp4", 300).first)
        compose.onNodeWithText(text(R.string.incident_all_fields_required)).assertExists()
        // No service start is run here, and no upload job may exist, so validation must stop
        // before any upload begins.
        assertEquals(emptyList<Any>(), standIn.backend.jobs.keys.toList())
    }
}
