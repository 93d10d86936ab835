/*
 * Copies the file status list from each emitted upload service state into the shared MutableState,
 * replacing the previous list rather than merging.
 */
package com.galsavik.pilotguard

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class UploadFileStatusCollector(
    private val fileStatuses: MutableState<List<FileUploadStatus>>,
) : FlowCollector<UploadServiceState> {
    override suspend fun emit(value: UploadServiceState) {
        fileStatuses.value = value.fileStatuses
    }
}
