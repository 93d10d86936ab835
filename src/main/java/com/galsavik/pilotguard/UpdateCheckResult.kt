package com.galsavik.pilotguard

internal sealed interface UpdateCheckResult {
    data object UpToDate : UpdateCheckResult
    data class UpdateAvailable(val latestVersion: String, val downloadUrl: String) : UpdateCheckResult
    data class Failed(val message: String) : UpdateCheckResult
}
