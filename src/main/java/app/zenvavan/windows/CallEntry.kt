/*
 * Immutable value record of one call entry, with optional name and SIM.
 */
package app.zenvavan.windows

data class CallEntry(val number: String, val name: String?, val time: Long, val duration: Int, val type: String, val sim: Int?)
