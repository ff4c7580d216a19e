/*
 * Builds two Compose settings sections, one for appearance and one for the touchpad. Each row
 * shows a label, the current value read from shared state and an Info hint, and its callback
 * writes the chosen value back. In the pad section every callback except the magnifier sets the
 * matching Opcje field and then calls Opcje.zapisz with a key spelled like that field, so a new
 * row needs both steps and a matching key. Both sections check once whether Pilot.profil equals
 * "prosty" and hide some rows in that profile.
 */
package pl.fendavia.natywna

import android.app.NotificationManager
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * The image-colour slider caps at 50 when fokus or mniejRuch is on, otherwise at 100, and steps by
 * 5 under fokus, otherwise by 10. The shown value is obrazyKolory clamped to 0..max and rounded to
 * the nearest step: 37 becomes (37+5)/10*10 = 40 with step 10, or (37+2)/5*5 = 35 with step 5.
 * Both caps are multiples of both steps, so rounding never goes past the cap. The LaunchedEffect
 * writes the cap back when the stored value is above it. The picker offers 11 choices, or 6 when
 * only mniejRuch is on.
 */
@Composable
internal fun SekcjaWygladu() {
    // In the simple profile the whole advanced block is hidden, including the slider.
    val prosty = Pilot.profil == "prosty"
    KaruzelaMotywow()
    OpcjaKsztaltow()
    // w trybie prostym bez opcji zaawansowanych
    val ctx = LocalContext.current
    if (!prosty) Zaawansowane(tresc = {
        val mniejRuch = Opcje.mniejRuchu
        val fokus = trybSkupienia(ctx)
        var obrazyKolory by Opcje::obrazyKolory
        // suwak: ile koloru motywu bierze się z obrazu (0% = tylko bazowe kolory)
        // krok 5% przy fokusie, inaczej 10%; przy fokusie lub mniejszym ruchu najwyżej 50%
        val max = if (fokus) 50 else if (mniejRuch) 50 else 100
        val krok = if (fokus) 5 else 10
        val wart = obrazyKolory.coerceIn(0, 100).coerceAtMost(max).let { ((it + krok / 2) / krok) * krok }
        LaunchedEffect(obrazyKolory) { if (obrazyKolory > max) obrazyKolory = max }
        fun opis(it: Int) = when {
            // opis gets the rounded value, so its hint always matches a listed option. Branches
            // are tried in order, so 0 gets the base-only text before any mode check.
            it == 0 -> tr("Tylko bazowe kształty i kolory apki.", "Just the app's base shapes and colors.")
            mniejRuch && it > 50 -> tr("Maks. 50% — wygładzone domówki przy nadaniu osobowości bez budzenia ruchu.", "50% max - smoothed tints that change colours without waking motion.")
            fokus && it > 50 -> tr("Maks. 50% w skupionym obszarze — sama opieka zapamięta Twoje kolory.", "50% max in focus mode - auto guard will remember your colours.")
            // Bands for the other values: up to 33 is a trace, 34 to 66 reflects the picture's
            // mood, and above 66 the image drives the colour. With step 10, 30 falls in the first
            // band and 40 in the second.
            it <= 33 -> tr("Subtelny ślad koloru obrazów (widać, skąd tapeta).", "A subtle trace of the wallpaper colour (hints where it came from).")
            it <= 66 -> tr("Kolory motywu oddają klimat wybranego obrazu.", "Theme colours reflect the mood of your chosen picture.")
            else -> tr("Obraz dyktuje niemal cały kolor motywu; baza zostaje kształtem.", "The image drives almost all theme colour; base stays the shape.")
        }
        OpcjaPola(
            tr("Kolory motywu", "Theme colours"),
            (0..max step krok).map { it to "$it%" },
            wart,
            Info(opis(wart)),
        ) { v -> obrazyKolory = v.coerceAtMost(max).coerceIn(0, 100) }
    })
}

/**
 * The magnifier, mouse-button and scroll-strip toggles always show. Everything inside Zaawansowane
 * is advanced, and rows guarded by prosty appear only outside the simple profile.
 */
@Composable
internal fun SekcjaPada() {
    val prosty = Pilot.profil == "prosty"

    // The magnifier passes the change to Sterowanie.lupaUstaw with false instead of assigning
    // Opcje and calling zapisz itself, so both storing and applying the value go through that
    // call.
    OpcjaWl(tr("Lupa", "Magnifier"), Opcje.lupa, Info(tr("Rozsuń dwa palce na padzie, a ekran komputera się powiększy.", "Spread two fingers on the pad to zoom the computer screen."), "lupa")) { v -> Sterowanie.lupaUstaw(v, false) }
    OpcjaWl(tr("Przyciski myszy", "Mouse buttons"), Opcje.przyciskiMyszy, Info(tr("Lewy i prawy klik na dole pada.", "Left and right click at the bottom of the pad."), "myszy")) { v -> Opcje.przyciskiMyszy = v; Opcje.zapisz("przyciskiMyszy", v) }
    OpcjaWl(tr("Pas przewijania", "Scroll strip"), Opcje.pas, Info(tr("Jedź palcem wzdłuż prawej krawędzi pada, żeby przewijać.", "Slide along the right edge of the pad to scroll."), "pas")) { v -> Opcje.pas = v; Opcje.zapisz("pas", v) }

    // pozostałe ustawienia wskazywania, przewijania i pada
    Zaawansowane {
        // Each pair maps a stored value to its label. The callback stores the picked key as it is,
        // so changing a key such as 0.6 changes what is saved under "kursor".
        OpcjaPola(tr("Szybkość kursora", "Cursor speed"), listOf(0.6 to tr("Wolno", "Slow"), 1.0 to tr("Średnio", "Medium"), 1.5 to tr("Szybko", "Fast")), Opcje.kursor, Info(tr("Jak daleko jedzie kursor, gdy przesuwasz palcem.", "How far the cursor moves when you slide your finger."), ikona = "mouse-pointer")) { v -> Opcje.kursor = v; Opcje.zapisz("kursor", v) }
        OpcjaPola(tr("Przyspieszenie kursora", "Cursor acceleration"), listOf("brak" to tr("Brak", "None"), "lagodne" to tr("Łagodne", "Gentle"), "mocne" to tr("Mocne", "Strong")), Opcje.przyspieszenie, Info(tr("Szybki ruch palcem przesuwa kursor dalej niż wolny.", "A fast swipe moves the cursor further than a slow one."), ikona = "fast-forward")) { v -> Opcje.przyspieszenie = v; Opcje.zapisz("przyspieszenie", v) }
        OpcjaWl(tr("Tryb kciuka", "Thumb mode"), Opcje.kciuk, Info(tr("Szybszy kursor, wygodny, gdy trzymasz telefon jedną ręką.", "A faster cursor for one-handed use."), ikona = "hand")) { v -> Opcje.kciuk = v; Opcje.zapisz("kciuk", v) }
        OpcjaPola(tr("Szybkość przewijania", "Scroll speed"), listOf(1.0 to tr("Wolno", "Slow"), 1.5 to tr("Średnio", "Medium"), 2.5 to tr("Szybko", "Fast")), Opcje.przewSzybkosc, Info(tr("Jak szybko jedzie strona, gdy przewijasz dwoma palcami.", "How fast the page moves when you scroll with two fingers."), ikona = "arrow-up-down")) { v -> Opcje.przewSzybkosc = v; Opcje.zapisz("przewSzybkosc", v) }
        OpcjaWl(tr("Odwróć przewijanie", "Reverse scrolling"), Opcje.odwroc, Info(tr("Zamienia kierunek: palce w górę przewijają stronę w dół.", "Swaps the direction: fingers up scroll the page down."), "odwroc")) { v -> Opcje.odwroc = v; Opcje.zapisz("odwroc", v) }
        // Scroll style and momentum appear only outside the simple profile. The momentum hint ties
        // that option to the "obecna" style.
        if (!prosty) {
            // dwa style przewijania do porównania
            OpcjaPola(tr("Styl przewijania", "Scroll style"), listOf("pierwsza" to tr("Pierwszy", "First"), "obecna" to tr("Obecny", "Current")), Opcje.stylPrzewijania, Info(tr("Dwie wersje przewijania do porównania.", "Two scrolling versions to compare."), ikona = "flask-conical")) { v -> Opcje.stylPrzewijania = v; Opcje.zapisz("stylPrzewijania", v) }
            OpcjaWl(tr("Rozpęd przewijania", "Scroll momentum"), Opcje.rozped, Info(tr("Po puszczeniu palców strona jedzie jeszcze chwilę (styl Obecny).", "The page keeps moving a bit after you let go (Current style)."), ikona = "fast-forward")) { v -> Opcje.rozped = v; Opcje.zapisz("rozped", v) }
        }
        OpcjaWl(tr("Chwyt palcem", "Finger grab"), Opcje.chwyt, Info(tr("Przytrzymaj palec 0,7 s i przeciągnij, jakbyś trzymał lewy przycisk.", "Hold a finger for 0.7 s and drag, like holding the left button."), "chwyt")) { v -> Opcje.chwyt = v; Opcje.zapisz("chwyt", v) }
        // The stored values are "zalezy", "klik" and "tryb"; the second element of each pair is
        // only display text.
        OpcjaPola(tr("Podwójne stuknięcie", "Double tap"), listOf("zalezy" to tr("Zależy", "Depends"), "klik" to tr("Klik", "Click"), "tryb" to tr("Tryb", "Mode")), Opcje.dwaPad, Info(tr("Klik = podwójny klik, Tryb = myszka ⇄ pisanie, Zależy = jak w danym trybie.", "Click = double click, Mode = mouse ⇄ typing, Depends = by mode."), "dwaPad")) { v -> Opcje.dwaPad = v; Opcje.zapisz("dwaPad", v) }
        OpcjaWl(tr("Pad jak strzałki w pisaniu", "Pad as arrows while typing"), Opcje.padTekst, Info(tr("Podczas pisania ruch po padzie przesuwa kursor w tekście.", "While typing, the pad moves the text cursor."), ikona = "text-cursor")) { v -> Opcje.padTekst = v; Opcje.zapisz("padTekst", v) }
        OpcjaWl(tr("Lewa krawędź: pisanie", "Left edge: typing"), Opcje.krawedz, Info(tr("Przesuń palcem od lewej krawędzi, żeby przełączyć myszkę i pisanie.", "Swipe from the left edge to switch mouse and typing."), "lewa")) { v -> Opcje.krawedz = v; Opcje.zapisz("krawedz", v) }
        OpcjaWl(tr("Prawa krawędź: przyciski", "Right edge: buttons"), Opcje.krawedzPrawa, Info(tr("Przesuń palcem od prawej krawędzi, żeby przełączyć pad i przyciski.", "Swipe from the right edge to switch pad and buttons."), "prawa")) { v -> Opcje.krawedzPrawa = v; Opcje.zapisz("krawedzPrawa", v) }
        OpcjaPola(tr("Pad na start", "Pad on start"), listOf("touchpad" to tr("Myszka", "Mouse"), "pisanie" to tr("Pisanie", "Typing")), Opcje.padStart, Info(tr("Co widać po otwarciu appki.", "What you see when the app opens."), ikona = "touchpad")) { v -> Opcje.padStart = v; Opcje.zapisz("padStart", v) }
        // Boolean picker where true keeps the pad as it was before leaving and false starts fresh,
        // as padStart sets it.
        OpcjaPola(tr("Po powrocie do appki", "Back in the app"), listOf(false to tr("Od nowa", "Fresh"), true to tr("Jak było", "As it was")), Opcje.powrotPisanie, Info(tr("Od nowa = pad jak na starcie, Jak było = to, co miałeś przed wyjściem.", "Fresh = pad as on start, As it was = what you had before leaving."), ikona = "undo-2")) { v -> Opcje.powrotPisanie = v; Opcje.zapisz("powrotPisanie", v) }
        // Here true leaves the mouse on the pad after Enter and false stays in typing, so the
        // meaning of true differs from row to row.
        OpcjaPola(tr("Po Enterze w rogu pada", "After Enter in the pad corner"), listOf(true to tr("Myszka", "Mouse"), false to tr("Pisanie", "Typing")), Opcje.enterMyszka, Info(tr("Co zostaje na padzie po Enterze: myszka albo dalej pisanie.", "What stays on the pad after Enter: mouse or typing."), ikona = "corner-down-left")) { v -> Opcje.enterMyszka = v; Opcje.zapisz("enterMyszka", v) }
        OpcjaWl(tr("Pad w Trybie gier", "Pad in Game mode"), Opcje.padWGrach, Info(tr("W Trybie gier obok przycisków widać pad.", "Game mode shows the pad next to the buttons."), ikona = "gamepad-2")) { v -> Opcje.padWGrach = v; Opcje.zapisz("padWGrach", v) }
        OpcjaWl(tr("Pad w Bober Padzie", "Pad in Bober Pad"), Opcje.padGry, Info(tr("Przy klawiaturze numerycznej Bober Pad widać pad.", "The Bober Pad number keyboard shows the pad."), ikona = "calculator")) { v -> Opcje.padGry = v; Opcje.zapisz("padGry", v) }
        // true puts the pad above the buttons and false below. One value serves both game mode and
        // Bober Pad.
        OpcjaPola(tr("Pad w grach i Bober Padzie", "Pad in games and Bober Pad"), listOf(true to tr("U góry", "Top"), false to tr("U dołu", "Bottom")), Opcje.padGryGora, Info(tr("Gdzie stoi pad: nad przyciskami czy pod nimi.", "Where the pad sits: above or below the buttons."), ikona = "arrow-up-down")) { v -> Opcje.padGryGora = v; Opcje.zapisz("padGryGora", v) }
        OpcjaWl(tr("Logo na kartce do rysowania", "Logo on the drawing sheet"), Opcje.rysZnak, Info(tr("Znak bobra w rogu kartki w programie Rysuj.", "The beaver mark in the corner of the Draw sheet."), ikona = "pencil")) { v -> Opcje.rysZnak = v; Opcje.zapisz("rysZnak", v) }
        // przełączanie programów na padzie — kryte w trybie prostym
        if (!prosty) {
            // The app bar and app switching by swipe show only outside the simple profile.
            OpcjaWl(tr("Pasek programu pod padem", "App bar under the pad"), Opcje.pasekProgramu, Info(tr("Pod padem pasek z pełnym ekranem i zamykaniem programu.", "A bar with full screen and close under the pad."), ikona = "maximize")) { v -> Opcje.pasekProgramu = v; Opcje.zapisz("pasekProgramu", v) }
            OpcjaPola(tr("Zmiana programu palcem", "Switch apps by swiping"), listOf("poziom" to tr("Lewo, prawo", "Left, right"), "pion" to tr("Góra, dół", "Up, down")), Opcje.ikonaKierunek, Info(tr("W którą stronę przesuwasz ikonę programu, żeby przełączyć program.", "Which way you swipe the app icon to switch apps."), ikona = "arrow-left-right")) { v -> Opcje.ikonaKierunek = v; Opcje.zapisz("ikonaKierunek", v) }
            // The app-colour picker needs both a profile other than "prosty" and
            // Opcje.kolorProgramu set. Its "Logo" label is the same in both languages, so it skips
            // tr.
            if (Opcje.kolorProgramu) OpcjaPola(tr("Kolor programu na padzie", "App color on the pad"), listOf("logo" to "Logo", "tlo" to tr("Tło", "Background"), "oba" to tr("Oba", "Both")), Opcje.programPad, Info(tr("Gdzie na padzie widać kolor programu z komputera.", "Where the app color shows on the pad."), ikona = "palette")) { v -> Opcje.programPad = v; Opcje.zapisz("programPad", v) }
        }
    }
}

/** Kształt przycisków: miękkie (mocno zaokrąglone) albo kostki (kanciaste). */
@Composable
private fun OpcjaKsztaltow() {
    OpcjaPola(
        tr("Kształt przycisków", "Button shape"),
        listOf(Wzor.MIEKKIE to tr("Miękkie", "Soft"), Wzor.KOSTKI to tr("Kostki", "Cubes")),
        Wzor.styl,
        Info(tr("Zaokrąglone albo kanciaste przyciski, karty i wyspy.", "Rounded or angular buttons, cards and islands."), ikona = "square"),
    ) { Wzor.ustaw(it) }
}

/** Tryb skupienia (Nie przeszkadzać) telefonu: powiadomienia przepuszczane nie wszystkie. */
private fun trybSkupienia(ctx: Context): Boolean {
    val nm = ctx.getSystemService(NotificationManager::class.java) ?: return false
    return nm.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL
}
