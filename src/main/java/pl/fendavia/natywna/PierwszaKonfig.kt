/*
 * Runs the first-launch setup wizard and keeps its position as Compose state, so screens that read
 * nr and ponownie recompose when they change. KonfigKroki supplies the order of step ids, and krok
 * maps them to fixed Krok objects. Choosing an option only changes the in-memory Opcje fields, and
 * koniec later writes those fields to storage and marks the setup done. A screen is expected to
 * read kroki, move with dalej and wstecz, and let dalej reach koniec.
 */
package pl.fendavia.natywna

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

import pl.fendavia.lacze.KonfigKroki

// Krótka konfiguracja na pierwsze uruchomienie. Lista kroków przychodzi z KonfigKroki.
// Tu zostają tylko treści kroków, opcje i zastosowanie odpowiedzi.
object PierwszaKonfig {

    /**
     * Index into kroki, which dalej lets reach kroki.size, one position past the last step, before
     * the next dalej calls koniec.
     */
    private val nrStan = mutableIntStateOf(0)
    var nr: Int
        get() = nrStan.intValue
        set(v) { nrStan.intValue = v }

    /**
     * Set by uruchomPonownie and cleared by koniec; while true it forces trzeba and pytajStart to
     * true.
     */
    private val ponownieStan = mutableStateOf(false)
    var ponownie: Boolean
        get() = ponownieStan.value
        set(v) { ponownieStan.value = v }

    // Konfiguracja była już kiedyś przechodzona, a układ nie jest „rosnie”
    // (i nie uruchomiono jej ponownie): wtedy nie pytamy o start.
    private val innyUklad: Boolean
        get() = !ponownie && Opcje.konfigDawna && Opcje.uklad != "rosnie"

    val kartaUGory: Boolean get() = Opcje.przyciskiUGory

    // Czy pytamy o start: tylko gdy użytkownik nie ma już innego układu.
    val pytajStart: Boolean get() = !innyUklad

    // Identyfikatory kroków z KonfigKroki; nieznane pomijamy.
    val kroki: List<Krok> get() = KonfigKroki.lista(pytajStart).mapNotNull { krok(it) }

    /**
     * Unknown ids give null, so the mapNotNull in kroki drops them. kroki is rebuilt on every
     * read, so its size can change with Opcje while nr stays as it is.
     */
    private fun krok(id: String): Krok? = when (id) {
        "kolor" -> krokKolor
        "start" -> krokStart
        "glosnosc" -> krokGlosnosc
        "napisy" -> krokNapisy
        "dol" -> krokDol
        "pad" -> krokPad
        else -> null
    }

    /**
     * Has no options; the colour count is read from Motywy.DO_WYBORU each time the text is built.
     */
    private val krokKolor = Krok("kolor",
        { tr("Twój kolor", "Your color") },
        { val n = Motywy.DO_WYBORU.size; tr("$n kolorów z naszej palety", "$n colors from our palette") },
        { tr("Ustawienia → Wygląd", "Settings → Look") },
        emptyList())

    /**
     * Only explains the pad and offers no choice.
     */
    private val krokPad = Krok("pad",
        { tr("Pad to Twoja myszka", "The pad is your mouse") },
        { tr("Przesuń palcem: kursor jedzie po komputerze. Stuknij: klik. Dwa palce: przewijanie.", "Slide a finger: the cursor moves on the computer. Tap: click. Two fingers: scroll.") },
        { tr("Ustawienia → Pad i przewijanie", "Settings → Pad and scrolling") },
        emptyList())

    // Sama nawigacja (jak przełączasz ekrany): pasek dolny albo gest.
    // Ekran startowy to osobne pytanie (krokStart).
    private val krokDol = Krok("dol",
        { tr("Jak przełączasz ekrany?", "How do you switch screens?") },
        { tr("Ekrany to Pilot, Media, Schowek i inne.", "Screens are Remote, Media, Clipboard and more.") },
        { tr("Ustawienia → Przyciski → Pasek z zakładkami", "Settings → Buttons → Tab bar") },
        listOf(
            Opcja("zakladki", { tr("Zakładki", "Tabs") }, { tr("Pasek z zakładkami na dole, zawsze widać wszystkie ekrany", "A tab bar at the bottom, all screens always visible") }, { Opcje.wyspaDolna }) { Opcje.wyspaDolna = true },
            Opcja("gest", { tr("Gest", "Gesture") }, { tr("Przesuń palcem po przycisku na dole w lewo albo w prawo", "Slide your finger left or right on the button at the bottom") }, { !Opcje.wyspaDolna }) { Opcje.wyspaDolna = false }
        ))

    /**
     * Each option writes one of three rosnieStart values. This step is looked up only through the
     * id list that KonfigKroki.lista builds from pytajStart.
     */
    private val krokStart = Krok("start",
        { tr("Ile przycisków widać na start?", "How many buttons on start?") },
        { tr("Resztę zawsze wysuniesz strzałką albo palcem.", "You can always slide out the rest with the arrow or your finger.") },
        { tr("Ustawienia → Przyciski → Zaawansowane → Widok na start", "Settings → Buttons → Advanced → View on start") },
        listOf(
            Opcja("czysto", { tr("Prosty", "Simple") }, { tr("Sam pad, przyciski schowane", "Just the pad, buttons hidden") }, { Opcje.rosnieStart == "czysto" }) { Opcje.rosnieStart = "czysto" },
            Opcja("rzad", { tr("Zwykły", "Regular") }, { tr("Pad i jeden rząd przycisków", "The pad and one row of buttons") }, { Opcje.rosnieStart == "rzad" }) { Opcje.rosnieStart = "rzad" },
            Opcja("wszystko", { tr("Pełny", "Full") }, { tr("Wszystkie przyciski od razu", "All buttons right away") }, { Opcje.rosnieStart == "wszystko" }) { Opcje.rosnieStart = "wszystko" }
        ))

    private val krokGlosnosc = Krok("glosnosc",
        { tr("Przyciski głośności w telefonie", "Volume buttons on the phone") },
        { tr("Te z boku telefonu.", "The ones on the side of the phone.") },
        { tr("Ustawienia → Telefon", "Settings → Phone") },
        listOf(
            Opcja("komputer", { tr("Komputer", "Computer") }, { tr("Zmieniają głośność komputera", "They change the computer volume") }, { Opcje.klawiszeGlosnosci }) { Opcje.klawiszeGlosnosci = true },
            Opcja("telefon", { tr("Telefon", "Phone") }, { tr("Działają jak zawsze", "They work as usual") }, { !Opcje.klawiszeGlosnosci }) { Opcje.klawiszeGlosnosci = false }
        ))

    /**
     * "Z opisem" counts as selected for any napisy value other than "nie". Choosing it also turns
     * the "czysty" shape back into "zwykly", while icons only always forces "czysty".
     */
    private val krokNapisy = Krok("napisy",
        { tr("Opis pod przyciskami?", "Labels under buttons?") },
        { tr("Na start łatwiej z opisem. Gdy zapamiętasz ikony, wyłącz go.", "Labels help at first. Turn them off once you know the icons.") },
        { tr("Ustawienia → Przyciski → Napisy na przyciskach", "Settings → Buttons → Button labels") },
        listOf(
            Opcja("tak", { tr("Z opisem", "With labels") }, { tr("Ikona i słowo pod nią", "An icon with a word under it") }, { Opcje.napisy != "nie" }) { Opcje.napisy = "tak"; if (Opcje.ksztalt == "czysty") Opcje.ksztalt = "zwykly" },
            Opcja("nie", { tr("Same ikony", "Icons only") }, { tr("Czyściej i więcej miejsca", "Cleaner, more room") }, { Opcje.napisy == "nie" }) { Opcje.napisy = "nie"; Opcje.ksztalt = "czysty" }
        ))

    /**
     * After koniec, konfigGotowa is true, so this is false unless ponownie is set. Either way it
     * needs Pilot.zalogowany.
     */
    val trzeba: Boolean get() = (ponownie || !Opcje.konfigGotowa) && Pilot.zalogowany

    /**
     * With 3 steps, nr goes 0→1→2→3, and the fourth call runs koniec. It vibrates on every call.
     */
    fun dalej() { if (nr < kroki.size) nr++ else koniec(); Sterowanie.wibruj(10) }
    /**
     * Stops at 0 but still vibrates.
     */
    fun wstecz() { if (nr > 0) nr-- ; Sterowanie.wibruj(10) }
    fun uruchomPonownie() { nr = 0; ponownie = true }

    fun koniec() {
        if (pytajStart && Opcje.uklad != "rosnie") Opcje.ustawUklad("rosnie")
        // The options only changed fields, so every value that a step can change is saved here,
        // including ksztalt from the labels step.
        Opcje.zapisz("wyspaDolna", Opcje.wyspaDolna)
        Opcje.zapisz("rosnieStart", Opcje.rosnieStart)
        Opcje.zapisz("klawiszeGlosnosci", Opcje.klawiszeGlosnosci)
        Opcje.zapisz("napisy", Opcje.napisy); Opcje.zapisz("ksztalt", Opcje.ksztalt)
        // Setting konfigDawna means that a later run started without ponownie skips the start
        // question when the layout is not "rosnie".
        Opcje.konfigGotowa = true; Opcje.zapisz("konfigStart2", true); Opcje.konfigDawna = true; Opcje.zapisz("konfigRosnie", true)
        ponownie = false; nr = 0
    }

    /**
     * Texts are lambdas, so tr picks the language whenever they are read.
     */
    class Krok(val id: String, val tytul: () -> String, val opis: () -> String, val gdzie: () -> String, val opcje: List<Opcja>)
    /**
     * wybrana reads the current Opcje value, and wybierz changes it in memory only.
     */
    class Opcja(val id: String, val nazwa: () -> String, val opis: () -> String, val wybrana: () -> Boolean, val wybierz: () -> Unit)
}
