/*
 * Exception carrying powod, which is also its message text.
 */
package pl.fendavia.lacze

public class KopiaBlad(
    public val powod: String,
) : Exception(powod)
