/*
 * Top-level tabs; Nav helpers switch to Messages, Calls and Contacts.
 */
package app.zenvavan.windows.ui

enum class Tab { Messages, Calls, Contacts, Files, Settings }
