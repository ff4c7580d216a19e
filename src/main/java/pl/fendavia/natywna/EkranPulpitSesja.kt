/*
 * Session steps of the remote-desktop screen, shared by its SurfaceView and TextureView callbacks
 * and its dispose effect: start a session against a fresh decoder, swap only the decoder when the
 * surface is recreated, end the session with its sound, and lay the picture and the cursor out on
 * the scene. All of them act on the one EkranPulpitRzeczy the screen keeps.
 */
package pl.fendavia.natywna

import android.media.Image
import android.os.Handler
import android.os.SystemClock
import android.view.Surface
import android.widget.FrameLayout
import androidx.compose.runtime.MutableState
import pl.fendavia.lacze.DzwiekKanal
import pl.fendavia.lacze.ObrazPulpitu
import pl.fendavia.lacze.PulpitGesty
import pl.fendavia.lacze.PulpitSesja

/**
 * Nowa sesja pulpitu na powierzchni [pow]: świeży dekoder, sesja z Pilota (albo testowa z adresu i
 * PIN-u pomiaru) i ustawienia obrazu z serwera przepisane do stanów ekranu na głównym wątku.
 * Bez połączenia z komputerem sesji nie ma, a [komunikat] to mówi.
 */
internal fun ekranPulpitStartSesji(
    sesjaSkonczona: BooleanArray, testowy: Boolean, zdarzenia: PulpitSesja.Zdarzenia,
    r: EkranPulpitRzeczy, pomiar: Boolean, glowny: Handler,
    obrazRozm: MutableState<Pair<Int, Int>>, gesty: PulpitGesty,
    maObraz: MutableState<Boolean>, komunikat: MutableState<String>,
    jakosc: MutableState<String>, fps: MutableState<Int>,
    trybObrazu: MutableState<String>, obrazLeci: MutableState<ObrazPulpitu?>,
    pow: Surface,
) {
    sesjaSkonczona[0] = false
    maObraz.value = false
    ekranPulpitNowyDekoder(r, pomiar, glowny, obrazRozm, gesty, maObraz, pow)
    val adres = PulpitStan.pomiarAdres
    val s = if (testowy && adres != null) PulpitSesja.doTestow(adres, PulpitStan.pomiarPin, zdarzenia, PulpitStan.testWs)
        else Pilot.pulpitSesja(zdarzenia)
    if (s == null) {
        komunikat.value = tr("Najpierw połącz się z komputerem", "Connect to the computer first")
        sesjaSkonczona[0] = true
        return
    }
    s.naObraz = { o ->
        glowny.post {
            obrazLeci.value = o
            jakosc.value = o.jakosc
            fps.value = o.fps
            trybObrazu.value = s.trybWybrany ?: o.syt
        }
    }
    r.sesja = s
    r.pomiarOd = SystemClock.uptimeMillis()
    r.naEkranie = 0
    s.start()
}

/**
 * Dekoder na powierzchni [pow] w miejsce poprzedniego. Rozmiar obrazu trafia do [obrazRozm] i
 * układa scenę, pierwsza pokazana klatka ustawia [maObraz]; przy [pomiarze] każda klatka
 * wyjściowa liczy się jako dotarła na ekran.
 */
internal fun ekranPulpitNowyDekoder(
    r: EkranPulpitRzeczy, pomiar: Boolean, glowny: Handler,
    obrazRozm: MutableState<Pair<Int, Int>>, gesty: PulpitGesty,
    maObraz: MutableState<Boolean>, pow: Surface,
) {
    r.dekoder?.stop()
    r.dekoder = Dekoder(
        pow,
        rozmiar = { w, h ->
            glowny.post {
                r.obrazW = w; r.obrazH = h
                obrazRozm.value = w to h
                ekranPulpitUloz(r, gesty)
            }
        },
        pokazana = { if (!maObraz.value) glowny.post { maObraz.value = true } },
        pomiar = if (pomiar) { _: Image -> r.naEkranie++ } else null,
        hz = { r.sesja?.hz?.toFloat() ?: 0f },
    )
}

/**
 * Koniec sesji: puszcza gesty i przyciski, zatrzymuje dźwięk pulpitu, sesję i dekoder. Można
 * wołać wiele razy; drugi raz nie ma już czego zatrzymać.
 */
internal fun ekranPulpitKoniecSesji(
    kanalDz: Array<DzwiekKanal?>, glosnikDz: KompGlosnik, r: EkranPulpitRzeczy,
    gesty: PulpitGesty, trzymajUi: MutableState<Boolean>, prawyUi: MutableState<Boolean>,
) {
    gesty.zeruj(); trzymajUi.value = false; prawyUi.value = false
    kanalDz[0]?.stop(); kanalDz[0] = null
    glosnikDz.stop(); PulpitStan.dzwiekWTelefonie = false
    r.sesja?.stop(); r.sesja = null
    r.dekoder?.stop(); r.dekoder = null
}

/**
 * Układa scenę: geometria widoku i obrazu do gestów, potem widok obrazu ([r.sv]) na prostokącie
 * obrazu po powiększeniu i kursor ([r.kur]) w jego punkcie. Bez klatki albo bez widoku — nic.
 */
internal fun ekranPulpitUloz(r: EkranPulpitRzeczy, gesty: PulpitGesty) {
    val scena = r.scena ?: return
    val w = scena.width.takeIf { it > 0 } ?: r.bazaW
    val h = scena.height.takeIf { it > 0 } ?: r.bazaH
    if (w <= 0 || h <= 0) return
    r.bazaW = w; r.bazaH = h
    gesty.scena(w.toDouble(), h.toDouble(), r.obrazW.toDouble(), r.obrazH.toDouble(), false)
    val o = gesty.obraz() ?: return
    r.obszar = o
    r.sv?.let { v ->
        val lp = (v.layoutParams as? FrameLayout.LayoutParams) ?: FrameLayout.LayoutParams(0, 0)
        lp.width = o[2].toInt().coerceAtLeast(1); lp.height = o[3].toInt().coerceAtLeast(1)
        lp.leftMargin = 0; lp.topMargin = 0
        v.layoutParams = lp
        v.translationX = o[0].toFloat(); v.translationY = o[1].toFloat()
    }
    r.kur?.let { k ->
        val p = gesty.kursorNaScenie() ?: return@let
        k.translationX = p[0].toFloat(); k.translationY = p[1].toFloat()
    }
}
