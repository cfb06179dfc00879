/*
 * Holds a four-point quadrilateral whose coordinates are meant to stay within 0..1, as clamped
 * enforces.
 */
package br.com.obvetix.model

/**
 * The default corners sit at 0.04 and 0.96, giving a quad slightly inset from every edge.
 */
data class DocumentCorners(
    val topLeftX: Float = 0.04f,
    val topLeftY: Float = 0.04f,
    val topRightX: Float = 0.96f,
    val topRightY: Float = 0.04f,
    val bottomRightX: Float = 0.96f,
    val bottomRightY: Float = 0.96f,
    val bottomLeftX: Float = 0.04f,
    val bottomLeftY: Float = 0.96f
) {
    /**
     * Returns a copy with each coordinate forced into 0..1, so -0.2 becomes 0, 1.3 becomes 1, and
     * 0.5 stays 0.5.
     */
    fun clamped(): DocumentCorners = copy(
        topLeftX = topLeftX.coerceIn(0f, 1f),
        topLeftY = topLeftY.coerceIn(0f, 1f),
        topRightX = topRightX.coerceIn(0f, 1f),
        topRightY = topRightY.coerceIn(0f, 1f),
        bottomRightX = bottomRightX.coerceIn(0f, 1f),
        bottomRightY = bottomRightY.coerceIn(0f, 1f),
        bottomLeftX = bottomLeftX.coerceIn(0f, 1f),
        bottomLeftY = bottomLeftY.coerceIn(0f, 1f)
    )
}
