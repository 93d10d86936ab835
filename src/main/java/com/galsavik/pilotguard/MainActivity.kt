package com.galsavik.pilotguard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    PilotGuardApp()
                }
            }
        }
    }
}

private enum class Screen { Validating, Pairing, Home, Upload, Incident, Arrest }

@Composable
private fun PilotGuardApp() {
    val context = LocalContext.current
    val store = remember { PairingStore(context) }
    var session by remember { mutableStateOf(store.readSession()) }
    var screen by remember { mutableStateOf(if (session == null) Screen.Pairing else Screen.Validating) }
    var pairingNotice by remember { mutableStateOf<String?>(null) }
    var resuming by remember { mutableStateOf(false) }
    val autoUpdateChecked = remember { mutableStateOf(false) }
    val isCheckingForUpdate = remember { mutableStateOf(false) }
    val updateCheckState = remember { mutableStateOf<UpdateCheckResult?>(null) }

    // Every flow that meets a rejected token comes back to pairing through here.
    val onSessionInvalid: () -> Unit = {
        store.clearSession()
        session = null
        pairingNotice = context.getString(R.string.session_revoked_repair)
        screen = Screen.Pairing
    }

    LaunchedEffect(Unit) {
        session?.let {
            if (PairingApi.validateSession(context, it) == SessionValidationResult.Invalid) {
                onSessionInvalid()
            } else if (UploadPersistence.hasIncomplete(context)) {
                resumeUploads(context)
                resuming = true
                screen = Screen.Upload
            } else {
                screen = Screen.Home
            }
        }
    }
    LaunchedEffect(Unit) { autoUpdateCheck(context, autoUpdateChecked, isCheckingForUpdate, updateCheckState) }

    val current = session
    when {
        screen == Screen.Validating -> Page {
            Text(stringResource(R.string.validating_session))
            CircularProgressIndicator()
        }
        screen == Screen.Pairing || current == null -> PairingScreen(store, pairingNotice) {
            session = it
            pairingNotice = null
            screen = Screen.Home
        }
        screen == Screen.Upload -> UploadScreen(current, resuming, onSessionInvalid) {
            resuming = false
            screen = Screen.Home
        }
        screen == Screen.Incident -> IncidentReportScreen(current, onSessionInvalid) { screen = Screen.Home }
        screen == Screen.Arrest -> ArrestReportScreen(current, onSessionInvalid) { screen = Screen.Home }
        else -> HomeScreen(current, isCheckingForUpdate, updateCheckState) { screen = it }
    }
}

@Composable
internal fun Page(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) { content() }
}

@Composable
internal fun Field(state: MutableState<String>, label: Int) {
    OutlinedTextField(state.value, { state.value = it }, label = { Text(stringResource(label)) })
}

@Composable
private fun PairingScreen(store: PairingStore, notice: String?, onPaired: (PairingSession) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pairState = remember { mutableStateOf<PairUiState>(PairUiState.Idle) }
    val pairingCode = remember { mutableStateOf("") }
    val deviceLabel = remember { mutableStateOf("") }
    Page {
        Text(stringResource(R.string.screen_title), style = MaterialTheme.typography.headlineMedium)
        notice?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Field(pairingCode, R.string.pairing_code_label)
        Field(deviceLabel, R.string.device_label_input_label)
        Button(
            onClick = {
                scope.launch {
                    var paired: PairingSession? = null
                    submitPairing(
                        onPair = { code, label ->
                            when (val result = PairingApi.pairDevice(context, code, store.installationId(), label)) {
                                is PairResult.Success -> {
                                    paired = result.session
                                    PairUiState.Success
                                }
                                is PairResult.Error -> PairUiState.Error(result.message)
                            }
                        },
                        pairState = pairState,
                        pairingCode = pairingCode,
                        deviceLabel = deviceLabel,
                    )
                    paired?.let {
                        store.saveSession(it)
                        onPaired(it)
                    }
                }
            },
            enabled = pairState.value != PairUiState.Loading,
        ) { Text(stringResource(R.string.pair_device)) }
        when (val state = pairState.value) {
            PairUiState.Loading -> CircularProgressIndicator()
            is PairUiState.Error -> Text(
                state.message.ifBlank { stringResource(R.string.pairing_failed) },
                color = MaterialTheme.colorScheme.error,
            )
            else -> {}
        }
    }
}

@Composable
private fun HomeScreen(
    session: PairingSession,
    isCheckingForUpdate: MutableState<Boolean>,
    updateCheckState: MutableState<UpdateCheckResult?>,
    onOpen: (Screen) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    Page {
        Text(stringResource(R.string.screen_title), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.screen_subtitle))
        Text(stringResource(R.string.paired_status))
        session.companyLabel?.let { Text(stringResource(R.string.company_label, it)) }
        session.deviceLabel?.let { Text(stringResource(R.string.device_label, it)) }
        Button(onClick = { onOpen(Screen.Upload) }) { Text(stringResource(R.string.upload_title)) }
        Button(onClick = { onOpen(Screen.Incident) }) { Text(stringResource(R.string.incident_report_button)) }
        Button(onClick = { onOpen(Screen.Arrest) }) { Text(stringResource(R.string.arrest_report_button)) }
        Button(
            onClick = {
                isCheckingForUpdate.value = true
                scope.launch { manualUpdateCheck(context, updateCheckState, isCheckingForUpdate) }
            },
            enabled = !isCheckingForUpdate.value,
        ) { Text("Check for update") }
        if (isCheckingForUpdate.value) CircularProgressIndicator()
        when (val result = updateCheckState.value) {
            UpdateCheckResult.UpToDate -> Text("PilotGuard is up to date.")
            is UpdateCheckResult.UpdateAvailable -> {
                Text("Version ${result.latestVersion} is available.")
                Button(onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(result.downloadUrl)))
                }) { Text("Download update") }
            }
            is UpdateCheckResult.Failed -> Text(result.message)
            null -> {}
        }
    }
}
