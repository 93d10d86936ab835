package com.galsavik.pilotguard

import android.content.Context

internal object IncidentApi {
    /** Posts the incident report to backend_incident_endpoint, as ArrestApi does its own. */
    suspend fun submitReport(
        context: Context,
        session: PairingSession,
        shiftId: String,
        flightDate: String,
        pilotName: String,
        description: String,
        uploadedJobIds: List<String>,
    ): IncidentResult = ArrestApi.postReport(
        context, R.string.backend_incident_endpoint, session, shiftId, flightDate, pilotName, description, uploadedJobIds,
    )?.let { IncidentResult.Error(it) } ?: IncidentResult.Success
}
