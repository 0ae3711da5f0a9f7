package app.zenvavan.windows.ui

// Default content type for list items: every item gets none.
internal object FileListNullContentType : (Any) -> Any? {
    /**
     * Ignores its argument, so it fits any item type.
     */
    override fun invoke(item: Any) = null
}
