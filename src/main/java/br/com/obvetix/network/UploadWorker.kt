/*
 * Runs as a WorkManager job that streams one stored file as the raw body of a POST to the
 * configured address. Missing or non-file input fails for good, while an I/O error or a non-2xx
 * answer asks WorkManager to retry.
 */
package br.com.obvetix.network

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import br.com.obvetix.R
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Posts the file at input "file_path" to the upload address of the setting R.string.upload_url. */
class UploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val file = inputData.getString("file_path")?.let(::File)
        if (file == null || !file.isFile) return@withContext Result.failure()
        try {
            val connection = URL(applicationContext.getString(R.string.upload_url)).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("X-File-Name", file.name)
            // Fixed-length mode sends Content-Length from the file size and streams the body
            // without buffering it in memory.
            connection.setFixedLengthStreamingMode(file.length())
            connection.outputStream.use { output -> file.inputStream().use { it.copyTo(output) } }
            // Redirects, client errors and server errors all lead to retry.
            if (connection.responseCode in 200..299) Result.success() else Result.retry()
        } catch (e: IOException) {
            Result.retry()
        }
    }
}
