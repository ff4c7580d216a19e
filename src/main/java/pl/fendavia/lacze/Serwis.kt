package pl.fendavia.lacze

/**
 * Serwis karty mediów: [id] zakładki, pełna [nazwa], [krotka] nazwa na zakładkę, podpowiedź
 * pola [szukaj] (null = serwis nie ma szukania), [tylkoMarek] (ukryty w prostym widoku),
 * [rodzaj] karty z [MediaDane.RODZAJE] i czy jest [domyslnie] włączony.
 */
class Serwis(
    val id: String,
    val nazwa: String,
    val krotka: String,
    val szukaj: String?,
    val tylkoMarek: Boolean,
    val rodzaj: String,
    val domyslnie: Boolean,
)
