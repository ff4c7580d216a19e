/*
 * Encodes and decodes STUN/TURN frames as raw byte arrays. zbuduj writes the 20-byte header (type,
 * body length, MAGIA, transaction id), then padded attributes, then an optional HMAC-SHA1
 * integrity attribute keyed by klucz. czytaj checks a received array and returns its type, 12-byte
 * id and attribute map. The adres pair converts IPv4 socket addresses to and from the XOR form. No
 * state is kept.
 */
package pl.fendavia.lacze

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Minimalna obsługa ramek STUN/TURN (RFC 5389 / TURN RFC 5766):
 * budowa i odczyt ramek, klucz oraz adresy XOR.
 */
object Turn {

    // Typy wiadomości
    const val ZALOZ = 0x003
    const val ODSWIEZ = 0x004
    const val KANAL = 0x009
    const val DANE_OD = 0x017
    private const val MAGIA = 0x2112A442
    const val DOBRZE = 0x0100

    // Atrybuty
    const val A_MOJ = 0x0016        // XOR-RELAYED-ADDRESS
    const val A_DRUGI = 0x0012      // XOR-PEER-ADDRESS
    const val A_CZAS = 0x000D       // LIFETIME
    const val A_KANAL = 0x000C      // CHANNEL-NUMBER
    const val A_DANE = 0x0013       // DATA
    const val A_PODPIS = 0x0008
    const val A_NAZWA = 0x0006
    const val A_REALM = 0x0014
    const val A_NONCE = 0x0015
    const val A_TRANSPORT = 0x0019
    const val A_BLAD = 0x0009

    /** Klucz długoterminowy TURN: MD5(nazwa:realm:hasło). */
    fun klucz(nazwa: String, realm: ByteArray, haslo: String): ByteArray =
        MessageDigest.getInstance("MD5").digest(
            "$nazwa:".toByteArray() + realm + ":$haslo".toByteArray()
        )

    /**
     * Składa ramkę STUN: nagłówek + atrybuty (32-bitowo wyrównane),
     * na końcu opcjonalnie MESSAGE-INTEGRITY (HMAC-SHA1 dotychczasowej
     * ramki; długość w nagłówku powiększona o 24 bajty).
     */
    fun zbuduj(typ: Int, tid: ByteArray, atr: List<Pair<Int, ByteArray>>,
               klucz: ByteArray? = null): ByteArray {
        val strumien = java.io.ByteArrayOutputStream()
        for ((t, v) in atr) {
            strumien.write(t ushr 8); strumien.write(t)
            strumien.write(v.size ushr 8); strumien.write(v.size)
            strumien.write(v)
            // Pads each value to a multiple of 4 bytes: a 5-byte value gets (-5) and 3 = 3 zero
            // bytes, while an 8-byte value gets none.
            repeat((-v.size) and 3) { strumien.write(0) }
        }
        val cialo = strumien.toByteArray()
        // The 24 extra bytes are the integrity attribute itself: 4 bytes of type and length plus a
        // 20-byte HMAC-SHA1. The header length therefore already counts it before the HMAC is
        // computed.
        val dlugosc = cialo.size + if (klucz != null) 24 else 0  // + atrybut podpisu
        // The buffer size assumes a 12-byte tid, matching the 12 bytes czytaj copies out.
        val bufor = ByteBuffer.allocate(20 + dlugosc)
            .putShort(typ.toShort()).putShort(dlugosc.toShort())
            .putInt(MAGIA).put(tid).put(cialo)
        if (klucz != null) {
            // HMAC-SHA1 z nagłówka i atrybutów; długość w nagłówku obejmuje już podpis
            val mac = Mac.getInstance("HmacSHA1").also { it.init(SecretKeySpec(klucz, "HmacSHA1")) }
            // The HMAC covers only the header and attributes, not the reserved signature space, so
            // the signature is appended afterwards.
            mac.update(bufor.array(), 0, 20 + cialo.size)
            bufor.putShort(A_PODPIS.toShort()).putShort(20).put(mac.doFinal())
        }
        return bufor.array()
    }

    class Wiadomosc(
        val typ: Int,
        val tid: ByteArray,
        val atr: Map<Int, ByteArray>,
    ) {
        /**
         * The low three bits of byte 2 give the hundreds and byte 3 gives the rest, e.g. bytes
         * 0,0,4,1 give 401. A missing or short error attribute gives 0.
         */
        val blad: Int get() = atr[A_BLAD]?.let {
            if (it.size < 4) null else (it[2].toInt() and 7) * 100 + (it[3].toInt() and 0xFF)
        } ?: 0
    }

    private fun ByteArray.u16(i: Int) =
        ((this[i].toInt() and 0xFF) shl 8) or (this[i + 1].toInt() and 0xFF)

    /** Czyta ramkę (lub null, gdy to nie ramka STUN). */
    fun czytaj(b: ByteArray): Wiadomosc? {
        // Rejects anything shorter than a header or with either of the top two type bits set.
        if (b.size < 20 || (b.u16(0) and 0xC000) != 0) return null
        if (((b.u16(4) shl 16) or b.u16(6)) != MAGIA) return null
        val dlugosc = b.u16(2)
        // The declared body must fit in the array; any trailing extra bytes are ignored.
        if (20 + dlugosc > b.size) return null
        val atr = HashMap<Int, ByteArray>()
        var o = 20
        while (o + 4 <= 20 + dlugosc) {
            val t = b.u16(o); val l = b.u16(o + 2); val v = o + 4
            if (v + l > 20 + dlugosc) return null
            // When an attribute type repeats, only its first occurrence is kept.
            atr.putIfAbsent(t, b.copyOfRange(v, v + l))
            // The next attribute starts after this value and its padding. An attribute that
            // overruns the declared body makes the whole frame null.
            o = v + l + ((-l) and 3)
        }
        return Wiadomosc(b.u16(0), b.copyOfRange(8, 20), atr)
    }

    /** Koduje adres IPv4 jako XOR-MAPPED-ADDRESS. */
    fun adres(a: InetSocketAddress): ByteArray {
        // The address is XORed as one 32-bit int with MAGIA, the port with its top 16 bits, and
        // the family is written as 1.
        val ip = ByteBuffer.wrap(a.address.address).int xor MAGIA
        return ByteBuffer.allocate(8).putShort(1).putShort((a.port xor (MAGIA ushr 16)).toShort())
            .putInt(ip).array()
    }

    /** Dekoduje XOR-MAPPED-ADDRESS (IPv4); null gdy brak lub inny format. */
    fun adres(b: ByteArray?): InetSocketAddress? {
        // Only family 1 in byte 1 with at least 8 bytes is decoded. Masking with 0xFFFF undoes the
        // sign extension of the short before the port XOR.
        if (b == null || b.size < 8 || b[1].toInt() != 1) return null
        val bu = ByteBuffer.wrap(b, 2, 6)
        val port = (bu.short.toInt() and 0xFFFF) xor (MAGIA ushr 16)
        val ip = ByteArray(4)
        ByteBuffer.allocate(4).putInt(bu.int xor MAGIA).also { it.rewind(); it.get(ip) }
        return InetSocketAddress(InetAddress.getByAddress(ip), port)
    }
}
