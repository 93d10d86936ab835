package com.galsavik.pilotguard

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Mirrors background upload progress into [arrestFileStatuses] until the upload
 * service reports it is done, then submits the arrest report with the completed job ids.
 */
internal suspend fun arrestReportSubmit(
    scope: CoroutineScope,
    onSessionInvalid: () -> Unit,
    context: Context,
    session: PairingSession,
    shiftId: String,
    flightDate: String,
    pilotName: String,
    description: String,
    arrestFileStatuses: MutableState<List<FileUploadStatus>>,
    arrestErrorMessage: MutableState<String>,
    arrestStep: MutableState<ArrestStep>,
) {
    // Runs alongside the wait below so the screen shows per-file progress; it stops only when
    // cancelled.
    val progressJob = scope.launch {
        UploadForegroundService.state.collect { state ->
            arrestFileStatuses.value = state.fileStatuses
        }
    }
    // Suspends until the first state whose isDone is true; its completedJobIds become the report's
    // uploadJobIds.
    val finalState = UploadForegroundService.state.first { it.isDone }
    // Stopped here so later service states no longer overwrite the file statuses.
    progressJob.cancel()

    // A rejected session ends the flow here: no report is sent and the error step shows the
    // revoked-session message.
    if (finalState.unauthorizedDetected) {
        onSessionInvalid()
        arrestErrorMessage.value = context.getString(R.string.session_revoked_repair)
        arrestStep.value = ArrestStep.Error
        return
    }
    arrestStep.value = ArrestStep.Submitting
    when (val result = ArrestApi.submitReport(
        context = context,
        session = session,
        shiftId = shiftId,
        flightDate = flightDate,
        pilotName = pilotName,
        description = description,
        uploadJobIds = finalState.completedJobIds,
    )) {
        is ArrestResult.Success -> arrestStep.value = ArrestStep.Success
        is ArrestResult.Error -> {
            arrestErrorMessage.value = result.message
            arrestStep.value = ArrestStep.Error
        }
    }
}
