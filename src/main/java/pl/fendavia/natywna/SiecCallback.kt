/*
 * Passes network gain and loss to Pilot.lacze.zmianaSieci, and on loss first calls
 * Sterowanie.puscWszystko.
 */
package pl.fendavia.natywna

import android.net.ConnectivityManager
import android.net.Network

class SiecCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) { Pilot.lacze.zmianaSieci() }
    override fun onLost(network: Network) { Sterowanie.puscWszystko(); Pilot.lacze.zmianaSieci() }
}
