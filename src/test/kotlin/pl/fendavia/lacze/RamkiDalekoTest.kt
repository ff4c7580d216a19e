package pl.fendavia.lacze

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Ramki spoza domu: koperta AES-GCM z oknem powtórzeń i składanie klatek pulpitu z kawałków. */
class RamkiDalekoTest {

    private val klucz = ByteArray(32) { it.toByte() }

    @Test fun kopertaOdrzucaPowtorkiStareIZmienione() {
        val appka = SzyfrDaleko(klucz)
        val serwer = SzyfrDaleko(klucz, SzyfrDaleko.SERWER, SzyfrDaleko.APPKA)
        val ramki = (1..2100).map { appka.zamknij(byteArrayOf(it.toByte(), 7)) }
        assertArrayEquals(byteArrayOf(1, 7), serwer.otworz(ramki[0], ramki[0].size))
        assertNull("powtórka", serwer.otworz(ramki[0], ramki[0].size))
        val ostatnia = ramki.last()
        assertArrayEquals(byteArrayOf(2100.toByte(), 7), serwer.otworz(ostatnia, ostatnia.size))
        // Cofnięcie w oknie 2048 przechodzi raz, dalej już nie.
        assertArrayEquals(byteArrayOf(60, 7), serwer.otworz(ramki[59], ramki[59].size))
        assertNull("za stara", serwer.otworz(ramki[30], ramki[30].size))
        val zmieniona = ramki[100].copyOf().also { it[10] = (it[10] + 1).toByte() }
        assertNull("zły tag", serwer.otworz(zmieniona, zmieniona.size))
        // Odrzucona ramka nie zajmuje numeru: prawdziwa wciąż przechodzi.
        assertArrayEquals(byteArrayOf(101, 7), serwer.otworz(ramki[100], ramki[100].size))
        // Ramka w kierunku od serwera nie otwiera się jako ramka appki.
        val odSerwera = serwer.zamknij(byteArrayOf(1))
        assertNull(serwer.otworz(odSerwera, odSerwera.size))
        assertArrayEquals(byteArrayOf(1), appka.otworz(odSerwera, odSerwera.size))
    }

    private fun kawalek(nr: Long, i: Int, n: Int, idr: Boolean, vararg dane: Byte): ByteArray {
        val b = ByteArray(14 + dane.size)
        b[0] = 86
        for (k in 0 until 4) b[1 + k] = (nr ushr (24 - 8 * k)).toByte()
        b[5] = (i shr 8).toByte(); b[6] = i.toByte()
        b[7] = (n shr 8).toByte(); b[8] = n.toByte()
        b[9] = if (idr) 1 else 0
        dane.copyInto(b, 14)
        return b
    }

    private fun SkladaczKlatek.daj(b: ByteArray) = dodaj(b, b.size, 5L)

    @Test fun klatkiSkladajaSieZKawalkowIczekajaNaKluczowa() {
        val s = SkladaczKlatek()
        // Na starcie klatka bez IDR nie wychodzi i prosi o kluczową.
        assertNull(s.daj(kawalek(1, 0, 1, false, 9)))
        assertTrue(s.zabierzProsbe())
        // Kawałki w odwrotnej kolejności, powtórzony kawałek odrzucony.
        assertNull(s.daj(kawalek(2, 1, 2, true, 3, 4)))
        assertNull(s.daj(kawalek(2, 1, 2, true, 3, 4)))
        val k = s.daj(kawalek(2, 0, 2, true, 1, 2))!!
        assertEquals(2L, k.nr)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), k.dane)
        assertNull("starsza niż złożona", s.daj(kawalek(1, 0, 1, true, 1)))
        assertFalse(s.zabierzProsbe())
        // Luka (3 zgubiona) przed klatką bez IDR: nie wychodzi, liczy zgubę, prosi o kluczową.
        assertNull(s.daj(kawalek(4, 0, 1, false, 1)))
        assertEquals(1, s.zgubione)
        assertTrue(s.zabierzProsbe())
        assertEquals(5L, s.daj(kawalek(5, 0, 1, true, 1))!!.nr)
        // Numeracja zawija się przez 2^32.
        val z = SkladaczKlatek()
        z.daj(kawalek(0xFFFFFFFFL, 0, 1, true, 1))
        assertEquals(0L, z.daj(kawalek(0, 0, 1, false, 1))!!.nr)
    }

    /** Po skoku numeru klatki o ponad 1000 następna klatka kluczowa znów wychodzi. */
    @Test fun poDuzymSkokuNumeruKluczowaWychodzi() {
        val s = SkladaczKlatek()
        assertEquals(1L, s.daj(kawalek(1, 0, 1, true, 1))!!.nr)
        assertEquals(2001L, s.daj(kawalek(2001, 0, 1, true, 1))?.nr)
    }
}
