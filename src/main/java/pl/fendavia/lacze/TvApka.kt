package pl.fendavia.lacze

// Apka startowalna z pilota: id, nazwa, znak na przycisku, appId na LG (lub null) i flaga atv.
class TvApka(val id: String, val nazwa: String, val znak: String, val lg: String?, val atv: Boolean)
