package app.zenvavan.windows

/** A contact. [id] defaults to null. */
data class Contact(val name: String, val numbers: List<Pair<String, String>>, val id: String? = null)
