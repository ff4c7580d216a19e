/*
 * Holds scene state as a singleton: the saved scenes loaded from SharedPreferences, the scene
 * being edited and the menu targets, all as Compose state. Edits go through Sceny, and
 * zapiszWszystkie persists and publishes them. Running a scene asks Sceny.plan for steps against
 * the currently active positions. It applies slider steps at once and sends open requests either
 * immediately or later on a main-thread handler. A counter of pending opens blocks a second run
 * and produces one failure summary after the last reply. start must run first so that saves reach
 * the preferences.
 */
package pl.fendavia.natywna

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pl.fendavia.lacze.Klawisze
import pl.fendavia.lacze.OtwOkno
import pl.fendavia.lacze.OtwPozycja
import pl.fendavia.lacze.Otworz
import pl.fendavia.lacze.Scena
import pl.fendavia.lacze.Sceny
import pl.fendavia.lacze.Wynik

object ScenyStan {
    /** Zapisane sceny. */
    var sceny by mutableStateOf<List<Scena>>(emptyList())
        private set

    /** Scena otwarta w edytorze. */
    var edytowana by mutableStateOf<Scena?>(null)

    var menuDla by mutableStateOf<OtwPozycja?>(null)

    var menuOkno by mutableStateOf<OtwOkno?>(null)

    /**
     * Delayed steps and the 429 retry are posted here, so they run on the main thread.
     */
    private val glowny = Handler(Looper.getMainLooper())

    /** Liczba otwarć z bieżącej sceny, które jeszcze się nie zakończyły. */
    private var biegnie = 0
    var odRazuSceny = false

    private var prefs: SharedPreferences? = null

    fun start(p: SharedPreferences) {
        prefs = p
        sceny = Sceny.zTekstu(p.getString("sceny", null))
        // nazwa sceny po jej id — dla klawiatury
        Klawisze.nazwaSceny = { id -> sceny.firstOrNull { it.id == id }?.nazwa }
    }

    private fun zapiszWszystkie(l: List<Scena>) {
        sceny = l
        // Before start has run, prefs is null and the change stays in memory only. apply writes
        // the preferences asynchronously, and every change also bumps the layout version counter.
        prefs?.edit()?.putString("sceny", Sceny.naTekst(l))?.apply()
        Sterowanie.wersjaUkladu++
    }

    /** Otwiera edytor nowej sceny; z `zPozycja` scena od razu zawiera ten program. */
    fun nowa(zPozycja: OtwPozycja? = null) {
        // The cap is checked before the editor opens, so the user is told at once instead of after
        // filling in a scene.
        if (sceny.size >= Sceny.MAX_SCEN) {
            OtworzStan.info = "Scen może być najwyżej 12"
            return
        }
        val zalazek =
            Scena(
                id = Sceny.noweId(sceny.map { it.id }, System.nanoTime() xor System.currentTimeMillis()),
                nazwa = "",
                pozycje = listOfNotNull(zPozycja?.id),
            )
        edytowana = zalazek
    }

    /** Zapis z edytora; `false` = scena nie przeszła walidacji i edytor zostaje otwarty. */
    fun zapisz(s: Scena): Boolean {
        // A null from Sceny.zapisz leaves the list, the preferences and the open editor untouched.
        val l = Sceny.zapisz(sceny, s) ?: return false
        zapiszWszystkie(l)
        edytowana = null
        return true
    }

    fun usun(id: String) {
        zapiszWszystkie(Sceny.usun(sceny, id))
        edytowana = null
    }

    /** Dopisuje program do sceny i pokazuje wynik. */
    fun dodaj(s: Scena, p: OtwPozycja) {
        val nowa = Sceny.dodajPozycje(s, p.id)
        val info =
            when {
                // The duplicate check comes first, so re-adding a program to a full scene reports
                // it as already present rather than hitting the 8-program limit.
                s.pozycje.contains(p.id) -> "„${p.nazwa.take(30)}” już jest w scenie ${s.nazwa}"
                nowa == null -> "W scenie może być najwyżej 8 programów"
                else -> {
                    val l = Sceny.zapisz(sceny, nowa)
                    zapiszWszystkie(l ?: sceny)
                    "Dodane do sceny ${s.nazwa}"
                }
            }
        OtworzStan.info = info
        Sterowanie.wibruj(10)
    }

    /** Uruchamia scenę po id; scena mogła już zostać usunięta. */
    fun uruchom(id: String) {
        val s = sceny.firstOrNull { it.id == id }
        if (s == null) Sterowanie.pokaz(tr("Tej sceny już nie ma", "This scene is gone"), zly = true)
        else uruchom(s)
    }

    /** Uruchamia scenę: ustawia suwaki i otwiera programy z opóźnieniami z planu. */
    fun uruchom(s: Scena) {
        // Pending opens from an earlier run make this return silently, so a second scene cannot
        // start while the first is still opening programs.
        if (biegnie > 0) return
        val aktywne = OtworzStan.pozycje.map { it.id }.toSet()
        val plan = Sceny.plan(s, aktywne)
        if (plan.kroki.isEmpty()) {
            Sterowanie.pokaz(
                tr("W scenie nie ma nic z listy komputera", "Nothing in this scene is on the computer's list"),
                zly = true,
            )
            return
        }
        Sterowanie.wibruj(10)
        OtworzStan.zamknijEkran()
        Sterowanie.pokaz(
            tr("Scena: ", "Scene: ") + s.nazwa +
                if (plan.pominiete > 0) {
                    tr(" (pominięto ${plan.pominiete})", " (${plan.pominiete} skipped)")
                } else {
                    ""
                },
            ms = 2000,
        )
        val open = plan.kroki.filterIsInstance<Sceny.Krok.Otworz>()
        // The counter covers every open step, delayed ones included, so it stays above zero until
        // each one has reported back, retries included.
        biegnie = open.size
        var blednych = 0

        fun koniec(z: Boolean) {
            if (!z) blednych++
            if (--biegnie == 0 && blednych > 0) {
                Sterowanie.pokaz(
                    tr(
                        "Scena ${s.nazwa}: nie otworzyło się $blednych z ${open.size}",
                        "Scene ${s.nazwa}: $blednych of ${open.size} didn't open",
                    ),
                    zly = true,
                )
            }
        }

        for (krok in plan.kroki) {
            // ustawienie suwaka — od razu, bez sieci
            if (krok is Sceny.Krok.Ustaw) {
                Sterowanie.suwak(krok.cel, krok.wartosc)
                continue
            }
            // Any step that is not Ustaw is handled as an open.
            val k = (krok as Sceny.Krok.Otworz).id
            // z marks the first attempt, and only that attempt may schedule a retry.
            fun wyslij(z: Boolean) {
                val cialo = Otworz.cialoId(k)
                if (cialo == null) {
                    koniec(false)
                    return
                }
                Pilot.wyslij("/api/otworz", cialo, true) { w ->
                    when {
                        w is Wynik.Ok -> {
                            OtworzStan.policz(k)
                            koniec(true)
                        }
                        // 429: zbyt częste żądania — jedna ponowna próba po chwili
                        w is Wynik.Blad && w.kod == 429 && z -> {
                            // koniec is not called here. The retried request reports the outcome,
                            // and because it passes false, a second 429 counts as a failure.
                            glowny.postDelayed({ wyslij(false) }, 1_200L)
                        }
                        else -> koniec(false)
                    }
                }
            }
            // Each delay is measured from this loop, not from the previous step, since all the
            // posts happen here together.
            if (krok.poMs == 0L) wyslij(true) else glowny.postDelayed({ wyslij(true) }, krok.poMs)
        }
    }
}
