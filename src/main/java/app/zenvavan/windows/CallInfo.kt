/*
 * Builds an immutable call snapshot from a JSON object through from(), which turns empty or
 * literal "null" strings into nulls. The incoming flag and display title are then derived from the
 * stored fields.
 */
package app.zenvavan.windows

import org.json.JSONObject

/** An active-call snapshot. */
data class CallInfo(
    val id: String?, val state: String, val number: String?, val name: String?,
    val direction: String, val bridged: Boolean, val held: Boolean,
    val sim: Int?, val elsewhere: String?,
) {
    val incoming get() = direction == "in"
    /** Preferred on-screen caller label: contact name, then number, then a
     *  hidden-number fallback. */
    val title get() = name?.takeIf { it.isNotEmpty() } ?: number?.takeIf { it.isNotEmpty() } ?: "Hidden number"
    companion object {
        /**
         * A missing direction becomes "in". sim is null only when the key is absent, so a present
         * non-numeric value yields 0. For example, "on": "null" gives elsewhere as null.
         */
        fun from(m: JSONObject) = CallInfo(
            id = m.optString("id").ifEmpty { null }.let { if (it == "null") null else it }, state = m.optString("state"),
            number = m.optString("number").ifEmpty { null }.let { if (it == "null") null else it },
            name = m.optString("name").ifEmpty { null }.let { if (it == "null") null else it },
            direction = m.optString("direction", "in"), bridged = m.optBoolean("bridged"), held = m.optBoolean("held"),
            sim = if (m.has("sim")) m.optInt("sim") else null,
            elsewhere = m.optString("on").ifEmpty { null }.let { if (it == "null") null else it },
        )
    }
}
