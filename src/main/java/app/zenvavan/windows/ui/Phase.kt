/*
 * Closed set of load states; only Failed carries data, a message.
 */
package app.zenvavan.windows.ui

internal sealed interface Phase {
    data object Loading : Phase
    data object Ready : Phase
    data object NoAccess : Phase
    class Failed(val message: String) : Phase
}
