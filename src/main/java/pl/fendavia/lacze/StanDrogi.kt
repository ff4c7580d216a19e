package pl.fendavia.lacze

/** Stan jednej drogi: czy mamy do niej klucz, czy dom odpowiada i jak dawno
 *  to sprawdzono. */
class StanDrogi(
    val droga: Droga,
    val maKlucz: Boolean,
    /** null = nie wiadomo. */
    val domOdpowiada: Boolean?,
    /** Ile ms temu sprawdzono; null = jeszcze nie sprawdzano. */
    val sprawdzonoTemuMs: Long?,
)
