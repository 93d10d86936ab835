package com.galsavik.pilotguard

internal sealed interface IncidentResult {
    data object Success : IncidentResult
    data class Error(val message: String) : IncidentResult
}
