package app.zenvavan.windows.ui

/** One segment of the folder breadcrumb. */
internal data class Crumb(val path: String, val name: String)
