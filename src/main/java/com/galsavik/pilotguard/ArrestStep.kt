/*
 * Names five arrest report stages, from the form through uploading and submitting to success or
 * error.
 */
package com.galsavik.pilotguard

internal enum class ArrestStep {
    Form,
    Uploading,
    Submitting,
    Success,
    Error,
}
