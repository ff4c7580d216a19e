/*
 * Turns small text patterns into pixel bitmaps for the battle screen and caches one bitmap per
 * pattern name and player. A caller asks obraz for a name and a player index. The first request
 * for that pair runs zrob, which looks the pattern up in WZORY and maps each character to an ARGB
 * colour, trying the player's map in GRACZ before the shared PALETA. zrob then wraps the resulting
 * Android Bitmap as a Compose ImageBitmap. Later requests for the same pair return the stored
 * object from gotowe, which all callers share under a lock.
 */
package pl.fendavia.natywna

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Rysunki bitwy jako rastry pikseli: każdy znak wzoru to jeden piksel,
 * kolor z palety gracza albo z palety wspólnej ('.' = przezroczysty).
 */
object BitwaRysunki {

    /**
     * Shared colours are ARGB ints with full alpha. Any character found neither here nor in the
     * player map, such as '.', is left as 0, which is a fully transparent pixel.
     */
    private val PALETA = mapOf(
        'o' to 0xFF1A1210.toInt(), 'h' to 0xFFD4D4DC.toInt(),
        'H' to 0xFF9A9AAA.toInt(), 'f' to 0xFFF0C090.toInt(),
        'F' to 0xFFC8946A.toInt(), 'e' to 0xFF201810.toInt(),
        'm' to 0xFFF2F2F8.toInt(), 'M' to 0xFFA8A8B8.toInt(),
        'l' to 0xFF4A2E16.toInt(), 'w' to 0xFFB08850.toInt(),
        'W' to 0xFF7A5A30.toInt(), 'g' to 0xFF5A8A3A.toInt(),
        'G' to 0xFF3A6226.toInt(), 'b' to 0xFFD09A52.toInt(),
        'r' to 0xFFE8E0D0.toInt(), 'k' to 0xFFA8743E.toInt(),
        'K' to 0xFF7A5028.toInt(), 'n' to 0xFF3A2410.toInt(),
        's' to 0xFFC0C8D0.toInt(), 'S' to 0xFF808C98.toInt(),
        'x' to 0xFF2A2A3A.toInt(), 'y' to 0xFFFFD84A.toInt(),
        'Y' to 0xFFC89A20.toInt(), 'd' to 0xFF6A6258.toInt(),
        'D' to 0xFF4A443C.toInt(), 'a' to 0xFF8A8278.toInt(),
        'z' to 0xFF2A2420.toInt(), 'R' to 0xFFE04040.toInt(),
        'q' to 0xFF58B058.toInt(),
    )

    /** t/T/p = kolory gracza: pierwszy niebieski, drugi czerwony. */
    private val GRACZ = arrayOf(
        mapOf('t' to 0xFF3A6EE0.toInt(), 'T' to 0xFF2448A8.toInt(), 'p' to 0xFF9FC0FF.toInt()),
        mapOf('t' to 0xFFE04040.toInt(), 'T' to 0xFFA02828.toInt(), 'p' to 0xFFFFA0A0.toInt()),
    )

    /**
     * Each pattern is an array of rows, with the top row first and one character per pixel. Rows
     * may differ in length: zrob sizes the bitmap by the longest row and leaves the tail of any
     * shorter row transparent.
     */
    private val WZORY: Map<String, Array<String>> = buildMap {
        // Unit figures draw their body in t, T and p, so the same rows produce a blue figure for
        // player 0 and a red one for player 1.
        put("piech", arrayOf(
            "..................",
            ".......oooo....o..",
            "......ohhhho..omo.",
            ".....ohhhhhho.omo.",
            "....oHHHHHHHHoomo.",
            ".....offffffo.omo.",
            ".....ofeffefo.omo.",
            ".....offffffo.omo.",
            "...oootttttto.omo.",
            "..otttotttttooyyyo",
            ".otttttotTTttttfo.",
            ".ottyyttotttttoo..",
            ".ottyyttoyyyyo....",
            ".otttttotttto.....",
            "..otttootttto.....",
            "...ooo.oll.llo....",
            ".......oll.llo....",
            "......ooll.lloo...",
        ))
        put("pik", arrayOf(
            "...............m..",
            "......oooo....omo.",
            ".....ohhhho...omo.",
            "....ohhhhhho..owo.",
            "...oHHHHHHHHo.owo.",
            "....offffffo..owo.",
            "....ofeffefo..owo.",
            "....offffffo..owo.",
            "...oottttttoo.owo.",
            "..otttttttttttfwo.",
            "..otttTTTttttofwo.",
            "..otottttttto.owo.",
            "..ofooyyyyyyo.owo.",
            "...o.otttttto.owo.",
            ".....otttttto.owo.",
            ".....oll..llo.owo.",
            ".....oll..llo.owo.",
            "....ooll..lloo.o..",
        ))
        put("luk", arrayOf(
            "..................",
            "......ogggo..ob...",
            ".....ogggggo..ob..",
            "....ogggggggo.rob.",
            "....ogGffffGo.r.ob",
            "....ogfeffefo.r.ob",
            ".....offffffo.r.ob",
            "..ww.oottttoo.r.ob",
            ".wyywottttttto.r.o",
            ".wwwottttttttfmmmb",
            ".wwwottTTtttoo.r.o",
            "..wwo.ttttto..r.ob",
            "...o.oyyyyyo..r.ob",
            ".....ottttto..rob.",
            ".....ottttto..ob..",
            ".....oll.llo.ob...",
            ".....oll.llo......",
            "....ooll.lloo.....",
        ))
        put("kon", arrayOf(
            ".........m........",
            "....ooo..m........",
            "...ohhho.w........",
            "...ofefo.w....oo..",
            "...offfo.w...okko.",
            "..ootttoow..okkkko",
            "..otttttfw.okkkekk",
            "..otTtttow.okkkkkk",
            ".nootttookkkkkko.o",
            "nnkkkllkkkkkkkko..",
            "nnkkkllkkkkkkko...",
            "n.okkkkkkkkkkko...",
            "n.okKKKKKKKKkko...",
            "..okko....okko....",
            "..okko....okko....",
            "..okko....okko....",
            "..onno....onno....",
            "..................",
        ))
        // The p pixels in the top rows also come from the player map, so this figure's crest
        // changes colour with the player as well.
        put("ryc", arrayOf(
            ".......ppp........",
            "......ppppp....o..",
            ".....osssso...omo.",
            "....osssssso..omo.",
            "....osxxxxso..omo.",
            "....ossssSso..omo.",
            "....osSssSso..omo.",
            ".....osssso...omo.",
            "...ooosssssoo.omo.",
            "..otttosssssooyyyo",
            ".otttttosSSssssso.",
            ".ottyyttossssssoo.",
            ".ottyyttoyyyyo....",
            ".otttttosssso.....",
            "..otttoosSsso.....",
            "...ooo.oss.sso....",
            ".......oss.sso....",
            "......osss.ssso...",
        ))
        // znaczniki: atak / idź / stój
        put("atak", arrayOf(
            "mm..........mm",
            "mmm........mmm",
            ".mmm......mmm.",
            "..mmm....mmm..",
            "...mmm..mmm...",
            "....mmmmmm....",
            ".....mmmm.....",
            ".....mmmm.....",
            "....mmmmmm....",
            "y..mmm..mmm..y",
            "yymmm....mmmyy",
            ".yyy......yyy.",
            ".wyyy....yyyw.",
            "ww..y....y..ww",
        ))
        put("idz", arrayOf(
            "......y.......",
            "......yy......",
            "......yyy.....",
            "yyyyyyyyyy....",
            "yyyyyyyyyyy...",
            "yyyyyyyyyyyy..",
            "yyyyyyyyyyy...",
            "yyyyyyyyyy....",
            "......yyy.....",
            "......yy......",
            "......y.......",
        ))
        // The fill uses t while the rim uses shared s and S, so only the inside of this marker
        // follows the player's colour.
        put("stoj", arrayOf(
            "ssssssssssss",
            "sttttttttttS",
            "sttttyyttttS",
            "sttttyyttttS",
            "styyyyyyyytS",
            "styyyyyyyytS",
            "sttttyyttttS",
            "sttttyyttttS",
            ".sttttyytttS",
            ".stttttttS..",
            "..sttttttS..",
            "...sttttS...",
            "....sSS.....",
        ))
        // Buildings use only shared colours (d, a, z, w), so both players get identical pixels.
        // The cache still stores a separate copy for each player index.
        put("brama", arrayOf(
            "dd.dd.dd.dd.dd",
            "dddddddddddddd",
            "daddddddddddad",
            "dddzzzzzzzzddd",
            "ddzwzwzwzwzzdd",
            "ddzwzwzwzwzzdd",
            "dazwwwwwwwwzad",
            "ddzwzwzwzwzzdd",
            "ddzwzwzwzwzzdd",
            "ddzwwwwwwwwzdd",
            "dazwzwzwzwzzad",
            "ddzwzwzwzwzzdd",
        ))
        put("zamek", arrayOf(
            "dd.dd......dd.dd",
            "ddddd......ddddd",
            "dadad.d.dd.dadad",
            "dddddddddddddddd",
            "dadddaddddaddadd",
            "dddddddzzddddddd",
            "daddddzzzzdddadd",
            "ddddddzwwzdddddd",
            "dddaddzwwzddaddd",
            "ddddddzwwzdddddd",
        ))
        put("zloto", arrayOf(
            "..yyyy..",
            ".yyyyyy.",
            "yymyyyYy",
            "yymyyyYy",
            "yyyyyyYy",
            "yyyyyyYy",
            ".yyYYYy.",
            "..yyyy..",
        ))
        put("gwiazda", arrayOf(
            "....y....",
            "....y....",
            "...yyy...",
            "yyyyyyyyy",
            ".yyyyyyy.",
            "..yyyyy..",
            "..yyyyy..",
            ".yyy.yyy.",
            ".y.....y.",
        ))
        put("gora", arrayOf(
            "....q....",
            "...qqq...",
            "..qqqqq..",
            ".qqqqqqq.",
            "qqqqqqqqq",
            "...qqq...",
            "...qqq...",
            "...qqq...",
            "...qqq...",
        ))
        put("wszyscy", arrayOf(
            "......hhhh......",
            ".....hhhhhh.....",
            ".hhh.HHHHHH.hhh.",
            "hhhhh.ffff.hhhhh",
            "HHHHH.feef.HHHHH",
            ".fff.tttttt.fff.",
            ".fef.tTTttt.fef.",
            "tttttttttttttttt",
            "tttt.tttttt.tttt",
            "tttt.tttttt.tttt",
        ))
        // The outline is p and the fill is t, so the whole cursor takes the player's colours.
        put("kursor", arrayOf(
            "p.........",
            "pp........",
            "ptp.......",
            "pttp......",
            "ptttp.....",
            "pttttp....",
            "ptttttp...",
            "pttttttp..",
            "ptttpppp..",
            "ptp.ptp...",
            "pp..ptp...",
            "p....ptp..",
            ".....ppp..",
        ))
        // Two rows of four h pixels are separated by an empty row, which gives eight dots on a 7
        // by 3 grid.
        put("osiem", arrayOf("h.h.h.h", ".......", "h.h.h.h"))
        // Four rows of four h pixels alternate with empty rows, which gives sixteen dots on a 7 by
        // 7 grid.
        put("szesnascie", arrayOf(
            "h.h.h.h", ".......", "h.h.h.h", ".......", "h.h.h.h",
            ".......", "h.h.h.h"))
        put("mur", arrayOf(
            "dd..dd..dd..dd..dd",
            "dd..dd..dd..dd..dd",
            "dddddddddddddddddd",
            "dadddddaddddddaddd",
            "dddddddddddddddddd",
            "ddddaddddddadddddd",
            "dddddddddddddddddd",
        ))
        put("kilof", arrayOf(
            ".ssssss.",
            "s..w...s",
            "...w....",
            "...w....",
            "...w....",
            "...w....",
            "...w....",
        ))
    }

    /**
     * The cache key is "name/player" built from the raw player value. Indices outside 0..1
     * therefore get their own entries, although zrob gives them the same colours as 0 or 1.
     * Entries are never removed.
     */
    private val gotowe = HashMap<String, ImageBitmap>()

    /**
     * Holding the map's lock makes the lookup and the insert one step, so concurrent callers
     * asking for the same key build its bitmap only once. zrob runs while the lock is held, which
     * blocks every other lookup until it finishes.
     */
    fun obraz(nazwa: String, gracz: Int): ImageBitmap = synchronized(gotowe) {
        gotowe.getOrPut("$nazwa/$gracz") { zrob(nazwa, gracz) }
    }

    private fun zrob(nazwa: String, gracz: Int): ImageBitmap {
        // An unknown name falls back to a single '.' row, which yields a 1 by 1 transparent bitmap
        // instead of failing.
        val wzor = WZORY[nazwa] ?: arrayOf(".")
        // The width is the longest row. For example, every row of "idz" is 14 characters and there
        // are 11 rows, so the array holds 154 pixels.
        val w = wzor.maxOf { it.length }; val h = wzor.size
        val piksele = IntArray(w * h)
        // Any index below 0 uses the first map and any index above 1 uses the second; for example,
        // gracz 5 draws in the second player's colours.
        val gp = GRACZ[gracz.coerceIn(0, 1)]
        for (y in 0 until h) {
            val wiersz = wzor[y]
            for (x in 0 until wiersz.length) {
                // Player colours are checked first, so t, T and p never reach PALETA. Characters
                // missing from both maps, such as '.', become 0, and cells past the end of a short
                // row keep the array's initial 0; both are transparent.
                piksele[y * w + x] = (gp[wiersz[x]] ?: PALETA[wiersz[x]] ?: 0)
            }
        }
        // createBitmap copies the colours row by row with w as the stride, so the array must be
        // exactly w*h long, as allocated above.
        val bmp = Bitmap.createBitmap(piksele, w, h, Bitmap.Config.ARGB_8888)
        return bmp.asImageBitmap()
    }
}
