/*
 * Passes whatever chooseFilesToSend returns to sendFiles, with the shared upload flag.
 */
package app.zenvavan.windows.ui

import androidx.compose.runtime.MutableState

internal suspend fun chooseAndSendFiles(state: FilesState, canUpload: MutableState<Boolean>) {
    sendFiles(state, canUpload, chooseFilesToSend())
}
