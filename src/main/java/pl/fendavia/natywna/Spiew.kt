package pl.fendavia.natywna

import java.text.Normalizer

// Małe litery bez znaków diakrytycznych (ł zamienione na l), do porównywania tekstu.
internal fun bezZnakow(s: String): String =
    Normalizer.normalize(s.lowercase().replace('ł', 'l'), Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "")
