/*
 * Bridges the app's live settings and the settings-backup format in KopiaUstawien. stan reads
 * every option listed in KopiaUstawien.OPCJE, plus the control layout, disabled tabs and key row,
 * into a StanUstawien, and json turns it into backup text with a UTC timestamp. sprawdz parses
 * text back into a Kopia, and zastosuj writes the chosen groups of it into the "opcje" preferences
 * and then reloads the in-memory settings. Before writing, zastosuj stores the current state as
 * JSON in the "kopia" preferences, and cofnij can apply that snapshot once before deleting it.
 */
package pl.fendavia.natywna

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import pl.fendavia.lacze.Kopia
import pl.fendavia.lacze.KopiaBlad
import pl.fendavia.lacze.KopiaUstawien
import pl.fendavia.lacze.StanUstawien

/** Co trzyma kopia: czyta ustawienia z appki i wlicza je do kopii, oraz przywraca z
 *  niej. */
object KopiaStan {
    /**
     * Holds only the one-step undo snapshot ("cofnij") and its save time ("czas"), apart from the
     * "opcje" preferences that hold the settings themselves.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("kopia", Context.MODE_PRIVATE)

    /** Wartosc opcji po nazwie klucza (dla KopiaUstawien.OPCJE). */
    private fun wartosc(k: String): Any? = when (k) {
        "blokadaObrotu" -> Opcje.blokadaObrotu; "synchro" -> Opcje.synchro; "wysylanie" -> Opcje.wysylanie
        "wibracja" -> Opcje.wibracja; "padNaGorzePisz" -> Opcje.padNaGorzePisz; "dwaPad" -> Opcje.dwaPad
        "klodka" -> Opcje.klodka; "kursor" -> Opcje.kursor; "przewSzybkosc" -> Opcje.przewSzybkosc
        "napisy" -> Opcje.napisy; "padGry" -> Opcje.padGry; "rozped" -> Opcje.rozped
        "przygaszanie" -> Opcje.przygaszanie; "mediaPadGora" -> MediaStan.padGora
        "kolorySerwisow" -> Opcje.kolorySerwisow; "przyciskiMyszy" -> Opcje.przyciskiMyszy
        "pytajZamkniecie" -> Opcje.pytajZamkniecie; "krawedz" -> Opcje.krawedz; "ksztalt" -> Opcje.ksztalt
        "screenCo" -> Opcje.screenCo; "zrzutGdzie" -> Opcje.zrzutGdzie; "pasPrzewijania" -> Opcje.pas
        "mniejRuchu" -> Opcje.mniejRuchu; "przyspieszenie" -> Opcje.przyspieszenie
        "stylPrzewijania" -> Opcje.stylPrzewijania; "enterMyszka" -> Opcje.enterMyszka
        "lupa" -> Opcje.lupa; "chwyt" -> Opcje.chwyt; "kciuk" -> Opcje.kciuk; "motyw" -> Opcje.motyw
        "zrzutSchowek" -> Opcje.zrzutSchowek; "miastoPogody" -> Opcje.miastoPogody
        "padGryGora" -> Opcje.padGryGora; "odwrocPrzewijanie" -> Opcje.odwroc
        "poziomAuto" -> Opcje.poziomAuto; "padStart" -> Opcje.padStart
        "klawiszeGlosnosci" -> Opcje.klawiszeGlosnosci; "wyspaChowaj" -> Opcje.wyspaChowaj
        "wzorStyl" -> Wzor.styl; "powrotPisanie" -> Opcje.powrotPisanie
        "klawiatura" -> Opcje.klawiatura; "ukladPrz" -> if (Opcje.uklad == "rosnie") "wyspy" else Opcje.uklad
        "zrzutFolder" -> Opcje.zrzutFolder; "padNaGorze" -> Opcje.padNaGorze
        "padKursor" -> Opcje.padKursor; "mediaRzedy" -> MediaStan.rzedy
        "zrzutWyglad" -> Opcje.zrzutWyglad; "krawedzPrawa" -> Opcje.krawedzPrawa
        "padWGrach" -> Opcje.padWGrach
        else -> null
    }

    /** Stan z appki – podstawa do zbudowania kopii. */
    fun stan(): StanUstawien = StanUstawien(
        KopiaUstawien.OPCJE.associate { it.klucz to wartosc(it.klucz) },
        Sterowanie.uklad, Opcje.zakladkiWyl, Opcje.klawRzad)

    /**
     * Locale.US keeps the digits and pattern independent of the device language. A new formatter
     * is built on each call, so no SimpleDateFormat instance is shared; the class is not
     * thread-safe.
     */
    private fun czasTeraz(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    /**
     * Motywy.znany is passed as a predicate on theme names, the same one sprawdz uses when reading
     * a backup back in.
     */
    fun json(): String = KopiaUstawien.zbierz(stan(), "0.16.0", czasTeraz())
        { n -> Motywy.znany(n) }

    /** Czysci tekst (do podgladu) albo rzuca KopiaBlad. */
    @Throws(KopiaBlad::class)
    fun sprawdz(tekst: String): Kopia = KopiaUstawien.czysc(tekst, { n -> Motywy.znany(n) }, Pilot.profil == "prosty")

    /** Etykieta wartosci do pokazania (np. polska nazwa motywu zamiast id). */
    fun etykieta(klucz: String, v: Any?): String =
        if (klucz == "motyw") Motywy.DO_WYBORU.find { it.first == v }?.second ?: KopiaUstawien.pokaz(v)
        else KopiaUstawien.pokaz(v)

    /** Zapisuje z kopii opcje z wybranych grup. Gdy [cofnij], najpierw zapisuje
     *  obecny stan, zeby dalo sie go przywrocic. */
    fun zastosuj(ctx: Context, k: Kopia, grupy: Set<String>, cofnij: Boolean = true) {
        // The snapshot is taken before any write, so it holds the pre-apply state, and commit
        // stores it synchronously. Each apply overwrites the previous snapshot, so there is only
        // one level of undo.
        if (cofnij) prefs(ctx).edit().putString("cofnij", json()).putLong("czas", System.currentTimeMillis()).commit()
        val ed = ctx.getSharedPreferences("opcje", Context.MODE_PRIVATE).edit()
        // Only options in a selected group are touched, and an option that is missing or null in
        // the backup is skipped and keeps its current value.
        for (o in KopiaUstawien.OPCJE) {
            if (o.grupa !in grupy) continue
            // The two media options live in MediaStan rather than in preferences. mediaPadGora can
            // only be flipped with zamienPad, so the current side is compared first; calling it
            // unconditionally would move the pad away from the wanted side.
            val v = k.ust[o.klucz] ?: continue
            // stan mediow zyje w MediaStan, nie w prefs – ustawiamy go bezposrednio
            when (o.klucz) {
                "mediaRzedy" -> { MediaStan.ustawRzedy((v as Number).toInt()); continue }
                "mediaPadGora" -> { if (MediaStan.padGora != v) MediaStan.zamienPad(); continue }
            }
            // Numbers are always stored as Float, so an integer option such as 3 is written as
            // 3.0f. Values of any other type are skipped without an error.
            when (v) {
                is Boolean -> ed.putBoolean(o.app, v)
                is Number -> ed.putFloat(o.app, v.toFloat())
                is String -> ed.putString(o.app, v)
            }
        }
        // Disabled tabs and the key row are not in OPCJE, so they are written only when their
        // group is selected and the backup has them. The key-row list is joined with "|", so [a,
        // b] becomes "a|b".
        if ("wyspa" in grupy) k.zakladkiWyl?.let { ed.putStringSet("zakladkiWyl", it) }
        if ("klaw" in grupy) k.klawRzad?.let { ed.putString("klawRzad", it.joinToString("|")) }
        // The commit must finish before Opcje.wczytaj reloads from the same preferences, or the
        // reload could read the old values.
        ed.commit()
        Opcje.wczytaj(ctx)
        // The theme and the control layout keep their own state, so they are refreshed only when
        // their group was applied.
        if ("motyw" in grupy) Wzor.wczytaj(ctx.getSharedPreferences("opcje", Context.MODE_PRIVATE))
        if ("uklad" in grupy) k.uklad?.let { Sterowanie.ustawUklad(it) }
    }

    fun maCofnij(ctx: Context): Boolean = prefs(ctx).getString("cofnij", null) != null
    fun czasCofnij(ctx: Context): String {
        val t = prefs(ctx).getLong("czas", 0)
        // Returns an empty string when no time was stored (the default is 0). Otherwise it gives
        // the local hour and minute of the last snapshot.
        return if (t <= 0) "" else SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(t))
    }

    /** Przywraca stan sprzed ostatniego „Zastosuj" (snapshot sprzed – wiec odwraca to,
     *  co ustawiono). Jednorazowe – po cofnieciu snapshot znika. Zwraca true gdy bylo co. */
    fun cofnij(ctx: Context): Boolean {
        // With no snapshot, this returns false and changes nothing.
        val json = prefs(ctx).getString("cofnij", null) ?: return false
        // A snapshot that fails parsing also returns false, and it is left in place.
        val k = try { sprawdz(json) } catch (e: KopiaBlad) { return false }
        // All groups are applied because the snapshot covers the whole state. Passing cofnij =
        // false stops this call from overwriting the snapshot that is being restored.
        zastosuj(ctx, k, KopiaUstawien.GRUPY.map { it.id }.toSet(), cofnij = false)
        // Removing the snapshot afterwards makes undo single-use and makes maCofnij return false.
        prefs(ctx).edit().remove("cofnij").remove("czas").apply()
        return true
    }

    /**
     * Maps the KopiaBlad reason to a Polish or English message through tr. Any reason not listed
     * falls back to the generic "not a backup" message.
     */
    fun opisBledu(e: KopiaBlad): String = when (e.powod) {
        "pusta" -> tr("W tej kopii nie ma nic, co ta appka zna.", "There's nothing in this backup that this app knows.")
        "duzy" -> tr("To za duże na kopię ustawień (limit 200 KB).", "That's too big for a settings backup (200 KB limit).")
        "kod" -> tr("Ten kod nie wygląda na kopię ustawień BoberRemote.", "This code doesn't look like a BoberRemote settings backup.")
        else -> tr("To nie jest kopia ustawień BoberRemote.", "This isn't a BoberRemote settings backup.")
    }
}
