/*
 * Content-type function that ignores its argument and always returns null.
 */
package app.zenvavan.windows.ui

object TransferNullContentType : (Any?) -> Any? {
    override operator fun invoke(it: Any?): Any? = null
}
