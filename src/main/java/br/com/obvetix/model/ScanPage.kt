/*
 * Holds one page's image file path and its edit state: crop corners, quarter-turn rotation,
 * filter, enhance flag, optional recognized text, and signature placement.
 */
package br.com.obvetix.model

data class ScanPage(
    val id: String,
    val filePath: String,
    val corners: DocumentCorners = DocumentCorners(),
    val rotationQuarterTurns: Int = 0,
    val filter: FilterMode = FilterMode.COLOR,
    val enhance: Boolean = true,
    val recognizedText: String? = null,
    val signaturePath: String? = null,
    val sigX: Float = 0.5f,
    val sigY: Float = 0.8f,
    val sigScale: Float = 0.3f
)
