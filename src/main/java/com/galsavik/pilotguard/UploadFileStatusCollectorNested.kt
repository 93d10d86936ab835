/*
 * Each emitted upload service state overwrites the shared MutableState with its file status list,
 * so the UI always shows the latest snapshot.
 */
package com.galsavik.pilotguard

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class UploadFileStatusCollectorNested(
    private val fileStatuses: MutableState<List<FileUploadStatus>>,
) : FlowCollector<UploadServiceState> {
    override suspend fun emit(value: UploadServiceState) {
        fileStatuses.value = value.fileStatuses
    }
}
