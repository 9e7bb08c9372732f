/*
 * Draws a stretch of the box outline that travels clockwise around the box as the ValueAnimator
 * runs. Side i runs from corners[i] along directions[i] to the next corner. Each draw first walks
 * the sides to find where the animated fraction lands, then extends the path from there across as
 * many corners as the length needs.
 */
package com.fennofen.barcodescanner.overlay

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import com.fennofen.barcodescanner.camera.GraphicOverlay
import kotlin.math.abs

class AnimatedBorderGraphic(overlay: GraphicOverlay,
                            private val animator: ValueAnimator
) : OverlayGraphic(overlay) {
    /**
     * The corners are in clockwise screen order from the top-left, read from the box rect once,
     * when the graphic is built.
     */
    private val corners = arrayOf(
            PointF(getBoxRect().left, getBoxRect().top),
            PointF(getBoxRect().right, getBoxRect().top),
            PointF(getBoxRect().right, getBoxRect().bottom),
            PointF(getBoxRect().left, getBoxRect().bottom))
    private val directions = arrayOf(
            Point(1, 0),
            Point(0, 1),
            Point(-1, 0),
            Point(0, -1))
    private val currentPoint = PointF()

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        val totalPathLength = (getBoxRect().width() + getBoxRect().height()) * 2
        val path = Path()
        val percentage = animator.animatedValue as Float
        // For a 100 by 50 box the perimeter is 300, so a value of 0.5 gives 150; the modulo turns
        // a value of 1 into 0.
        val startValue = percentage * totalPathLength % totalPathLength

        // Locate the side on which the animated segment starts
        var sideIndex = 0
        var remainingLength = startValue
        while (sideIndex < 4) {
            val sideLength = if (sideIndex % 2 == 0) getBoxRect().width() else getBoxRect().height()
            // With 150, side 0 (length 100) is passed with 50 left over, and side 1 (length 50)
            // holds it, so the start is the bottom-right corner. The <= places a point that falls
            // exactly on a corner at the end of the earlier side.
            if (remainingLength <= sideLength) {
                currentPoint.x = corners[sideIndex].x + directions[sideIndex].x * remainingLength
                currentPoint.y = corners[sideIndex].y + directions[sideIndex].y * remainingLength
                path.moveTo(currentPoint.x, currentPoint.y)
                break
            } else {
                remainingLength -= sideLength
                ++sideIndex
            }
        }

        // Draw a segment of 30% of the perimeter, following the corners clockwise
        var remainingStr = 0.3f * totalPathLength
        for (i in 0..3) {
            val cornerIndex = (i + sideIndex) % 4
            val nextCornerIndex = (cornerIndex + 1) % 4

            // This is the distance to the far corner of the current side; one of the two terms is
            // zero because the point lies on that side.
            val remainingLength = abs(corners[nextCornerIndex].x - currentPoint.x) + abs(corners[nextCornerIndex].y - currentPoint.y)
            if (remainingLength >= remainingStr) {
                path.lineTo(
                        currentPoint.x + directions[cornerIndex].x * remainingStr,
                        currentPoint.y + directions[cornerIndex].y * remainingStr
                )
                break
            }

            currentPoint.x = corners[nextCornerIndex].x
            currentPoint.y = corners[nextCornerIndex].y
            path.lineTo(currentPoint.x, currentPoint.y)
            remainingStr -= remainingLength
        }

        canvas.drawPath(path, getPathPaint())
    }
}
