/*
 * Looks up a content URI's display name and byte size through the ContentResolver. It returns null
 * when the query yields no cursor or the cursor has no rows.
 */
package mobi.calrono.app.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

class FileMetadata {
    companion object {
        @JvmStatic
        fun queryNameAndSize(context: Context, uri: Uri): Pair<String, Long>? {
            // Assumes the URI's content provider backs it with a `NAME` and `SIZE`.

            context.contentResolver.query(uri, null, null, null, null)?.let {
                // Only the first row is read, and the cursor is closed on both the found path and
                // the empty path.
                if (it.moveToFirst()) {
                    val filenameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val fileSizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                    val fileName = it.getString(filenameIndex)
                    val fileSize: Long = it.getLong(fileSizeIndex)
                    it.close()
                    return Pair(fileName, fileSize)
                }
                it.close()
            }
            return null
        }
    }
}
