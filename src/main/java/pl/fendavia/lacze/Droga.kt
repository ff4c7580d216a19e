package pl.fendavia.lacze

/** Którędy idzie połączenie: w sieci domowej albo tunelem. */
enum class Droga { DOM, TUNEL }
