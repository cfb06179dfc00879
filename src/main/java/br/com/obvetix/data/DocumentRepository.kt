/*
 * Stores scanned pages, signatures and generated PDFs in app-private storage, and keeps per-PDF
 * tags and a lock flag in two plain-text side files. Both side files are read into in-memory
 * caches once at construction, and each change rewrites the whole file. Tags and locks are keyed
 * by bare file name, so rename and delete must move or clear those entries. Scan images live in
 * one folder per session id until cleanupSession removes it.
 */
package br.com.obvetix.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider
import br.com.obvetix.model.PdfItem
import java.io.File
import java.io.FileOutputStream
import java.text.Normalizer

class DocumentRepository(private val context: Context) {
    /**
     * Created at construction, so the writers below do not create these folders themselves.
     */
    private val pdfDir = File(context.filesDir, "pdfs").apply { mkdirs() }
    private val scansDir = File(context.filesDir, "scans").apply { mkdirs() }
    private val tagsFile = File(context.filesDir, "tags_metadata.txt")
    private val lockedFile = File(context.filesDir, "locked_metadata.txt")
    private val cachedTags = mutableMapOf<String, List<String>>()
    private val cachedLocked = mutableSetOf<String>()

    /**
     * Lookups read only the caches, so both must be filled before any query.
     */
    init {
        loadTags()
        loadLocked()
    }

    private fun loadLocked() {
        if (!lockedFile.exists()) return
        // Read failures are swallowed and leave the set as loaded so far.
        runCatching {
            lockedFile.readLines().forEach { line ->
                cachedLocked.add(line.trim())
            }
        }
    }

    private fun saveLocked() {
        runCatching {
            // Writes one name per line; if the write fails, the in-memory change still stands.
            lockedFile.writeText(cachedLocked.joinToString("\n"))
        }
    }

    fun isLocked(path: String): Boolean {
        return cachedLocked.contains(File(path).name)
    }

    fun setLocked(path: String, locked: Boolean) {
        val name = File(path).name
        if (locked) cachedLocked.add(name)
        else cachedLocked.remove(name)
        saveLocked()
    }

    private fun loadTags() {
        if (!tagsFile.exists()) return
        runCatching {
            tagsFile.readLines().forEach { line ->
                val parts = line.split("=", limit = 2)
                if (parts.size == 2) {
                    val path = parts[0]
                    val tags = parts[1].split(",").filter { it.isNotBlank() }
                    cachedTags[path] = tags
                }
            }
        }
    }

    private fun saveTags() {
        runCatching {
            // Writes one "name=tag1,tag2" line per entry, the format loadTags parses back.
            val content = cachedTags.map { (path, tags) -> "$path=${tags.joinToString(",")}" }.joinToString("\n")
            tagsFile.writeText(content)
        }
    }

    fun getTagsFor(path: String): List<String> {
        return cachedTags[File(path).name] ?: emptyList()
    }

    fun updateTags(path: String, tags: List<String>) {
        cachedTags[File(path).name] = tags
        saveTags()
    }

    fun getAllTags(): List<String> {
        return cachedTags.values.flatten().distinct().sorted()
    }

    fun saveSignature(sessionId: String, bitmap: Bitmap): File {
        val sessionDir = File(scansDir, sessionId).apply { mkdirs() }
        // The millisecond timestamp in the name keeps successive signatures in one session apart.
        val file = File(sessionDir, "signature_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    fun createScanFile(sessionId: String): File {
        val dir = File(scansDir, sessionId).apply { mkdirs() }
        // Only builds the path; the caller writes the image.
        return File(dir, "page_${System.currentTimeMillis()}.jpg")
    }

    fun copyImportedImage(sessionId: String, source: Uri): File {
        val destination = createScanFile(sessionId)
        // A null stream makes requireNotNull throw IllegalArgumentException; use closes the stream
        // either way.
        context.contentResolver.openInputStream(source).use { input ->
            requireNotNull(input) { "Não foi possível abrir a imagem selecionada." }
            FileOutputStream(destination).use { output -> input.copyTo(output) }
        }
        return destination
    }

    fun createPdfFile(requestedName: String): File {
        // For example, "  a/b " becomes "a b", and input that sanitizes to blank becomes
        // "Documento".
        val sanitized = sanitizeFileName(requestedName).ifBlank { "Documento" }
        var candidate = File(pdfDir, "$sanitized.pdf")
        var sequence = 2
        // If "Doc.pdf" and "Doc (2).pdf" exist, the loop returns "Doc (3).pdf"; the file itself is
        // not created here.
        while (candidate.exists()) {
            candidate = File(pdfDir, "$sanitized ($sequence).pdf")
            sequence++
        }
        return candidate
    }

    fun listPdfs(): List<PdfItem> {
        // listFiles gives null for a missing or unreadable folder, which ends as an empty list.
        return pdfDir.listFiles()
            ?.asSequence()
            ?.filter { it.isFile && it.extension.equals("pdf", ignoreCase = true) }
            ?.mapNotNull {
                // Files that cannot be read as PDF are skipped
                runCatching {
                    // pageCount opens each file with PdfRenderer, so a file it cannot read throws
                    // and getOrNull drops it.
                    PdfItem(
                        path = it.absolutePath,
                        name = it.nameWithoutExtension,
                        sizeBytes = it.length(),
                        lastModified = it.lastModified(),
                        pageCount = pageCount(it),
                        tags = getTagsFor(it.absolutePath),
                        isLocked = isLocked(it.absolutePath)
                    )
                }.getOrNull()
            }
            ?.sortedByDescending { it.lastModified }
            ?.toList()
            ?: emptyList()
    }

    fun rename(item: PdfItem, newName: String): PdfItem? {
        val source = File(item.path)
        if (!source.exists()) return null
        // A blank new name falls back to the current name, so the target is the source path
        // itself.
        val sanitized = sanitizeFileName(newName).ifBlank { item.name }
        val target = File(source.parentFile, "$sanitized.pdf")
        // Renaming onto the file's own path passes; any other existing file blocks the rename.
        if (target.exists() && target.absolutePath != source.absolutePath) return null
        if (!source.renameTo(target)) return null
        // Tags and lock are keyed by file name, so they move with the file.
        cachedTags.remove(source.name)?.let { updateTags(target.path, it) }
        if (cachedLocked.remove(source.name)) setLocked(target.path, true)
        return item.copy(path = target.absolutePath, name = sanitized, lastModified = target.lastModified())
    }

    // A later PDF of the same name must not inherit the deleted one's tags and lock.
    fun delete(item: PdfItem): Boolean = File(item.path).delete().also {
        // Cleanup runs only if the delete succeeded, and setLocked also rewrites the lock file.
        if (it) { cachedTags.remove(File(item.path).name); saveTags(); setLocked(item.path, false) }
    }

    /**
     * The authority is the package name plus ".files"; getUriForFile throws if no provider with
     * that authority covers the file.
     */
    fun uriFor(file: File): Uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)

    fun cleanupSession(sessionId: String) {
        // Removes every page and signature of the session; the result is ignored.
        File(scansDir, sessionId).deleteRecursively()
    }

    private fun pageCount(file: File): Int {
        // The return inside the nested use blocks still closes both the renderer and the
        // descriptor.
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer -> return renderer.pageCount }
        }
    }

    companion object {
        fun sanitizeFileName(input: String): String {
            // NFKC folds compatibility forms first; then reserved path and control characters
            // become spaces, runs of whitespace collapse, and the result is capped at 80
            // characters, so "a:b\t c" gives "a b c".
            val normalized = Normalizer.normalize(input.trim(), Normalizer.Form.NFKC)
            return normalized
                .replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001F]"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
                .take(80)
        }
    }
}
