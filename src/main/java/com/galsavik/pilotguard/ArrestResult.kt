package com.galsavik.pilotguard

internal sealed interface ArrestResult {
    data object Success : ArrestResult
    data class Error(val message: String) : ArrestResult
}
