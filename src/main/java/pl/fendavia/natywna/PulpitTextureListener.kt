/*
 * Drives a session from a TextureView. Each time the texture becomes available, a new Surface is
 * wrapped around it and a full session start runs. When the texture is destroyed, the session is
 * ended and that Surface is released. Unlike the SurfaceHolder variant, there is no reuse path, so
 * every availability starts a session from scratch.
 */
package pl.fendavia.natywna

import android.graphics.SurfaceTexture
import android.os.Handler
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.MutableState
import pl.fendavia.lacze.DzwiekKanal
import pl.fendavia.lacze.ObrazPulpitu
import pl.fendavia.lacze.PulpitGesty
import pl.fendavia.lacze.PulpitSesja

internal class PulpitTextureListener(
    private val sesjaSkonczona: BooleanArray, private val testowy: Boolean,
    private val zdarzenia: PulpitSesja.Zdarzenia, private val r: EkranPulpitRzeczy,
    private val pomiar: Boolean, private val glowny: Handler,
    private val obrazRozm: MutableState<Pair<Int, Int>>, private val gesty: PulpitGesty,
    private val maObraz: MutableState<Boolean>, private val komunikat: MutableState<String>,
    private val jakosc: MutableState<String>, private val fps: MutableState<Int>,
    private val trybObrazu: MutableState<String>, private val obrazLeci: MutableState<ObrazPulpitu?>,
    private val kanalDz: Array<DzwiekKanal?>, private val glosnikDz: KompGlosnik,
    private val trzymajUi: MutableState<Boolean>, private val prawyUi: MutableState<Boolean>,
) : TextureView.SurfaceTextureListener {
    /**
     * The Surface built in onSurfaceTextureAvailable, kept only so it can be released on destroy;
     * null before the first availability and after destruction.
     */
    private var pow: Surface? = null

    override fun onSurfaceTextureAvailable(t: SurfaceTexture, w: Int, h: Int) {
        val powStart = Surface(t).also { pow = it }
        ekranPulpitStartSesji(
            sesjaSkonczona, testowy, zdarzenia, r, pomiar, glowny, obrazRozm, gesty, maObraz,
            komunikat, jakosc, fps, trybObrazu, obrazLeci, powStart,
        )
    }

    override fun onSurfaceTextureSizeChanged(t: SurfaceTexture, w: Int, h: Int) {}

    override fun onSurfaceTextureDestroyed(t: SurfaceTexture): Boolean {
        // The session is ended first, while the Surface it was started with has not yet been
        // released.
        ekranPulpitKoniecSesji(kanalDz, glosnikDz, r, gesty, trzymajUi, prawyUi)
        // Returning true lets the TextureView release the SurfaceTexture itself, since nothing
        // here uses it after this callback.
        pow?.release(); pow = null; return true
    }

    override fun onSurfaceTextureUpdated(t: SurfaceTexture) { r.naEkranie++ }
}
