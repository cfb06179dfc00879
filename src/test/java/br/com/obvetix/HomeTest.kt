/*
 * Tests the home list and the menu of one saved PDF through the UI, and also calls
 * DocumentRepository and UploadWorker directly. The UI tests seed PDFs with pdf() before start(),
 * then act through labels and check vm.state or the texts shown. The upload test runs the worker
 * synchronously against a local HTTP server to map each response to a WorkManager result.
 */
package br.com.obvetix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.startup.InitializationProvider
import androidx.work.DefaultWorkerFactory
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.SerialExecutorImpl
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import androidx.work.workDataOf
import br.com.obvetix.data.DocumentRepository
import br.com.obvetix.model.AppScreen
import br.com.obvetix.network.UploadWorker
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** The home list and the actions on one saved PDF. */
class HomeTest : AppTest() {
    /**
     * Waits for idle so the next check sees the screen after navigation.
     */
    private fun back() = compose.onNodeWithContentDescription("Voltar").performClick().also { compose.waitForIdle() }

    @Test
    fun listsSearchesAndFiltersByTag() {
        pdf("Contrato", 3)
        pdf("Recibo")
        // A file with a .pdf name but no PDF content must be left out of the list.
        File(context.filesDir, "pdfs/x.pdf").writeText("no pdf")
        DocumentRepository(context).updateTags(File(context.filesDir, "pdfs/Recibo.pdf").path, listOf("casa"))
        start()
        waitFor("Contrato")
        assertTrue(shown("3 página(s)") && shown("Recibo") && !shown("x"))
        val search = compose.onNodeWithText("Buscar por nome")
        search.performTextInput("contr")
        compose.waitForIdle()
        assertTrue(shown("Contrato") && !shown("Recibo"))
        // performTextInput appends, so the field now reads "contrzzz", which matches nothing.
        search.performTextInput("zzz")
        waitFor("Nenhum PDF encontrado.")
        search.performTextClearance()
        click("casa")
        assertTrue(shown("Recibo") && !shown("Contrato"))
    }

    @Test
    fun repositoryKeepsTagsAndLocksAndNamesFiles() {
        val path = pdf("a").path
        DocumentRepository(context).apply { updateTags(path, listOf("x", "y")); setLocked(path, true) }
        val again = DocumentRepository(context)
        assertEquals(listOf("x", "y") to true, again.getTagsFor(path) to again.isLocked(path))
        assertEquals("a b c", DocumentRepository.sanitizeFileName("  a/b:\u0000c "))
        // "a" is taken, so the next free name gets " (2)". " / " sanitises to nothing and falls
        // back to Documento.
        assertEquals(listOf("a (2).pdf", "Documento.pdf"), listOf(again.createPdfFile("a").name, again.createPdfFile(" / ").name))
        // Rename carries the tags and the lock over to the new path, and delete clears them.
        val moved = again.rename(again.listPdfs().single(), "b")!!
        assertEquals(listOf("x", "y") to true, again.getTagsFor(moved.path) to again.isLocked(moved.path))
        again.delete(moved)
        assertEquals(emptyList<String>() to false, again.getTagsFor(moved.path) to again.isLocked(moved.path))
    }

    @Test
    fun renamesAndSetsTags() {
        pdf("Alfa")
        pdf("Beta")
        start()
        open("Alfa")
        menu("Renomear")
        dialog("Beta")
        // A rename onto an existing name fails and leaves both files in place.
        waitFor("Não foi possível renomear. O nome pode já existir.")
        assertTrue(File(context.filesDir, "pdfs/Alfa.pdf").exists() && File(context.filesDir, "pdfs/Beta.pdf").exists())
        menu("Renomear")
        dialog("Gama")
        waitFor("Documento renomeado.")
        menu("Tags")
        dialog("x, y")
        back()
        waitFor("#x #y")
        click("y")
        assertTrue(shown("Gama") && !shown("Beta"))
    }

    @Test
    fun locksAndAsksThePromptBeforeOpening() {
        pdf("Segredo")
        start()
        open("Segredo")
        menu("Bloquear")
        back()
        compose.waitUntil(20_000) { vm.state.value.pdfs.single().isLocked }
        compose.onNodeWithContentDescription("Bloqueado").assertExists()
        click("Segredo")
        // A cancelled prompt keeps the app on HOME. The success below needs the main looper idled
        // before the screen changes.
        ShadowBiometricPrompt.cancelCurrentSession()
        waitFor("PDF bloqueado")
        assertEquals(AppScreen.HOME, vm.state.value.screen)
        click("Segredo")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(activity.mainLooper).idle()
        assertEquals(AppScreen.PDF_VIEWER, vm.state.value.screen)
    }

    @Test
    fun opensSharesSavesACopyAndDeletes() {
        val file = pdf("Nota", 2)
        start()
        open("Nota")
        assertEquals(1, compose.onAllNodes(hasContentDescription("Página 2")).fetchSemanticsNodes().size)
        back()
        assertEquals(AppScreen.HOME, vm.state.value.screen)
        open("Nota")
        menu("Compartilhar")
        // Sharing starts a chooser, so the real send intent is the one wrapped in EXTRA_INTENT,
        // and its stream is a content URI from the app's file provider.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("content://br.com.obvetix.files/pdfs/Nota.pdf", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        menu("Salvar cópia")
        val copy = File(context.cacheDir, "copia.pdf")
        // The save-copy result returns a file URI. The copy must match the original byte for byte.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(copy)))
        waitFor("Cópia salva no local escolhido.")
        assertArrayEquals(file.readBytes(), copy.readBytes())
        menu("Excluir")
        waitFor("PDF excluído.")
        assertFalse(file.exists() || shown("Nota"))
    }

    @Test
    fun schedulesTheUpload() {
        // Runs the androidx-startup provider so WorkManager is initialised as on a device.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "br.com.obvetix.androidx-startup")
        val file = pdf("Envio")
        start()
        open("Envio")
        menu("Enviar")
        waitFor("Upload agendado para segundo plano.")
        // The job is found by the worker's class name as its tag, and it is only enqueued, not
        // run.
        val work = WorkManager.getInstance(context).getWorkInfosByTag(UploadWorker::class.java.name).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
    }

    @Test
    fun uploadWorkerSucceedsRetriesOrFails() {
        val file = pdf("Envio", 2)
        var status = 201
        var received = ByteArray(0)
        // A loopback server on the port of R.string.upload_url. It stores the request body and
        // answers with the current status and no body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", URL(context.getString(R.string.upload_url)).port), 0)
        server.createContext("/") { received = it.requestBody.readBytes(); it.sendResponseHeaders(status, -1); it.close() }
        server.start()
        // Runs every task inline, so doWork completes inside runBlocking. The progress and
        // foreground callbacks throw, so any use of them would fail the test.
        val inline = Executor { it.run() }
        val tasks = object : TaskExecutor {
            override fun getMainThreadExecutor() = inline
            override fun getSerialTaskExecutor() = SerialExecutorImpl(inline)
        }
        fun work(path: String) = runBlocking {
            UploadWorker(context, WorkerParameters(UUID.randomUUID(), workDataOf("file_path" to path), emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
                inline, Dispatchers.IO, tasks, DefaultWorkerFactory, { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })).doWork()
        }
        assertEquals(Result.success(), work(file.path))
        assertArrayEquals(file.readBytes(), received)
        status = 500
        // A 500 status and a refused connection both give retry. A missing file gives failure.
        assertEquals(Result.retry(), work(file.path))
        server.stop(0)
        assertEquals(Result.retry(), work(file.path))
        assertEquals(Result.failure(), work(file.path + ".gone"))
    }
}
