package app.zenvavan.windows.ui

import app.zenvavan.windows.Contact

/** The state of the add (null contact) / edit contact dialog. */
internal data class ContactEdit(val contact: Contact? = null, val number: String = "")
