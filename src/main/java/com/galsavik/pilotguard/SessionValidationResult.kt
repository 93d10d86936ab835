package com.galsavik.pilotguard

/**
 * Unknown means the backend could not be asked; the pairing is kept.
 */
internal enum class SessionValidationResult {
    Valid,
    Invalid,
    Unknown,
}
