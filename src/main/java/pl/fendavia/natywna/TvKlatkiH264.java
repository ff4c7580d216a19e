/*
 * Turns each binary message into one H.264 frame in Annex B form, with 00 00 00 01 start codes.
 * For mp4 input, poczatek must first succeed on the init segment, because it sets nalDl and
 * spsPps; until then zMp4 returns null. zMp4 then finds the mdat box, and zDlugosci rewrites its
 * length-prefixed NALs. Raw Annex B messages go through the static zAnnexB, which keeps no state
 * and only copies and classifies the message. Each instance holds the state of one mp4 stream.
 */
package pl.fendavia.natywna;

/**
 * Wyciąga klatkę H.264 w formacie Annex B z wiadomości binarnej: z mp4
 * (pierwsza wiadomość to init segment z avcC, kolejne niosą mdat) albo
 * z surowego strumienia Annex B.
 * Parametry dekodera (SPS/PPS) są dopięte przed każdą klatką kluczową,
 * NAL-e z licznikiem długości w mdat przepisane na start-cody.
 */
final class TvKlatkiH264 {

    /** górna granica rozmiaru jednej klatki */
    static final int KLATKA_MAX = 8 * 1024 * 1024;

    /**
     * A frame ready for the decoder; klucz is true when it contains an IDR slice (NAL type 5).
     */
    static final class Klatka {
        final byte[] dane;
        final boolean klucz;

        Klatka(byte[] dane, boolean klucz) {
            this.dane = dane;
            this.klucz = klucz;
        }
    }

    /**
     * Size in bytes (1 to 4) of each NAL length field in mdat; 0 means no init segment has been
     * parsed yet.
     */
    private int nalDl;
    /**
     * SPS NALs followed by PPS NALs, each preceded by a 4-byte start code; set together with
     * nalDl, so it is non-null whenever nalDl is non-zero.
     */
    private byte[] spsPps;

    /**
     * Reads a big-endian 32-bit value; a top bit of 1 gives a negative int, which zMp4 rejects as
     * a box size below 8.
     */
    private static int u32(byte[] b, int o) {
        return (b[o] & 0xFF) << 24 | (b[o + 1] & 0xFF) << 16
                | (b[o + 2] & 0xFF) << 8 | (b[o + 3] & 0xFF);
    }

    private static boolean typ(byte[] b, int o, String t) {
        return b[o] == t.charAt(0) && b[o + 1] == t.charAt(1)
                && b[o + 2] == t.charAt(2) && b[o + 3] == t.charAt(3);
    }

    /** początek mp4: box ftyp na początku */
    static boolean poczatekMp4(byte[] b, int dl) {
        // The first 4 bytes of a box hold its size, so the type of the first box is at offset 4.
        return dl >= 8 && typ(b, 4, "ftyp");
    }

    /**
     * init segment: SPS/PPS i długość licznika NAL z boksu avcC
     * (AVCDecoderConfigurationRecord), bez parsowania całego mp4.
     */
    boolean poczatek(byte[] b, int dl) {
        // Clears the old state first, so a failed parse leaves nalDl at 0 and zMp4 ignores
        // fragments until a later init segment succeeds.
        nalDl = 0;
        spsPps = null;
        int znal = -1;
        for (int i = 4; i + 4 <= dl; i++) {
            if (typ(b, i, "avcC")) {
                znal = i;
                break;
            }
        }
        if (znal < 0) return false;
        // za typem boksu: wersja, profil, zgodność, poziom,
        // "dl NAL - 1" i liczba SPS — po bajcie
        int i = znal + 10;
        // The check ensures b[i-1], the SPS count byte, lies within dl.
        if (i > dl) return false;
        try {
            // Only the low two bits carry "length size minus one"; for example, 0xFF gives 4-byte
            // length fields.
            int nalDl = (b[i - 2] & 3) + 1;
            // The output can never exceed the input, because each parameter set takes 4 bytes of
            // start code in place of its 2-byte size and the avcC header bytes are skipped.
            byte[] wyj = new byte[dl];
            int wp = 0;
            for (int grupa = 0; grupa < 2; grupa++) {
                // SPS najpierw, potem PPS
                int n = grupa == 0 ? (b[i - 1] & 0x1F) : (b[i++] & 0xFF);
                for (int k = 0; k < n; k++) {
                    int rozm = (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
                    i += 2;
                    // Rejects empty parameter sets and any set that would run past dl or overflow
                    // the output buffer.
                    if (rozm == 0 || i + rozm > dl || wp + 4 + rozm > dl) return false;
                    // New arrays are zero-filled, so setting byte 3 alone produces 00 00 00 01.
                    wyj[wp + 3] = 1; // 0 0 0 1 start-code
                    System.arraycopy(b, i, wyj, wp + 4, rozm);
                    wp += 4 + rozm;
                    i += rozm;
                }
                // Another byte is needed for the PPS count after the SPS loop.
                if (grupa == 0 && i >= dl) return false;
            }
            if (wp == 0) return false;
            spsPps = new byte[wp];
            System.arraycopy(wyj, 0, spsPps, 0, wp);
            // The fields are committed only after the whole record has parsed.
            this.nalDl = nalDl;
            return true;
        } catch (ArrayIndexOutOfBoundsException e) {
            // Catches reads past the end of the array, for example a size field cut off at the end
            // of the message.
            return false;
        }
    }

    /** fragment mp4: box mdat z licznikowymi NAL-ami */
    Klatka zMp4(byte[] b, int dl) {
        // Nothing can be decoded until poczatek has supplied the NAL length size and the parameter
        // sets.
        if (nalDl == 0) return null;
        for (int i = 0; i + 8 <= dl; ) {
            int rozm = u32(b, i);
            // Box sizes below 8 or running past dl end the scan; the boxes before mdat (for
            // example moof) are stepped over by their size, and only the first mdat is used.
            if (rozm < 8 || rozm > dl - i) return null;
            if (typ(b, i + 4, "mdat")) return zDlugosci(b, i + 8, i + rozm);
            i += rozm;
        }
        return null;
    }

    /** mdat: bloki [licznik][NAL] → Annex B; SPS/PPS dopięte do klatki kluczowej */
    private Klatka zDlugosci(byte[] b, int i, int konec) {
        // The first pass validates every length and computes the output size; the second pass
        // copies without checking again.
        int rozmiar = 0;
        boolean klucz = false;
        for (int p = i; p + nalDl <= konec; ) {
            int n = 0;
            // Builds the big-endian length from nalDl bytes; with nalDl 4 and the top bit set, n
            // becomes negative and is rejected below.
            for (int k = 0; k < nalDl; k++) n = (n << 8) | (b[p + k] & 0xFF);
            p += nalDl;
            if (n < 0 || n > konec - p) return null;
            if (n > 0) {
                // The NAL type is the low 5 bits of the NAL header byte.
                int typ = b[p] & 0x1F;
                p += n;
                // ogranicznik jednostki dostępu (AUD, typ 9) pomijamy
                if (typ == 9) continue;
                // Each kept NAL costs a 4-byte start code plus its bytes; for example, an AUD of 2
                // bytes plus an IDR of 1000 bytes gives 1004, plus spsPps.length because the IDR
                // makes the frame a key frame.
                rozmiar += 4 + n;
                if (typ == 5) klucz = true;
            }
        }
        // A mdat holding only AUDs or empty NALs yields no frame.
        if (rozmiar == 0) return null;
        byte[] wyj = new byte[rozmiar + (klucz ? spsPps.length : 0)];
        int wp = 0;
        if (klucz) {
            System.arraycopy(spsPps, 0, wyj, 0, spsPps.length);
            wp = spsPps.length;
        }
        // Tail bytes shorter than one length field are ignored in both passes.
        for (int p = i; p + nalDl <= konec; ) {
            int n = 0;
            for (int k = 0; k < nalDl; k++) n = (n << 8) | (b[p + k] & 0xFF);
            p += nalDl;
            if (n > 0 && (b[p] & 0x1F) != 9) {
                wyj[wp + 3] = 1;
                System.arraycopy(b, p, wyj, wp + 4, n);
                wp += 4 + n;
            }
            p += n;
        }
        return new Klatka(wyj, klucz);
    }

    /**
     * surowy strumień Annex B: klatka kluczowa, gdy IDR (5) pojawia się
     * przed zwykłym odcinkiem (1).
     */
    static Klatka zAnnexB(byte[] b, int dl) {
        // The message must begin with a 3-byte or 4-byte start code and hold at least one byte
        // after it.
        if (dl < 5 || b[0] != 0 || b[1] != 0) return null;
        if (!(b[2] == 1 || (b[2] == 0 && b[3] == 1))) return null;
        boolean klucz = false;
        for (int i = 0; i + 3 < dl; ) {
            // Searches for 00 00 01; a 4-byte start code is found through its last three bytes.
            if (b[i] != 0 || b[i + 1] != 0 || b[i + 2] != 1) {
                i++;
                continue;
            }
            // Parameter sets, SEI and other NAL types are skipped, and the scan goes on to the
            // next start code.
            int t = b[i + 3] & 0x1F;
            if (t == 5) {
                klucz = true;
                break;
            }
            // zwykły odcinek przed IDR: klatka nie jest kluczowa
            if (t == 1) break;
            i += 4;
        }
        // Copies the first dl bytes, so the frame does not depend on later changes to b.
        byte[] wyj = new byte[dl];
        System.arraycopy(b, 0, wyj, 0, dl);
        return new Klatka(wyj, klucz);
    }
}
