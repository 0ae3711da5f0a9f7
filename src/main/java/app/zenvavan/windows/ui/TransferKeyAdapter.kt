/*
 * Same index-to-item mapping for keys: key(items[index]), with a Number argument converted to Int.
 */
package app.zenvavan.windows.ui

class TransferKeyAdapter(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Any?) -> Any {
    operator fun invoke(index: Int): Any = key(items[index])

    override operator fun invoke(index: Any?): Any = invoke((index as Number).toInt())
}
