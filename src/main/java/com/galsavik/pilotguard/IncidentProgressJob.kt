package com.galsavik.pilotguard

import androidx.compose.runtime.MutableState

// Mirrors background upload file statuses into the incident screen state.
internal suspend fun incidentProgressJob(
    incidentFileStatuses: MutableState<List<FileUploadStatus>>,
) {
    // Returns only when the flow completes; cancel the calling coroutine to stop mirroring.
    UploadForegroundService.state.collect { state ->
        incidentFileStatuses.value = state.fileStatuses
    }
}
