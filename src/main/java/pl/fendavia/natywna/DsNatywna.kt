/*
 * Fixed texts of the native screens that are not tied to one screen's state. PRZEGLADARKA is the
 * footer of the clipboard history window.
 */
package pl.fendavia.natywna

// Stałe teksty ekranów natywnych.
object DsNatywna {
    // Stopka historii schowka: skąd są wpisy i czego w nich nie ma.
    val PRZEGLADARKA: String
        get() = tr("Historia jest na komputerze; hasła skopiowane z przeglądarki do niej nie trafiają.",
            "The history lives on the computer; passwords copied from the browser are not kept in it.")
}
