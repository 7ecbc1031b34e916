/*
 * Builds one fixed dark color scheme and adjusted typography, applied only through VidSnapTheme;
 * the darkTheme argument is ignored, so light system settings still get dark colors.
 */
package xyz.cyvaza.vidsnap

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Colors come from Ink; any Material role left unset keeps the darkColorScheme default.
 */
private val Scheme = darkColorScheme(
    primary = Ink.blue,
    onPrimary = Color.White,
    secondary = Ink.violet,
    surface = Ink.card,
    onSurface = Ink.text,
    surfaceVariant = Ink.raised,
    onSurfaceVariant = Ink.muted,
    outline = Ink.line,
    error = Ink.danger,
    background = Ink.base,
    onBackground = Ink.text,
)

/**
 * Starts from Material 3 defaults and changes only the weight or tracking of four styles; sizes
 * and all other styles stay default.
 */
private val Type = Typography().let { base ->
    base.copy(
        headlineSmall = base.headlineSmall.copy(fontWeight = FontWeight.Bold, letterSpacing = (-0.6).sp),
        titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        bodySmall = base.bodySmall.copy(letterSpacing = 0.1.sp),
        labelLarge = base.labelLarge.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.2.sp),
    )
}

/** Wide-tracked section header style. */
val sectionLabel: TextStyle = TextStyle(
    color = Ink.muted,
    fontSize = 11.sp,
    fontWeight = FontWeight.Bold,
    letterSpacing = 1.4.sp,
)

/** Dark-only brand theme. */
@Composable
fun VidSnapTheme(
    @Suppress("UNUSED_PARAMETER") darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Scheme and Type are top-level vals created once, so every call shares the same instances.
    MaterialTheme(colorScheme = Scheme, typography = Type, content = content)
}
