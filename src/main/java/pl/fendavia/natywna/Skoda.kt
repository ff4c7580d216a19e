/*
 * Decides whether the Skoda feature is available, places its layout tile once, and opens its
 * screen. jest requires an agent accepted by SkodaKanal. It caches the last non-empty Pilot.profil
 * in the private skoda preferences, so the feature stays hidden for the prosty profile even while
 * Pilot.profil is empty.
 */
package pl.fendavia.natywna

import android.content.Context
import android.content.Intent
import pl.fendavia.lacze.SkodaKanal
import pl.fendavia.lacze.Slot

object Skoda {
    val agent: String get() = ""

    fun jest(ctx: Context): Boolean {
        if (!SkodaKanal.poprawnyAgent(agent)) return false  // bez poprawnego agenta nie ma Skody
        val prefs = ctx.getSharedPreferences("skoda", Context.MODE_PRIVATE)
        val profil = Pilot.profil
        if (profil.isNotEmpty() && profil != prefs.getString("profil", "")) prefs.edit().putString("profil", profil).apply()
        return prefs.getString("profil", "") != "prosty"
    }

    /** Dodaje kafel Skody do układu tylko za pierwszym razem; usunięty ręcznie nie wraca. */
    fun przyciskRaz(ctx: Context) {
        if (!jest(ctx)) return
        val prefs = ctx.getSharedPreferences("skoda", Context.MODE_PRIVATE)
        if (prefs.getBoolean("przycisk", false)) return
        // The flag is set before the tile is placed, so a tile that was already present or found
        // no room is never tried again.
        prefs.edit().putBoolean("przycisk", true).apply()
        val u = Sterowanie.uklad
        if (u.mysz.any { it.k == listOf("@skoda") }) return
        if (u.dodaj(Slot(listOf("@skoda")), false)) Sterowanie.zapiszUklad()
        else Sterowanie.pokaz(tr("Brak miejsca na Skodę","No room for Skoda"), true)
    }

    fun otworz(ctx: Context) {
        if (!jest(ctx)) { Sterowanie.pokaz(tr("Skody tu nie ma","No Skoda here"), true); return }
        ctx.startActivity(Intent(ctx, SkodaEkran::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
