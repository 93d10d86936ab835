package com.galsavik.pilotguard

import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch

/** The texts that tell an incident report's screen from an arrest report's. */
private class ReportTexts(
    val title: Int,
    val subtitle: Int,
    val allFieldsRequired: Int,
    val submit: Int,
    val uploading: Int,
    val submitting: Int,
    val success: Int,
    val failed: Int,
)

private class ReportForm(val shiftId: String, val flightDate: String, val pilotName: String, val description: String)

@Composable
internal fun IncidentReportScreen(session: PairingSession, onSessionInvalid: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val step = remember { mutableStateOf(IncidentStep.Form) }
    val fileStatuses = remember { mutableStateOf(emptyList<FileUploadStatus>()) }
    val errorMessage = remember { mutableStateOf("") }
    val texts = ReportTexts(
        R.string.incident_report_title, R.string.incident_report_subtitle, R.string.incident_all_fields_required,
        R.string.incident_submit_button, R.string.incident_uploading_video, R.string.incident_submitting_report,
        R.string.incident_success, R.string.incident_failed,
    )
    ReportScreen(texts, step.value, fileStatuses.value, errorMessage.value, session, onBack) { form ->
        step.value = IncidentStep.Uploading
        scope.launch {
            submitIncidentReport(
                this, onSessionInvalid, context, session, form.shiftId, form.flightDate, form.pilotName,
                form.description, fileStatuses, errorMessage, step,
            )
        }
    }
}

@Composable
internal fun ArrestReportScreen(session: PairingSession, onSessionInvalid: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val step = remember { mutableStateOf(ArrestStep.Form) }
    val fileStatuses = remember { mutableStateOf(emptyList<FileUploadStatus>()) }
    val errorMessage = remember { mutableStateOf("") }
    val texts = ReportTexts(
        R.string.arrest_report_title, R.string.arrest_report_subtitle, R.string.arrest_all_fields_required,
        R.string.arrest_submit_button, R.string.arrest_uploading_video, R.string.arrest_submitting_report,
        R.string.arrest_success, R.string.arrest_failed,
    )
    // ArrestStep and IncidentStep name the same steps.
    ReportScreen(texts, IncidentStep.valueOf(step.value.name), fileStatuses.value, errorMessage.value, session, onBack) { form ->
        step.value = ArrestStep.Uploading
        scope.launch {
            arrestReportSubmit(
                this, onSessionInvalid, context, session, form.shiftId, form.flightDate, form.pilotName,
                form.description, fileStatuses, errorMessage, step,
            )
        }
    }
}

/** The form; on submit the recordings go to the upload service and [onSubmit] waits for them and sends the report. */
@Composable
private fun ReportScreen(
    texts: ReportTexts,
    step: IncidentStep,
    fileStatuses: List<FileUploadStatus>,
    errorMessage: String,
    session: PairingSession,
    onBack: () -> Unit,
    onSubmit: (ReportForm) -> Unit,
) {
    val context = LocalContext.current
    val shiftId = remember { mutableStateOf("") }
    val flightDate = remember { mutableStateOf("") }
    val pilotName = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val files = remember { mutableStateOf(emptyList<SelectedFile>()) }
    var fieldsMissing by remember { mutableStateOf(false) }
    Page {
        Text(stringResource(texts.title), style = MaterialTheme.typography.headlineMedium)
        when (step) {
            IncidentStep.Form -> {
                Text(stringResource(texts.subtitle))
                Field(shiftId, R.string.mission_name_label)
                Field(flightDate, R.string.flight_date_label)
                Field(pilotName, R.string.pilot_name_label)
                Field(description, R.string.incident_description_label)
                Text(stringResource(R.string.file_section_title), style = MaterialTheme.typography.titleMedium)
                RecordingPicker(files)
                if (fieldsMissing) Text(stringResource(texts.allFieldsRequired), color = MaterialTheme.colorScheme.error)
                Button(onClick = {
                    val form = ReportForm(shiftId.value.trim(), flightDate.value.trim(), pilotName.value.trim(), description.value.trim())
                    fieldsMissing = files.value.isEmpty() ||
                        listOf(form.shiftId, form.flightDate, form.pilotName, form.description).any { it.isBlank() }
                    if (!fieldsMissing) {
                        startUploads(context, session, files.value, form.shiftId, form.pilotName, form.description)
                        onSubmit(form)
                    }
                }) { Text(stringResource(texts.submit)) }
                Button(onClick = onBack) { Text(stringResource(R.string.back_button)) }
            }
            IncidentStep.Uploading -> {
                Text(stringResource(texts.uploading))
                FileStatusList(fileStatuses)
                CircularProgressIndicator()
            }
            IncidentStep.Submitting -> {
                Text(stringResource(texts.submitting))
                CircularProgressIndicator()
            }
            IncidentStep.Success -> {
                Text(stringResource(texts.success))
                Button(onClick = onBack) { Text(stringResource(R.string.back_button)) }
            }
            IncidentStep.Error -> {
                Text(stringResource(texts.failed, errorMessage), color = MaterialTheme.colorScheme.error)
                Button(onClick = onBack) { Text(stringResource(R.string.back_button)) }
            }
        }
    }
}
