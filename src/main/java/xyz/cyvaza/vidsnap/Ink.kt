/*
 * Holds the app's fixed Compose colors and gradient brushes as read-only values. It also maps each
 * Platform to a tint. Nothing changes at runtime; the brushes are built once, when the object is
 * first used.
 */
package xyz.cyvaza.vidsnap

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** “Electric Ink” palette — deep ink blacks lit by a single electric gradient. */
object Ink {
    val base = Color(0xFF07080F)
    val raised = Color(0xFF0E1019)
    val card = Color(0xFF141826)
    val line = Color(0xFF222839)

    val text = Color(0xFFECF0FA)
    val muted = Color(0xFF8A93AC)

    val cyan = Color(0xFF34E0D0)
    val violet = Color(0xFF7C5CFF)
    val blue = Color(0xFF4C8DFF)
    val danger = Color(0xFFFF6B7A)
    val warn = Color(0xFFFFC46B)

    val accent: Brush = Brush.linearGradient(listOf(cyan, blue, violet))
    val accentSoft: Brush = Brush.linearGradient(
        listOf(cyan.copy(alpha = 0.18f), violet.copy(alpha = 0.18f)),
    )
    /**
     * The first 45% of the height fades from a bluish tone into [base], and the rest stays solid
     * [base].
     */
    val backdrop: Brush = Brush.verticalGradient(
        0f to Color(0xFF101733),
        0.45f to base,
        1f to base,
    )

    /**
     * This `when` covers every Platform value, so adding a Platform won't compile until it is
     * given a color here.
     */
    fun platform(p: Platform): Color = when (p) {
        Platform.TIKTOK -> cyan
        Platform.INSTAGRAM -> Color(0xFFFF5C8A)
        Platform.X -> Color(0xFFD8DEEC)
        Platform.FACEBOOK -> blue
        Platform.OTHER -> muted
    }
}
