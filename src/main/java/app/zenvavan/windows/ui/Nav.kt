/*
 * Holds shared navigation as Compose snapshot state, so composables that read it recompose when it
 * changes. Each helper records a number for one screen and then selects the tab that shows it; the
 * number fields start out null.
 */
package app.zenvavan.windows.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object Nav {
    var tab by mutableStateOf(Tab.Messages)
    var conversation by mutableStateOf<String?>(null)
    var keypad by mutableStateOf<String?>(null)
    var person by mutableStateOf<String?>(null)

    fun text(number: String) {
        conversation = number
        tab = Tab.Messages
    }

    fun keypad(number: String) {
        keypad = number
        tab = Tab.Calls
    }

    fun person(number: String) {
        person = number
        tab = Tab.Contacts
    }
}
