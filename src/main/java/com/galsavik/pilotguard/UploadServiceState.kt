/*
 * Immutable snapshot of upload progress, whose defaults describe an idle service with no files.
 */
package com.galsavik.pilotguard

data class UploadServiceState(
    val isRunning: Boolean = false,
    val fileStatuses: List<FileUploadStatus> = emptyList(),
    val isDone: Boolean = false,
    val unauthorizedDetected: Boolean = false,
    val completedJobIds: List<String> = emptyList()
)
