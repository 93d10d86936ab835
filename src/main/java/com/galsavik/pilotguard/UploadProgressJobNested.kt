/*
 * Mirrors upload service emissions into fileStatuses through UploadFileStatusCollectorNested,
 * running until collection ends or is cancelled.
 */
package com.galsavik.pilotguard

import androidx.compose.runtime.MutableState

internal suspend fun observeNestedUploadProgress(
    fileStatuses: MutableState<List<FileUploadStatus>>,
) {
    UploadForegroundService.state.collect(UploadFileStatusCollectorNested(fileStatuses))
}
