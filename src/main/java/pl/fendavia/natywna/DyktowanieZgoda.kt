/*
 * Handles one press of the dictation button as a pointer gesture. Without microphone permission it
 * only launches the request and waits for the finger to lift. Otherwise a tap toggles continuous
 * recording, and a hold calls trzymaj() on press and pusc() on lift.
 */
package pl.fendavia.natywna

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.core.content.ContextCompat

private fun maZgode(ctx: Context): Boolean =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

// Gest przycisku na ekranie dyktowania.
internal suspend fun AwaitPointerEventScope.gestDyktowania(prosba: ManagedActivityResultLauncher<String, Boolean>, zgoda: MutableState<Boolean>, ctx: Context) {
    awaitFirstDown()
    // Picks up a permission that was granted outside the launcher.
    if (!zgoda.value && maZgode(ctx)) zgoda.value = true
    if (!zgoda.value) {                  // bez zgody na mikrofon — tylko prośba o nią
        prosba.launch(Manifest.permission.RECORD_AUDIO)
        waitForUpOrCancellation()
        return
    }
    // tryb ciągły (albo trwa nagrywanie ciągłe): stuknięcie włącza / wyłącza nagrywanie
    if (Opcje.dyktCiagle || (Dyktowanie.ciagly && Dyktowanie.nagrywa)) {
        // A cancelled gesture returns null and does not toggle.
        if (waitForUpOrCancellation() != null) Dyktowanie.stuknij()
    } else {                            // przytrzymaj → puść
        Dyktowanie.trzymaj()
        waitForUpOrCancellation()
        Dyktowanie.pusc()
    }
}
