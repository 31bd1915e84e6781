package com.torvovik.clustertune.ui

import android.graphics.drawable.Drawable
import androidx.compose.foundation.Canvas
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Android
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.torvovik.clustertune.ui.designsystem.component.CtIcon

/** An app's launcher icon drawn at the modifier's size; a generic glyph stands in for none. */
@Composable
fun AppIcon(icon: Drawable?, contentDescription: String?, modifier: Modifier = Modifier) {
    if (icon == null) {
        CtIcon(vector = Icons.Outlined.Android, contentDescription = contentDescription, modifier = modifier)
        return
    }
    val described = if (contentDescription != null) {
        Modifier.semantics { this.contentDescription = contentDescription }
    } else {
        Modifier
    }
    // Drawing the drawable itself, rather than a bitmap of it, serves adaptive and vector icons alike.
    Canvas(modifier.then(described)) {
        drawIntoCanvas { canvas ->
            icon.setBounds(0, 0, size.width.toInt(), size.height.toInt())
            icon.draw(canvas.nativeCanvas)
        }
    }
}
