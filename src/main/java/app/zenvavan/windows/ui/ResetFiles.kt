/*
 * Suspending public wrapper that only delegates to PhoneFiles.reset.
 */
package app.zenvavan.windows.ui

import app.zenvavan.windows.PhoneFiles

suspend fun resetFiles() {
    PhoneFiles.reset()
}
