/*
 * Maps an index to contentType(items[index]); the Any? overload first casts a Number index to Int.
 */
package app.zenvavan.windows.ui

class TransferContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    operator fun invoke(index: Int): Any? = contentType(items[index])

    override operator fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
}
