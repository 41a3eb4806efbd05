/*
 * Draws small line icons on a square Compose canvas, choosing the shapes from the glyph passed in.
 * Every coordinate is a fraction of the canvas width, and local helpers multiply it by that width
 * before drawing. Outlined shapes share one round-capped stroke whose width scales with the icon,
 * while filled shapes use the default fill. Each glyph is a fixed sequence of calls to these
 * helpers, or a hand-built Path where curves are needed.
 */
package org.weldador.appstore

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

/**
 * Opaque ARGB colour, since the high byte 0xFF is full alpha.
 */
val Violet = Color(0xFF8957FF)

@Composable
fun GlyphIcon(g: Glyph, size: Dp, color: Color = Color.White) {
    Canvas(Modifier.size(size)) {
        // Modifier.size gives equal width and height, so one factor scales both axes. For example,
        // 24dp at density 3 is 72px, so 0.5 maps to 36px.
        val s = this.size.width
        // The stroke is 8.5% of the width, about 6.1px at 72px. It is centred on each outline, so
        // half of it extends past the shape's edge.
        val stroke = Stroke(width = s * 0.085f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // The centre and radius are fractions of the width. Filled circles use the default fill
        // and the others use the shared stroke, so a 0.07 dot at 72px has a radius of about 5px.
        fun circle(x: Float, y: Float, r: Float, filled: Boolean = false) {
            if (filled) drawCircle(color, radius = r * s, center = Offset(x * s, y * s))
            else drawCircle(color, radius = r * s, center = Offset(x * s, y * s), style = stroke)
        }
        // The points are flattened x,y pairs. An empty array fails at pts[0], and an odd length
        // fails at pts[i + 1]. With close set, the last point joins back to the first.
        fun line(pts: FloatArray, close: Boolean = false) {
            val p = Path()
            p.moveTo(pts[0] * s, pts[1] * s)
            var i = 2
            while (i < pts.size) {
                p.lineTo(pts[i] * s, pts[i + 1] * s)
                i += 2
            }
            if (close) p.close()
            drawPath(p, color, style = stroke)
        }
        // Walks the points the same way as line, but draws with the default fill instead of the
        // stroke.
        fun poly(pts: FloatArray, close: Boolean = false) {
            val p = Path()
            p.moveTo(pts[0] * s, pts[1] * s)
            var i = 2
            while (i < pts.size) {
                p.lineTo(pts[i] * s, pts[i + 1] * s)
                i += 2
            }
            if (close) p.close()
            drawPath(p, color)
        }
        // x and y give the top-left corner and w and h the size. The same corner radius applies on
        // both axes.
        fun roundRect(x: Float, y: Float, w: Float, h: Float, r: Float) {
            drawRoundRect(color, topLeft = Offset(x * s, y * s), size = Size(w * s, h * s), cornerRadius = CornerRadius(r * s, r * s), style = stroke)
        }

        // A glyph with no branch here leaves the canvas empty.
        when (g) {
            Glyph.SIM -> {
                // The five points leave the top-right corner cut on a diagonal, from (0.62, 0.10)
                // to (0.80, 0.28).
                line(floatArrayOf(0.24f, 0.10f, 0.62f, 0.10f, 0.80f, 0.28f, 0.80f, 0.90f, 0.24f, 0.90f), close = true)
                roundRect(0.36f, 0.44f, 0.30f, 0.30f, 0.04f)
            }
            Glyph.COMPOSE -> {
                line(floatArrayOf(0.20f, 0.80f, 0.24f, 0.62f, 0.68f, 0.18f, 0.82f, 0.32f, 0.38f, 0.76f), close = true)
                line(floatArrayOf(0.58f, 0.28f, 0.72f, 0.42f))
            }
            Glyph.STAR -> {
                // Ten points alternate between the outer tips and the inner corners of the star.
                line(floatArrayOf(0.50f, 0.10f, 0.62f, 0.38f, 0.92f, 0.40f, 0.69f, 0.60f, 0.77f, 0.90f, 0.50f, 0.74f, 0.23f, 0.90f, 0.31f, 0.60f, 0.08f, 0.40f, 0.38f, 0.38f), close = true)
            }
            Glyph.GRID -> {
                // Each square is 0.30 wide. They start at 0.14 and 0.56, leaving a 0.12 gap and a
                // 0.14 margin on each side, since 0.56 + 0.30 = 0.86.
                roundRect(0.14f, 0.14f, 0.30f, 0.30f, 0.07f)
                roundRect(0.56f, 0.14f, 0.30f, 0.30f, 0.07f)
                roundRect(0.14f, 0.56f, 0.30f, 0.30f, 0.07f)
                roundRect(0.56f, 0.56f, 0.30f, 0.30f, 0.07f)
            }
            Glyph.DOWNLOAD -> {
                // The shaft stops at 0.64, just above the arrow tip at 0.66, so the round caps
                // overlap instead of leaving a gap.
                line(floatArrayOf(0.50f, 0.14f, 0.50f, 0.64f))
                line(floatArrayOf(0.30f, 0.46f, 0.50f, 0.66f, 0.70f, 0.46f))
                line(floatArrayOf(0.18f, 0.86f, 0.82f, 0.86f))
            }
            Glyph.ARCHIVE -> {
                roundRect(0.14f, 0.20f, 0.72f, 0.18f, 0.04f)
                line(floatArrayOf(0.20f, 0.38f, 0.20f, 0.82f, 0.80f, 0.82f, 0.80f, 0.38f))
                line(floatArrayOf(0.42f, 0.54f, 0.58f, 0.54f))
            }
            Glyph.CHECK -> line(floatArrayOf(0.18f, 0.52f, 0.40f, 0.74f, 0.84f, 0.28f))
            Glyph.CHEVRON -> line(floatArrayOf(0.38f, 0.20f, 0.68f, 0.50f, 0.38f, 0.80f))
            Glyph.BACK -> line(floatArrayOf(0.62f, 0.18f, 0.30f, 0.50f, 0.62f, 0.82f))
            Glyph.PLUS -> {
                line(floatArrayOf(0.50f, 0.18f, 0.50f, 0.82f))
                line(floatArrayOf(0.18f, 0.50f, 0.82f, 0.50f))
            }
            Glyph.CLOSE -> {
                line(floatArrayOf(0.24f, 0.24f, 0.76f, 0.76f))
                line(floatArrayOf(0.76f, 0.24f, 0.24f, 0.76f))
            }
            Glyph.SEARCH -> {
                circle(0.42f, 0.42f, 0.26f)
                line(floatArrayOf(0.62f, 0.62f, 0.88f, 0.88f))
            }
            Glyph.MORE -> {
                // Three filled dots sit 0.30 apart on the vertical centre line.
                circle(0.50f, 0.20f, 0.07f, true)
                circle(0.50f, 0.50f, 0.07f, true)
                circle(0.50f, 0.80f, 0.07f, true)
            }
            Glyph.EMOJI -> {
                circle(0.5f, 0.5f, 0.36f)
                circle(0.38f, 0.42f, 0.045f, true)
                circle(0.62f, 0.42f, 0.045f, true)
                // Angles are in degrees, clockwise from 3 o'clock because y grows downward. A
                // sweep from 20 to 160 passes through 90, the bottom of the oval, which draws the
                // mouth.
                drawArc(color, startAngle = 20f, sweepAngle = 140f, useCenter = false, topLeft = Offset(0.30f * s, 0.32f * s), size = Size(0.40f * s, 0.38f * s), style = stroke)
            }
            Glyph.MIC -> {
                // The corner radius of 0.13 is half the 0.26 width, so the top and bottom ends are
                // fully rounded.
                roundRect(0.37f, 0.12f, 0.26f, 0.46f, 0.13f)
                // The arc runs from 0 to 180 degrees, the lower half of an oval spanning 0.24 to
                // 0.76, and cradles the capsule.
                drawArc(color, startAngle = 0f, sweepAngle = 180f, useCenter = false, topLeft = Offset(0.24f * s, 0.30f * s), size = Size(0.52f * s, 0.44f * s), style = stroke)
                line(floatArrayOf(0.50f, 0.74f, 0.50f, 0.88f))
            }
            // Filled quad whose fourth point, at x 0.26, sits inside the back edge at x 0.14 and
            // notches the tail.
            Glyph.SEND -> poly(floatArrayOf(0.14f, 0.20f, 0.88f, 0.50f, 0.14f, 0.80f, 0.26f, 0.50f), close = true)
            Glyph.GALLERY -> {
                roundRect(0.14f, 0.20f, 0.72f, 0.60f, 0.10f)
                // Mountain ridge inside the picture frame.
                line(floatArrayOf(0.20f, 0.72f, 0.42f, 0.48f, 0.58f, 0.64f, 0.66f, 0.56f, 0.80f, 0.72f))
                // Small filled circle in the upper-right of the frame.
                circle(0.66f, 0.36f, 0.06f, true)
            }
            Glyph.CAMERA -> {
                roundRect(0.12f, 0.30f, 0.76f, 0.52f, 0.10f)
                line(floatArrayOf(0.36f, 0.30f, 0.42f, 0.20f, 0.58f, 0.20f, 0.64f, 0.30f))
                circle(0.50f, 0.56f, 0.14f)
            }
            Glyph.VIDEO -> {
                roundRect(0.10f, 0.28f, 0.56f, 0.44f, 0.08f)
                line(floatArrayOf(0.68f, 0.44f, 0.90f, 0.32f, 0.90f, 0.68f, 0.68f, 0.56f), close = true)
            }
            Glyph.LOCATION -> {
                val p = Path()
                p.moveTo(0.50f * s, 0.90f * s)
                // Two mirrored cubics run from the bottom tip up to the top at (0.50, 0.12) and
                // back down to the tip.
                p.cubicTo(0.18f * s, 0.56f * s, 0.20f * s, 0.14f * s, 0.50f * s, 0.12f * s)
                p.cubicTo(0.80f * s, 0.14f * s, 0.82f * s, 0.56f * s, 0.50f * s, 0.90f * s)
                p.close()
                drawPath(p, color, style = stroke)
                circle(0.5f, 0.40f, 0.10f)
            }
            Glyph.CONTACT -> {
                circle(0.5f, 0.36f, 0.16f)
                // The arc runs from 200 to 340 degrees, through 270 at the top of the oval. Only
                // the upper curve shows, as shoulders below the head.
                drawArc(color, startAngle = 200f, sweepAngle = 140f, useCenter = false, topLeft = Offset(0.18f * s, 0.58f * s), size = Size(0.64f * s, 0.50f * s), style = stroke)
            }
            Glyph.GROUP -> {
                circle(0.38f, 0.38f, 0.13f)
                circle(0.68f, 0.42f, 0.10f)
                // Same shoulder arc as the contact icon, narrower and shifted left under the
                // larger head.
                drawArc(color, startAngle = 200f, sweepAngle = 140f, useCenter = false, topLeft = Offset(0.12f * s, 0.60f * s), size = Size(0.52f * s, 0.40f * s), style = stroke)
            }
            Glyph.PHONE -> {
                // Solid handset silhouette.
                val p = Path()
                p.moveTo(0.26f * s, 0.14f * s)
                p.lineTo(0.40f * s, 0.30f * s)
                p.lineTo(0.32f * s, 0.42f * s)
                p.cubicTo(0.40f * s, 0.56f * s, 0.46f * s, 0.62f * s, 0.60f * s, 0.70f * s)
                p.lineTo(0.72f * s, 0.62f * s)
                p.lineTo(0.88f * s, 0.76f * s)
                p.lineTo(0.78f * s, 0.88f * s)
                p.cubicTo(0.44f * s, 0.86f * s, 0.16f * s, 0.58f * s, 0.14f * s, 0.24f * s)
                p.close()
                // No style is passed, so the handset is filled, not outlined.
                drawPath(p, color)
            }
            Glyph.CHAT -> {
                roundRect(0.12f, 0.16f, 0.76f, 0.54f, 0.16f)
                // The open polyline starts and ends on the box's bottom edge at y 0.70, forming
                // the pointed tail.
                line(floatArrayOf(0.30f, 0.70f, 0.30f, 0.86f, 0.48f, 0.70f))
            }
            Glyph.BELL -> {
                val p = Path()
                p.moveTo(0.20f * s, 0.72f * s)
                p.lineTo(0.80f * s, 0.72f * s)
                p.lineTo(0.72f * s, 0.60f * s)
                p.lineTo(0.72f * s, 0.42f * s)
                // One cubic with both control points at y 0.16 forms the dome between the two
                // sides at x 0.28 and 0.72.
                p.cubicTo(0.72f * s, 0.16f * s, 0.28f * s, 0.16f * s, 0.28f * s, 0.42f * s)
                p.lineTo(0.28f * s, 0.60f * s)
                p.close()
                drawPath(p, color, style = stroke)
                line(floatArrayOf(0.42f, 0.84f, 0.58f, 0.84f))
            }
            Glyph.BLOCK -> {
                circle(0.5f, 0.5f, 0.34f)
                // The diagonal's ends are 0.24 from the centre on each axis, about 0.34 along the
                // diagonal. That equals the circle's radius, so the bar ends on the ring.
                line(floatArrayOf(0.26f, 0.26f, 0.74f, 0.74f))
            }
            Glyph.CLOUD -> {
                val p = Path()
                p.moveTo(0.26f * s, 0.74f * s)
                // Three cubics trace the left lobe, the top lobe and the right lobe. Closing the
                // path draws the flat base from (0.74, 0.74) back to (0.26, 0.74).
                p.cubicTo(0.06f * s, 0.74f * s, 0.08f * s, 0.46f * s, 0.28f * s, 0.46f * s)
                p.cubicTo(0.30f * s, 0.24f * s, 0.62f * s, 0.20f * s, 0.68f * s, 0.42f * s)
                p.cubicTo(0.92f * s, 0.42f * s, 0.94f * s, 0.74f * s, 0.74f * s, 0.74f * s)
                p.close()
                drawPath(p, color, style = stroke)
            }
            Glyph.BUBBLE -> {
                // Uses the same outline and tail as the chat icon, plus two text lines inside, the
                // second one shorter.
                roundRect(0.12f, 0.16f, 0.76f, 0.54f, 0.16f)
                line(floatArrayOf(0.30f, 0.70f, 0.30f, 0.86f, 0.48f, 0.70f))
                line(floatArrayOf(0.30f, 0.38f, 0.70f, 0.38f))
                line(floatArrayOf(0.30f, 0.50f, 0.58f, 0.50f))
            }
            Glyph.PALETTE -> {
                circle(0.5f, 0.5f, 0.36f)
                circle(0.36f, 0.38f, 0.05f, true)
                circle(0.56f, 0.30f, 0.05f, true)
                circle(0.68f, 0.46f, 0.05f, true)
                // This dot is slightly larger, 0.07 against 0.05 for the other three.
                circle(0.40f, 0.60f, 0.07f, true)
            }
        }
    }
}
