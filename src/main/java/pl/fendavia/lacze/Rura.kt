/*
 * Closeable message channel over which bytes are sent and received; pewna is true for the TCP pipe
 * and false for UDP.
 */
package pl.fendavia.lacze

import java.io.Closeable

internal interface Rura : Closeable {
    val pewna: Boolean
    fun slij(b: ByteArray)
    fun odbierz(): ByteArray
}
