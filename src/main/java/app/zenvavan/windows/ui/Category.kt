package app.zenvavan.windows.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** A sidebar "Files" category. */
internal class Category(val id: String, val title: String, val icon: ImageVector)
