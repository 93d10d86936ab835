/*
 * Runs one update check guarded by autoUpdateChecked, publishing its progress and result through
 * the shared Compose states.
 */
package com.galsavik.pilotguard

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun autoUpdateCheck(
    context: Context,
    autoUpdateChecked: MutableState<Boolean>,
    isCheckingForUpdate: MutableState<Boolean>,
    updateCheckState: MutableState<UpdateCheckResult?>,
) {
    if (!autoUpdateChecked.value) {
        // Set before suspending, so a second call during the check finds it true and skips.
        autoUpdateChecked.value = true
        isCheckingForUpdate.value = true
        updateCheckState.value = UpdateChecker.checkForUpdate(context)
        isCheckingForUpdate.value = false
    }
}
