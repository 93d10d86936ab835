package com.galsavik.pilotguard

/**
 * Steps of an arrest report, from Form through upload and submission.
 */
private enum class ArrestStep {
    Form,
    Uploading,
    Submitting,
    Success,
    Error,
}
