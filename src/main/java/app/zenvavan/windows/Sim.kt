/*
 * Describes one SIM slot; label prefers name, then carrier, then a 1-based slot number.
 */
package app.zenvavan.windows

data class Sim(val slot: Int, val name: String, val carrier: String, val number: String) {
    val label get() = (name.ifEmpty { carrier }).ifEmpty { "SIM ${slot + 1}" }
}
