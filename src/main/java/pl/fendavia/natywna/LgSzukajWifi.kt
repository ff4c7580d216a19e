/*
 * Passes a DatagramSocket straight to zWifi on the given tv instance.
 */
package pl.fendavia.natywna

import java.net.DatagramSocket

internal class LgSzukajWifi(private val tv: Tv) : (DatagramSocket) -> Unit {
    override fun invoke(gniazdo: DatagramSocket) = tv.zWifi(gniazdo)
}
