package com.galsavik.pilotguard

/**
 * Steps of an incident report, from Form through upload and submission.
 */
internal enum class IncidentStep {
    Form,
    Uploading,
    Submitting,
    Success,
    Error,
}
