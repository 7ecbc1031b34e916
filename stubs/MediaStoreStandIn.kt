/*
 * Stand-in for the device's MediaStore, which Robolectric doesn't have: a ContentProvider for
 * authority "media" that keeps its rows in memory and each inserted item's bytes in a real file,
 * <root>/<RELATIVE_PATH>/<DISPLAY_NAME>. The tests and the start example register it (the host's
 * part); the app never does.
 */
package xyz.cyvaza.vidsnap

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File

class MediaStoreStandIn : ContentProvider() {
    private val rows = mutableMapOf<Long, ContentValues>()
    private var nextId = 1L

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = rows[idOf(uri)]?.getAsString(MediaColumns.MIME_TYPE)

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        val row = ContentValues(values ?: ContentValues())
        // As MediaStore does, a name already taken in that folder gets " (1)", " (2)", … before
        // its extension, so two saves never share one file.
        val name = row.getAsString(MediaColumns.DISPLAY_NAME).orEmpty()
        var n = 0
        while (fileOf(row).exists() || rows.values.any { fileOf(it) == fileOf(row) }) {
            row.put(MediaColumns.DISPLAY_NAME, "${name.substringBeforeLast('.')} (${++n}).${name.substringAfterLast('.')}")
        }
        rows[id] = row
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val row = rows[idOf(uri)] ?: return 0
        if (values != null) row.putAll(values)
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val row = rows.remove(idOf(uri)) ?: return 0
        fileOf(row).delete()
        return 1
    }

    @Synchronized
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?,
    ): Cursor {
        val columns = projection ?: arrayOf(MediaColumns.DISPLAY_NAME)
        val cursor = MatrixCursor(columns)
        rows[idOf(uri)]?.let { row -> cursor.addRow(columns.map { row.get(it) }) }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = synchronized(this) { rows[idOf(uri)] } ?: throw java.io.FileNotFoundException(uri.toString())
        val file = fileOf(row).apply { parentFile?.mkdirs() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /** The real file behind a row. */
    private fun fileOf(row: ContentValues) =
        File(File(root, row.getAsString(MediaColumns.RELATIVE_PATH).orEmpty()), row.getAsString(MediaColumns.DISPLAY_NAME))

    private fun idOf(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()

    companion object {
        /** Where the saved files go. */
        val root = File("target/media").absoluteFile
    }
}
