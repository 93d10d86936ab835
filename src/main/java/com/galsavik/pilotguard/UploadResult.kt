/*
 * Outcome of one upload: success with optional job id, error, or unauthorized.
 */
package com.galsavik.pilotguard

sealed interface UploadResult {
    data class Success(val uploadJobId: String?) : UploadResult
    data class Error(val message: String, val telemetryDetail: String? = null) : UploadResult
    data object Unauthorized : UploadResult
}
