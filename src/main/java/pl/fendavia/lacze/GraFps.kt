/*
 * One game the FPS controller knows: its id and names, the crouch key it uses, whether aiming is
 * a toggle click, which key (if any) the stick adds when barely pushed or held for a run, and the
 * three extra actions offered on the ekstra buttons.
 */
package pl.fendavia.lacze

/** Gra dla kontrolera FPS. [ekstra] ma zawsze trzy akcje, po jednej na przycisk ekstra1..3. */
data class GraFps(
    val id: String,
    val pl: String,
    val en: String,
    /** klawisz kucania: "c" albo "ctrl" */
    val kucanie: String,
    /** celowanie przełączane kliknięciem (a nie trzymane) */
    val celKlik: Boolean,
    /** klawisz dodawany przy lekkim wychyleniu gałki (skradanie) albo null */
    val cicho: String?,
    /** klawisz dodawany przy trzymanym pełnym wychyleniu (bieg) albo null */
    val bieg: String?,
    val ekstra: List<AkcjaFps>,
) {
    /** Krótka nazwa na przycisk wyboru gry. */
    val nazwa: String get() = pl
}
