/*
 * Three outcomes: an upload URL with optional job ID, unauthorized, or an error message.
 */
package com.galsavik.pilotguard

sealed interface SessionCreateResult {
    data class Ok(val uploadUrl: String, val uploadJobId: String?) : SessionCreateResult
    data object Unauthorized : SessionCreateResult
    data class Error(val message: String) : SessionCreateResult
}
