/*
 * Record for one PDF file; tags default empty, lock defaults false.
 */
package br.com.obvetix.model

data class PdfItem(val path: String, val name: String, val sizeBytes: Long, val lastModified: Long, val pageCount: Int, val tags: List<String> = emptyList(), val isLocked: Boolean = false)
