/*
 * Picks between Polish and English user texts. `tr` returns the English text when `Jezyk.en` is
 * set, and records the pair so `poPolsku` can map it back. `zLacza` recognises a fixed set of
 * Polish messages from the computer and sends each one through `tr`. `poPolsku` can only reverse
 * English strings that `tr` has returned earlier while English was on.
 */
package pl.fendavia.natywna

/// Teksty aplikacji są po polsku. Gdy włączony jest angielski, podmieniane
// są wybrane zwroty.

/// Angielski tekst dla polskiego, gdy włączony jest angielski. Angielski tekst
// nie dłuższy niż 40 znaków trafia do tablicy odwrotnej, żeby dał się
// odwrócić do polskiego.
fun tr(pl: String, en: String): String {
    // With English off, nothing is recorded, so `poPolsku` leaves texts unchanged.
    if (!Jezyk.en) return pl
    // `putIfAbsent` keeps the first Polish text seen for a given English text. English longer than
    // 40 characters is never recorded. For example, "Too many wrong codes. Wait a minute." has 36
    // characters and maps back, while the expired-code message does not.
    if (en.length <= 40) Jezyk.poPolsku.putIfAbsent(en, pl)
    return en
}

/// Komunikat napisany po polsku przez komputer, po angielsku gdy włączony jest
// angielski. Komunikat, którego nie ma na liście, zostaje po polsku.
fun zLacza(t: String): String {
    // Every branch except the last needs an exact match, so any change in wording or whitespace on
    // the computer's side leaves that message in Polish.
    return when {
        t == "Kod jest zły albo już nieaktualny. Sprawdź cyfry na ekranie komputera." ->
            tr(
                t, "The code is wrong or has expired. Check the digits on the " +
                    "computer screen."
            )
        t == "Nie ma już miejsca przy mikrofonach." -> tr(
            t, "There are no free microphone spots."
        )
        t == "Komputer podał inny adres „Poza domem” niż ten w kodzie QR. " +
            "Nic nie wysłałem." ->
            tr(
                t, "The computer gave a different away-from-home address than the " +
                    "QR code. Nothing was sent."
            )
        t == "Nie mogę odczytać zapisanych danych. Zamknij appkę i otwórz ją " +
            "jeszcze raz." ->
            tr(
                t, "Can't read the saved data. Close the app and open it again."
            )
        t == "Zły kod albo zaproszenie wygasło. Poproś o nowy kod." -> tr(
            t, "Wrong code or the invite has expired. Ask for a new code."
        )
        t == "Komputer nie potwierdził połączenia „Poza domem”. Nic nie " +
            "zapisałem; na komputerze może zostać urządzenie „telefon” do " +
            "zapomnienia." ->
            tr(
                t, "The computer didn't confirm the away-from-home connection. " +
                    "Nothing was saved; the computer may list a “phone” device " +
                    "you can forget."
            )
        t == "Komputer nie zezwolił na połączenie (albo nikt nie odpowiedział " +
            "na czas). Poproś o nowy kod." ->
            tr(
                t, "The computer didn't allow the connection (or nobody answered " +
                    "in time). Ask for a new code."
            )
        t == "Za dużo złych kodów. Poczekaj minutę." -> tr(
            t, "Too many wrong codes. Wait a minute."
        )
        t == "Zła odpowiedź komputera" -> tr(
            t, "Unexpected answer from the computer"
        )
        t == "Ten telefon jest już połączony z komputerem „Poza domem”." ->
            tr(
                t, "This phone is already connected to the computer for away " +
                    "from home."
            )
        t == "To inny komputer niż ten, z którym telefon był połączony." -> tr(
            t, "This is a different computer from the one this phone was " +
                "connected to."
        )
        // Checked after the exact match above. Any longer message starting with this sentence gets
        // the same fixed English text, whatever follows the sentence. That English is over 40
        // characters, so it is not recorded for reversal.
        t.startsWith("To inny komputer niż ten, z którym telefon był " +
            "połączony.") ->
            tr(
                t, "This is a different computer from the one this phone was " +
                    "connected to. If it really is yours, do it again."
            )
        else -> t
    }
}

/// Polski tekst dla angielskiego z tablicy odwrotnej; tekst spoza tablicy
// zwraca siebie.
fun poPolsku(napis: String): String = Jezyk.poPolsku[napis] ?: napis
