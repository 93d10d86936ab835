package com.galsavik.pilotguard

// Predicate for the upload state that ends the incident upload wait.
internal fun incidentFinalState(state: UploadServiceState): Boolean = state.isDone
