/*
 * Holds the app's fixed ARGB colours; ServeTheme maps them onto the Material dark scheme, and
 * composables also use them directly.
 */
package org.weldador.appstore

import androidx.compose.ui.graphics.Color

// App colour palette
object SA {
    val Midnight  = Color(0xFF071329)
    val Deep      = Color(0xFF0D2041)
    val Interface = Color(0xFF102B52)
    val Electric  = Color(0xFF268BFF)
    val Cyan      = Color(0xFF00D9FF)
    val Light     = Color(0xFF76C5FF)
    val TextSec   = Color(0xFFA9BCD6)
    val Green     = Color(0xFF22C55E)
    val Red       = Color(0xFFEF4444)
}
