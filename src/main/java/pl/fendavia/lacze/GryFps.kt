/*
 * The list of games the FPS controller offers and the stick-to-keys rule that depends on the
 * game: the direction keys from GalkaFps, plus the game's sneak key in the slow zone, or its run
 * key while the stick is held far out and the player is neither shooting nor aiming.
 */
package pl.fendavia.lacze

/** Gry kontrolera FPS; pierwsza jest domyślna. */
object GryFps {
    val LISTA: List<GraFps> = listOf(
        // Przeglądarkowy „FPS Trening” z listy Otwórz: Shift = bieg.
        GraFps(
            "trening", "Trening", "Training", kucanie = "c", celKlik = false, cicho = null, bieg = "shift",
            ekstra = listOf(
                AkcjaFps("Użyj", "Use", "e"),
                AkcjaFps("Granat", "Grenade", "g"),
                AkcjaFps("Mapa", "Map", "m"),
            ),
        ),
        // Strzelanki taktyczne: Shift = chód (skradanie), kucanie na Ctrl, luneta kliknięciem.
        GraFps(
            "taktyczna", "Taktyczna", "Tactical", kucanie = "ctrl", celKlik = true, cicho = "shift", bieg = null,
            ekstra = listOf(
                AkcjaFps("Użyj", "Use", "e"),
                AkcjaFps("Bomba", "Bomb", "5"),
                AkcjaFps("Kup", "Buy", "b"),
            ),
        ),
        // Inne gry: Shift = bieg, kucanie na C.
        GraFps(
            "inna", "Inna", "Other", kucanie = "c", celKlik = false, cicho = null, bieg = "shift",
            ekstra = listOf(
                AkcjaFps("Użyj", "Use", "e"),
                AkcjaFps("Akcja", "Action", "f"),
                AkcjaFps("Ekwipunek", "Inventory", "tab"),
            ),
        ),
    )

    /** Gra o danym id; nieznane albo puste id daje pierwszą z listy. */
    fun gra(id: String): GraFps = LISTA.firstOrNull { it.id == id } ?: LISTA.first()

    /**
     * Klawisze gałki dla gry [gra]: kierunek jak w [GalkaFps.kierunek]; w strefie "powoli" dochodzi
     * klawisz skradania gry, a przy [trzymana] (bieg) klawisz biegu — chyba że gracz strzela albo
     * celuje ([walczy]), bo wtedy się nie biega.
     */
    fun klawisze(gra: GraFps, dx: Float, dy: Float, promien: Float, walczy: Boolean, trzymana: Boolean): Set<String> {
        val k = GalkaFps.kierunek(dx, dy, promien)
        if (k.isEmpty()) return emptySet()
        val dodatek = when {
            GalkaFps.cicho(dx, dy, promien) -> gra.cicho
            trzymana && !walczy -> gra.bieg
            else -> null
        }
        return if (dodatek != null) (k + dodatek).toSet() else k.toSet()
    }
}
