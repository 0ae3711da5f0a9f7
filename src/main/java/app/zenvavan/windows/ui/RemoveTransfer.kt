/*
 * Callback that removes its captured item from state's transfers when invoked.
 */
package app.zenvavan.windows.ui

internal class RemoveTransfer(
    private val state: FilesState,
    private val item: TransferItem,
) : () -> Unit {
    override fun invoke() {
        state.transfers.remove(item)
    }
}
