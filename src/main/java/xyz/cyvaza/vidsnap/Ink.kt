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
    val Base = Color(0xFF07080F)
    val Raised = Color(0xFF0E1019)
    val Card = Color(0xFF141826)
    val Line = Color(0xFF222839)

    val Text = Color(0xFFECF0FA)
    val Muted = Color(0xFF8A93AC)

    val Cyan = Color(0xFF34E0D0)
    val Violet = Color(0xFF7C5CFF)
    val Blue = Color(0xFF4C8DFF)
    val Danger = Color(0xFFFF6B7A)
    val Warn = Color(0xFFFFC46B)

    val Accent: Brush = Brush.linearGradient(listOf(Cyan, Blue, Violet))
    val AccentSoft: Brush = Brush.linearGradient(
        listOf(Cyan.copy(alpha = 0.18f), Violet.copy(alpha = 0.18f)),
    )
    /**
     * The first 45% of the height fades from a bluish tone into Base, and the rest stays solid
     * Base.
     */
    val Backdrop: Brush = Brush.verticalGradient(
        0f to Color(0xFF101733),
        0.45f to Base,
        1f to Base,
    )

    /**
     * This `when` covers every Platform value, so adding a Platform won't compile until it is
     * given a color here.
     */
    fun platform(p: Platform): Color = when (p) {
        Platform.TIKTOK -> Cyan
        Platform.INSTAGRAM -> Color(0xFFFF5C8A)
        Platform.X -> Color(0xFFD8DEEC)
        Platform.FACEBOOK -> Blue
        Platform.OTHER -> Muted
    }
}
