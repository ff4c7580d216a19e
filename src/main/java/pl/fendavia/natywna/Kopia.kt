/*
 * Builds the settings-backup screen section and the helpers behind its buttons. Every source (the
 * computer's inbox, a picked file, or clipboard code) ends in pokaz, which validates the JSON and
 * opens a preview with every group ticked. Apply hands the ticked groups to KopiaStan and turns on
 * the undo button. Saving serialises KopiaStan.json() either as an upload or as clipboard code.
 * The network helpers share the zajety flag through lambdas so that a second tap is ignored while
 * a request is running.
 */
package pl.fendavia.natywna

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.fendavia.lacze.Kopia
import pl.fendavia.lacze.KopiaBlad
import pl.fendavia.lacze.KopiaUstawien
import pl.fendavia.lacze.Transfer
import pl.fendavia.lacze.Wynik
import java.io.ByteArrayInputStream
import java.net.URLEncoder

// Kopia ustawień: zapis w Skrzynce komputera albo jako kod w schowku,
// wczytanie ze Skrzynki, z pliku lub z kodu. Przed zastosowaniem użytkownik
// zaznacza grupy; różnice ustawień liczy KopiaUstawien.

private val NAZWA_KOPII = Regex("^fendavia-kopia( \\(\\d+\\))?\\.json$")

/**
 * All feedback goes through msg and blad, which hold one message line that each action overwrites.
 */
@Composable
fun SekcjaKopii() {
    val context = LocalContext.current
    // Text of the single status line shown at the bottom; empty hides it.
    var msg by remember { mutableStateOf("") }
    // Chooses the error colour for msg instead of the success colour.
    var blad by remember { mutableStateOf(false) }
    // Busy flag for inbox requests; the helpers read it through a lambda, so they always see its
    // current value rather than the value captured at tap time.
    var zajety by remember { mutableStateOf(false) }
    // Parsed backup being previewed; null hides the group list and the Apply/Cancel row.
    var kopia by remember { mutableStateOf<Kopia?>(null) }
    // Ids of the ticked groups; pokaz refills it with every group of a newly loaded backup.
    val wybrane = remember { mutableStateListOf<String>() }
    // Clipboard code shown on screen only when copying to the clipboard failed.
    var kod by remember { mutableStateOf("") }
    // Starts from whatever undo data KopiaStan already holds, so the undo button survives leaving
    // and reopening the screen.
    var cofnijDostepne by remember { mutableStateOf(KopiaStan.maCofnij(context)) }

    // "zapisz" | "wczytaj" | "" — który rząd przycisków jest rozwinięty
    var tryb by remember { mutableStateOf("") }

    // Sets text and colour together, so a success message never keeps the error colour from an
    // earlier failure.
    fun komunikat(s: String, zly: Boolean = false) { msg = s; blad = zly }

    // Shared sink for all load paths; validation failures from KopiaStan.sprawdz clear any earlier
    // preview instead of leaving a stale one on screen.
    fun pokaz(json: String) {
        val k = try {
            KopiaStan.sprawdz(json)
        } catch (e: KopiaBlad) {
            kopia = null
            komunikat(KopiaStan.opisBledu(e), true)
            return
        }
        kopia = k
        wybrane.clear()
        // New previews start with every group ticked; the user removes groups rather than adding
        // them.
        wybrane.addAll(KopiaUstawien.grupyKopii(k).map { it.id })
        // odrz counts values the validator dropped; for example 3 gives "Skipped 3 unknown
        // values.", and 0 clears the message.
        komunikat(if (k.odrz > 0) tr("Pominięto ${k.odrz} nieznanych wartości.",
            "Skipped ${k.odrz} unknown values.") else "")
    }

    // A null uri means the picker was cancelled, which is silently ignored.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        val txt = try {
            context.contentResolver.openInputStream(uri)?.use {
                // Reads at most 200 KiB plus one byte, so a larger file reaches pokaz cut to that
                // length rather than being read whole.
                it.readNBytes(200 * 1024 + 1).toString(Charsets.UTF_8)
            }
        } catch (e: Exception) { null }
        // Both an exception and a null stream from openInputStream end here as a read error.
        if (txt == null) komunikat(tr("Nie udało się odczytać pliku.",
            "Couldn't read the file."), true) else pokaz(txt)
    }

    TytulZInfo(tr("Kopia na inny telefon", "Backup for another phone"),
        Info(tr("Przenosi przyciski, motyw i opcje; bez PIN-u, adresu " +
            "komputera i kluczy.", "Moves buttons, theme and options; no PIN, " +
            "computer address or keys."), null, "file-down"))

    RzadPrzyciskow {
        // Each top button toggles its own row and closes the other, because tryb holds only one
        // mode.
        PrzyciskSzeroki(tr("Zapisz", "Save"), "upload", Modifier.weight(1f), wl = tryb == "zapisz") {
            tryb = if (tryb == "zapisz") "" else "zapisz"
        }
        PrzyciskSzeroki(tr("Wczytaj", "Load"), "download", Modifier.weight(1f), wl = tryb == "wczytaj") {
            tryb = if (tryb == "wczytaj") "" else "wczytaj"
        }
    }

    // Every sub-button resets tryb first, so the row collapses as soon as an action starts.
    if (tryb == "zapisz") RzadPrzyciskow {
        PrzyciskKostka(tr("Skrzynka", "Inbox"), "hard-drive", Modifier.weight(1f)) {
            tryb = ""
            zapiszWSkrzynce({ zajety }, { zajety = it }, { komunikat(it, false) }, { komunikat(it, true) })
        }
        PrzyciskKostka(tr("Kod", "Code"), "copy", Modifier.weight(1f)) {
            tryb = ""
            kopiujKod(context, { kod = it },
                { komunikat(it, false) }, { komunikat(it, true) })
        }
    }

    if (tryb == "wczytaj") RzadPrzyciskow {
        PrzyciskKostka(tr("Skrzynka", "Inbox"), "hard-drive", Modifier.weight(1f)) {
            tryb = ""
            wczytajZeSkrzynki({ zajety }, { zajety = it }, { komunikat(it, false) }, { komunikat(it, true) }, ::pokaz)
        }
        PrzyciskKostka(tr("Plik", "File"), "file-down", Modifier.weight(1f)) {
            tryb = ""
            try { launcher.launch("*/*") }
            catch (e: Exception) { komunikat(tr("Telefon nie ma wyboru plików.",
                "The phone has no file picker."), true) }
        }
        PrzyciskKostka(tr("Kod", "Code"), "clipboard-paste", Modifier.weight(1f)) {
            tryb = ""
            wczytajKod(context, { komunikat(it, true) }, { kopia = null }, ::pokaz)
        }
    }

    // Fallback display: selectable so the user can copy the code by hand.
    if (kod.isNotEmpty()) SelectionContainer {
        Text(kod, modifier = Modifier.padding(top = 6.dp).fillMaxWidth()
            .kosteczka(Kawa.karta, Wzor.karta, false).padding(10.dp), color = Kawa.tekst, fontSize = 12.sp,
            maxLines = 6)
    }

    kopia?.let { k ->
        val ustawien = KopiaStan.stan()
        Text(tr("Zaznacz, co wczytać", "Select what to load") +
            if (k.czas.isNotEmpty()) tr(" (kopia z ${k.czas.take(10)})",
                " (backup from ${k.czas.take(10)})") else "",
            modifier = Modifier.padding(top = 10.dp), color = Kawa.tekstCichy, fontSize = 14.sp)
        // Warns only when the backup's version string sorts above 0.16.0; "?" marks an unknown
        // version and is skipped.
        if (k.wersja != "?" && nowsza(k.wersja, "0.16.0")) {
            Text(tr("Kopia z nowszej wersji: wczytam to, co ta zna.",
                "Backup from a newer version: I'll load what this one knows."),
                color = Kawa.ostrzezenie, fontSize = 13.sp)
        }
        for (g in KopiaUstawien.grupyKopii(k)) {
            val etykieta = remember { KopiaStan::etykieta }
            // List of readable change descriptions for this group, built with KopiaStan.etykieta
            // labels.
            val zmiany = KopiaUstawien.zmiany(g.id, k, ustawien, etykieta)
            val on = g.id in wybrane
            Row(modifier = Modifier.padding(top = 6.dp).fillMaxWidth()
                .heightIn(min = 52.dp)
                .kosteczka(if (on) Kawa.kartaMocna else Kawa.karta, Wzor.przycisk(52.dp))
                .clickable { if (on) wybrane.remove(g.id) else wybrane.add(g.id) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Ik(if (on) "check" else "square", if (on) Kawa.akcent else Kawa.tekstCichy)
                Column(Modifier.weight(1f)) {
                    Text(g.nazwa, color = Kawa.tekst, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // At most three changes are listed; five changes read "a · b · c · …".
                    Text(if (zmiany.isEmpty()) tr("bez zmian", "no changes")
                        else zmiany.take(3).joinToString(" · ") +
                            if (zmiany.size > 3) " · …" else "", color = Kawa.tekstCichy, fontSize = 13.sp)
                }
            }
        }
        RzadPrzyciskow {
            PrzyciskSzeroki(tr("Zastosuj", "Apply"), "check", Modifier.weight(1.4f),
                wl = true) {
                if (wybrane.isEmpty()) komunikat(tr("Nic nie zaznaczono.", "Nothing selected."), true)
                else {
                    // Passes a snapshot of the ticked ids, so later changes to the list do not
                    // affect the apply.
                    KopiaStan.zastosuj(context, k, wybrane.toSet())
                    kopia = null
                    cofnijDostepne = true
                    komunikat(tr("Wczytano ustawienia.", "Settings loaded."))
                }
            }
            PrzyciskSzeroki(tr("Anuluj", "Cancel"), "x", Modifier.weight(1f)) {
                kopia = null
                komunikat("")
            }
        }
    }

    // The undo label appends KopiaStan.czasCofnij in brackets when it is not empty.
    if (cofnijDostepne) {
        PrzyciskSzeroki(tr("Cofnij wczytanie", "Undo load") +
            KopiaStan.czasCofnij(context).let { if (it.isEmpty()) "" else " ($it)" },
            "undo-2", modifier = Modifier.padding(top = 6.dp).fillMaxWidth()) {
            // The button hides after either outcome, so a failed undo is not offered again.
            if (KopiaStan.cofnij(context)) {
                cofnijDostepne = false
                kopia = null
                komunikat(tr("Cofnięto.", "Undone."))
            } else {
                cofnijDostepne = false
                komunikat(tr("Nie da się cofnąć.", "Can't undo."), true)
            }
        }
    }

    if (msg.isNotEmpty()) {
        Text(msg, modifier = Modifier.padding(top = 6.dp),
            color = if (blad) Kawa.blad else Kawa.ok, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Zapisuje bieżącą kopię ustawień w Skrzynce komputera. */
private fun zapiszWSkrzynce(
    zajety: () -> Boolean,
    setZajety: (Boolean) -> Unit,
    komunikat: (String) -> Unit,
    komunikatBlad: (String) -> Unit,
) {
    // Drops the tap while another inbox request is running; the flag is cleared only inside the
    // response callback.
    if (zajety()) return
    setZajety(true)
    komunikat(tr("Zapisuję…", "Saving…"))
    val bajty = KopiaStan.json().toByteArray(Charsets.UTF_8)
    // The file name travels URL-encoded in the X-Filename header, and the body is streamed from
    // the bytes already in memory.
    val t = Transfer(
        naglowki = mapOf("X-Filename" to
            URLEncoder.encode("fendavia-kopia.json", "UTF-8")),
        zrodlo = { ByteArrayInputStream(bajty) },
        dlugosc = bajty.size.toLong(),
    )
    Pilot.plik("PUT", "/api/box/upload", t) { w ->
        setZajety(false)
        // HTTP 507 gets its own "inbox full" message; every other failure shares one generic text.
        if (w is Wynik.Ok) komunikat(tr("Zapisano w Skrzynce komputera.",
            "Saved to the computer's inbox."))
        else komunikatBlad(
            if (w is Wynik.Blad && w.kod == 507) tr("Skrzynka pełna.", "The inbox is full.")
            else tr("Nie udało się zapisać.", "Couldn't save."))
    }
}

/** Kopiuje kod bieżącej kopii ustawień do schowka telefonu; gdy się nie da,
 *  kod trafia na ekran. */
private fun kopiujKod(
    context: Context,
    setKod: (String) -> Unit,
    komunikat: (String) -> Unit,
    komunikatBlad: (String) -> Unit,
) {
    // Wraps the backup JSON in KopiaUstawien's code form, which wczytajKod later reverses with
    // zKodu.
    val json = KopiaUstawien.kod(KopiaStan.json())
    try {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("kopia ustawień", json))
        // On success any code left on screen from an earlier failed copy is removed.
        setKod("")
        komunikat(tr("Kod w schowku telefonu; wklej go na drugim telefonie.",
            "Code in the phone's clipboard; paste it on the other phone."))
    } catch (e: Exception) {
        setKod(json) // zapas: kod na ekranie (zaznaczalny SelectionContainer)
        komunikatBlad(tr("Nie udało się skopiować; kod jest niżej.",
            "Couldn't copy; the code is below."))
    }
}

/** Szuka kopii w Skrzynce komputera i wczytuje ją do przeglądki. Bierze
 *  pierwszy plik o nazwie kopii, jeśli nie jest większy niż 200 KiB. */
private fun wczytajZeSkrzynki(
    zajety: () -> Boolean,
    setZajety: (Boolean) -> Unit,
    komunikat: (String) -> Unit,
    komunikatBlad: (String) -> Unit,
    pokaz: (String) -> Unit,
) {
    // Uses the same busy guard as zapiszWSkrzynce, so a save and a load cannot overlap.
    if (zajety()) return
    setZajety(true)
    komunikat(tr("Szukam kopii w Skrzynce…", "Looking for a backup in the inbox…"))
    Pilot.obok("GET", "/api/box", null) { w ->
        var nazwa: String? = null
        var rozm = 0L
        // Przegląda najwyżej 500 wpisów listy.
        (w as? Wynik.Ok)?.json?.optJSONArray("files")?.let { a ->
            for (i in 0 until minOf(a.length(), 500)) {
                val f = a.optJSONObject(i) ?: continue
                val n = f.opt("name") as? String ?: continue
                if (NAZWA_KOPII.matches(n)) { nazwa = n; rozm = f.optLong("size", 0); break }
            }
        }
        // Every branch clears the busy flag except the last, which clears it only after the second
        // request answers.
        if (w !is Wynik.Ok) {
            setZajety(false); komunikatBlad(tr("Nie mogę odczytać listy plików.",
                "Can't read the file list."))
        } else if (nazwa == null) {
            setZajety(false); komunikatBlad(tr("W Skrzynce nie ma kopii.", "No backup in the inbox."))
        } else if (rozm > 200L * 1024) {
            setZajety(false); komunikatBlad(tr("Plik w Skrzynce jest za duży.",
                "The file in the inbox is too big."))
        } else {
            // URLEncoder turns spaces into "+", which a query string would not read back as a
            // space, so they become %20; "fendavia-kopia (2).json" becomes
            // "fendavia-kopia%20%282%29.json". A literal "+" is already %2B, so only spaces are
            // changed.
            val q = URLEncoder.encode(nazwa, "UTF-8").replace("+", "%20")
            Pilot.obok("GET", "/api/box/file?name=$q", null) { p ->
                setZajety(false)
                // Clears the "looking" message before the preview, so pokaz can show its own
                // skipped-values note.
                if (p is Wynik.Ok) { komunikat(""); pokaz(p.tresc) }
                else komunikatBlad(tr("Nie udało się pobrać kopii.", "Couldn't fetch the backup."))
            }
        }
    }
}

/**
 * Reads the first clipboard item as text and decodes it as backup code into the preview.
 */
private fun wczytajKod(
    context: Context,
    komunikatBlad: (String) -> Unit,
    wyczyscKopie: () -> Unit,
    pokaz: (String) -> Unit,
) {
    val s = try {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // coerceToText also turns non-text clip items into text; any exception, or an empty
        // clipboard, leaves s null.
        cm.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()
    } catch (e: Exception) { null }
    if (s.isNullOrBlank()) { komunikatBlad(tr("Najpierw skopiuj kod kopii.",
        "Copy the backup code first.")); return }
    try {
        // At most 400 K characters are decoded. A decoding failure from zKodu is caught here,
        // while validation failures are handled inside pokaz.
        pokaz(KopiaUstawien.zKodu(s.take(400 * 1024)))
    } catch (e: KopiaBlad) {
        wyczyscKopie()
        komunikatBlad(KopiaStan.opisBledu(e))
    }
}

/**
 * Compares dot-separated versions part by part, treating missing or non-numeric parts as 0; "0.17"
 * against "0.16.0" gives [0,17] and [0,16,0], so the first difference, 17−16, returns true.
 */
private fun nowsza(kopia: String, obecna: String): Boolean {
    val a = kopia.split('.').map { it.toIntOrNull() ?: 0 }
    val b = obecna.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(a.size, b.size)) {
        val d = (a.getOrElse(i) { 0 }) - (b.getOrElse(i) { 0 })
        if (d != 0) return d > 0
    }
    // Equal versions, such as "1.0" and "1.0.0", are not newer.
    return false
}
