/*
 * Handles desktop session callbacks: each frame goes to the decoder, and the speaker gets a
 * matching delay; session end is posted to the main handler, where gesture, UI and audio state is
 * reset and a message is picked from the reason. The one-element arrays sesjaSkonczona and kanalDz
 * are mutable cells shared with the code that created this object.
 */
package pl.fendavia.natywna

import android.os.Handler
import androidx.compose.runtime.MutableState
import pl.fendavia.lacze.DzwiekKanal
import pl.fendavia.lacze.KlatkaPulpitu
import pl.fendavia.lacze.PulpitGesty
import pl.fendavia.lacze.PulpitSesja
import pl.fendavia.lacze.TrybyPulpitu

/**
 * Zdarzenia połączenia pulpitu; koniec sesji obsługujemy na głównym wątku.
 */
internal class ZdarzeniaPulpitu(
    private val r: EkranPulpitRzeczy,
    private val glosnik: KompGlosnik,
    private val glowny: Handler,
    private val gesty: PulpitGesty,
    private val sesjaSkonczona: BooleanArray,
    private val kanalDz: Array<DzwiekKanal?>,
    private val trzymajUi: MutableState<Boolean>,
    private val prawyUi: MutableState<Boolean>,
    private val komunikat: MutableState<String>,
) : PulpitSesja.Zdarzenia {
    override fun klatka(k: KlatkaPulpitu) {
        val sesja = r.sesja
        // Duży zapas przy wybranym trybie: obraz i dźwięk idą z opóźnieniem.
        val duzy = sesja?.trybWybrany != null && sesja.obraz?.zapas == "duzy"
        // The picture gets 200 ms and the speaker 230 ms, so in this mode sound is delayed 30 ms
        // more than picture.
        r.dekoder?.podajKino(k, if (duzy) TrybyPulpitu.ZAPAS_KINO else 0L)
        glosnik.opoznij(if (duzy) TrybyPulpitu.DZWIEK_KINO else 0)
    }
    override fun koniec(powod: String) {
        // Every step below runs later on the thread of glowny, not on the caller's thread.
        glowny.post {
            gesty.zeruj(); trzymajUi.value = false; prawyUi.value = false
            sesjaSkonczona[0] = true
            // The slot is emptied after stop, so other holders of kanalDz see that no channel is
            // left.
            kanalDz[0]?.stop(); kanalDz[0] = null
            glosnik.stop(); PulpitStan.dzwiekWTelefonie = false
            // Every reset above still runs when the desktop is closed; only the message is
            // skipped.
            if (!PulpitStan.otwarty) return@post  // pulpit zamknięty: bez komunikatu
            // "zajete" and "wideo" give the same text, and any unknown reason, the empty string
            // included, gets the general connection-lost message.
            komunikat.value = when (powod) {
                "pin" -> tr("Zły PIN. Połącz telefon z komputerem jeszcze raz.", "Wrong PIN. Connect the phone to the computer again.")
                "blokada" -> tr("Za dużo prób PIN-u. Poczekaj minutę.", "Too many PIN attempts. Wait a minute.")
                "zajete" -> tr("Komputer nie może teraz nagrywać ekranu.", "The computer can't record the screen right now.")
                "wideo" -> tr("Komputer nie może teraz nagrywać ekranu.", "The computer can't record the screen right now.")
                "udp" -> tr("Obraz przez sieć domową nie ruszył (UDP).", "The picture didn't start over the home network (UDP).")
                "przejete" -> tr("Pulpit otwarto na innym urządzeniu.", "The desktop was opened on another device.")
                else -> tr("Połączenie z komputerem przerwane.", "Connection to the computer lost.")
            }
        }
    }
}
