/*
 * Builds the phone settings section of the remote: toggles for volume keys, the lock-screen remote
 * and its power button, and rotation lock, plus a block of usage tips. Each toggle writes the new
 * value to the in-memory Opcje field and persists it under a key of the same name. Toggles that
 * shape the notification also call Powiadomienie.odswiez so it is rebuilt with the new settings.
 * The lock-screen toggle may first go through a notification-permission request, whose result
 * decides the stored value. The file also holds a helper that turns a Wynik failure into a short
 * Toast, and a builder for a key-press command body.
 */
package pl.fendavia.natywna

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject
import pl.fendavia.lacze.Wynik

/**
 * Not-set-up and wrong-PIN results share one message, since both mean pairing is needed. Network
 * and lockout results get their own messages, and every other Wynik falls to the generic text.
 */
internal fun pokazBlad(ctx: Context, w: Wynik) {
    val tekst = when {
        w is Wynik.BrakUstawien || w is Wynik.ZlyPin ->
            tr("BoberRemote: najpierw połącz telefon z komputerem",
               "BoberRemote: connect your phone to the computer first")
        w is Wynik.BrakSieci ->
            tr("BoberRemote: nie widzę komputera", "BoberRemote: can't see the computer")
        w is Wynik.Blokada ->
            tr("BoberRemote: za dużo prób, poczekaj",
               "BoberRemote: too many attempts, wait")
        else -> tr("BoberRemote: nie udało się",
                   "BoberRemote: didn't work")
    }
    // Posting to the main looper lets callers on any thread show the Toast, because a Toast must
    // be shown from a looper thread.
    Handler(Looper.getMainLooper()).post {
        Toast.makeText(ctx.applicationContext, tekst, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Always wraps the single key in a one-element array: a Polecenie whose klawisz is "x" gives
 * {"t":"keys","keys":["x"]}.
 */
fun cialoPolecenia(p: Polecenie): JSONObject =
    JSONObject().put("t", "keys").put("keys", JSONArray(listOf(p.klawisz)))

@Composable
fun SekcjaTelefonu() {
    val ctx = LocalContext.current
    // The callback receives whether the permission was granted and stores that as ekranBlokady, so
    // a refusal leaves the option off. On refusal a message is shown for 4000 ms, and the
    // notification is refreshed either way.
    val zrzutWystartowal = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { dana ->
        Opcje.ekranBlokady = dana
        Opcje.zapisz("ekranBlokady", dana)
        if (!dana) Sterowanie.pokaz(
            tr("Telefon nie pozwolił na powiadomienia",
               "Notifications are blocked on the phone"), true, 4000L)
        Powiadomienie.odswiez(ctx)
    }
    // Only stored; no notification refresh is made, unlike the lock-screen toggles.
    Opcja(tr("Przyciski głośności telefonu sterują komputerem",
             "Phone volume buttons control the computer"), WLWYL, Opcje.klawiszeGlosnosci,
        { Opcje.klawiszeGlosnosci = it; Opcje.zapisz("klawiszeGlosnosci", it) })
    Text(tr("Działa, gdy pilot jest na ekranie. W trybie TV zmieniają głośność telewizora.",
            "Works while the remote is on screen. In TV mode they change the TV volume."),
        color = Kawa.tekstCichy, fontSize = 12.sp)
    Opcja(tr("Pilot na ekranie blokady", "Remote on the lock screen"), WLWYL, Opcje.ekranBlokady, { on ->
        // On Android 13+ the notification permission has to be granted first; the launcher result stores the option
        if (on && !Powiadomienie.mozna(ctx) && Build.VERSION.SDK_INT >= 33) {
            zrzutWystartowal.launch("android.permission.POST_NOTIFICATIONS")
        } else {
            Opcje.ekranBlokady = on
            Opcje.zapisz("ekranBlokady", on)
            Powiadomienie.odswiez(ctx)
        }
    })
    Text(tr("Ciche powiadomienie pokazuje przyciski tego, czego ostatnio używasz. Rozwiń je (▾), żeby wybrać zakładkę Komputer, Media albo TV ",
            "A quiet notification shows buttons for what you used last. Expand it (▾) to pick Computer, Media or TV ") +
         tr("(strzałki, OK, głośność, wyłącznik). Przyciski działają bez odblokowania, szukanie dopiero po nim.",
            "(arrows, OK, volume, power). Buttons work without unlocking, search only after."),
        color = Kawa.tekstCichy, fontSize = 12.sp)
    // The power-button options are drawn only while ekranBlokady is on, and the two-tap option
    // only while blokadaWylacznik is on. Hiding them does not reset their stored values.
    if (Opcje.ekranBlokady) {
        Opcja(tr("Wyłącznik telewizora na ekranie blokady", "TV power button on the lock screen"),
            WLWYL, Opcje.blokadaWylacznik, {
                Opcje.blokadaWylacznik = it
                Opcje.zapisz("blokadaWylacznik", it)
                // A refresh is needed because the power button's presence on the lock screen
                // depends on this value.
                Powiadomienie.odswiez(ctx)
            })
        if (Opcje.blokadaWylacznik) {
            Opcja(tr("Wyłącznik: stuknij dwa razy", "Power: tap twice"),
                WLWYL, Opcje.blokadaDwaRazy, {
                    Opcje.blokadaDwaRazy = it
                    Opcje.zapisz("blokadaDwaRazy", it)
                    // A refresh applies the one-tap or two-tap behaviour to the power button
                    // already shown.
                    Powiadomienie.odswiez(ctx)
                })
        }
        Text(tr("Wyłącznik usypia Mi Boxa albo wyłącza telewizor LG. Na ekranie blokady może go stuknąć każdy, kto weźmie telefon, dlatego domyślnie trzeba dwa razy.",
                "Power puts the Mi Box to sleep or turns the LG TV off. Anyone holding the phone can tap it on the lock screen, so by default it takes two taps."),
            color = Kawa.tekstCichy, fontSize = 12.sp)
    }
    // Zegarek: Zegarek.ustaw zapisuje przełącznik albo zwraca powód odmowy (brak appki zegarka, inny podpis).
    remember { Zegarek.wczytajUi(ctx) }
    Opcja(tr("Zegarek steruje komputerem", "The watch controls the computer"), WLWYL, Zegarek.wlaczonyUi, { on ->
        Zegarek.ustaw(ctx, on)?.let { Sterowanie.pokaz(it, true, 4000L) }
    })
    // Like the volume-key toggle, this one is stored without touching the notification.
    Opcja(tr("Zablokuj obracanie", "Lock rotation"), WLWYL, Opcje.blokadaObrotu,
        { Opcje.blokadaObrotu = it; Opcje.zapisz("blokadaObrotu", it) })
    // The tips are nested inside Zaawansowane rather than shown at the top level.
    Zaawansowane {
        PoradyTelefonu()
    }
}

/**
 * Shows static text only and reads or writes no settings. The first tip gets 8 dp of top padding
 * and the later ones 6 dp.
 */
@Composable
fun PoradyTelefonu() {
    Text(tr("Kafelek „Pauza na komputerze”: rozwiń górną belkę telefonu → ołówek → przeciągnij kafelek BoberRemote.",
            "The „Pause on computer” tile: pull down the phone's top bar → pencil → drag the BoberRemote tile."),
        modifier = Modifier.padding(top = 8.dp), color = Kawa.tekstCichy, fontSize = 12.sp)
    Text(tr("„Udostępnij” w innej aplikacji → BoberRemote: tekst trafia do schowka komputera, pliki do skrzynki.",
            "„Share” in another app → BoberRemote: text goes to the computer's clipboard, files to the inbox."),
        modifier = Modifier.padding(top = 6.dp), color = Kawa.tekstCichy, fontSize = 12.sp)
    Text(tr("Z komputera na telefon: zaznacz tekst i naciśnij Ctrl+Alt+B (trafia do schowka telefonu), a plik: prawy przycisk → ",
            "Computer to phone: select text and press Ctrl+Alt+B (goes to the phone's clipboard), or for a file: right-click → ") +
         tr("„Skopiuj do BoberRemote” (czeka w Pliki w wachlarzu zrzutu). Telefon pokaże dymek, a w tle przez 10 min powiadomienie.",
            "„Skopiuj do BoberRemote” (Copy to BoberRemote; waits in Files in the screenshot fan). The phone shows a bubble, and a notification for 10 min in the background."),
        modifier = Modifier.padding(top = 6.dp), color = Kawa.tekstCichy, fontSize = 12.sp)
}
