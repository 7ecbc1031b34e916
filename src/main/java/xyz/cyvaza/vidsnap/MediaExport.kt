package xyz.cyvaza.vidsnap

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File

/** Copies a finished download into the shared media collections: Movies/VidSnap or Music/VidSnap. */
object MediaExport {

    /** What the job card shows of a published file. */
    data class Saved(val displayName: String, val uri: Uri, val size: Long)

    fun publish(context: Context, file: File, isAudio: Boolean): Saved {
        val resolver = context.contentResolver
        val collection = if (isAudio) MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, if (isAudio) "audio/mpeg" else "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, if (isAudio) "Music/VidSnap" else "Movies/VidSnap")
            // Pending hides the entry from other apps until the bytes are in.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values) ?: error("could not save to the media library")
        try {
            resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
                ?: error("could not write to the media library")
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } catch (t: Throwable) {
            resolver.delete(uri, null, null)
            throw t
        }
        // MediaStore may rename the file when the name is taken, so the stored name is read back.
        val name = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: file.name
        return Saved(name, uri, file.length())
    }
}
