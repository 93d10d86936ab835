/*
 * Mirrors the upload service's shared state into Compose state. It polls file progress until the
 * upload is done, then publishes the final statuses and sets the step to Success or Error.
 */
package com.galsavik.pilotguard

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Collects from UploadForegroundService.state until isDone, then applies state.
 */
internal suspend fun CoroutineScope.collectUploadState(
    onSessionInvalid: () -> Unit,
    context: Context,
    fileStatuses: MutableState<List<FileUploadStatus>>,
    uploadErrorMessage: MutableState<String>,
    step: MutableState<UploadStep>,
) {
    // Child of the receiver scope, so it keeps polling every 400 ms until cancelled below; toList
    // hands Compose a fresh list each tick.
    val progressJob = launch {
        while (true) {
            delay(400L)
            fileStatuses.value = UploadForegroundService.state.value.fileStatuses.toList()
        }
    }
    val finalState = UploadForegroundService.state
        .first { it.isDone }
    progressJob.cancel()
    fileStatuses.value = finalState.fileStatuses
    // An unauthorized response invalidates the session through the callback before the error step
    // is shown.
    if (finalState.unauthorizedDetected) {
        onSessionInvalid()
        uploadErrorMessage.value = context.getString(R.string.session_revoked_repair)
        step.value = UploadStep.Error
    } else {
        step.value = UploadStep.Success
    }
}
