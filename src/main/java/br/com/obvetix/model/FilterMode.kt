/*
 * Lists three image filter modes, each paired with a short label.
 */
package br.com.obvetix.model

enum class FilterMode(val label: String) { COLOR("Colorido"), GRAYSCALE("Cinza"), BLACK_WHITE("P&B") }
