/*
 * The computer's desktop on the phone (job 117), drawn over any screen while PulpitStan.otwarty.
 * The scene is a FrameLayout holding the picture view (a SurfaceView, or a TextureView when
 * PulpitStan.testTexture) whose callbacks start and end the session, and the cursor arrow. Touch on
 * the scene goes to PulpitGesty, which sends mouse input over the session. Back or the X closes it
 * by clearing PulpitStan.otwarty; PulpitDisposeEffect undoes the rest. Until the picture comes, a
 * button opens the desktop in the phone's browser instead (Pilot.otworzPulpit, home only).
 */
package pl.fendavia.natywna

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import pl.fendavia.lacze.Droga
import pl.fendavia.lacze.DzwiekKanal
import pl.fendavia.lacze.ObrazPulpitu
import pl.fendavia.lacze.PulpitGesty

@Composable
fun EkranPulpit() {
    // When the context is not an Activity this is null, and the window, orientation and volume
    // steps are skipped through ?.
    val akt = LocalContext.current as? Activity
    // The session and decoder callbacks post through this main-thread handler, so Compose states
    // and views change only on the main thread.
    val glowny = remember { Handler(Looper.getMainLooper()) }
    // This one holder keeps the scene, picture view, cursor, session and decoder across
    // recompositions, and every session step shares it.
    val r = remember { EkranPulpitRzeczy() }
    // One-element arrays act as mutable cells that the callbacks can share without being Compose
    // state.
    val sesjaSkonczona = remember { BooleanArray(1) }
    val kanalDz = remember { arrayOfNulls<DzwiekKanal>(1) }
    val glosnikDz = remember { KompGlosnik() }
    val trzymajUi = remember { mutableStateOf(false) }
    val prawyUi = remember { mutableStateOf(false) }
    val komunikat = remember { mutableStateOf("") }
    val obrazRozm = remember { mutableStateOf(r.obrazW to r.obrazH) }
    val maObraz = remember { mutableStateOf(false) }
    val jakosc = remember { mutableStateOf("") }
    val fps = remember { mutableStateOf(0) }
    val trybObrazu = remember { mutableStateOf("") }
    val obrazLeci = remember { mutableStateOf<ObrazPulpitu?>(null) }
    // Bez celu gesty idą jako JSON wejścia przez sesję pulpitu.
    val gesty = remember { PulpitGesty({ SystemClock.uptimeMillis() }, { r.sesja?.wyslij(it) }, { Sterowanie.wibruj(10) }) }
    // The session events use the same holder, speaker, handler, gestures and UI states that the
    // callbacks and the dispose effect use.
    val zdarzenia = remember { ZdarzeniaPulpitu(r, glosnikDz, glowny, gesty, sesjaSkonczona, kanalDz, trzymajUi, prawyUi, komunikat) }
    val testowy = PulpitStan.pomiarAdres != null

    // Back only clears PulpitStan.otwarty. Stopping the session, sound and full screen is left to
    // the dispose effect.
    BackHandler { PulpitStan.otwarty = false }
    DisposableEffect(Unit) {
        // Pełny ekran na czas pulpitu; przywraca go PulpitDisposeEffect.
        val ster = akt?.window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        ster?.hide(WindowInsetsCompat.Type.systemBars())
        // The effect receives the values to restore on close: the activity's volume stream and
        // requested orientation as they are now, and whether the connection uses TUNEL.
        PulpitDisposeEffect(BooleanArray(1), Pilot.droga == Droga.TUNEL, ster, akt, akt?.volumeControlStream,
            akt?.requestedOrientation, kanalDz, glosnikDz, r, gesty, trzymajUi, prawyUi)
    }
    if (PulpitStan.testLupa) LaunchedEffect(Unit) { pulpitOdliczUloz(gesty, r) }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once for this AndroidView, so the views and their callbacks are created
        // only once per visit.
        AndroidView(factory = { c ->
            FrameLayout(c).also { scena ->
                r.scena = scena
                val widok: View = if (PulpitStan.testTexture) TextureView(c).apply {
                    surfaceTextureListener = PulpitTextureListener(sesjaSkonczona, testowy, zdarzenia, r, false, glowny,
                        obrazRozm, gesty, maObraz, komunikat, jakosc, fps, trybObrazu, obrazLeci, kanalDz, glosnikDz, trzymajUi, prawyUi)
                } else SurfaceView(c).apply {
                    holder.addCallback(PulpitSurfaceCallback(r, sesjaSkonczona, testowy, zdarzenia, false, glowny,
                        obrazRozm, gesty, maObraz, komunikat, jakosc, fps, trybObrazu, obrazLeci))
                }
                r.sv = widok
                // The picture view starts at 1×1 pixels. ekranPulpitUloz later sizes and shifts it
                // onto the picture rectangle.
                scena.addView(widok, FrameLayout.LayoutParams(1, 1))
                // The arrow is added after the picture view, so it draws above it.
                r.kur = Strzalka(c).also { scena.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)) }
                // Any change in the scene's size lays the picture and cursor out again.
                scena.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> ekranPulpitUloz(r, gesty) }
                // After each event the scene is laid out again so that zoom and the cursor follow
                // the gesture. Returning true keeps the whole touch stream on the scene.
                scena.setOnTouchListener { _, e -> dotykPulpitu(gesty, e); ekranPulpitUloz(r, gesty); true }
            }
        }, modifier = Modifier.fillMaxSize())
        // This overlay stays until the decoder shows its first frame. Any error text in komunikat
        // replaces the default message.
        if (!maObraz.value) Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(komunikat.value.ifEmpty { tr("Łączę z pulpitem…", "Connecting to the desktop…") },
                color = Color.White, fontSize = 16.sp, textAlign = TextAlign.Center)
            // Bez obrazu w appce: pulpit w przeglądarce telefonu (job 118); błąd zostaje w napisie.
            TextButton(onClick = { Pilot.otworzPulpit()?.let { komunikat.value = it } ?: run { PulpitStan.otwarty = false } }) {
                Text(tr("Otwórz w przeglądarce", "Open in the browser"), color = Color.White)
            }
        }
        IconButton(onClick = { PulpitStan.otwarty = false },
            modifier = Modifier.align(Alignment.TopEnd).safeDrawingPadding().padding(8.dp).size(48.dp)) {
            Ikony.ik("x")?.let { Icon(it, tr("Zamknij pulpit", "Close the desktop"), tint = Color.White) }
        }
    }
}

// Każdy palec osobno: dotknięcie, ruch i puszczenie w pikselach sceny.
private fun dotykPulpitu(gesty: PulpitGesty, e: MotionEvent) {
    when (e.actionMasked) {
        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
            val i = e.actionIndex
            // actionIndex picks the pointer that went down. Its pointer id stays the same for that
            // finger until it lifts.
            gesty.dol(e.getPointerId(i).toLong(), e.getX(i).toDouble(), e.getY(i).toDouble())
        }
        // A single MOVE event carries every pointer, so each one is reported.
        MotionEvent.ACTION_MOVE -> for (i in 0 until e.pointerCount) {
            gesty.ruch(e.getPointerId(i).toLong(), e.getX(i).toDouble(), e.getY(i).toDouble())
        }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> gesty.gora(e.getPointerId(e.actionIndex).toLong())
        // A cancelled gesture drops every tracked finger at once.
        MotionEvent.ACTION_CANCEL -> gesty.zeruj()
    }
}
