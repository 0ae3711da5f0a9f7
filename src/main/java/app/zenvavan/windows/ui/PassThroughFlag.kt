package app.zenvavan.windows.ui

// Returns the flag unchanged.
private suspend fun passThroughFlag(flag: Boolean): Boolean = flag
