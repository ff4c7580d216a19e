/*
 * Ties a SurfaceHolder's lifecycle to the session and decoder kept in the shared
 * EkranPulpitRzeczy. Destroying the surface stops and drops only the decoder and leaves r.sesja
 * alive. The next surfaceCreated therefore reuses that session instead of starting a new one.
 */
package pl.fendavia.natywna

import android.os.Handler
import android.view.SurfaceHolder
import androidx.compose.runtime.MutableState
import pl.fendavia.lacze.ObrazPulpitu
import pl.fendavia.lacze.PulpitGesty
import pl.fendavia.lacze.PulpitSesja

// Powierzchnia dla dekodera. Bez sesji uruchamia nową; gdy sesja już trwa,
// tworzy nowy dekoder i prosi o klatkę kluczową.
internal class PulpitSurfaceCallback(
    private val r: EkranPulpitRzeczy, private val sesjaSkonczona: BooleanArray, private val testowy: Boolean,
    private val zdarzenia: PulpitSesja.Zdarzenia, private val pomiar: Boolean, private val glowny: Handler,
    private val obrazRozm: MutableState<Pair<Int, Int>>, private val gesty: PulpitGesty,
    private val maObraz: MutableState<Boolean>, private val komunikat: MutableState<String>,
    private val jakosc: MutableState<String>, private val fps: MutableState<Int>,
    private val trybObrazu: MutableState<String>, private val obrazLeci: MutableState<ObrazPulpitu?>,
) : SurfaceHolder.Callback {
    override fun surfaceCreated(h: SurfaceHolder) {
        // Read once into s so the null check and the later prosKluczowa call use the same session
        // reference.
        val s = r.sesja;
        if (s == null) {
            ekranPulpitStartSesji(sesjaSkonczona, testowy, zdarzenia, r, pomiar, glowny, obrazRozm, gesty, maObraz, komunikat, jakosc, fps, trybObrazu, obrazLeci, h.surface)
        } else {
            // The key-frame request comes after the decoder swap because a fresh decoder cannot
            // decode delta frames until it has seen a key frame.
            ekranPulpitNowyDekoder(r, pomiar, glowny, obrazRozm, gesty, maObraz, h.surface); s.prosKluczowa()
        }
    }
    override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, v: Int) {}
    /**
     * r.sesja is left untouched here, so a recreated surface takes the else branch above.
     */
    override fun surfaceDestroyed(h: SurfaceHolder) { r.dekoder?.stop(); r.dekoder = null }
}
