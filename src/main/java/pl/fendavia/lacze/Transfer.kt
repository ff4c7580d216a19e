package pl.fendavia.lacze

import java.io.InputStream
import java.io.OutputStream

/**
 * Parametry przesyłu: nagłówki, źródło lub cel danych, długość,
 * limit bajtów i raport postępu.
 */
class Transfer(
    val naglowki: Map<String, String> = emptyMap(),
    /** Źródło treści. */
    val zrodlo: (() -> java.io.InputStream)? = null,
    /** Długość treści (-1 gdy nieznana). */
    val dlugosc: Long = -1,
    /** Strumień docelowy danych. */
    val cel: OutputStream? = null,
    /** Największa liczba bajtów (domyślnie 0). */
    val maxBajtow: Long = 0,
    /** Raport postępu wywoływany z liczbą bajtów. */
    val postep: ((Long) -> Unit)? = null,
)
