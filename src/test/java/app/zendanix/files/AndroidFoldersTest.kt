/*
 * Serves a local folder through a documents-style provider and drives the app's Files screen
 * against it. The folder is added through the tree picker, whose result the test supplies. The
 * test then opens the folder, edits a file and checks the bytes on disk. Finally it starts a zip,
 * holds the read open with a latch and cancels it. TreeProvider answers queries and create/delete
 * calls by turning each document id back into a File. Byte streams for the one file go through
 * suppliers registered on Robolectric's resolver.
 */
package app.zendanix.files

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import app.zendanix.SettingsViewModel
import app.zendanix.TerminalViewModel
import app.zendanix.ZendaNixRoot
import app.zendanix.loopUntil
import app.zendanix.stubs.StandInRuntime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A documents provider's tree and document URIs served from local folders (document id = the path), as a plain
 * ContentProvider: Robolectric's ContentResolver calls a provider's five-argument `query`, which DocumentsProvider
 * makes final and refusing. A document's bytes are served as streams registered with Robolectric's resolver: closing a
 * provider's ParcelFileDescriptor under Robolectric needs `java.io` opened to it, which the test JVM does not do.
 */
class TreeProvider : ContentProvider() {
    /**
     * A URI ending in "children" lists the directory's files; any other URI describes the document
     * itself. Any column not matched below gets the file's lastModified.
     */
    override fun query(uri: Uri, columns: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(columns).apply {
        val doc = File(DocumentsContract.getDocumentId(uri))
        (if (uri.lastPathSegment == "children") doc.listFiles()!!.toList() else listOf(doc)).forEach { f ->
            addRow(columns!!.map {
                when (it) {
                    Document.COLUMN_DOCUMENT_ID -> f.path
                    Document.COLUMN_DISPLAY_NAME -> f.name
                    Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "text/plain"
                    Document.COLUMN_SIZE -> f.length()
                    else -> f.lastModified()
                }
            })
        }
    }
    /** Creating and deleting a document, which DocumentsContract asks for through `call`. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val uri = extras!!.getParcelable("uri", Uri::class.java)!!
        val doc = File(DocumentsContract.getDocumentId(uri))
        // The method names are the ones DocumentsContract uses for its create and delete calls.
        return when (method) {
            "android:createDocument" -> File(doc, extras.getString(Document.COLUMN_DISPLAY_NAME)!!).let { made ->
                made.createNewFile()
                // The new file's path becomes its document id, under the same tree as the parent.
                Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, made.path)) }
            }
            "android:deleteDocument" -> Bundle().also { doc.deleteRecursively() }
            else -> null
        }
    }
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class AndroidFoldersTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val temp = TemporaryFolder()
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun until(condition: () -> Boolean) = rule.loopUntil(15, condition)
    /**
     * Any failure to fetch nodes counts as not shown, so it can be polled while the screen is
     * changing.
     */
    private fun shown(text: String) = runCatching { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }.getOrDefault(false)

    @Test
    fun anAndroidFolderFromTheTreePickerIsListedAndItsFileEditedThroughIt() {
        // Downloads holds a subfolder and a file with known text, so the listing and the edit can
        // both be checked.
        val folder = temp.newFolder("Downloads").apply { File(this, "notes").mkdir(); File(this, "todo.txt").writeText("milk") }
        Robolectric.setupContentProvider(TreeProvider::class.java, "test.documents")
        // The tree's document id is the folder's path, which TreeProvider turns back into a File.
        val tree = DocumentsContract.buildTreeDocumentUri("test.documents", folder.path)
        val todo = File(folder, "todo.txt")
        val doc = DocumentsContract.buildDocumentUriUsingTree(tree, todo.path)
        shadowOf(app.contentResolver).apply { registerInputStreamSupplier(doc) { todo.inputStream() }; registerOutputStreamSupplier(doc) { todo.outputStream() } }
        StandInRuntime.installReady(app)
        rule.setContent { ZendaNixRoot(TerminalViewModel(app), SettingsViewModel(app), 28, null, onSessionTargetConsumed = {}) }
        rule.onNodeWithText("Files").performClick()
        until { shown("Open terminal here") }

        rule.onNodeWithContentDescription("New").performClick()
        rule.onNodeWithText("Add Android folder…").performClick()
        // The picker is never shown; the test takes the intent the app started and answers it with
        // the tree URI.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        shadowOf(rule.activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(tree))
        until { shown("Downloads") }
        // Exactly one persisted permission, for the picked tree, shows the app kept access to it.
        assertEquals(tree, app.contentResolver.persistedUriPermissions.single().uri)

        // Matching text and a click action picks the clickable folder row, not just any node
        // showing the name.
        rule.onNode(hasText("Downloads") and hasClickAction()).performClick()
        until { shown("notes") && shown("todo.txt") }
        rule.onNodeWithText("todo.txt").performTouchInput { longClick() }
        rule.onNodeWithText("Edit").performClick()
        until { shown("milk") }
        rule.onNode(hasSetTextAction()).performTextReplacement("milk, eggs")
        rule.onNodeWithText("Save").performClick()
        // The saved text is checked on disk, so the write went through the output supplier.
        until { todo.readText() == "milk, eggs" }

        // A zip into the folder that is cancelled while it reads leaves no zip behind.
        val cancelled = CountDownLatch(1)
        shadowOf(app.contentResolver).registerInputStreamSupplier(doc) { cancelled.await(15, TimeUnit.SECONDS); todo.inputStream() }
        rule.onNodeWithContentDescription("Back").performClick()
        until { shown("todo.txt") }
        rule.onNodeWithText("todo.txt").performTouchInput { longClick() }
        rule.onNodeWithText("Zip").performClick()
        rule.onNodeWithText("Create zip").performClick()
        // The count 0 shows the zip has started but not finished an entry.
        until { shown("Zipping todo.txt (0)") }
        rule.onNodeWithText("Cancel").performClick()
        // Releasing the latch lets the blocked read return, so the cancelled job can finish.
        cancelled.countDown()
        until { shown("Cancelled.") }
        // Only the two original entries remain, so no partial zip was left in the folder.
        assertEquals(listOf("notes", "todo.txt"), folder.list()!!.sorted())
    }
}
