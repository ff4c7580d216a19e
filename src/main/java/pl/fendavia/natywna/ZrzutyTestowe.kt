/*
 * The test hook Glowna hands its launch intent (and every new intent) to. An intent without the
 * extra testKomputer changes nothing. With it ("host:port" of a stand-in computer on this device)
 * the app goes into its own test mode: Lacze takes loopback addresses and reaches the away route
 * (testTunel, the tunnel address that computer hands out) and the receiver at the same place, and
 * that computer stands at the head of the list of computers, as Pilot.testowy keeps it.
 */
package pl.fendavia.natywna

import android.content.Intent
import pl.fendavia.lacze.Lacze
import pl.fendavia.lacze.TunelTestowy

// Komputer zastępczy na tym urządzeniu: tryb testowy łącza i pierwsze miejsce na liście.
fun zrzutyTestowe(intent: Intent?) {
    val komputer = intent?.getStringExtra("testKomputer") ?: return
    val url = "http://$komputer"
    Lacze.testowy = TunelTestowy(intent.getStringExtra("testTunel") ?: "", url, url)
    val k = Komputer(intent.getStringExtra("testNazwa") ?: komputer, komputer)
    Pilot.testowy = k
    if (Pilot.komputery.none { it.adres == k.adres }) Pilot.komputery.add(0, k)
}
