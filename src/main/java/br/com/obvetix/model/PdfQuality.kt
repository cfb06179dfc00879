/*
 * Three PDF quality presets, each pairing a label and description with a maxDimension from 1400 to
 * 3200.
 */
package br.com.obvetix.model

enum class PdfQuality(val label: String, val maxDimension: Int, val description: String) {
    COMPACT("Compacto", 1400, "Arquivos menores para mensagem e e-mail"),
    BALANCED("Equilibrado", 2200, "Boa leitura com tamanho moderado"),
    MAXIMUM("Máxima", 3200, "Maior definição para arquivo e documentos")
}
