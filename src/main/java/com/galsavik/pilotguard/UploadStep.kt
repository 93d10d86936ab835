/*
 * Names the five upload stages, from file selection through to outcome.
 */
package com.galsavik.pilotguard

enum class UploadStep {
    SelectFile,
    EnterDetails,
    Uploading,
    Success,
    Error
}
