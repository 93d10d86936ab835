/*
 * Feeds every upload service state emission into fileStatuses, returning only when collection ends
 * or is cancelled.
 */
package com.galsavik.pilotguard

import androidx.compose.runtime.MutableState

internal suspend fun observeUploadProgress(
    fileStatuses: MutableState<List<FileUploadStatus>>,
) {
    UploadForegroundService.state.collect(UploadFileStatusCollector(fileStatuses))
}
