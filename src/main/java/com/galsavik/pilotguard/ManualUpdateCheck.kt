/*
 * Re-runs the update check every time it is called, stores the result, then clears
 * isCheckingForUpdate, which this function never sets.
 */
package com.galsavik.pilotguard

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun manualUpdateCheck(
    context: Context,
    updateCheckState: MutableState<UpdateCheckResult?>,
    isCheckingForUpdate: MutableState<Boolean>,
) {
    updateCheckState.value = UpdateChecker.checkForUpdate(context)
    isCheckingForUpdate.value = false
}
