package app.zenvavan.windows.ui

// Default content type for grid items: every item gets none.
internal object FileGridNullContentType : (Any) -> Any? {
    /**
     * Ignores its argument, so it fits any item type.
     */
    override fun invoke(item: Any) = null
}
