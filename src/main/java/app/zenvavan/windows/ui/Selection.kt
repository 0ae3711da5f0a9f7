package app.zenvavan.windows.ui

import app.zenvavan.windows.Contact
import app.zenvavan.windows.Phone

data class Selection(val id: String?, val number: String, val name: String? = null) {
    /** Looks up by id first, then by number, and by name only when neither id nor number is known. */
    fun contact(contacts: List<Contact>): Contact? {
        if (id != null) contacts.find { it.id == id }?.let { return it }
        // An empty number skips this lookup, which uses Phone.store instead of contacts.
        val local = number.takeIf { it.isNotEmpty() }?.let(Phone.store::contactFor)
        if (local != null) return local
        // An id that matched nothing still blocks lookup by name.
        if (name != null && id == null && number.isEmpty()) return contacts.find { it.name == name }
        return local
    }
}
