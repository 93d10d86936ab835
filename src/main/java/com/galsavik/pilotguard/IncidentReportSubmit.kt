/*
 * Waits for the upload service to emit a state that incidentFinalState accepts, mirroring per-file
 * progress into fileStatuses meanwhile. If that state flags an unauthorized response, it reports
 * the revoked session. Otherwise it submits the report with the completed job ids and sets step
 * from the result.
 */
package com.galsavik.pilotguard

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal suspend fun submitIncidentReport(
    scope: CoroutineScope,
    onSessionInvalid: () -> Unit,
    context: Context,
    session: PairingSession,
    shiftId: String,
    flightDate: String,
    pilotName: String,
    description: String,
    fileStatuses: MutableState<List<FileUploadStatus>>,
    errorMessage: MutableState<String>,
    step: MutableState<IncidentStep>,
) {
    // Mirror per-file progress while waiting for the upload service to finish
    val progressJob = scope.launch { observeUploadProgress(fileStatuses) }

    // Suspends until the first accepted service state; earlier emissions reach the UI only through
    // progressJob.
    val finalState = UploadForegroundService.state.first(::incidentFinalState)
    // Stopping the mirror here means later service emissions no longer overwrite fileStatuses.
    progressJob.cancel()

    // The report is not submitted; onSessionInvalid runs before the error text and step change.
    if (finalState.unauthorizedDetected) {
        onSessionInvalid()
        errorMessage.value = context.getString(R.string.session_revoked_repair)
        step.value = IncidentStep.Error
        return
    }

    step.value = IncidentStep.Submitting
    // Only job ids from the final state are attached.
    val result = IncidentApi.submitReport(
        context = context,
        session = session,
        shiftId = shiftId,
        flightDate = flightDate,
        pilotName = pilotName,
        description = description,
        uploadedJobIds = finalState.completedJobIds,
    )

    when (result) {
        is IncidentResult.Success -> step.value = IncidentStep.Success
        is IncidentResult.Error -> {
            errorMessage.value = result.message
            step.value = IncidentStep.Error
        }
    }
}
