package app.zenvavan.windows.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.zenvavan.windows.PhoneFile

/** One file in the list: icon, name, (its folder), date, size; click selects, double-click opens. */
@Composable
internal fun FileRow(file: PhoneFile, showFolder: Boolean, selected: Boolean, onSelect: () -> Unit,
                     onOpen: () -> Unit, onDownload: () -> Unit, onDownloadTo: () -> Unit) {
    Row(Modifier.fillMaxWidth()
        .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
        .combinedClickable(onDoubleClick = onOpen, onClick = onSelect)
        .padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(kindIcon(file), file.kind, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(file.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (showFolder) Text(file.dir, style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(dayTitle(file.time), Modifier.width(140.dp), style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        Text(if (file.isFolder) "" else size(file.size), Modifier.width(80.dp), style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        FileMenu(file, onOpen, onDownload, onDownloadTo)
    }
}

/** One file in the grid: its thumbnail (images and videos) or an icon, and its name. */
@Composable
internal fun FileCell(file: PhoneFile, selected: Boolean, onSelect: () -> Unit,
                      onOpen: () -> Unit, onDownload: () -> Unit, onDownloadTo: () -> Unit) {
    val visual = file.kind == "image" || file.kind == "video"
    var thumb by remember(file.path) { mutableStateOf(if (visual) Thumbs.cached(file.path) else null) }
    if (visual && thumb == null) LaunchedEffect(file.path) { thumb = Thumbs.load(file.path) }
    Column(Modifier.clip(RoundedCornerShape(10.dp))
        .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerLow)
        .combinedClickable(onDoubleClick = onOpen, onClick = onSelect)) {
        Box(Modifier.fillMaxWidth().aspectRatio(1.2f).background(MaterialTheme.colorScheme.surfaceContainerHigh),
            contentAlignment = Alignment.Center) {
            thumb?.let { Image(it, file.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                ?: Icon(kindIcon(file), file.kind, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Row(Modifier.fillMaxWidth().padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(file.name, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(if (file.isFolder) dayTitle(file.time) else size(file.size), style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
            FileMenu(file, onOpen, onDownload, onDownloadTo)
        }
    }
}

@Composable
private fun FileMenu(file: PhoneFile, onOpen: () -> Unit, onDownload: () -> Unit, onDownloadTo: () -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton({ open = true }) { Icon(Icons.Filled.MoreVert, "More") }
        DropdownMenu(open, { open = false }) {
            DropdownMenuItem(text = { Text("Open") }, onClick = { open = false; onOpen() })
            if (!file.isFolder) {
                DropdownMenuItem(text = { Text("Download") }, onClick = { open = false; onDownload() })
                DropdownMenuItem(text = { Text("Download to…") }, onClick = { open = false; onDownloadTo() })
            }
        }
    }
}
